/*
 * Holds the menu system's shared state as static fields and loads and frees it in stages. init
 * reads the text header, the saved settings and the language, then builds the long-lived text
 * buffers, fonts and tables. loadStep is called with step values 0 to 6 to load one menu:
 * step 0 records the menu state that every later step reads, and steps 2 to 6 allocate the script,
 * sprites, team data, working buffers and the off-screen image. unload writes the settings back
 * for menu states 1 and 3 and nulls what those steps allocated, so the next load starts from
 * scratch. createMenuImage builds a cached title image from scriptData and imageCache, so it needs
 * a loaded script; releaseMenuImage drops it.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ActionQueue {
	/**
	 * Two six-value sets of radar values, one row per side; code 45 draws one polygon per set.
	 * Cases 31 and 45 replace a row with the array computeStatAverages returns for that side's team
	 * and kit, and row 0 also takes it when a filled slot is highlighted on screen 32.
	 */
    private static int[][] radarValues = new int[2][6];
	/**
	 * Per-side kit offsets, each 0 or 4, added to the team record's kit bytes (19 to 22; 23 to 26
	 * hold the second kit) when buildShirtPixels reads the shirt colours. The clash check in case 45 sets them, toggleKitOffset toggles
	 * one, and case 0 resets both to 0 when matchActive is unset.
	 */
    private static int[] kitOffsets = new int[2];
	/**
	 * Six values built from activeParams on screen 0 when cursor is above 1; they replace
	 * radarValues for that draw.
	 */
	private static int[] radarOverride = new int[6];
    /**
     * The career's progress, 256 ints that loadStats and saveStats keep in "squadseason" or
     * "squadbeapro". 1 and 0 hold the chosen league and team, 2 the league's parity (the side), 3
     * the number of teams, 4 a count that advanceRound raises up to 3 each time [201] reaches its
     * end, 5 to 22 an 18-slot order reset to 0..17, 25 on five values per team, 150 on a match
     * count per team, 200 the career-started flag, 201 the match counter checked against [3] - 1,
     * 202 to 206 the formation (205) and related team settings that loadSeason copies into
     * gameVars, 207 a phase 0, 1 or 2 that case 36 moves through, and 208 to 255 the two 24-entry
     * promotionTable rows.
     */
    private static int[] playerState;
  private static boolean matchPredictorEnabled = false;
    private static Image backgroundImage;
	/**
	 * paint draws menu states 1 and 2 through this graphics instead of the one it is given, then
	 * draws backgroundImage onto the screen.
	 */
    private static Graphics graphics;
    private static Random random;
	/**
	 * Starts at -1; command 2 with param 1 copies it into gameVars[2].
	 */
    public static int currentLanguage = -1;
    private static int loadedLanguage = -1;
    /**
     * The sound setting last applied (0 for on), kept in byte 1 of saved menu records.
     */
    private static int soundValue = 0;
    /**
     * Number of repaint passes still owed; paint redraws and decrements it while it is above 0. Any
     * input, a scroll, a choice change or an animating widget sets 1, handleInput sets 4 and
     * entering the first screen sets 10.
     */
    public static int redrawFlag;
    /**
     * The loaded menu's state, recorded by loadStep step 0 and read by the later steps, the key and
     * screen handlers and paint; a type 16 element draws widget boxes only in states 1 and 3.
     * saveMenu is passed it when a screen saves.
     */
    public static int menuState;
  private static int pendingLevel = -1;
    private static StringBuffer textBuilder;
    private static StringBuffer nameBuffer;
    /**
     * Menu script of the loaded menu state. Its header holds 16-bit little-endian offsets: bytes
     * 2-3 the command table, 4-5 the template table, 6-7 and 8-9 the chunk bounds. readScriptByte
     * reads it at readPos and readDataByte at dataPos.
     */
    private static byte[] scriptData;
  /**
   * Cursor that transferRecords sets before its readDataByte calls; it steps the cursor by 4
   * itself for each 32-bit value it reads.
   */
    private static int dataPos;
    private static int readPos;
	/**
	 * Offset in scriptData of the sub-template table, which holds two little-endian bytes per
	 * template index.
	 */
	private static int templateOffset;
	private static int chunkStart;
    private static int chunkEnd;
    /**
     * Offset in scriptData of the current command's record, or -1 when cmdState is past the end of
     * the command table; paint replays the record and its hint bar only when it is 0 or more.
     */
    private static int recordStart;
	/**
	 * Working copy of the current chunk; its first bytes form a table of 16-bit little-endian
	 * offsets indexed by image or record number.
	 */
	private static byte[] chunkBuffer;
	/**
	 * Stack of up to 8 saved element boxes whose overlay is drawn after their children;
	 * overlayDepth is the number in use.
	 */
	private static int[][] overlayRects = new int[8][4];
	private static int overlayDepth;
    /**
     * Text ids drawn at the left and right of the bottom bar; when both are zero the bar is not
     * drawn.
     */
    public static int[] hintPair = new int[2];
    private static Graphics drawGraphics;
	/**
	 * Slots 0 and 1 hold per-side shirt sprites, 10 the selection shirt, and slot 25 supplies the
	 * frame size used for positionMarkers.
	 */
    private static Sprite[] imageCache;
    private static byte[] digitBuffer;
    private static TextBuffer numberText;
    /** The squad slot of the user's own player in a Be a Pro career (gameVars[22]). */
    public static int proSlot = 0;
    /**
     * Message owed after case 36, which sets -1, then 0 when it drew the entrants (gameVars[68] at
     * 80 or more) and 1 when gameVars[68] was below 80. Actions 105 and 106 show the message for 0
     * or 1 and reset it to -1.
     */
    public static int pendingAction = 0;
    /**
     * The pro player's seven match figures, read from FieldState by computeRatings, which also
     * builds statGains from them. Case 41 turns them into labels and weighted points, and action
     * 104 adds entries 0 to 3, each into two gameVars totals, when it confirms.
     */
    private static int[] statValues = new int[7];
	/**
	 * Per stat, the experience gained in the match: computeRatings builds the six from the match
	 * counters plus a bonus shared by all of them, the bar animates shownGain toward it, and action
	 * 104 adds each into gameVars[39..44] when it confirms.
	 */
    private static int[] statGains = new int[6];
	/**
	 * Cleared for all six entries, together with levelGains, when case 39 runs with
	 * playerState[207] not 2.
	 */
    private static int[]            shownGain = new int[6];
    private static int[] levelGains = new int[0x6];
    /**
     * First visible row of the scrolled list, kept between 0 and playerState[3] - 6 by action 105.
     */
    private static int listScroll = 0;
    /**
     * One form modifier per squad slot, -5 to 5, drawn by randomizeOffsets and added to the base
     * rating by the squad widgets. It is swapped together with boardOrder and fatigueLevels, so all
     * three stay aligned by slot, and kept as "seasonform" or "cupform".
     */
    public static int[] formValues = new int[18];
    /** Set when a match is left for the menus and cleared by openMenuFromMatch; nothing reads it. */
    public static boolean matchLeft = false;
    public static LocalizedImageCanvas menuCanvas;
    /**
     * Line table filled by TextRenderer.wrapText in layoutText; index 0 holds the number of wrapped
     * lines, which layoutText copies to lineCount. drawScrollText and drawTextBox draw from both,
     * and addText reads lineCount.
     */
    private static short[] lineBreaks;
    private static int lineCount;
    /**
     * First visible text line when scrollers[7] is negative; it moves in whole pages of linesPerPage
     * lines.
     */
    private static int firstLine;
    private static int linesPerPage;
    /**
     * Shared game variables. Index 194 holds a mode marker (0, 1, 2 or 4 here), 230 and 232 the
     * home and away league and 200 and 201 the team within each, and 205 a flag that 242 and 241
     * hold a remembered pick (league and team) that several cases start from.
     */
    public static int[] gameVars;
    /**
     * Current screen's parameters (256), loaded from the command record by transferRecords and
     * filled by each case with what its screen reads. Script actions 4 and 5 step an entry within
     * the count in flags. 0 and 1 hold the selection, 2 and 3 the confirm and back targets of
     * action 87, 9 the first-picked slot (255 for none), 143 to 145 the squad page state (144 picks
     * starters or substitutes and moves slot picks up by 11) and 251 to 254 the arrow visibility.
     */
    public static int[] activeParams;
    /**
     * Flag byte per activeParams entry, copied from the command record by transferRecords: the low
     * six bits give the counter's number of values, bit 0x40 links the entry to a gameVars slot,
     * and bit 0x80 makes actions 4 and 5 wrap instead of clamp. Cases store counts with 0x80 set,
     * so a count of 3 becomes 0x83.
     */
    private static byte[] flags;
    /**
     * Current item, kept in 0..itemCount-1: keys 4 and 8 step it and wrap at each end, keys 1 and 2
     * move it by the signed steps in the record header. On the squad screens 0 and 1 mean no player
     * is picked and a value n of 2 or more refers to player index n - 2.
     */
    private static int cursor;
	/**
	 * Number of cursor items on the current screen; zero disables cursor movement and enables the
	 * second adjustScroller call.
	 */
	private static int itemCount;
	private static boolean highlightActive;
    /**
     * Offset of the current input record in scriptData; zero or less means the screen has no
     * record.
     */
    private static int inputRecord;
	/**
	 * Screen that actions 2 and 3 return to, saved by actions 0 and 1 before they switch.
	 */
    private static int defaultScreen;
    public static int cmdState; // 命令状态
  public static int defaultLevel;
	/**
	 * Two scrollers of five ints each, read from the command record: current index, the 16-bit
	 * value looked up for it, maximum index (-1 when absent, negative for paged text), a 16-bit
	 * size and the offset of the value table in scriptData. [1] is the horizontal offset, [6] the
	 * vertical offset and [8] the visible height; cases 22, 26 and 27 lower [7] to fit the round
	 * and entrant counts.
	 */
	private static int[] scrollers = new int[10];
	/**
	 * [0..3] is the box of the element being drawn; [4..7] is the box of the most recent
	 * container-form element, which layout codes use as the parent box.
	 */
    private static int[] elementBoxes = new int[8];
    private static Image titleImage;
    private static int titleHeight;
    private static Font[] fonts;
    public static int pendingScreen;
    /**
     * curTile and curPalette cache the tile and palette last set on a font sprite, so setPalette
     * runs only when one of them changes; -1 forces the next draw to set it.
     */
    public static int curTile = -1;
    private static int curPalette = -1;
	/**
	 * Scratch builder reused across cases; results are stored with duplicate() because the next
	 * case clears it with setLength(0).
	 */
    public static TextBuffer scratchText = new TextBuffer(500, 0);
    /**
     * Two rows of 39 labels read by slot, mostly copies of scratchText so each drawn string has its
     * own buffer; cases overwrite or reformat slots in place. The squad widgets use [1][0] for
     * numbers and [1][1] for the player label.
     */
    public static TextBuffer[][] textCache;
    private static TextBuffer digitText;
   public static TextBuffer[] teamAbbrevs = new TextBuffer[2];
    private static TextBuffer shortNumberText;
   public static TextBuffer[] altNameTexts = new TextBuffer[2];
    private static TextBuffer spaceText;
    /**
     * 256 saved values ("seasonplrstats", "cupplrstats" or "beaproplrstats"). From 0 on they hold a
     * flag word per player (20 and 40 on hold more per-player values), read through boardOrder:
     * bits 0x38 and 0x1c0 are the two groups that block a slot pick, and any bit in 0x1f8 benches a
     * starter when a season or cup loads. 60 to 73 hold the records that screen 20 shows.
     */
    public static int[] slotFlags;
  private static boolean dirty = false;
	/**
	 * Scratch label holding a suffix before it is appended to scratchText.
	 */
    public static TextBuffer blankText = new TextBuffer();
  private static String cupDefaultName = "\u041c\u041e\u0419 \u041a\u0423\u0411\u041e\u041a";
  private static String seasonDefaultName =
      "\u041f\u0420!E\u0424\u0415\u0421\u0421\u0418\u041e\u041d\u0410\u041b";
    /**
     * Packed data read through readInt. Offset 1 + 4 * team gives a team record, whose first byte
     * is its entry count and whose entry offsets follow four bytes apart.
     */
    private static byte[] dataBlob;
   /**
    * One row per match of the current round, holding home in [0] and away in [1], or -1 on the
    * side of a bye.
    */
    private static byte[][] pairings;
    private static int[][] colorTable;
    public static int[] outlineColors;
    private static byte[][] matchShirtData;
	/**
	 * Index of the stat shown by the next code-43 bar; each such bar increments it.
	 */
	private static int statIndex;
	/**
	 * Distance the highlighted element slides to; slideOffset grows one pixel per draw until it
	 * reaches it.
	 */
	private static int slideTarget;
    private static byte[] previewShirtData;
	/**
	 * Markers {x, y, role} of the 11 slots of the formation of the position picked by
	 * activeParams[3], laid out over the pitch frame of imageCache[25] (case 30, action 103).
	 */
    private static int[][] positionMarkers;
    /**
     * Set when the menus open from a match under way (openMenuFromMatch) and cleared when a match
     * starts or is left; it switches slot picking to the stricter in-match rules.
     */
    public static boolean midMatch;
    /**
     * The vibration value unload last applied: gameVars[1] in menu state 1, gameVars[16] in menu
     * state 3; -1 until then.
     */
    private static byte vibrationValue = -1;
	/**
	 * The three numbers case 6 joins with dots.
	 */
  private static int[] versionParts = {0, 0, 0};
    private static Sprite[] extraSprites;
    private static int[] lastLeagues = new int[2];
    /**
     * Values 1, 2, 4 and 5 choose where activeParams[1] and [2] are stored on confirm:
     * playerState, gameVars or saveData.
     */
    public static int gameMode;
    public static int subMode;
    private static int currentTeamsPair;
    /**
     * A shared scratch value: the vibration choice (or gameVars[10]) and, on screen 24, the
     * user's place in the sorted table.
     */
    public static int scratchValue;
    /**
     * Help text ids set by actions 81 to 84 and shown by screens 7 and 8: the title, the first
     * page, the end of the range and the number of pages.
     */
    private static int helpTitle;
    private static int helpFirst;
    private static int helpEnd;
    private static int helpPages;
	/**
	 * Set by openMenuFromMatch as the match starts; runState clears it on the way back to the menus.
	 * Chooses case 0's branch: when set, the shown team comes straight from the user's side and
	 * setupMatchTeams is not called.
	 */
    public static boolean matchActive = false;
    /**
     * -1 means no choice is held. Actions 11 to 17 test it to decide between runState and
     * advanceState.
     */
    protected static int choiceIndex;
    protected static int subStage;
    /**
     * Counted in ticks; updateState decrements it only while GameState.phase is 2.
     */
    public static int timer;
    /**
     * 0 means the step index is still to be reported, 1 waiting for the condition, 2 condition
     * met, 4 fading to the next sub-step, 5 fading to a retry.
     */
    public static int state;
    protected static int stageBase;
    /**
     * One flag per sub-step, read at stageBase + subStage: choice 0 uses 0–1, choice 1 uses 2–3,
     * choice 2 uses 4–6, choice 3 uses 7–8, choice 4 uses 9–10 and choice 5 uses 11–12.
     */
    public static boolean[] conditionFlags = new boolean[13];
    /**
     * Sub-steps for choices 0–5; the stageBase values set in enterStage (0, 2, 4, 7, 9, 11) are
     * running sums of this table, so stageBase + subStage stays within the 13 flags. Choice 6 has
     * no entry, and updateState returns before it would index this table.
     */
    private static final int[] stepCounts = {2, 2, 3, 2, 2, 2};
    public static TextBuffer[][] playerNames;
   /**
    * True when the user's team is the home side (side 0), which is then loaded in lineup order; the
    * away side is always loaded with the opposite value.
    */
    private static boolean userHome;
    /**
     * Match-length values picked by a menu option index, so option 1 gives 3.
     */
    private static byte[] matchLengths = {2, 3, 5};
	/**
	 * Entrant counts picked by gameVars[25] in case 32; each divided by 8 gives the page count, so
	 * 32 gives 4 pages.
	 */
	private static byte[] entrantCounts = { 8, 16, 32 };
	/**
	 * Eighteen entries reset to 25600 in cases 16, 17 and 44, and loaded from "cupfatigue" on
	 * resume.
	 */
    public static int[] fatigueLevels;
    private static int frameCounter;
    /**
     * Chooses the second digit style (1 instead of 0) for the shirt number on the badge.
     */
    private static boolean highlighted = false;
    /**
     * Season table per league (11 rows), six shorts per team from 6 * team: played, won, drawn,
     * lost, goals for and goals against. recordSeasonStats adds the user's match and saves them;
     * action 78 and params 15 to 17 copy one team's six (league activeParams[0], team
     * activeParams[1]) into activeParams 2 to 7.
     */
    private static short[][] teamRecords;
	/**
	 * Chooses which of activeParams[158] and [159] case 0 sets to 1.
	 */
    private static boolean dirtyScreen = false;
	/**
	 * True when the main shirt colour's brightness is at least 190.
	 */
	private static boolean lightShirt = false;
    private static int candidateCount = 0;
    /**
     * The candidateCount teams that pickCandidates offers, each packed as (team << 8) | league, so
     * 0x0305 is team 3 of league 5. The entry at candidateIndex is unpacked into activeParams[0]
     * (league) and [1] (team).
     */
    private static int[] candidateList;
    /**
     * Index into candidateList. It wraps at both ends, so it stays between 0 and candidateCount -
     * 1.
     */
    private static int candidateIndex = 0;
    /**
     * Set when action 109 sends the team pick over the link and cleared by actions 107 and 108
     * and case 44, so further picks in 109 are ignored until then.
     */
    private static boolean linkPickSent = false;
  private static boolean initialized = false;
   /**
    * Two rows of 24 packed entries, each with a league (squad) id in the low 4 bits and a team
    * (player) id in the bits above. buildSlotOrder builds them, row 0 from the even squad of a pair
    * and row 1 from the odd one; findPromotionPair reads the row chosen by playerState[2], and
    * shuffleSlots swaps entries between the rows.
    */
    private static int[][] promotionTable = new int[2][24];
    /**
     * Team slots in league table order, written by sortLeagueTable; its length caps a league at
     * 24 teams. setupMatchTeams reads it at the slots returned from findSlot.
     */
    private static byte[] tableOrder = new byte[24];
    private static TextBuffer helpText = new TextBuffer();
    private static int slideOffset;
    private static byte[] nameBytes; // 文本输入缓存
	/**
	 * Number of name bytes entered; case 30 resets it and case 32 reads that many.
	 */
    private static int inputLength; // 当前输入长度
    private static int figureHeight;
    /** The four skin tones of the menu figure's two skin layers (figureLayers 1 and 2). */
    private static int[] skinTones;
    /** The four hair colours of the menu figure's hair layer (figureLayers[3]). */
    private static int[] hairColors;
    private static Sprite[] figureLayers;
    /**
     * Current animation frame of the figure layers; it advances on elapsed time and wraps to 0 at
     * frameCount.
     */
    private static int frame;
    private static int lastFrameTime;
    private static int frameRate;
    private static int frameCount;
    /** Number of palettes of the menu figure's top layer (figureLayers[4]). */
    private static int topLayerPalettes;
    /**
     * Up to 32 bracket rows of 8 bytes each: column 0 the league, 1 the team within that league, 2
     * is 1 while the entrant is still in, and 3 to 7 hold the score for rounds 0 to 4 (-1 when not
     * yet played). The row whose league and team equal saveData[1] and [0] is drawn highlighted.
     */
    private static byte[][] bracketRows;
    /**
     * Cup header kept after the bracket grid in the save record: 0 and 1 the player's team and
     * league, 2 and 3 the formation values stored on confirm, 4 the entrant count (>> 3 the page
     * limit for action 100), 5 to 22 the squad order copied into boardOrder[0], 25 zero when action
     * 63 must start fresh data, 26 the current round (a column offset into bracketRows), 27 to 29
     * team settings for gameVars 5 to 7, 30 the entrants still in, and 31 to 46 the name bytes.
     */
    private static byte[] saveData;
    public static int stageIndex;
	public static TextBuffer currentText;
    /**
     * Entrants filled in so far; the assignment is complete when it equals saveData[4], and
     * textCache[1][8] shows it as completedCount/saveData[4].
     */
    private static int completedCount;
    /**
     * Page texts, eight per page, copied into textCache[1][10..17] by action 100.
     */
    private static TextBuffer[] entrantNames;
    /**
     * One entry per bracket row, eight per entrant page, packed as (league << 8) | team, or -1
     * while unassigned; 2560 | n is team n of league 10. containsPair decodes the same layout, and
     * initTournament builds the bracket from it.
     */
    private static int[] assigned;
    /**
     * 1-based entrant page shown, kept between 1 and saveData[4] >> 3 by action 100; page p lists
     * entrantNames[8(p-1)] to [8(p-1)+7].
     */
    private static int entrantPage;
    private static int entrantPages;
    /**
     * Slot picked with key 16 on screen 32, kept while the list below it is browsed.
     */
    private static int savedIndex;
    /**
     * targetX/targetY are where the bracket view should scroll to; currentX/currentY chase them 4
     * pixels per updateLayout call.
     */
    private static int targetX;
    private static int targetY;
    private static int currentX;
    private static int currentY;
    /**
     * Selected bracket cell: bracketColumn is the column, mirrored about the final, and bracketRow the row
     * within that column.
     */
    private static int bracketColumn;
    private static int bracketRow;
	private static int scrollOffset;
	private static int scrollIndex;
    /**
     * One ARGB pixel array per team, sized to one frame of the sprite sheet held in imageCache[2].
     */
    private static int[][] pixelBuffers;
    /**
     * One row per side maps a lineup slot (0 to 17: 0 to 10 the starters, 11 to 17 the bench) to
     * the player's index in the team data. Rows start as identity (resetOrderTables, action 28),
     * swapSlots and the squad screens exchange pairs, and loadTeamRoster searches row 0 for a
     * player's slot.
     */
    public static int[][] boardOrder;
    /**
     * Six ints per team hold three swap entries: the primary at 2*entry and the secondary at
     * 2*entry+1, with -1 meaning unset.
     */
    private static int[][]          swapPairs;
    /**
     * Per-team count. At 3 or more, some in-match substitutions are blocked with reason 4.
     */
    public static int[]             swapCount;
    public static int[]             swapBase;
	public static int userTeamId;
    private static TextBuffer[]     scorerLog;
    private static TextBuffer[]     lastScorer;
    /**
     * Per-line layout state filled by addText and read by drawTextBox; index 2 is reset to 0
     * after every relayout.
     */
    private static int[][]          scorerScroll;
    /**
     * Marks lines whose text must be laid out again before the next draw.
     */
    private static boolean[]        scorerDirty;
    private static Image stippleImage;
    /** The background tile of menu state 1, the front end; the other states use stippleImage. */
    private static Image frontEndStippleImage;
   public static int userRank;
   public static int opponentRank;
   public static int userPoints;
   public static int opponentPoints;
    public static boolean lowMemory;
    public static boolean started;
    public static boolean extended;
    public static int logoStyle;


    static {
        // Sets the animation defaults. topLayerPalettes is 4, the palette count of the fifth player
        // sprite built in loadStep step 4.
        ActionQueue.nameBytes = new byte[16];
        ActionQueue.inputLength = 0;
        ActionQueue.lastFrameTime = 0;
        ActionQueue.frameRate = 10;
        ActionQueue.frameCount = 8;
        ActionQueue.topLayerPalettes = 4;
        ActionQueue.bracketRows = new byte[32][8];
        ActionQueue.saveData = new byte[47];
        ActionQueue.assigned = new int[32];
    }


    /**
     * Builds titleImage only when it is null, so repeated calls reuse one image until
     * releaseMenuImage clears it. It measures text entry 5 of the current language, sizes the
     * image to fit, fills it with one colour and draws the text inside a one-pixel border. A failed
     * image allocation sets failed, and the loop runs the whole build again until it completes.
     */
    public static void createMenuImage() {
        boolean failed;

        // Retries until creating the title image succeeds.
        do {
            failed = false;

            try {
                if (ActionQueue.titleImage == null) {
                    // Fills blankText with text entry 5 for currentLanguage, which init sets to the
                    // chosen language index.
                    TextRenderer.getText(ActionQueue.currentLanguage, 5, ActionQueue.blankText);
                    // The value from measureSprite(1) is kept in titleHeight and sets the image
                    // height, which is that value plus 2.
                    ActionQueue.titleHeight = measureSprite(1);
                    int length = ActionQueue.blankText.length();

                    ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd + 6] & 255].setPalette(0);
                    // Resets curTile to -1, the same value that init and loadStep step 0 use.
                    ActionQueue.curTile = -1;
                    int width = TextRenderer.textWidth(ActionQueue.blankText, 0, length);
                    // Adds 2 to both sides so the text, drawn at offset 1,1, has a one-pixel
                    // margin all round; for example, a text width of 60 and a titleHeight of 12
                    // give a 62 by 14 image.
                    ActionQueue.titleImage = Image.createImage(width + 2, ActionQueue.titleHeight + 2);
                    // Collects garbage right after the allocation to get back memory before
                    // drawing.
                    System.gc();
                    Graphics titleGraphics = ActionQueue.titleImage.getGraphics();

                    // The clip and the fill cover the whole new image, so no part of it keeps the
                    // initial pixels.
                    titleGraphics.setClip(0, 0, width + 2, ActionQueue.titleHeight + 2);
                    titleGraphics.setColor(2444922);
                    titleGraphics.fillRect(0, 0, width + 2, ActionQueue.titleHeight + 2);
                    drawText(titleGraphics, 1, 1, 1, ActionQueue.blankText, 0, ActionQueue.blankText.length(), 1, 255, 4);
                }
            } catch (OutOfMemoryError e) {
                failed = true;
            }
        } while (failed);

    }

    /**
     * With the reference cleared, the next createMenuImage call builds the image again, for
     * example after the language changes.
     */
    public static void releaseMenuImage() {
        ActionQueue.titleImage = null;
    }

    /**
     * Runs once before any menu loads. It resets the language fields, creates the canvas and the
     * empty layout tables, then loads the header, the saved settings and the language inside one
     * try block. A failure there is swallowed, so the buffers and arrays after it are always
     * built.
     */
    public static void init(MainCanvas canvas) {
        ActionQueue.random = new Random();
        ActionQueue.textBuilder = new StringBuffer(32);
        ActionQueue.nameBuffer = new StringBuffer(32);
        ActionQueue.pendingScreen = -1;
        ActionQueue.currentLanguage = -1;
        ActionQueue.loadedLanguage = -1;
        // The canvas is 176 by 220, the same size as the off-screen image that loadStep step
        // 6 creates.
        ActionQueue.menuCanvas = new LocalizedImageCanvas(176, 220);
        // Eleven tables of 144 shorts, read as 24 rows by 6 columns by the index row * 6 + column
        // in the loop below.
        ActionQueue.teamRecords = new short[11][144];

        for (int table = 0; table < 11; ++table) {
            for (int row = 0; row < 24; ++row) {
                for (int column = 0; column < 6; ++column) {
                    ActionQueue.teamRecords[table][row * 6 + column] = 0;
                }
            }
        }
        loadSeasonStats();

        clearState();

        try {
            TextRenderer.bind(MainCanvas.instance);
            byte[] header = Resources.readAll("/hdr");
            TextRenderer.loadHeader(header);
            // gameVars has to exist before loadMenu runs, because the saved values are read
            // into it.
            ActionQueue.gameVars = new int[256];
            ActionQueue.menuState = 2;
            int language;
            // A return of 0 from loadMenu is taken as success, and the language then comes
            // from gameVars[2]; any other result passes -1 to checkLanguage.
            if (loadMenu(1) == 0) {
                language = ActionQueue.gameVars[2];
            } else {
                language = -1;
            }

            ActionQueue.menuState = 2;
            int checked;
            // A negative result from checkLanguage holds a fallback index as -1 - index; for
            // example -3 gives language 2, and MainCanvas.languageReset is set to 1.
            if ((checked = TextRenderer.checkLanguage(language)) < 0) {
                ActionQueue.currentLanguage = checked = -1 - checked;
                MainCanvas.languageReset = 1;
            }

            // currentLanguage and loadedLanguage both hold the language index that is in use.
            ActionQueue.currentLanguage = checked;
            ActionQueue.loadedLanguage = checked;
            TextRenderer.setLanguage(checked);
            TextRenderer.loadGroup(2);
            // Loads text entry 6 of that language into helpText.
            TextRenderer.getText(checked, 6, ActionQueue.helpText);
        } catch (Exception e) {
        }

        // Each buffer is created with the exact length of the text it starts with: 3 digits, 20
        // spaces, 6 spaces per name and the 6-character " 00:00".
        ActionQueue.digitText = new TextBuffer(3, 1);
        ActionQueue.digitText.appendString("000");
        ActionQueue.spaceText = new TextBuffer(20, 0);
        ActionQueue.spaceText.appendString("                    ");

        for (int index = 0; index < 2; ++index) {
            ActionQueue.teamAbbrevs[index] = new TextBuffer(6, 0);

            for (int letter = 0; letter < 6; ++letter) {
                ActionQueue.teamAbbrevs[index].appendString(" ");
            }
        }

        ActionQueue.shortNumberText = new TextBuffer(6, 1);
        ActionQueue.shortNumberText.appendString(" 00:00");
        ActionQueue.playerNames = new TextBuffer[2][18];
        ActionQueue.fonts = new Font[3];
        // These are standard MIDP font constants: face 64 is proportional, style 1 is bold, style
        // 0 is plain, size 0 is medium and size 8 is small.
        ActionQueue.fonts[0] = Font.getFont(64, 1, 0);
        ActionQueue.fonts[1] = Font.getFont(64, 0, 8);
        ActionQueue.fonts[2] = Font.getFont(64, 0, 8);
        ActionQueue.slotFlags = new int[256];

        for (int index = 0; index < 256; ++index) {
            ActionQueue.slotFlags[index] = 0;
        }

        ActionQueue.fatigueLevels = new int[18];

        for (int index = 0; index < 18; ++index) {
            ActionQueue.fatigueLevels[index] = 25600;
        }

        ActionQueue.outlineColors = new int[4];
        ActionQueue.boardOrder = new int[2][18];
        // Every cache slot gets an empty TextBuffer, so the 2 by 39 cache and the 32 cell texts
        // never hold null entries.
        ActionQueue.textCache = new TextBuffer[2][39];
        ActionQueue.entrantNames = new TextBuffer[32];

        for (int index = 0; index < 32; ++index) {
            ActionQueue.entrantNames[index] = new TextBuffer();
        }

        for (int index = 0; index < 39; ++index) {
            ActionQueue.textCache[0][index] = new TextBuffer();
            ActionQueue.textCache[1][index] = new TextBuffer();
        }

        ActionQueue.playerState = new int[256];

        for (int index = 0; index < 256; ++index) {
            ActionQueue.playerState[index] = 0;
        }

        // The two stipple images are loaded last, after all the buffers exist.
        ActionQueue.stippleImage = Resources.loadImage("/stippleblock.png");
        ActionQueue.frontEndStippleImage = Resources.loadImage("/stippleblock2.png");
    }

    /**
     * Runs one stage of a menu load, chosen by step. newState is read by steps 0, 3, 4 and 5, and
     * returnScreen only by step 5. Steps 1 to 5 read menuState and scriptData, so step 0 has to come first
     * and step 2 before steps 3 and 5. Any exception ends the current step, sets MainCanvas.loadError
     * to 1 and returns.
     */
    public static void loadStep(int newState, int step, int returnScreen) {
        try {
            switch (step) {
                case 0:
                    // Clears the cached tile and palette so nothing left from the previous menu is
                    // reused, then records the state that the later steps read.
                    ActionQueue.curTile = -1;
                    ActionQueue.curPalette = -1;
                    ActionQueue.menuState = newState;
                    break;
                case 1: {
                    int state = ActionQueue.menuState;
                    // Menu states 1, 2 and 3 load text groups 3, 4 and 5; any other state loads
                    // none.
                    if (state == 1) {
                        TextRenderer.loadGroup(3);
                    } else if (state == 2) {
                        TextRenderer.loadGroup(4);
                    }

                    if (state == 3) {
                        TextRenderer.loadGroup(5);
                    }
                    break;
                }
                case 2: {
                    // Loads the menu script and the sprites it lists.
                    ActionQueue.digitBuffer = new byte[128];
                    ActionQueue.lineBreaks = new short[150];
                    ActionQueue.activeParams = new int[256];
                    ActionQueue.flags = new byte[256];
                    ActionQueue.textBuilder.setLength(0);
                    // Writes the two decimal digits of menuState into positions 5 and 6 of the
                    // template; for example, state 3 gives "/menu03.bin". Only states 0 to 99
                    // produce a valid name.
                    ActionQueue.textBuilder.insert(0, "/menu00.bin");
                    ActionQueue.textBuilder.setCharAt(5, (char) (48 + ActionQueue.menuState / 10));
                    ActionQueue.textBuilder.setCharAt(6, (char) (48 + ActionQueue.menuState % 10));
                    ActionQueue.scriptData = Resources.readAll(ActionQueue.textBuilder.toString());
                    // dataPos is a little-endian 16-bit value from bytes 12 and 13; for
                    // example, bytes 0x34 and 0x01 give 0x0134, which is 308.
                    ActionQueue.dataPos = ActionQueue.scriptData[12] & 255 | (ActionQueue.scriptData[13] & 255) << 8;
                    // Each of the count sprite entries is three strings: the sprite name, an
                    // optional raw-data file name and a third string that is read only to move
                    // past it.
                    int count = readCount();
                    ActionQueue.imageCache = new Sprite[count];

                    for (int index = 0; index < count; ++index) {
                        readString(ActionQueue.textBuilder);
                        readString(ActionQueue.nameBuffer);
                        // An empty sprite name leaves that imageCache slot null, and unload skips
                        // null slots.
                        if (ActionQueue.textBuilder.length() > 0) {
                            if (ActionQueue.nameBuffer.length() > 0) {
                                byte[] data = Resources.readAll(ActionQueue.nameBuffer.toString());
                                // Reads a little-endian frame stride from bytes 4 and 5 and counts
                                // the frames after the 8-byte header. For example, a 287-byte file
                                // with stride 93 gives (287 - 8) / 93 = 3 frames, and 93 / 3 = 31
                                // is passed on, the same 31 and 93 that step 4 uses.
                                int stride = data[4] & 255 | (data[5] & 255) << 8;
                                int frameCount = (data.length - 8) / stride;

                                ActionQueue.imageCache[index] = Sprite.load(ActionQueue.textBuilder.toString(), data, 8, stride / 3, frameCount, true);
                                // Collects garbage after each sprite so the raw file bytes can be
                                // freed before the next one is read.
                                System.gc();
                            } else {
                                ActionQueue.imageCache[index] = Sprite.load(ActionQueue.textBuilder.toString());
                            }
                        }

                        readString(ActionQueue.textBuilder);
                    }

                    System.gc();
                    break;
                }
                case 3: {
                    // Only menu state 1 sets up the more-games canvas.
                    if (newState != 1) {
                        break;
                    }

                    byte[] moreGames = Resources.readAll("/moregames");
                    BaseCanvas canvas = ActionQueue.menuCanvas;
                    // dataPos comes from the little-endian 16-bit value at bytes 8 and 9. The
                    // bytes at dataPos and dataPos + 6 are sprite indexes into imageCache, and
                    // createMenuImage reads dataPos + 6 as well.
                    ActionQueue.chunkEnd = ActionQueue.scriptData[8] & 255 | (ActionQueue.scriptData[9] & 255) << 8;
                    Object[] images = new Object[5];

                    // Images 0, 3 and 4 come from the sprite at dataPos, and images 1 and 2 are
                    // frames 0 and 1 of the sprite at dataPos + 6.
                    images[0] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd] & 255].getImage(0);
                    images[1] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd + 6] & 255].getImage(0);
                    images[2] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd + 6] & 255].getImage(1);
                    images[3] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd] & 255].getImage(0);
                    images[4] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd] & 255].getImage(1);
                    canvas.setImages(images);

                    ActionQueue.menuCanvas.setData(moreGames);
                    break;
                }
                case 4: {
                    if (newState == 1) {
                        // Uses the record-store copy of the team data when one exists, and falls
                        // back to the bundled /tdata.bin when readRecord returns null.
                        if ((ActionQueue.dataBlob = Resources.readRecord("livetdata.rms")) == null) {
                            ActionQueue.dataBlob = Resources.readAll("/tdata.bin");
                        }

                        ActionQueue.skinTones = new int[]{16766881, 9002575, 12884600, 10859450};
                        ActionQueue.hairColors = new int[]{15654246, 7820353, 2236962, 12679976};
                        ActionQueue.figureLayers = new Sprite[5];
                        // colors holds the kit colour slots passed to MatchView.createPaletteImage. Each sprite
                        // below changes one slot, 5, 6 or 8, or the index in slot 7, through
                        // several values, and each result becomes one 93-byte frame.
                        int[] colors = new int[9];

                        colors[7] = 0;
                        colors[0] = 14428714;
                        colors[1] = 14428714;
                        colors[2] = 2631720;
                        colors[3] = 14428714;
                        colors[4] = 15856373;
                        String prefix = "/menuplayer";
                        // Has room for four frames of 93 bytes each (4 * 93 = 372). This one
                        // buffer is refilled for each of the five sprites, and frame n starts at
                        // byte n * 93.
                        byte[] frames = new byte[372];
                        byte[] first = MatchView.createPaletteImage(colors);
                        System.arraycopy(first, 0, frames, 0, 93);
                        ActionQueue.figureLayers[0] = Sprite.load(prefix + "_pg00.spr", frames, 0, 31, 2, false);
                        colors[5] = ActionQueue.skinTones[0];
                        byte[] part0 = MatchView.createPaletteImage(colors);
                        colors[5] = ActionQueue.skinTones[1];
                        byte[] part1 = MatchView.createPaletteImage(colors);
                        colors[5] = ActionQueue.skinTones[2];
                        byte[] part2 = MatchView.createPaletteImage(colors);
                        // The three copies write to separate 93-byte regions, so the order of the
                        // calls does not change the result: part0, part1 and part2 at offsets 0,
                        // 93 and 186.
                        System.arraycopy(part2, 0, frames, 186, 93);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        ActionQueue.figureLayers[1] = Sprite.load(prefix + "_pg01.spr", frames, 0, 31, 3, false);
                        colors[6] = ActionQueue.skinTones[0];
                        part0 = MatchView.createPaletteImage(colors);
                        colors[6] = ActionQueue.skinTones[1];
                        part1 = MatchView.createPaletteImage(colors);
                        colors[6] = ActionQueue.skinTones[2];
                        part2 = MatchView.createPaletteImage(colors);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        System.arraycopy(part2, 0, frames, 186, 93);
                        ActionQueue.figureLayers[2] = Sprite.load(prefix + "_pg02.spr", frames, 0, 31, 3, false);
                        colors[8] = ActionQueue.hairColors[0];
                        part0 = MatchView.createPaletteImage(colors);
                        colors[8] = ActionQueue.hairColors[1];
                        part1 = MatchView.createPaletteImage(colors);
                        colors[8] = ActionQueue.hairColors[2];
                        part2 = MatchView.createPaletteImage(colors);
                        colors[8] = ActionQueue.hairColors[3];
                        byte[] part3 = MatchView.createPaletteImage(colors);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        System.arraycopy(part2, 0, frames, 186, 93);
                        System.arraycopy(part3, 0, frames, 279, 93);
                        ActionQueue.figureLayers[3] = Sprite.load(prefix + "_pg03.spr", frames, 0, 31, 4, false);
                        // frameHeight is read after setPalette(0) on the first sprite, and the
                        // value is kept as figureHeight.
                        ActionQueue.figureLayers[0].setPalette(0);
                        ActionQueue.figureHeight = ActionQueue.figureLayers[0].frameHeight(0);
                        // Slot 7 takes the values 0 to 3 while slot 8 keeps hairColors[3] from the
                        // previous sprite.
                        colors[7] = 0;
                        part0 = MatchView.createPaletteImage(colors);
                        colors[7] = 1;
                        part1 = MatchView.createPaletteImage(colors);
                        colors[7] = 2;
                        part2 = MatchView.createPaletteImage(colors);
                        colors[7] = 3;
                        part3 = MatchView.createPaletteImage(colors);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        System.arraycopy(part2, 0, frames, 186, 93);
                        System.arraycopy(part3, 0, frames, 279, 93);
                        // The palette count comes from topLayerPalettes, which the static block sets
                        // to 4.
                        ActionQueue.figureLayers[4] = Sprite.load(prefix + "_pg04.spr", frames, 0, 31, ActionQueue.topLayerPalettes, false);
                        initAnimFrames();
                    }
                    break;
                }
                case 5: {
                    // The buffer size is the difference between the little-endian offsets at bytes
                    // 8-9 and 6-7; for example, 500 and 420 give an 80-byte buffer.
                    ActionQueue.chunkBuffer = new byte[(ActionQueue.scriptData[8] & 255 | (ActionQueue.scriptData[9] & 255) << 8)
                            - (ActionQueue.scriptData[6] & 255 | (ActionQueue.scriptData[7] & 255) << 8)];

                    int screen;
                    // A negative result from findSlot falls back to the start screen stored in
                    // byte 16 of the script. A pending screen overrides both choices and is reset
                    // to -1, so it applies only once.
                    if ((screen = initForState(ActionQueue.menuState, returnScreen)) < 0) {
                        screen = ActionQueue.scriptData[16] & 255;
                    }

                    if (ActionQueue.pendingScreen >= 0) {
                        screen = ActionQueue.pendingScreen;
                        ActionQueue.pendingScreen = -1;
                    }

                    advanceState(screen);

                    // redrawFlag is set to 10 once the first screen has been entered through
                    // advanceState.
                    ActionQueue.redrawFlag = 10;
                    if (newState == 3) {
                        initTextBuffers();
                    }

                    System.gc();
                    break;
                }
                case 6:
                    // The off-screen image matches the 176 by 220 canvas created in init.
                    ActionQueue.backgroundImage = Image.createImage(176, 220);
                    ActionQueue.graphics = ActionQueue.backgroundImage.getGraphics();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            MainCanvas.loadError = 1;
        }

    }

    /**
     * Sets MainCanvas.menuActive to false. Settings are written back only when a script is loaded, and
     * then only for menu states 1 and 3. After that it releases every cached sprite and nulls the
     * buffers from loadStep, so the next menu must run steps 2 to 6 again. A failure sets
     * MainCanvas.loadError to 1.
     */
    public static void unload() {
        try {
            MainCanvas.menuActive = false;
            if (ActionQueue.scriptData != null) {
                switch (ActionQueue.menuState) {
                    case 1:
                        // In state 1, a gameVars[0] of 0 turns sound on and a gameVars[1] of 0
                        // turns vibration on. These are skipped when MainCanvas.mode is 3, but
                        // the settings are still saved whenever gameVars exists.
                        if (MainCanvas.mode != 3 && ActionQueue.gameVars != null) {
                            MainCanvas.setSoundEnabled(ActionQueue.gameVars[0] == 0);
                            ActionQueue.soundValue = ActionQueue.gameVars[0];
                            ActionQueue.vibrationValue = (byte) ActionQueue.gameVars[1];
                            MainCanvas.setVibrateOn(ActionQueue.vibrationValue == 0);
                        }

                        if (ActionQueue.gameVars != null) {
                            saveMenu(1);
                        }

                        // Drops the team data and the tables built from it; colorTable's rows are
                        // cleared first, then the outer array.
                        ActionQueue.dataBlob = null;
                        ActionQueue.pairings = null;
                        if (ActionQueue.colorTable != null) {
                            ActionQueue.colorTable[0] = null;
                            ActionQueue.colorTable[1] = null;
                        }

                        ActionQueue.colorTable = null;
                        ActionQueue.positionMarkers = null;
                        ActionQueue.extraSprites = null;
                        System.gc();
                        break;
                    case 3:
                        // State 3 reads its settings the opposite way: a gameVars[0] of 1 turns
                        // sound on and a gameVars[16] of 1 turns vibration on. Here the settings
                        // are saved before they are applied, and when MainCanvas.mode is 5
                        // neither happens.
                        if (MainCanvas.mode != 5 && ActionQueue.gameVars != null) {
                            saveMenu(3);
                            MainCanvas.setSoundEnabled(ActionQueue.gameVars[0] == 1);
                            ActionQueue.vibrationValue = (byte) ActionQueue.gameVars[16];
                            MainCanvas.setVibrateOn(ActionQueue.vibrationValue == 1);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Each sprite is released before its slot is set to null.
            if (ActionQueue.imageCache != null) {
                for (int index = 0; index < ActionQueue.imageCache.length; ++index) {
                    if (ActionQueue.imageCache[index] != null) {
                        ActionQueue.imageCache[index].release();
                        ActionQueue.imageCache[index] = null;
                    }
                }
            }

            ActionQueue.imageCache = null;
            ActionQueue.scriptData = null;
            ActionQueue.chunkBuffer = null;
            ActionQueue.digitBuffer = null;
            ActionQueue.lineBreaks = null;
            ActionQueue.activeParams = null;
            ActionQueue.flags = null;
            ActionQueue.graphics = null;
            ActionQueue.backgroundImage = null;
            ActionQueue.skinTones = null;
            ActionQueue.hairColors = null;
            ActionQueue.figureLayers = null;
            System.gc();
        } catch (Exception e) {
            MainCanvas.loadError = 1;
        }
    }

/*
 * Runs a menu system driven by a byte script. advanceState first runs the exit actions of the
 * command just left in the current menu. It then finds the new command's record in scriptData,
 * reads its layout and scrollers, and fills activeParams before handing off to prepareScreen. Each
 * record parameter either holds a literal or is linked to a gameVars slot, and transferRecords
 * moves linked values in either direction. Menu variables and player statistics are stored through
 * Resources as big-endian int records. All state is static and shared between calls. The class also
 * paints the loading screen and sets up variables for each application state.
 */

  // Copies the parameter records of the current command between the
  // active parameters and the game variables.
  private static void transferRecords(boolean save) {
    // A recordStart of -1 means there is no record, so nothing moves in either direction.
    if (recordStart >= 0) {
      int savedPos = dataPos;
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
      dataPos = savedPos;
    }
  }

  /**
   * Stores the pair in hintPair. In MainCanvas.mode 6 a zero in either position becomes 29, so (0, 5) is
   * stored as (29, 5).
   */
  public static void setHintPair(int a, int b) {
    if (MainCanvas.mode == 6) {
      if (a == 0) {
        a = 29;
      }
      if (b == 0) {
        b = 29;
      }
    }
    if (MainCanvas.mode == 6
        && GameState.phase == 1
        && (GameState.subPhase == 11 || GameState.subPhase == 1)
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
   * counters and dispatches to prepareScreen.
   */
  public static void advanceState(int cmd) {
    int entryCount;
    while (true) {
      // Re-entering command 26 while it is already current, outside a game, decrements
      // playerState[201] each time.
      if (cmd == cmdState && cmd == 26 && !MainCanvas.inGame) {
        playerState[201]--;
      }
      // Final tasks of the previous command
      if (pendingLevel == menuState) {
        int ms = menuState;
        int cs = cmdState;
        // Parsed as ms == 1 || (ms == 3 && MatchView.boxState == 5).
        if (ms == 1 || ms == 3 && MatchView.boxState == 5) {
          lineCount = 0;
        }
        firstLine = 0;

        switch (ms) { // Prev menu
          case 1:
            switch (cs) { // Prev command
              case 0:
                // Unless the squad was edited, playerState[5..22] is restored from squads[0] when
                // gameVars[194] is 2.
                if (gameVars[194] == 2 && !midMatch) {
                  for (int i = 0; i < 18; i++) {
                    playerState[i + 5] = boardOrder[0][i];
                  }
                }
                // Season mode saves its records and leaves the case early, and it saves form only
                // when subMode is 1. Cup mode always saves form.
                if (gameMode == 1 && !matchActive) {
                  saveStats(slotFlags, 256, "seasonplrstats", false);
                  saveStats(fatigueLevels, 18, "seasonfatigue", false);
                  if (subMode == 1) {
                    saveStats(formValues, 18, "seasonform", false);
                  }
                  break;
                }
                if (gameMode == 5 && !matchActive) {
                  saveStats(slotFlags, 256, "cupplrstats", false);
                  saveStats(fatigueLevels, 18, "cupfatigue", false);
                  saveStats(formValues, 18, "cupform", false);
                }
                break;
              case 9:
                // A language change reloads resources, help text and sprites, and drops
                // titleImage so it is rebuilt.
                if (currentLanguage != gameVars[2]) {
                  TextRenderer.setLanguage(currentLanguage = gameVars[2]);
                  TextRenderer.getText(currentLanguage, 6, helpText);
                  initSprites();
                  titleImage = null;
                }
                scratchValue = gameVars[10];
                saveMenu(1);
                break;
              case 14:
                defaultScreen = 0;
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
                if (dirty) {
                  recordSeasonStats();
                }
                // Game type 3 switches gameMode to 2 and writes the parameters back to
                // gameVars before prepareScreen reads them.
                if (GameState.matchType == 3) {
                  gameMode = 2;
                  transferRecords(true);
                  prepareScreen(menuState, 0);
                }
                break;
              case 21:
                saveMenu(1);
                break;
              case 30:
                {
                  // If the first 12 bytes of nameBytes are all zero, the name is filled from text
                  // 81; language 4 then overwrites it with a fixed 12-character name.
                  boolean hasName = false;
                  for (int i = 0; i < 12; i++) {
                    if (nameBytes[i] != 0) {
                      hasName = true;
                      break;
                    }
                  }
                  if (!hasName) {
                    int count = formatTextWidth(blankText, 81, 0);
                    for (int i = 0; i < count && i < nameBytes.length; i++) {
                      nameBytes[i] = (byte) blankText.charAt(i);
                    }
                    if (currentLanguage == 4) {
                      seasonDefaultName = "BE A PRO    ";
                      for (int i = 0; i < 12 && i < nameBytes.length; i++) {
                        nameBytes[i] = (byte) seasonDefaultName.charAt(i);
                      }
                    }
                  }
                  // Pack the name, four characters per value
                  int j = 0;
                  for (int i = 0; i < 12; i += 4) {
                    // Big-endian packing of 12 bytes into gameVars[18..20]. The bytes 'B','E','
                    // ','A' give 0x42452041.
                    gameVars[j + 18] =
                        ((nameBytes[i] & 0xff) << 24)
                            | ((nameBytes[i + 1] & 0xff) << 16)
                            | ((nameBytes[i + 2] & 0xff) << 8)
                            | (nameBytes[i + 3] & 0xff);
                    j++;
                  }
                  int formation = MatchEvents.positionFormations[activeParams[3]];
                  int positionCode = MatchEvents.positionCodes[activeParams[3]];

                  // Finds the slot of the chosen position among the 11 slots of its formation;
                  // slot stays -1 if the position is not there.
                  int slot = -1;
                  for (int i = 0; i < 11; i++) {
                    if (positionCode == MatchEvents.slotPositions[formation][i]) {
                      slot = i;
                      break;
                    }
                  }
                  gameVars[22] = slot;
                  playerState[205] = formation;
                  saveMenu(menuState);
                }
                break;
              case 33:
                {
                  // Same default-name logic for the 16-byte cup name, but language 4 replaces only
                  // the first 9 bytes. The result goes to saveData[31..46].
                  boolean hasName = false;
                  for (int i = 0; i < 16; i++) {
                    if (nameBytes[i] != 0) {
                      hasName = true;
                      break;
                    }
                  }
                  if (!hasName) {
                    int count = formatTextWidth(blankText, 82, 0);
                    for (int i = 0; i < count && i < nameBytes.length; i++) {
                      nameBytes[i] = (byte) blankText.charAt(i);
                    }
                    if (currentLanguage == 4) {
                      cupDefaultName = "MY CUP   ";
                      for (int i = 0; i < 9 && i < nameBytes.length; i++) {
                        nameBytes[i] = (byte) cupDefaultName.charAt(i);
                      }
                    }
                  }
                  for (int i = 0; i < 16; i++) {
                    saveData[i + 31] = nameBytes[i];
                  }
                }
                break;
              case 39:
                updatePlayerStats();
                break;
              case 43:
                playerState[200] = 0;
                storeSquads();
                break;
              default:
                break;
            }
            break;

          case 2:
            switch (cs) { // Prev command
              case 1:
                // loadMenu(1) sets currentLanguage from the record header, so the language is kept in
                // loadedLanguage and restored afterwards. advanceState also reapplies it later, once
                // menuState is 1.
                loadedLanguage = currentLanguage = gameVars[2];
                saveMenu(2);
                loadMenu(1);
                currentLanguage = gameVars[2] = loadedLanguage;
                loadStats(slotFlags, 256, "seasonplrstats", false);
                loadStats(fatigueLevels, 18, "seasonfatigue", false);
                // Season statistics and fatigue are reloaded, and resources are reloaded for the
                // restored language.
                MainCanvas.languageReset = 1;
                TextRenderer.setLanguage(currentLanguage);
                break;
              default:
                break;
            }
            break;

          case 3:
            switch (cs) { // Prev command
              case 12:
                // FieldState.lineupSettings[1] stores the team 1-based, so parameter 2 is shifted by one before
                // the comparison.
                GameState.teamChanged = FieldState.lineupSettings[1] != activeParams[2] + 1;
                FieldState.lineupSettings[1] = activeParams[2] + 1;
                // A changed team while its detail screen is showing clears the selection and goes
                // back to the parent screen.
                if (GameState.teamChanged
                    && GameState.phase == 9
                    && (GameState.subPhase == 26 || GameState.subPhase == 27)) {
                  GameState.resetSelection();
                  if (GameState.selectedTeam == FieldState.lineupSettings[1]) {
                    GameState.selectedTeam = -1;
                  }
                  GameState.setState(9, 25, -1, -1);
                  break;
                }
                if (GameState.teamChanged && GameState.phase == 6 && GameState.subPhase == 17) {
                  GameState.resetSelection();
                  if (GameState.selectedTeam == FieldState.lineupSettings[1]) {
                    GameState.selectedTeam = -1;
                  }
                  GameState.setState(6, 16, -1, -1);
                }
                break;
              default:
                // Any other command in menu 3 resets the hint pair.
                setHintPair(29, 29);
                break;
            }
            break;

          default:
            break;
        }
      }
      pendingLevel = menuState;

      // entryCount counts main-menu entries and stays 0 unless menu 1 is entering command 1. In
      // that case, if gameVars[205] is still 0, cmd becomes 13 and the loop runs again.
      entryCount = 0;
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
      entryCount = 5;
      int i = 208;
      if (dirty) {
        recordSeasonStats();
      }
      if (menuCanvas.isAvailable()) {
        gameVars[208] = 183;
        entryCount++;
        gameVars[198] = 1;
        i = 209;
      }
      if (matchPredictorEnabled) {
        gameVars[i] = 434;
        entryCount++;
      }
      break;
    }
    // Six entries map the command to 2 and seven map it to 3, so with both extras entryCount is 7 and
    // cmd becomes 3.
    switch (entryCount) {
      case 6:
        cmd = 2;
        break;
      case 7:
        cmd = 3;
        break;
      default:
        break;
    }

    firstLine = 0;
    if (menuState == 1) {
      linesPerPage = 0;
    }
    cursor = 0;
    highlightActive = false;
    inputRecord = -1;
    cmdState = cmd;
    redrawFlag = 1;
    // Layout values are read from the fixed header as 16-bit little-endian values.
    templateOffset = scriptData[4] & 0xff | (scriptData[5] & 0xff) << 8;
    chunkStart = scriptData[6] & 0xff | (scriptData[7] & 0xff) << 8;
    chunkEnd = scriptData[8] & 0xff | (scriptData[9] & 0xff) << 8;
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
      itemCount = readScriptByte();
      int skip = readScriptByte();
      readPos += skip;
      readPos += 2;

      // Unlike the other fields, the hint pair at record offsets 2-5 is stored big-endian.
      setHintPair(
          ((scriptData[recordStart + 2] & 0xff) << 8) | (scriptData[recordStart + 3] & 0xff),
          ((scriptData[recordStart + 4] & 0xff) << 8) | (scriptData[recordStart + 5] & 0xff));

      // Two scrollers of five values each
      int id = 0;
      for (int i = 0; i < 2; i++) {
        scrollers[id] = 0;
        scrollers[id + 1] = 0;
        scrollers[id + 2] = -1;
        // After the length byte come a maximum-index byte, a 2-byte position and the value table.
        // The table offset is stored, then readPos skips len - 3 bytes, so len counts everything
        // after itself.
        int len = readScriptByte();
        if (len > 0) {
          scrollers[id + 2] = readScriptByte();
          int pos = scriptData[readPos] & 0xff | (scriptData[readPos + 1] & 0xff) << 8;
          readPos += 2;
          scrollers[id + 3] = pos;
          scrollers[id + 4] = readPos;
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
    // Reapplies a language stashed by menu 2 once the main menu is current again.
    if (loadedLanguage >= 0 && menuState == 1) {
      gameVars[2] = currentLanguage = loadedLanguage;
      loadedLanguage = -1;
    }

    prepareScreen(menuState, cmdState);
    redrawFlag = 1;
  }

  /**
   * Acts only when the scroller's maximum index is above 0. The pressedAction bit steps the index
   * down and the next bit up steps it up, clamped to 0..max. The 16-bit little-endian value at
   * that index is then read from the table into the value slot.
   */
  private static void adjustScroller(int gameAction, int pressedAction, int i) {
    if (scrollers[i + 2] > 0) {
      if ((gameAction & pressedAction) != 0) {
        scrollers[i]--;
        if (scrollers[i] < 0) {
          scrollers[i] = 0;
        }
      }

      if ((gameAction & (pressedAction + pressedAction)) != 0) {
        scrollers[i]++;
        if (scrollers[i] > scrollers[i + 2]) {
          scrollers[i] = scrollers[i + 2];
        }
      }

      scrollers[i + 1] =
          (scriptData[scrollers[i + 4] + (scrollers[i] << 1)] & 0xff)
              | ((scriptData[scrollers[i + 4] + (scrollers[i] << 1) + 1] & 0xff) << 8);
    }
  }

  /**
   * Fills stats from a big-endian record and returns 0 on success, or 1 when the record is missing
   * or reading throws. Records saved with generic outside menu 3 start with two header bytes that
   * are read back into currentLanguage and soundValue. The header rule must match the menuState used
   * when the record was saved, or every value shifts by two bytes.
   */
  private static int loadStats(int[] stats, int count, String name, boolean generic) {
    int ptr = 0;
    int ret = 0;
    try { // read the statistics
      byte[] data = Resources.readRecord(name);
      if (data != null) {
        if (generic && menuState != 3) { // compatibility check version
          ptr++;
          currentLanguage = data[0];
          ptr++;
          soundValue = data[1];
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
    return saveStats(gameVars, 256, "menu" + n, true);
  }

  private static int loadMenu(int n) {
    return loadStats(gameVars, 256, "menu" + n, true);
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
      data[0] = (byte) currentLanguage;
      ptr++;
      data[1] = (byte) soundValue;
    }
    for (int i = 0; i < count; i++) {
      data[ptr] = (byte) (stats[i] >>> 24);
      data[ptr + 1] = (byte) (stats[i] >> 16);
      data[ptr + 2] = (byte) (stats[i] >> 8);
      data[ptr + 3] = (byte) (stats[i]);
      ptr += 4;
    }
    // Returns 1 when Resources reports the write failed, and 0 otherwise.
    boolean res = Resources.writeRecord(name, data, n);
    if (!res) {
      ret = 1;
    }
    return ret;
  }

  /**
   * Draws on a 176x220 area: the splash is centred with anchor 3, and without it the area is
   * filled. States 3 and 5 add a progress bar.
   */
  public static void paintLoading(Graphics graphics, int counter, int total) {
    graphics.setColor(0x254E7A);
    graphics.setClip(0, 0, 176, 220);
    if (MainCanvas.logo != null) {
      graphics.drawImage(MainCanvas.logo, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
    } else {
      graphics.fillRect(0, 0, 176, 220);
      graphics.setGrayScale(255);
    }
    if (MainCanvas.mode == 3 || MainCanvas.mode == 5) {
      if (MainCanvas.mode == 5) {
        setHintPair(29, 29);
      }
      graphics.drawRect(43, 212, 91, 5);
      if (counter > 0) {
        if (counter > total) {
          counter = total;
        }
        if (MainCanvas.logo != null) {
          graphics.setColor(0xffffff);
        } else {
          graphics.setColor(0xcb0900);
        }
        // The bar is 88 pixels wide at full progress, with counter clamped to total. Counter 30 of 60
        // fills 44 pixels.
        graphics.fillRect(44, 213, (counter * 88) / total, 4);
      }
      if (titleImage != null) {
        // Anchor 17 places the image by its top centre, raised by titleHeight.
        graphics.drawImage(titleImage, 88, 210 - titleHeight, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Sets up gameVars for application state 1, 2 or 3 and returns retValue unchanged. Any exception
   * or error sets MainCanvas.loadError.
   */
  private static int initForState(int state, int retValue) {
    try {
      switch (state) {
        case 1:
          {
            try {
              String deskVer;
              // Parses an "a.b" or "a.b.c" version; a missing third part stays 0. A parse failure
              // leaves the remaining parts at zero and also skips the predictor check, since both
              // share this try.
              if ((deskVer = ((MIDlet) MainCanvas.app).getAppProperty("MIDlet-Version")) != null) {
                int a = deskVer.indexOf('.', 0);
                versionParts[0] = Integer.parseInt(deskVer.substring(0, a));
                int b = deskVer.indexOf('.', a + 1);
                versionParts[1] = Integer.parseInt(deskVer.substring(a + 1, b < 0 ? deskVer.length() : b));
                if (b >= 0)
                  versionParts[2] = Integer.parseInt(deskVer.substring(b + 1, deskVer.length()));
              }
              deskVer = ((MIDlet) MainCanvas.app).getAppProperty("MATCHPREDICTOR");
              if (deskVer.endsWith("true")) {
                matchPredictorEnabled = true;
              }
            } catch (Exception e) {

            }

            try {
              pairings = new byte[12][2];
              colorTable = new int[2][10];
              matchShirtData = new byte[2][51];
              previewShirtData = new byte[39];
              positionMarkers = new int[11][2];

            } catch (Exception e) {

            }
            for (int j = 0; j < 2; j++) {
              lastLeagues[j] = -1;
            }
            // Defaults are set before loadMenu(1), so they stand only when no saved record exists;
            // the sound and selection values below then override the loaded ones.
            gameVars[0] = 0;
            gameVars[1] = 0;
            gameVars[3] = 1;
            gameVars[195] = 2;
            gameVars[4] = 1;
            gameVars[2] = currentLanguage;
            gameVars[10] = 1;
            loadMenu(1);

            // State 1 stores 0 for sound on, while state 3 stores 1 for sound on.
            if (MainCanvas.isSoundOn()) {
              gameVars[0] = 0;
            } else {
              gameVars[0] = 1;
            }

            // A vibrationValue of -1 leaves the loaded gameVars[1] unchanged.
            if (vibrationValue == 1) {
              gameVars[1] = 0;
            } else {
              if (vibrationValue == 0) {
                gameVars[1] = 1;
              }
            }
            saveMenu(1);

            // Once gameVars[205] is set, the menu background and header images are reloaded and
            // the big font image is rebuilt.
            if (gameVars[205] == 1) {
              imageCache[4] = null;
              imageCache[4] = loadTintedImage("/mbg.png", true);
              imageCache[17] = null;
              imageCache[17] = loadTintedImage("/t_header.png", false);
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
            if (MainCanvas.isSoundOn()) {
              gameVars[0] = 1;
            } else {
              gameVars[0] = 0;
            }

            if (vibrationValue == 0) {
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
      MainCanvas.loadError = 1;
    } catch (Error e) {
      MainCanvas.loadError = 1;
    } catch (Exception e) {
      MainCanvas.loadError = 1;
    }
    return retValue;
  }

/*
 * Drives a script-defined menu system on a 176x220 screen. handleInput matches a key bit mask
 * against the current screen's input record in scriptData, applies counter, variable, jump and
 * screen-change actions, then moves the cursor and scrolls lists or text pages. paint replays the
 * screen's display record and draws a bottom hint bar. All state is static, so input handling,
 * painting and the text helpers share one cursor, one set of counters and one palette cache.
 * readPos walks input records and dataPos walks display records in the same scriptData bytes.
 */
/**
 * Holds only static members, so there is a single menu state for the whole program.
 */

	/**
	 * i is the key bit mask and flag requests four repaint passes. The mask is rewritten in stages
	 * before the script record and cursor code consume it: bit 512 is mapped per screen, bit 16
	 * gains 64 outside text editing, and in keys bit 64 masks bit 32.
	 */
	public static void handleInput(int i, boolean flag) {
        if (flag) {
            redrawFlag = 4;
        }
        // Draws one value per input, so the random sequence depends on how many inputs have
        // arrived.
        random.nextInt();
        if ((i & 512) != 0) {
            // Bit 512 gets a per-screen meaning: in menu state 1 a switch to state 23 or bit 32,
            // and in menu state 3 bit 64, bit 32 or a jump to state 3, depending on
            // menuState and cmdState.
            if (menuState == 1) {
                if (cmdState == 1 || cmdState == 2 || cmdState == 3)
                    advanceState(23);
                else
                    i |= 32;
            } 
            else if (menuState == 3) {
                if (MainCanvas.mode == 6) {
                    if (cmdState != 3)
                        i |= 64;
                    else
                        i |= 32;
                } 
                else if (MainCanvas.mode == 7)
                    if (cmdState == 0 || cmdState == 6 || cmdState == 1)
                        runState(3, 0);
                    else
                        i |= 32;
            }
            i &= ~512;
        }
        // Outside text editing, bit 16 also raises bit 64, so script entries in group 6 react to
        // it.
        if ((i & 16) != 0 && !TextEntry.isActive())
            i |= 64;
        TextEntry.checkTimeout();
        // On screens 30 and 33 the typed bytes are copied back on every input and cached as the
        // first text entry, capped at 12 or 16 characters, so each repaint shows the text as
        // typed.
        if (TextEntry.isActive()) {
            switch (menuState) {
            case 1: // '\001'
                switch (cmdState) {
		    		case 30: // '\036'
                        TextEntry.copyBuffer(nameBytes, 0);
                        textCache[0][0] = readAsciiString(nameBytes, 0, 12);
                        redrawFlag = 1;
		                break;
	
		    		case 33: // '!'
                        TextEntry.copyBuffer(nameBytes, 0);
                        textCache[0][0] = readAsciiString(nameBytes, 0, 16);
                        redrawFlag = 1;
		                break;
                }
                break;
            }
        }
        int keys = i;
        // When bit 64 is present, bit 32 is removed from keys, so group 6 entries take priority
        // over group 5 for the same press; i keeps both bits.
        if ((i & 0x40) != 0) {
            keys &= ~0x20;
        }
        movement: {
            if (inputRecord > 0) {
                readPos = inputRecord;
                int jump = 0;
                int jumpTarget = 0;
                int nextState = -1;
                int handledGroups = 0;
                // The header is a little-endian 32-bit word: its top byte is a command for
                // handleKey (255 for none), and bits 12-17 and 18-23 are signed cursor steps
                // for key bits 1 and 2.
                int header = scriptData[readPos] & 0xff | (scriptData[readPos + 1] & 0xff) << 8 | (scriptData[readPos + 2] & 0xff) << 16 | (scriptData[readPos + 3] & 0xff) << 24;
                readPos += 4;
                int scrollSpec = header;
                int command = header >>> 24;
                // each entry: opcode (action in the low nibble, key group in bits 4-6) and an argument byte
                for (int remaining = readScriptByte(); remaining > 0; remaining -= 2) {
                    int op = readScriptByte();
                    int arg = readScriptByte();
                    int extra = 0;
                    // Bit 7 adds a counter index and an alternative argument used when that
                    // counter is zero; bytes 0x81 5 3 7 with activeParams[3] == 0 give action 1,
                    // group 0, argument 7.
                    if ((op & 0x80) != 0) {
                        int paramIndex = readScriptByte();
                        extra = readScriptByte();
                        remaining -= 2;
                        if (activeParams[paramIndex] == 0)
                            arg = extra;
                    }
                    int action = op & 0xf;
                    int group = op >> 4 & 7;
                    // Actions 7 to 9 carry an extra gameVars index. It is read before the key test
                    // so skipped entries still consume all their bytes and the next entry stays
                    // aligned.
                    if (action == 7 || action == 9 || action == 8) {
                        extra = readScriptByte();
                        remaining--;
                    }
                    // Group g matches key bit 1 << g; entries of other groups are ignored for this
                    // input.
                    if ((keys & 1 << group) == 0) {
                        continue;
                    }
                    switch (action) {
                    case 6: // '\006'
                        // The jump is carried out after the loop via runState and ends handling of
                        // this input.
                        jump = 1;
                        jumpTarget = arg;
                        transferRecords(true);
                        break;
        
                    case 7: // '\007'
                    case 8:
                    case 9:
                        gameVars[extra] = arg;
                        break;
        
                    // Action 0 transfers records and falls through to 1; both save the current
                    // screen in defaultScreen and schedule a switch to arg. Action 2 likewise
                    // falls through to 3, which returns to defaultScreen.
                    case 0: // '\000'
                        transferRecords(true);
                    case 1: // '\001'
                        defaultScreen = cmdState;
                        nextState = arg;
                        TextEntry.finishEntry();
                        break;
        
                    case 2: // '\002'
                        transferRecords(true);
                    case 3: // '\003'
                        nextState = defaultScreen;
                        TextEntry.finishEntry();
                        break;
        
                    // With a count of 5 in flags, value 4 rises to 5, then wraps to 0 when bit 7
                    // is set and otherwise clamps back to 4.
                    case 4: // '\004'
                        ++activeParams[arg];
                        if (activeParams[arg] >= (flags[arg] & 0x3f)) {
                            if ((flags[arg] & 0x80) != 0)
                                activeParams[arg] -= flags[arg] & 0x3f;
                            else
                                activeParams[arg] = (flags[arg] & 0x3f) - 1;
                        }
                        break;
        
                    // Below zero the counter wraps to count minus one when bit 7 is set, otherwise
                    // it stays at 0.
                    case 5: // '\005'
                        activeParams[arg]--;
                        if (activeParams[arg] < 0) {
                            if ((flags[arg] & 0x80) != 0)
                                activeParams[arg] = (flags[arg] & 0x3f) - 1;
                            else
                                activeParams[arg] = 0;
                        }
                        break;
                    }
                    // Every matched group is recorded, even for actions not listed above, and its
                    // bit is cleared from keys after handleKey, so the cursor code below does
                    // not react to it again.
                    handledGroups |= 1 << group;
                }

                // handleKey sees keys before the matched groups are removed and may return a
                // changed mask.
                if (command != 255)
                    keys = handleKey(menuState, cmdState, keys, command);
                keys &= ~handledGroups;
                if (nextState >= 0)
                    advanceState(nextState);
                // A jump replaces the screen and skips cursor movement, list scrolling and status
                // updates for this input.
                if (jump != 0) {
                    runState(menuState, jumpTarget);
                    break movement;
                }
                int prevCursor = cursor;
                // Bits 1 and 2 move the cursor by the signed header steps with no wrap; bits 4 and
                // 8 step by one and wrap around the item count.
                if (itemCount != 0) {
                    if ((keys & 1) != 0)
					    cursor += scrollSpec << 14 >> 26;
                    if ((keys & 2) != 0)
					    cursor += scrollSpec << 8 >> 26;
                    if ((keys & 4) != 0) {
					    if (cursor > 0)
						    cursor--;
                        else
						    cursor = itemCount - 1;
					    slideOffset = 0;
				    }
                    if ((keys & 8) != 0) {
					    if (cursor < itemCount - 1)
						    cursor++;
                        else
						    cursor = 0;
					    slideOffset = 0;
				    }
                    // The screen-specific code below may override newCursor; cursor takes the
                    // result only afterwards.
                    int newCursor = cursor;
                    switch (menuState) {
                    case 1: // '\001'
                        switch (cmdState) {
                        // On screen 0, moving down from item 12 or up from item 2 swaps areas
                        // through activeParams[144] and reloads ratings, and activeParams[143]
                        // records whether the cursor is past item 1.
                        case 0: // '\0'
                            if ((keys & 4) != 0 && prevCursor == 0) {
                                newCursor = 0;
                                activeParams[143] = 0;
                            }
                            if ((keys & 8) != 0 && activeParams[144] == 0 && prevCursor == 12) {
                                activeParams[143] = 1;
                                activeParams[144] = 1;
                                activeParams[145] = 0;
                                newCursor = 2;
                                loadPlayerRatings(false);
                            }
                            if ((keys & 4) != 0 && activeParams[144] == 1 && prevCursor == 2) {
                                activeParams[145] = 1;
                                activeParams[143] = 1;
                                activeParams[144] = 0;
                                newCursor = 12;
                                loadPlayerRatings(false);
                            }
                            if ((keys & 8) != 0 && activeParams[144] == 1 && prevCursor == 8) {
                                activeParams[143] = 1;
                                newCursor = 8;
                            }
                            // Items above 1 and items 0-1 get different hint pairs; matchActive
                            // picks which pair the lower items show.
                            if (newCursor > 1) {
                                setHintPair(27, 28);
                                activeParams[143] = 1;
                            } else {
                                if (matchActive)
                                    setHintPair(29, 28);
                                else
                                    setHintPair(37, 28);
                                activeParams[143] = 0;
                            }
                            break;
        
                        case 30: // '\036'
                            // The hint pair depends on whether the cursor is on the text field and
                            // whether it is being edited.
                            if (newCursor != 0) {
                                setHintPair(95, 28);
                            } else
                            if (TextEntry.isActive()) {
                                setHintPair(37, 28);
                            } else {
                                setHintPair(94, 28);
                            }
                            break;
        
                        case 33: // '!'
                            if (newCursor != 0) {
                                setHintPair(95, 28);
                            } else
                            if (TextEntry.isActive()) {
                                setHintPair(37, 28);
                            } else {
                                setHintPair(94, 28);
                            }
                            break;
        
                        // Items 0-7 are slots and items from 8 on are a list; down from 7 returns
                        // to 0 instead of entering the list, and up from 0 goes to 7.
                        case 32: // ' '
                            if ((keys & 4) != 0) {
                                if (prevCursor == 8) {
                                    newCursor = 9;
                                } else
                                if (prevCursor == 0) {
                                    newCursor = 7;
                                }
                            } else
                            if ((keys & 8) != 0) {
                                if (prevCursor == 7) {
                                    newCursor = 0;
                                } else
                                if (prevCursor == 9) {
                                    newCursor = 8;
                                }
                            } else
                            if ((keys & 0x10) != 0) {
                                // Key 16 on a slot remembers it and moves to item 8; in the list
                                // it stores the chosen pair in the remembered slot unless
                                // containsPair finds the pair already present.
                                if (prevCursor < 8) {
                                    savedIndex = prevCursor;
                                    newCursor = 8;
                                } else
                                if (!containsPair(activeParams[0], activeParams[1])) {
                                    // Subtraction binds tighter than the shift, so the index is
                                    // (entrantPage - 1) * 8 + slot; entrantPage 2, slot 3 gives 11.
                                    // The count only rises for a previously empty slot, so
                                    // reassigning a slot leaves it unchanged.
                                    if (assigned[(entrantPage - 1 << 3) + savedIndex] == -1) {
                                        completedCount++;
                                        if (completedCount == saveData[4]) {
                                            setHintPair(37, 28);
                                        }
                                    }
                                    assigned[(entrantPage - 1 << 3) + savedIndex] = activeParams[0] << 8 | activeParams[1];
                                    textCache[1][10 + savedIndex] = textCache[0][activeParams[1]].duplicate();
                                    entrantNames[(entrantPage - 1 << 3) + savedIndex] = textCache[0][activeParams[1]].duplicate();
                                    newCursor = savedIndex;
                                    // Progress text reads filled over total, for example 3/8 when
                                    // saveData[4] is 8.
                                    textCache[1][8] = new TextBuffer(completedCount + "/" + saveData[4]);
                                    redrawFlag = 1;
                                }
                            } else
                            if ((keys & 0x40) != 0) {
                                // Key 64 finishes only when every slot is filled; otherwise
                                // initEntries resets the entries.
                                if (completedCount != saveData[4]) {
                                    initEntries();
                                    setHintPair(37, 28);
                                } else {
                                    initTournament(assigned, saveData[4]);
                                    advanceState(34);
                                    newCursor = 0;
                                }
                            }
                            // After any key, if the highlighted slot holds a pair, the packed
                            // value is split back into activeParams[0] and [1] (0x0305 gives 3 and
                            // 5) and the preview images and averages are rebuilt.
                            if (newCursor <= 7 && keys != 0 && assigned[(entrantPage - 1 << 3) + newCursor] != -1) {
                                int low = assigned[(entrantPage - 1 << 3) + newCursor] & 0xff;
                                int high = assigned[(entrantPage - 1 << 3) + newCursor] >> 8;
                                activeParams[1] = low;
                                activeParams[0] = high;
                                loadTeamNames(0, activeParams[0], false);
                                buildShirtPixels(high, low, -1, -1, false, true, false);
                                imageCache[0] = Sprite.load("/mshirt.png", matchShirtData[0], 0, 17, 1, false);
                                loadSpriteFile(0, high);
                                radarValues[0] = computeStatAverages(high, low);
                            }
                            break;
                        }
                        break;
                    }
                    cursor = newCursor;
                    // In list mode the cursor item's 16-bit position is read from the table at
                    // scrollers[9], and scrollers[5] and scrollers[6] are stepped until that position lies
                    // between scrollers[6] and scrollers[6] + scrollers[8].
                    if (scrollers[7] > 0) {
                        int target = scriptData[scrollers[9] + (cursor << 1)] & 0xff | (scriptData[scrollers[9] + (cursor << 1) + 1] & 0xff) << 8;
                        while (target < scrollers[6] && scrollers[5] > 0) {
                            scrollers[5]--;
                            scrollers[6] = scriptData[scrollers[9] + (scrollers[5] << 1)] & 0xff | (scriptData[scrollers[9] + (scrollers[5] << 1) + 1] & 0xff) << 8;
                        }
                        while (target > scrollers[6] + scrollers[8] && scrollers[5] < scrollers[7]) {
                            scrollers[5]++;
                            scrollers[6] = scriptData[scrollers[9] + (scrollers[5] << 1)] & 0xff | (scriptData[scrollers[9] + (scrollers[5] << 1) + 1] & 0xff) << 8;
                        }
                    }
                }
            } else if (menuState == 1 && cmdState == 26)
                keys = handleKey(menuState, cmdState, keys, -1);
            // In paged text mode firstLine moves by linesPerPage lines: with 12 lines and 5 per page,
            // down goes 0, 5, 10 and stops because 15 is not below 12, and up from 10 goes 5, 0,
            // with negatives clamped to 0.
            if (scrollers[7] < 0) {
                if ((keys & 4) != 0) {
                    if (firstLine > 0) {
                        firstLine -= linesPerPage;
                        TileFlags.frameKeys = 0;
                    }
                    if (firstLine < 0)
                        firstLine = 0;
                }
                if ((keys & 8) != 0 && firstLine + linesPerPage < lineCount) {
                    firstLine += linesPerPage;
                    TileFlags.frameKeys = 0;
                }
            }
            adjustScroller(keys, 1, 0);
            if (itemCount == 0)
                adjustScroller(keys, 4, 5);
            updateStatusFlags();
        }
        // Any input, even one consumed by the script, schedules one repaint.
        if (i != 0) {
            redrawFlag = 1;
            if (menuState == 1 && cmdState == 0)
            	updateLineupStatus();
        }
    }

	/**
	 * Menu state 3 redraws on every call; other states redraw only while redrawFlag is positive.
	 * Menu states 1 and 2 finish by drawing backgroundImage at the top left, since anchor 20 is
	 * TOP|LEFT.
	 */
	public static void paint(Graphics g) {
        frameCounter = 0;
        if (menuState == 1 || menuState == 2)
            drawGraphics = graphics;
        else
            drawGraphics = g;
        TextRenderer.setGraphics(drawGraphics);
        if(redrawFlag > 0 || menuState == 3){
	        // On screen 16 of menu state 3 the redraw waits for GameState.phase 13, and in screen
	        // mode 6 it waits for MatchView.boxState 5.
	        if((menuState != 3 || cmdState != 16 || GameState.phase == 13) && (MatchView.boxState == 5 || MainCanvas.mode != 6)) {
	            redrawFlag--;
	            if (recordStart >= 0) {
	                dataPos = recordStart;
	                // Record layout: tile, palette, four skipped bytes, hint panel, hint position,
	                // one skipped byte, then three length-prefixed blocks (the first followed by
	                // two more bytes) that are stepped over before copyChunkToBuffer.
	                int tile = readDataByte();
	                int palette = readDataByte();
	                readDataByte();
	                readDataByte();
	                readDataByte();
	                readDataByte();
	                int panel = readDataByte();
	                int position = readDataByte();
	                readDataByte();
	                int skip = readDataByte();
	                dataPos += skip;
	                dataPos += 2;
	                skip = readDataByte();
	                dataPos += skip;
	                skip = readDataByte();
	                dataPos += skip;
	                copyChunkToBuffer();
	                // This return also skips the hint bar drawn below.
	                if (menuState == 3 && cmdState == 0 && MainCanvas.mode != 7)
	                    return;
	                if (menuState == 3 && cmdState == 2) {
	                    g.setColor(0x000000);
	                    g.fillRect(36, 108, 104, 2);
	                }
	                // The experience bars (code 43) count from stat 0 on every paint.
	                statIndex = 0;
	                runScript(0, 0, 0, 0);
	                if (menuState != 3)
	                    drawHud(tile, palette, panel, position);
	            }
	        }
        }
        // Menu state 3 always draws the bar with tile 0, palette 1, no panel (a black strip) and
        // position 2.
        if (menuState == 3) {
            drawHud(0, 1, 255, 2);
        }
        if (menuState == 1 || menuState == 2)
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Draws a panel element flush with the bottom edge, arrow frames in menu state 1, then
	 * hintPair[0] at the bottom left and hintPair[1] at the bottom right. position holds the side
	 * inset in its low nibble and the rise above the bottom edge in its high nibble: 0x52 gives
	 * inset 2 and baseline 215.
	 */
	private static void drawHud(int tile, int palette, int panel, int position) {
        if (hintPair[0] == 0 && hintPair[1] == 0)
            return;
        // Screen modes 3 and 5 never draw the bar. The pair (29, 29) is drawn only without an
        // overlay outside mode 6, or in mode 6 during phase 1 at step 1 or 11.
        if (MainCanvas.mode != 3 && MainCanvas.mode != 5) {
            if (hintPair[0] != 29 || hintPair[1] != 29 || !MainCanvas.showMenuOverlay && MainCanvas.mode != 6 || MainCanvas.mode == 6 && GameState.phase == 1 && (GameState.subPhase == 11 || GameState.subPhase == 1)) {
                drawGraphics.setClip(0, 0, 176, 220);
                if (panel != 255) {
                    copyChunkToBuffer();
                    // panel indexes a table of 16-bit element offsets at the start of chunkBuffer.
                    int op = chunkBuffer[panel << 1] & 0xff | (chunkBuffer[(panel << 1) + 1] & 0xff) << 8;
                    int height = computeHeight(op);
                    drawElement(op, true, 0, 220 - height, 176, height, 0);
                    if (menuState == 1) {
                        int leftWidth = imageCache[13].frameWidth(0);
                        int upWidth = imageCache[13].frameWidth(2);
                        int downWidth = imageCache[13].frameWidth(3);
                        // activeParams 251 to 254 enable arrow frames 0, 2, 3 and 1 around x 88 at
                        // the bar's mid-height; layoutText maintains 253 and 254 from the text
                        // page position.
                        if (activeParams[251] == 1)
                            imageCache[13].draw(drawGraphics, 88 - leftWidth - upWidth - 1, 220 - (height >> 1), 0, 0, 2, 0);
                        if (activeParams[253] == 1)
                            imageCache[13].draw(drawGraphics, 88 - upWidth, 220 - (height >> 1), 2, 0, 2, 0);
                        if (activeParams[254] == 1)
                            imageCache[13].draw(drawGraphics, 88, 220 - (height >> 1), 3, 0, 2, 0);
                        if (activeParams[252] == 1)
                            imageCache[13].draw(drawGraphics, downWidth + 88 + 1, 220 - (height >> 1), 1, 0, 2, 0);
                    }
                } else {
                    drawGraphics.setColor(0x000000);
                    drawGraphics.fillRect(0, 207, 176, 220);
                }
                drawGraphics.setClip(0, 0, 176, 220);
                // formatTextWidth returns a character count, used here as the number of characters
                // to draw.
                int length = formatTextWidth(blankText, hintPair[0], 0);
                // In mirrored mode both labels sit at x 48 with y 0 or 163 and anchor 17, and
                // drawSprite then rotates those coordinates.
                if (Sprite.orientation != 0)
                    drawSprite(48, 0, tile, blankText, 0, length, palette, 17);
                else
                    drawSprite(position & 0xf, 220 - (position >> 4), tile, blankText, 0, length, palette, 36);
                length = formatTextWidth(blankText, hintPair[1], 0);
                if (Sprite.orientation != 0) {
                    drawSprite(48, 163, tile, blankText, 0, length, palette, 17);
                    return;
                }
                drawSprite(176 - (position & 0xf), 220 - (position >> 4), tile, blankText, 0, length, palette, 40);
            }
        } else if (MainCanvas.showMenuOverlay) {
            return;
        }
    }

    /**
     * Reads bytes at dataPos up to a zero byte, one char per byte, and leaves dataPos just after
     * the terminator; inserting at index i is the same as appending.
     */
    private static String readString(StringBuffer stringbuffer) {
        stringbuffer.setLength(0);

        char ch;
        for(int i = 0; (ch = (char)readDataByte()) != 0; i++)
            stringbuffer.insert(i, ch);

        return stringbuffer.toString();
    }

	/**
	 * Returns the unsigned byte at readPos and advances it; readDataByte does the same with
	 * dataPos.
	 */
	private static int readScriptByte() {
		int i = scriptData[readPos] & 0xff;
		readPos++;
		return i;
	}

	private static int readDataByte() {
		int i = scriptData[dataPos] & 0xff;
		dataPos++;
		return i;
	}

	/**
	 * Loads text id base + offset into the given buffer and returns its length in characters, not
	 * in pixels.
	 */
	public static int formatTextWidth(TextBuffer string, int base,
			int offset) {
		TextRenderer.loadString(base + offset, string);
		return string.length();
	}

	/**
	 * With bit 15 set, base & 0x7fff picks a textCache row and a copy of entry offset is returned,
	 * so base 0x8001 with offset 10 gives textCache[1][10]. Otherwise text id base + offset is
	 * loaded and passed through substitute with textCache row 0.
	 */
	public static TextBuffer resolveText(TextBuffer string, int base,
			int offset) {
		if ((base & 0x8000) != 0) {
			base &= 0x7fff;
			int i = textCache[base][offset].length();
			string = textCache[base][offset].substring(0, i);
		} else {
			TextRenderer.loadString(base + offset, string);
			string = string.substitute(textCache[0]);
		}
		return string;
	}

	/**
	 * Makes graphics the drawing target for this call and for later text drawing.
	 */
	public static void drawText(Graphics graphics, int x, int y,
			int tile, TextBuffer string, int start, int length, int palette,
			int unused, int anchor) {
		drawGraphics = graphics;
		TextRenderer.setGraphics(drawGraphics);
		drawSprite(x, y, tile, string, start, length, palette, anchor);
	}

    /**
     * In mirrored mode the point is rotated so (x, y) becomes (y, 220 - x): (10, 30) draws at (30,
     * 210). The font palette is set only when tile or palette differs from the last call.
     */
    private static void drawSprite(int x, int y, int tile,
                                   TextBuffer string, int start, int length, int palette,
                                   int anchor) {
        int drawX;
        int drawY;
        if (Sprite.orientation != 0) {
            drawX = y;
            drawY = 220 - x;
        } else {
            drawX = x;
            drawY = y;
        }
        if (curTile != tile || curPalette != palette) {
            // Each tile has a six-byte entry at chunkEnd whose first byte selects the image in
            // imageCache.
            imageCache[scriptData[chunkEnd + (tile * 6)] & 0xff].setPalette(palette);
            curPalette = palette;
            curTile = tile;
        }
        TextRenderer.drawString(string, start, length, drawX, drawY, anchor);
    }

    /**
     * Wraps the text into lineBreaks and derives the page size: height divided by the line height
     * gives linesPerPage, so 100 / 12 gives 8 lines. Returns the total height in pixels and sets
     * activeParams 253 and 254 when lines exist before firstLine or after the current page.
     */
    private static int layoutText(int tile, TextBuffer string, int size, int length,
                                  int width, int height) {
        imageCache[scriptData[chunkEnd + (tile * 6)] & 0xff].setPalette(0);
        // Palette 0 was applied directly, so the cache is cleared to make the next drawSprite set
        // its palette again.
        curTile = -1;
        TextRenderer.wrapText(string, 0, length, lineBreaks, width, (short)92);
        int lineHeight = TextRenderer.lineHeight();
        linesPerPage = height / lineHeight;
        lineCount = lineBreaks[0];
        if (firstLine <= 0)
            activeParams[253] = 0;
        else
            activeParams[253] = 1;
        if (firstLine + linesPerPage >= lineCount)
            activeParams[254] = 0;
        else
            activeParams[254] = 1;
        return lineCount * lineHeight;
    }

    private static int measureSprite(int tile) {
        imageCache[scriptData[chunkEnd + (tile * 6)] & 0xff].setPalette(0);
        curTile = -1;
        return TextRenderer.lineHeight();
    }

    public static void drawScrollText(Graphics graphics, int startLine, int x, int y, int tile, TextBuffer string, int palette, int anchor) {
        TextRenderer.setGraphics(graphics);
        if (curTile != tile || curPalette != palette) {
            imageCache[scriptData[chunkEnd + tile * 6] & 0xff].setPalette(palette);
            curPalette = palette;
            curTile = tile;
        }
        int lines = linesPerPage;
        if (lineCount - startLine <= lines)
            lines = lineCount - startLine;
        if (startLine < 1)
            startLine = 1;
        if (startLine != 1)
            startLine++;
        if (startLine > lineCount) {
            startLine = 1;
            lines = lineCount;
        }
        TextRenderer.drawWrapped(string, lineBreaks, startLine, lines, x, y, anchor);
    }

    /**
     * Draws a nine-slice frame of up to 3x3 cells, skipping the element's two-byte head. The first
     * pass takes column widths from row 0 and row heights from column 0. The second pass repeats
     * the middle column and row to fill w and h: with x 0, w 95 and widths 10, 20, 10, (95 - 20) /
     * 20 + 1 = 4 tiles at 10, 30, 50 and 70, the last cut to 15.
     */
    private static void drawGrid(int start, int x, int y, int w, int h, int cols, int rows) {
        int cellH = 0;
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        int pos = start + 2;
        int firstPos = pos;

        for(int r = 0; r < rows; ++r) {
            for(int c = 0; c < cols; ++c) {
                if(r == 0) {
                    colWidths[c] = computeWidth(pos);
                }
                if(c == 0) {
                    rowHeights[r] = computeHeight(pos);
                }

                pos += measureOpSize(pos);
            }
        }

        pos = firstPos;
        int cellY = y;

        // the middle row and column are repeated to fill the area
        for(int r = 0; r < rows; ++r) {
            int repeatRow = 1;
            if(r == 1) {
                repeatRow = (h - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
            }

            int rowStart = pos;

            for(; repeatRow > 0; --repeatRow) {
                int cellX = x;
                pos = rowStart;

                for(int c = 0; c < cols; ++c) {
                    int repeatCol = 1;
                    if(c == 1) {
                        repeatCol = (w - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
                    }

                    int cellW = colWidths[c];
                    // Middle-row tiles that would overrun the bottom row are cut short, and every
                    // cell height is capped at elementBoxes[7].
                    if(r == 1 && cellY + rowHeights[r] > y + h - rowHeights[2]) {
                        cellH = MathUtil.min(y + h - rowHeights[2] - cellY, elementBoxes[7]);
                    } else {
                        cellH = MathUtil.min(rowHeights[r], elementBoxes[7]);
                    }

                    for(; repeatCol > 0; --repeatCol) {
                        if(c == 1 && cellX + colWidths[c] >= x + w - colWidths[2]) {
                            cellW = x + w - colWidths[2] - cellX;
                        }

                        drawElement(pos, false, cellX, cellY, cellW, cellH, 0);
                        cellX += colWidths[c];
                    }

                    // The right column is placed exactly at the right edge, whatever the middle
                    // tiles covered.
                    if(c == 1) {
                        cellX = x + w - colWidths[2];
                    }

                    pos += measureOpSize(pos);
                }

                cellY += cellH;
            }

            // The bottom row likewise starts exactly h minus its height below y.
            if(r == 1) {
                cellY = y + h - rowHeights[2];
            }
        }

    }

    /**
     * Types 1 and 3 use image frame widths, types 5, 7, 8 and 12 store the width at pos + 2 and
     * type 16 at pos + 3, and type 6 repeats frame 0 by the count at pos + 3. Types 4 and 10 add
     * three consecutive children and type 11 uses its first child; other types measure 0.
     */
    private static int computeWidth(int pos) {
        int width = 0;
        switch(chunkBuffer[pos] & 0xff) {
            case 1:
                width = imageCache[chunkBuffer[pos + 2] & 0xff].frameWidth(chunkBuffer[pos + 3] & 0xff);
                break;

            case 2:
            case 9:
            default:
                break;

            case 3:
                width = imageCache[chunkBuffer[pos + 2] & 0xff].frameWidth(0);
                break;

            case 4:
            case 10:
                pos += 2;

                for(int k = 0; k < 3; ++k) {
                    width += computeWidth(pos);
                    pos += measureOpSize(pos);
                }
                break;

            case 5:
                width = chunkBuffer[pos + 2] & 0xff;
                break;

            case 6:
                width = imageCache[chunkBuffer[pos + 2] & 0xff].frameWidth(0) * (chunkBuffer[pos + 3] & 0xff);
                break;

            case 7:
            case 8:
            case 12:
                width = chunkBuffer[pos + 2] & 0xff;
                break;

            case 11:
                pos += 2;
                width += computeWidth(pos);
                break;

            case 16:
                width = chunkBuffer[pos + 3] & 0xff;
        }

        return width;
    }

    /**
     * Types 5, 7, 8 and 12 store the height at pos + 3 and type 16 at pos + 5. Type 4 sums the
     * first child of three rows by skipping three elements per row, type 11 sums three consecutive
     * children and type 10 uses its first child, so with computeWidth type 4 acts as a 3x3 grid,
     * type 10 as a row and type 11 as a column.
     */
    private static int computeHeight(int pos) {
        int height = 0;
        switch(chunkBuffer[pos] & 0xff) {
            case 1:
                height = imageCache[chunkBuffer[pos + 2] & 0xff].frameHeight(chunkBuffer[pos + 3] & 0xff);
                break;

            case 2:
                height = 0;
                break;

            case 3:
                height = imageCache[chunkBuffer[pos + 2] & 0xff].frameHeight(0);
                break;

            case 4:
                pos += 2;

                for(int k = 0; k < 3; ++k) {
                    height += computeHeight(pos);

                    for(int j = 0; j < 3; ++j) {
                        pos += measureOpSize(pos);
                    }
                }
                break;

            case 5:
                height = chunkBuffer[pos + 3] & 0xff;
                break;

            case 6:
                height = imageCache[chunkBuffer[pos + 2] & 0xff].frameHeight(0);
                break;

            case 7:
            case 8:
            case 12:
                height = chunkBuffer[pos + 3] & 0xff;
                break;

            case 9:
            default:
                height = 0;
                break;

            case 10:
                pos += 2;
                height = computeHeight(pos);
                break;

            case 11:
                pos += 2;

                for(int i = 0; i < 3; ++i) {
                    height += computeHeight(pos);
                    pos += measureOpSize(pos);
                }
                break;

            case 16:
                height = chunkBuffer[pos + 5] & 0xff;
        }

        return height;
    }

/*
 * Draws a screen by interpreting a byte script. runScript walks a tree of element records in
 * scriptData, starting at scriptPos; each record holds a bounding box, optional images, a child
 * count and a layout code, and children are run with the element's corner as their offset. Images
 * are found through a 16-bit offset table at the start of chunkBuffer. chunkBuffer is a working
 * copy of the script bytes between chunkStart and chunkEnd: copyChunkToBuffer restores it, and
 * decodeRecords patches it with literals, a scroll flag or bytes of activeParams before a
 * sub-template runs. All state lives in static fields shared across the recursion, so every child
 * overwrites elementBoxes and overlay bounds are kept on their own stack. In menuState 1 and 3,
 * layout codes either move the element within its enclosing box or draw widgets directly: a
 * tournament bracket, interval and experience bars, weapon slots, stat radars and an avatar.
 */

	/**
	 * Returns the size in bytes of the record at the given offset of the chunk buffer.
	 */
	private static int measureOpSize(int pos) {
		// The size comes from the record type in the first byte. Types 4, 10 and 11 count two
		// header bytes plus nine or three times the size of the record two bytes further on, and
		// unknown types give 0.
		int size = 0;
		switch (chunkBuffer[pos] & 0xFF) {
			case 1: size = 5; break;
			case 3: size = 4; break;
			case 4:
				pos += 2;
				size += 2;
				for (int j = 0; j < 9; j++)
					size += measureOpSize(pos);
				break;
			case 5: size = 15; break;
			case 6: size = 10; break;
			case 7: size = 9; break;
			case 8: size = 13; break;
			case 10:
			case 11:
				pos += 2;
				size += 2;
				for (int j = 0; j < 3; j++)
					size += measureOpSize(pos);
				break;
			case 16: size = 21; break;
			default: break;
		}
		return size;
	}

	/**
	 * Resets chunkBuffer to the unpatched script bytes, undoing earlier decodeRecords writes;
	 * chunkBuffer must hold at least chunkEnd - chunkStart bytes.
	 */
	private static void copyChunkToBuffer() {
		int len = chunkEnd - chunkStart;
		System.arraycopy(scriptData, chunkStart, chunkBuffer, 0, len);
	}

	/**
	 * Reads a list of patch records from the script and applies them to the chunk buffer.
	 *
	 * @param fill true to write the values, false to only advance past them
	 */
	private static void decodeRecords(boolean fill) {
		// Each record names a table slot idx; the write position is that slot's 16-bit offset plus
		// the next byte plus one. With fill false the same bytes are still consumed, so scriptPos
		// ends at the same place either way.
		int count = readDataByte();
		for (int j = 0; j < count; j++) {
			int idx = readDataByte();
			int dst = (readDataByte() + 1)
					+ (chunkBuffer[idx << 1] & 0xFF
					| (chunkBuffer[(idx << 1) + 1] & 0xFF) << 8);
			// The low three bits give how many bytes to write, 0 to 7. Bit 0x40 writes a scroll
			// flag, bit 0x80 writes bytes of an activeParams entry, and otherwise literal bytes
			// follow in the script.
			int flags = readDataByte();
			int byteSel = 0;
			// Either computed form reads a selector byte, even the 0x40 form, which then ignores
			// it.
			if ((flags & 0xC0) != 0)
				byteSel = readDataByte();
			// For 0x80 the bytes go most significant first: with a count of 2 and
			// activeParams[byteSel] of 0x1234, e = 0 shifts by 8 and writes 0x12, then e = 1 writes
			// 0x34.
			for (int e = 0; e < (flags & 7); e++) {
				int val;
				if ((flags & 0x40) != 0) {
					val = 0;
					// Writes 1 when scrolling is active or there are more lines than
					// linesPerPage, else 0.
					if (scrollers[7] > 0
							|| lineCount > linesPerPage)
						val = 1;
				} else if ((flags & 0x80) != 0)
					val = activeParams[byteSel]
							>> ((flags & 7) - 1 - e << 3) & 0xFF;
				else
					val = readDataByte();
				if (fill)
					chunkBuffer[dst] = (byte) val;
				dst++;
			}
		}
	}

	/**
	 * Main recursive draw-scene interpreter.
	 *
	 * @param depth running count of selectable entries
	 * @param parentFlags inherited flags
	 * @param offsetX X offset from parent
	 * @param offsetY Y offset from parent
	 * @return the count of selectable entries after this element and its children
	 */
	private static int runScript(int depth, int parentFlags, int offsetX, int offsetY) {
		// Throughout, 255 means no image.
		int overlayImage = 255;
		int[] rect = elementBoxes;
		// The low two bits of op choose the form: 0 or 1 is a container with children, 2 a compact
		// leaf, 3 a sub-template call; the upper bits flag optional fields.
		int op = readDataByte();

		// bounding box: 4 little-endian shorts
		for (int i = 0; i < 4; i++) {
			int v = scriptData[dataPos] & 0xFF
					| (scriptData[dataPos + 1] & 0xFF) << 8;
			dataPos += 2;
			rect[i] = v;
		}

		// Flag bit 1 from the parent marks an element inside a scrolled container. The scroll
		// offsets are taken off before the parent offset is added, and an element whose y falls
		// outside 0 to scrollState[8] gets flag 2, which suppresses drawing for it and its
		// children.
		int elementFlags = parentFlags;
		if ((elementFlags & 1) != 0) {
			elementFlags = 0;
			rect[0] -= scrollers[1];
			rect[1] -= scrollers[6];
			// hide elements scrolled out of the visible area
			if (scrollers[7] > 0
					&& (rect[1] < 0 || rect[1] >= scrollers[8]))
				elementFlags = 2;
		}
		rect[0] += offsetX;
		rect[1] += offsetY;

		// x and y become the children's offset, so child boxes are stored relative to this
		// element.
		int x = rect[0];
		int y = rect[1];
		int image;
		int childCount;
		int mode;

		if ((op & 3) < 2) {
			int highlightImage = 255;
			image = 255;
			childCount = readDataByte();
			if ((op & 0x80) != 0)
				image = readDataByte();
			if ((op & 0x40) != 0)
				highlightImage = readDataByte();
			// The highlight image replaces the normal one only while a selectable sub-template is
			// highlighted and the element defines one.
			if (highlightActive && highlightImage != 255)
				image = highlightImage;
			// The byte after this flag is read but not used; elementFlags = 1 makes every child
			// apply the scroll offsets.
			if ((op & 0x20) != 0) {
				readDataByte();
				elementFlags = 1;
			}
			if ((op & 0x10) != 0)
				x -= scrollers[1];
			if ((op & 8) != 0)
				overlayImage = readDataByte();
			// Keeps this box as the parent box in rect[4..7] for the layout codes of the leaves
			// that follow.
			System.arraycopy(rect, 0, rect, 4, 4);
			mode = 0;
		} else {
			if ((op & 3) == 3) {
				// sub-template recursion
				int sub = readDataByte();
				// The chunk is reset and patched with this call site's records first, so the
				// template sees this call's values.
				copyChunkToBuffer();
				decodeRecords(true);
				if ((op & 0x80) != 0) {
					// Selectable entries are counted in depth. With itemCount 0 every entry is
					// highlighted; otherwise only the entry whose count equals cursor is.
					// inputRecord keeps the position of the four bytes skipped next.
					if (itemCount == 0 || cursor == depth) {
						highlightActive = true;
						inputRecord = dataPos;
					}
					dataPos += 4;
					int skip = readDataByte();
					dataPos += skip;
					depth++;
				}
				int savedPos = dataPos;
				// Jumps to the template body through the table, then applies the template's own
				// records, writing them only while highlighted.
				dataPos = scriptData[templateOffset + (sub << 1)] & 0xFF
						| (scriptData[templateOffset + (sub << 1) + 1] & 0xFF) << 8;
				readDataByte();
				decodeRecords(highlightActive);
				runScript(depth, elementFlags, x, y);
				// Clears the highlight, restores the unpatched chunk and resumes after the call,
				// so nothing carries into the next sibling. The count returned includes this entry
				// but not selectable entries inside the template.
				highlightActive = false;
				copyChunkToBuffer();
				dataPos = savedPos;
				return depth;
			}
			// compact form
			image = readDataByte();
			// A compact leaf carries an image byte and a mode byte whose bits above the low two
			// form the layout code a; it has no children.
			mode = readDataByte();
			childCount = 0;
		}

		// Hidden elements still recurse, so their child records are consumed and their selectable
		// entries are still counted.
		if ((elementFlags & 2) != 0) {
			image = 255;
			overlayImage = 255;
		}

		// --- render element ---
		if (image != 255 && (elementFlags & 2) == 0) {
			// The image number indexes the offset table at the start of chunkBuffer. In the
			// container form mode is 0, so a is 0 and no layout code applies.
			int ptr = chunkBuffer[image << 1] & 0xFF
					| (chunkBuffer[(image << 1) + 1] & 0xFF) << 8;
			int a = mode >> 2;
			int cx = rect[0];
			int cy = rect[1];
			int cw = rect[2];
			int ch = rect[3];

			switch (menuState) {
			case 1:
				if (a == 35) {
					if (highlightActive)
						slideTarget = 10;
				} else if (a == 36)
					slideTarget = 0;
				else if (a == 40) {
					// tournament bracket
					Graphics g = drawGraphics;
					int round = 0;
					int firstColumnHeight = 0;
					int depthLevels = 0;
					int rowY = 0;
					// Names sit nameInset from the top and bottom of a box two strip frames high.
					int nameInset = imageCache[19].frameHeight(0) - measureSprite(1) >> 1;
					int boxHeight = imageCache[19].frameHeight(0) << 1;
					int columnX = 0;
					int columnY = 0;
					// The clip starts below the height of sprites[5] frame 0, so the bracket draws
					// only beneath it.
					g.setClip(0, 0 + imageCache[5].frameHeight(0), 176, 220);
					int gap = 40;
					// depthLevels counts the halvings from half the team count down to 1; with
					// saveData[4] at 16 it is 3.
					for (int n = saveData[4] >> 1; n > 1; n >>= 1) {
						depthLevels++;
					}
					int matches = saveData[4] >> 1;
					// One pass per round. matches halves each time, and each side draws matches /
					// 2 boxes of two teams; when that reaches 0, only the final box is drawn. For
					// 16 teams, rounds 0 to 2 draw 4, 2 and 1 boxes per side, and round 3 is the
					// final.
					while (matches > 0) {
						int pairs;
						if ((pairs = matches >> 1) > 0) {
							int startY = columnY;
							int team = 0;
							// draw team boxes and connectors
							for (int box = 0; box < pairs; box++) {
								g.setColor(0);
								for (int side = 0; side < 2; side++) {
									// The right half mirrors the left. With depthLevels 3 it
									// starts 1210 pixels further right; depthLevels drops each
									// round while columnX grows by 194, so each side moves one
									// column toward the middle per round.
									int sideOffset = side * ((depthLevels - 1 << 1) * 194 + 120 + 166 + 148);
									drawTiledRow(g, imageCache[19], 0, currentX + sideOffset + columnX,
											currentY + columnY, 120);
									drawTiledRow(g, imageCache[19], 0, currentX + sideOffset + columnX,
											currentY + columnY + (boxHeight >> 1), 120);

									// nine-patch frame around the box
									Sprite frame = imageCache[6];
									// Frames the box with nine border cells from sprites[6], 123
									// pixels wide and boxHeight + 3 high, starting two pixels up
									// and left; the centre cell maps to frame -1.
									int frameX = currentX + sideOffset + columnX - 1 - 1;
									int frameY = currentY + columnY - 1 - 1;
									int frameHeight = boxHeight + 1 + 2;
									int[] cellWidths = { 0, 0, 0 };
									int[] cellHeights = { 0, 0, 0 };
									int[] cellFrames = { 0, 1, 2, 3, -1, 4, 5, 6, 7 };
									int cellHeight = 0;
									int clipTop = Sprite.getClipTop(g);
									for (int n = 0; n < 3; n++) {
										cellWidths[n] = frame.frameWidth(n);
									}
									for (int n = 0; n < 3; n++) {
										cellHeights[n] = frame.frameHeight(n);
									}
									int cellY = frameY;
									for (int row = 0; row < 3; row++) {
										// The middle row and column repeat enough whole tiles to
										// cover the space between the corners, and the last tile
										// is cut so it ends where the bottom row or right column
										// begins.
										int rowRepeat = 1;
										if (row == 1) {
											rowRepeat = (frameHeight - (cellHeights[0] + cellHeights[2]))
													/ cellHeights[1] + 1;
										}
										for (; rowRepeat > 0; rowRepeat--) {
											int cellX = frameX;
											for (int col = 0; col < 3; col++) {
												int colRepeat = 1;
												if (col == 1) {
													colRepeat = (123 - (cellWidths[0] + cellWidths[2]))
															/ cellWidths[1] + 1;
												}
												int cellWidth = cellWidths[col];
												if (row == 1 && cellY + cellHeights[row]
														> frameY + frameHeight - cellHeights[2]) {
													cellHeight = frameY + frameHeight - cellHeights[2] - cellY;
												} else {
													cellHeight = cellHeights[row];
												}
												for (; colRepeat > 0; colRepeat--) {
													if (col == 1 && cellX + cellWidths[col]
															>= frameX + 123 - cellWidths[2]) {
														cellWidth = frameX + 123 - cellWidths[2] - cellX;
													}
													int clipY = cellY;
													int clipHeight = cellHeight;
													// Each cell's clip is trimmed so it starts no higher
													// than clipTop.
													if (cellY < clipTop) {
														clipHeight -= clipTop - cellY;
														clipY = clipTop;
													}
													Sprite.clip(g, cellX, clipY, cellWidth, clipHeight);
													frame.draw(g, cellX, cellY, cellFrames[row * 3 + col], 0, 20, 0);
													cellX += cellWidths[col];
												}
												if (col == 1) {
													cellX = frameX + 123 - cellWidths[2];
												}
											}
											cellY += cellHeight;
										}
										if (row == 1) {
											cellY = frameY + frameHeight - cellHeights[2];
										}
									}
									// Restores the bracket clip after the per-cell clipping
									// narrowed it.
									g.setClip(0, 0 + imageCache[5].frameHeight(0), 176, 220);

									// drawBevel gets the box's inner-edge midpoint, an x 134
									// pixels further toward the middle, and, for even boxes in
									// rounds with several boxes, the midpoint of the box below.
									// When only one box remains per side, all points lie on one
									// horizontal line toward the final.
									if (side == 0) {
										if (pairs > 1) {
											if ((box & 1) == 0) {
												drawBevel(g, currentX + columnX + 120,
														currentY + columnY + (boxHeight >> 1),
														currentX + columnX + 120 + 74 + 60,
														currentX + columnX + 120,
														currentY + columnY + (boxHeight >> 1) + boxHeight + gap);
											}
										} else {
											drawBevel(g, currentX + columnX + 120,
													currentY + columnY + (boxHeight >> 1),
													currentX + columnX + 120 + 74 + 60,
													currentX + columnX + 120 + 74 + 60,
													currentY + columnY + (boxHeight >> 1));
										}
									} else if (pairs > 1) {
										if ((box & 1) == 0) {
											drawBevel(g, currentX + sideOffset + columnX,
													currentY + columnY + (boxHeight >> 1),
													currentX + sideOffset + columnX - 74 - 60,
													currentX + sideOffset + columnX,
													currentY + columnY + (boxHeight >> 1) + boxHeight + gap);
										}
									} else {
										drawBevel(g, currentX + sideOffset + columnX - 74 - 60,
												currentY + columnY + (boxHeight >> 1),
												currentX + sideOffset + columnX - 2,
												currentX + sideOffset + columnX - 2,
												currentY + columnY + (boxHeight >> 1));
									}
								}
								// Each box takes boxHeight + gap of column height.
								columnY += boxHeight + gap;
							}

							// draw team names and scores
							for (int slot = 0; slot < pairs << 1; slot++) {
								int sideX;
								// The first half of the slots are left-side boxes and the rest
								// right-side; rowY restarts at the column top for each half.
								if (slot >= pairs) {
									sideX = (depthLevels - 1 << 1) * 194 + 120 + 166 + 148;
								} else {
									sideX = 0;
								}
								if (slot == 0 || slot == pairs)
									rowY = startY;
								// Names appear only for rounds up to saveData[26]. Round 0
								// lists teams in order with their round score. The round equal to
								// saveData[26] picks teams through findFirstValid and shows
								// no score. Rounds in between use findNonEmpty and show the score.
								if (round <= saveData[26]) {
									if (round == 0) {
										for (int line = 0; line < 2; line++) {
											int lineY = line * (boxHeight - measureSprite(1) - (nameInset << 1)) + nameInset;
											int color = 1;
											// Color 4 marks the team whose first two result bytes
											// equal saveData[1] and saveData[0]; all
											// others use color 1.
											if (bracketRows[team][0] == saveData[1]
													&& bracketRows[team][1] == saveData[0]) {
												color = 4;
											}
											drawSprite(currentX + sideX + columnX + 5, currentY + lineY + rowY, 1,
													entrantNames[team], 0, entrantNames[team].length(), color, 20);
											// Scores are drawn 15 pixels left of the box's right
											// edge and only for rounds before saveData[26].
											if (round < saveData[26]) {
												scratchText.setLength(0);
												scratchText.appendInt(bracketRows[team][round + 3]);
												drawSprite(currentX + 120 - 10 + sideX + columnX - 5,
														currentY + lineY + rowY, 1, scratchText.duplicate(), 0,
														scratchText.duplicate().length(), color, 20);
											}
											team++;
										}
									} else if (round == saveData[26]) {
										for (int line = 0; line < 2; line++) {
											int lineY = line * (boxHeight - measureSprite(1) - (nameInset << 1)) + nameInset;
											team = findFirstValid(team);
											System.out.println("draw team id 2" + team);
											int color = 1;
											if (bracketRows[team][0] == saveData[1]
													&& bracketRows[team][1] == saveData[0]) {
												color = 4;
											}
											drawSprite(currentX + sideX + columnX + 5, currentY + lineY + rowY, 1,
													entrantNames[team], 0, entrantNames[team].length(), color, 20);
											team++;
										}
									} else {
										for (int line = 0; line < 2; line++) {
											int lineY = line * (boxHeight - measureSprite(1) - (nameInset << 1)) + nameInset;
											team = findNonEmpty(round, team);
											int color = 1;
											if (bracketRows[team][0] == saveData[1]
													&& bracketRows[team][1] == saveData[0]) {
												color = 4;
											}
											System.out.println("draw team id3 " + team);
											drawSprite(currentX + sideX + columnX + 5, currentY + lineY + rowY, 1,
													entrantNames[team], 0, entrantNames[team].length(), color, 20);
											scratchText.setLength(0);
											scratchText.appendInt(bracketRows[team][round + 3]);
											drawSprite(currentX + 120 - 10 + sideX + columnX - 5,
													currentY + lineY + rowY, 1, scratchText.duplicate(), 0,
													scratchText.duplicate().length(), color, 20);
											team++;
										}
									}
								}
								rowY += boxHeight + gap;
							}
							columnX += 194;
							// Round 0 sets firstColumnHeight, the span that later columns and the
							// final are centred in.
							int columnBottom = columnY - gap;
							if (round == 0)
								firstColumnHeight = columnBottom;
							// The next column starts half a step lower so its boxes sit between
							// the two they follow, and its gap is recomputed to spread them over
							// firstColumnHeight. With boxHeight 20 and gap 40, four boxes end at
							// 200; the next column starts at 30 and gap becomes (200 - 100) / 1 =
							// 100, so its two boxes span 30 to 170 with 30 spare at each end.
							columnY = startY + (boxHeight + gap >> 1);
							int nextPairs;
							if ((nextPairs = pairs >> 1) - 2 >= 0)
								gap = (firstColumnHeight - (columnY + boxHeight << 1)
										- (nextPairs - 2) * boxHeight) / (nextPairs - 1);
						} else {
							// final
							g.setColor(16777215);
							g.drawRect(currentX + columnX - 1,
									currentY + (firstColumnHeight - boxHeight >> 1) - 1,
									167, boxHeight + 1);
							g.setColor(0);
							g.fillRect(currentX + columnX,
									currentY + (firstColumnHeight - boxHeight >> 1),
									166, boxHeight);
							// Finalists are named only when saveData[30] is 2. The first
							// name starts 2 pixels from the left edge, because i = 0 gives an
							// offset of 0 that is replaced by 2; the second ends 2 pixels from the
							// right.
							if (saveData[30] == 2) {
								int team = 0;
								for (int i = 0; i < 2; i++) {
									team = findFirstValid(team);
									int color = 1;
									if (bracketRows[team][0] == saveData[1]
											&& bracketRows[team][1] == saveData[0]) {
										color = 4;
									}
									TextBuffer name = entrantNames[team];
									imageCache[scriptData[chunkEnd + 6] & 0xFF].setPalette(0);
									curTile = -1;
									int sx;
									if ((sx = i * (166 - TextRenderer.textWidth(name, 0, name.length()) - 2)) == 0) {
										sx = 2;
									}
									drawSprite(currentX + columnX + sx,
											currentY + (firstColumnHeight >> 1) - (measureSprite(1) >> 1), 1,
											entrantNames[team], 0, entrantNames[team].length(), color, 20);
									team++;
								}
							}
						}
						// Next round: one level less in the mirror offset and half the matches.
						depthLevels--;
						matches >>= 1;
						round++;
					}
				} else if (a == 42) {
					drawGraphics.setClip(0, 0, 176, 220);
					int numberOfBars;
					// With playerState[207] equal to 2 the bar has three segments; otherwise it has
					// playerState[3] - 1.
					if (playerState[207] == 2)
						numberOfBars = 3;
					else
						numberOfBars = playerState[3] - 1;

					if (playerState[207] != 2) {
						drawGraphics.setColor(3115577);
						if (gameVars[71] == 1) {
							// Marks three segments starting one before the middle: with playerState[3]
							// at 9, the 8 segments give a band from 3/8 to 6/8 of the width.
							int markStart = cx + ((playerState[3] - 1 >> 1) - 1) * cw / (playerState[3] - 1);
							int markWidth = cx + ((playerState[3] - 1 >> 1) - 1 + 3) * cw / (playerState[3] - 1)
									- markStart;
							drawGraphics.fillRect(markStart, cy + 1, markWidth + 1, ch - 1);
						}
					}
					if (playerState[207] == 1 && gameVars[72] == 1) {
						drawGraphics.setColor(3115577);
						drawGraphics.fillRect(cx, cy, cw, ch);
					}
					drawGraphics.setColor(16765440);
					// The fill is playerState[201] whole segments wide and is inset 4 pixels from the
					// top and 3 from the bottom.
					int value = playerState[201] * cw / numberOfBars;
					drawGraphics.fillRect(cx, cy + 3 + 1, value + 1, ch - 6 - 1);
					drawGraphics.setColor(12567496);
					drawGraphics.drawRoundRect(cx, cy, cw, ch, 5, 5);
					// draw interval lines
					drawGraphics.setColor(12567496);
					// Draws 3-pixel tick marks at each inner segment boundary, at the top and the
					// bottom.
					for (int i = 0; i < numberOfBars - 1; i++) {
						int tickX = cx + (i + 1) * cw / numberOfBars;
						drawGraphics.drawLine(tickX, cy, tickX, cy + 3);
						drawGraphics.drawLine(tickX, cy + ch, tickX, cy + ch - 3);
					}
				} else if (a == 41) {
					drawGraphics.setClip(cx, cy, cw, ch);
					imageCache[25].draw(drawGraphics, cx, cy, 0, 0, 20, 0);
					// Each of slots 1 to 10 is placed from positionMarkers. It uses the frame after its
					// base when that slot's position code is the one chosen by
					// activeParams[3].
					for (int i = 1; i < 11; i++) {
						int selected = 0;
						if (MatchEvents.positionCodes[activeParams[3]]
								== MatchEvents.slotPositions[MatchEvents.positionFormations[activeParams[3]]][i]) {
							selected = 1;
						}
						imageCache[26].draw(drawGraphics,
								cx + positionMarkers[i][0],
								cy + positionMarkers[i][1],
								(positionMarkers[i][2] << 1) + selected,
								0, 3, 0);
					}
				} else if (a == 43) {
					// experience bar, animated towards the pending value
					int frontBarValue = gameVars[39 + statIndex];
					// The level is gameVars[33 + statIndex] and the bar's base fill is gameVars[39
					// + statIndex]; at level 100 the bar is held full.
					if (gameVars[33 + statIndex] != 100) {
						// The shown gain steps 2 per draw toward statGains and requests another
						// redraw until it arrives.
						if (statGains[statIndex] > shownGain[statIndex]) {
							if (statGains[statIndex] > shownGain[statIndex] + 2) {
								shownGain[statIndex] += 2;
							} else {
								shownGain[statIndex] = statGains[statIndex];
							}
							redrawFlag = 1;
						}

						// A level-up happens when base plus shown gain passes 99. statGains drops
						// by the shown gain, the part that filled the bar is taken off the shown
						// gain, and the base resets. With base 90 and gain 15, the level rises and
						// the bar restarts at 5.
						if (shownGain[statIndex] + frontBarValue > 99) {
							// level up
							gameVars[33 + statIndex] = MathUtil.min(
									gameVars[33 + statIndex] + 1, 100);
							statGains[statIndex] -= shownGain[statIndex];
							shownGain[statIndex] -= 100 - frontBarValue;
							if (gameVars[33 + statIndex] == 100)
								shownGain[statIndex] = 100;
							gameVars[39 + statIndex] = 0;

							setNumberText(1,
									6 + statIndex, gameVars[33 + statIndex]);
							levelGains[statIndex]++;
							// The popup shows how many level-ups this stat has gained so far.
							textCache[1][statIndex] = new TextBuffer("+" + levelGains[statIndex]);
						}
					} else {
						gameVars[33 + statIndex] = 100;
						shownGain[statIndex] = 100;
					}
					int barWidth = (frontBarValue + shownGain[statIndex]) * cw / 100;

					drawGraphics.setClip(0, 0, 176, 220);
					drawGraphics.setColor(0);
					drawGraphics.fillRect(cx, cy, cw, ch);
					drawGraphics.setColor(10557201);
					drawGraphics.fillRect(cx, cy, barWidth, ch);
					drawGraphics.setColor(12567238);
					drawGraphics.drawRect(cx, cy, cw, ch);
					statIndex++;
				} else if (a == 44 || a == 45) {
					// hexagonal stat radar
					int[] pCord = new int[12];
					// The centre is the middle of the box. Each of three angles from MathUtil.sin
					// and cos gives two opposite vertices, with r scaled and shifted right 16, and
					// reverse maps the six values to vertex order around the polygon.
					int centerX = cx + (cw >> 1) - 1;
					int centerY = cy + (ch >> 1) - 1;
					int[] reverse = { 3, 0, 4, 1, 5, 2 };
					int s = 0;
					drawGraphics.setClip(0, 0, 176, 220);
					imageCache[21].draw(drawGraphics, cx, cy, 0, 0, 20, 0);
					imageCache[21].draw(drawGraphics, cx, cy, currentLanguage + 1, 0, 20, 0);
					if (a == 44) {
						drawGraphics.setColor(15391244);
						int statBase;
						// Code 44 draws two polygons from stats clamped to 40..100 and mapped to
						// radius 0..20, so 70 gives 10. The first uses the set at gameVars[56] on
						// screen 38 and gameVars[62] otherwise; the second uses the player's stats
						// at gameVars[33].
						if (cmdState == 38)
							statBase = 56;
						else
							statBase = 62;
						for (int i = 0; i < 3; i++) {
							for (int end = 0; end < 2; end++) {
								int p = reverse[s];
								int r = (MathUtil.max(MathUtil.min(gameVars[statBase + p], 100), 40) - 40)
										* 20 / 60;
								int xSign = end == 0 ? 1 : -1;
								pCord[p << 1] = centerX + xSign * (r * MathUtil.sin(i * 42) >> 16);
								pCord[(p << 1) + 1] = centerY + xSign * (r * MathUtil.cos(i * 42) >> 16);
								s++;
							}
						}
						// Vertex 5 closes back to vertex 0.
						for (int i = 0; i < 6; i++) {
							int xBegin = pCord[i << 1];
							int yBegin = pCord[(i << 1) + 1];
							int xEnd;
							int yEnd;
							if (i == 5) {
								xEnd = pCord[0];
								yEnd = pCord[1];
							} else {
								xEnd = pCord[(i + 1) << 1];
								yEnd = pCord[((i + 1) << 1) + 1];
							}
							drawGraphics.drawLine(xBegin, yBegin, xEnd, yEnd);
						}
						// origin player
						drawGraphics.setColor(783090);
						s = 0;
						for (int i = 0; i < 3; i++) {
							for (int end = 0; end < 2; end++) {
								int p = reverse[s];
								int r = (MathUtil.max(MathUtil.min(gameVars[p + 33], 100), 40) - 40)
										* 20 / 60;
								int xSign = end == 0 ? 1 : -1;
								pCord[p << 1] = centerX + xSign * (r * MathUtil.sin(i * 42) >> 16);
								pCord[(p << 1) + 1] = centerY + xSign * (r * MathUtil.cos(i * 42) >> 16);
								s++;
							}
						}
						for (int i = 0; i < 6; i++) {
							int xBegin = pCord[i << 1];
							int yBegin = pCord[(i << 1) + 1];
							int xEnd;
							int yEnd;
							if (i == 5) {
								xEnd = pCord[0];
								yEnd = pCord[1];
							} else {
								xEnd = pCord[(i + 1) << 1];
								yEnd = pCord[((i + 1) << 1) + 1];
							}
							drawGraphics.drawLine(xBegin, yBegin, xEnd, yEnd);
						}
					} else {
						int polygonCount;
						// Code 45 draws one polygon, or two on screens 17 and 45, with radius
						// value * 20 / 90, so 90 reaches the full 20.
						if (cmdState != 17 && cmdState != 45) {
							polygonCount = 1;
						} else {
							polygonCount = 2;
						}
						int[] values = radarValues[0];
						// Only on screen 0 with cursor above 1 are the values taken from
						// activeParams entries starting at 33, 44, 55 and 66, offset by
						// cursor - 2.
						if (cmdState == 0 && cursor > 1) {
							radarOverride[0] = activeParams[33 + (cursor - 2)];
							radarOverride[1] = activeParams[44 + (cursor - 2)];
							radarOverride[2] = activeParams[55 + (cursor - 2)];
							radarOverride[3] = activeParams[66 + (cursor - 2)];
							radarOverride[4] = activeParams[55 + (cursor - 2)];
							radarOverride[5] = activeParams[55 + (cursor - 2)];
							values = radarOverride;
						}
						for (int polygon = 0; polygon < polygonCount; polygon++) {
							if (cmdState != 0 || cursor <= 1) {
								values = radarValues[polygon];
							}
							// Uses the pair's second color when the first color's blue byte
							// exceeds its red bits and its green byte exceeds its blue.
							if ((outlineColors[polygon << 1] & 0xff) > outlineColors[polygon << 1] >> 16
									&& (outlineColors[polygon << 1] >> 8 & 0xff)
											> (outlineColors[polygon << 1] & 0xff)) {
								drawGraphics.setColor(outlineColors[(polygon << 1) + 1]);
							} else {
								drawGraphics.setColor(outlineColors[polygon << 1]);
							}
							s = 0;
							for (int i = 0; i < 3; i++) {
								for (int end = 0; end < 2; end++) {
									int p = reverse[s];
									int r = values[s] * 20 / 90;
									int xSign = end == 0 ? 1 : -1;
									pCord[p << 1] = centerX + xSign * (r * MathUtil.sin(i * 42) >> 16);
									pCord[(p << 1) + 1] = centerY + xSign * (r * MathUtil.cos(i * 42) >> 16);
									s++;
								}
							}
							for (int i = 0; i < 6; i++) {
								int xBegin = pCord[i << 1];
								int yBegin = pCord[(i << 1) + 1];
								int xEnd;
								int yEnd;
								if (i == 5) {
									xEnd = pCord[0];
									yEnd = pCord[1];
								} else {
									xEnd = pCord[(i + 1) << 1];
									yEnd = pCord[((i + 1) << 1) + 1];
								}
								// second, offset line to thicken the outline
								int dx = MathUtil.sin(i * 42) >> 16;
								int dy = MathUtil.cos(i * 42) >> 16;
								int dxEnd;
								int dyEnd;
								if (i == 5) {
									dxEnd = MathUtil.sin(0) >> 16;
									dyEnd = MathUtil.cos(0) >> 16;
								} else {
									dxEnd = MathUtil.sin((i + 1) * 42) >> 16;
									dyEnd = MathUtil.cos((i + 1) * 42) >> 16;
								}
								drawGraphics.drawLine(xBegin, yBegin, xEnd, yEnd);
								drawGraphics.drawLine(xBegin + dx, yBegin + dy, xEnd + dxEnd, yEnd + dyEnd);
							}
						}
					}
				}

				// code 1 — simple text item
				if (a == 1) {
					// Code 1 keeps the parent box's x and centres the element vertically in it:
					// parent y 100 and height 40 with element height 10 give y 115.
					rect[0] = (short) rect[4];
					rect[1] = (short) (rect[5] + rect[7] / 2 - rect[3] / 2);
				}

				// codes 2-11 — place within a column layout
				if (a >= 2 && a <= 11) {
					// Codes 2 to 11 pick a slot in MatchEvents.formationLines[activeParams[1]], whose
					// entry 0 is the column count and whose later entries are the rows per column.
					// The 1-based slot in a is walked column by column: with layout {2, 3, 2},
					// code 5 becomes slot 4 and lands in column 1, row 1 of 2. That puts x about
					// 2/3 across the parent box and y about 1/3 down.
					int maxI = 0;
					int maxJ = 0;
					int x2 = MatchEvents.formationLines[activeParams[1]][0];
					int min = 0;
					a--;
					for (int i = 0; i < x2; i++) {
						if (a <= MatchEvents.formationLines[activeParams[1]][i + 1]) {
							maxI = a;
							maxJ = MatchEvents.formationLines[activeParams[1]][i + 1];
							break;
						}
						a -= MatchEvents.formationLines[activeParams[1]][i + 1];
						min++;
					}
					rect[0] = (short) (rect[4] + FieldState.LENGTH * (min + 1)
							/ (x2 + 1) * rect[6] / FieldState.LENGTH);
					rect[1] = (short) (rect[5] + maxI * FieldState.WIDTH
							/ (maxJ + 1) * rect[7] / FieldState.WIDTH);

					// A 1-pixel mark is drawn at the computed point before the element is moved up
					// by about half its height to centre on it.
					drawGraphics.setClip(0, 0, 240, 320);
					drawGraphics.setColor(16711680);
					drawGraphics.drawRect(rect[0], rect[1], 1, 1);
					rect[1] -= rect[3] / 2 - 1;
				}

				// codes 30-32 — anchored alignment
				if (a == 30) {
					// Codes 30 to 32 place the element within the parent's free space. 30 is
					// centred across and a quarter down, 31 centred across and three quarters
					// down, and 32 three quarters across and centred vertically. Layouts 3 and 4,
					// and then layout 1, shift these by fractions of the free space.
					rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
					rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 4);
					if (activeParams[1] == 4)
						rect[1] -= (short) ((rect[7] - rect[3]) / 6);
					if (activeParams[1] == 3)
						rect[1] -= (short) ((rect[7] - rect[3]) / 8);
				} else if (a == 31) {
					rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
					rect[1] = (short) (rect[5] + (rect[7] - rect[3]) * 3 / 4);
					if (activeParams[1] == 4)
						rect[1] += (short) ((rect[7] - rect[3]) / 4);
					if (activeParams[1] == 3)
						rect[1] += (short) ((rect[7] - rect[3]) / 8);
				} else if (a == 32) {
					rect[0] = (short) (rect[4] + (rect[6] - rect[2]) * 3 / 4);
					rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 2);
					if (activeParams[1] == 3)
						rect[0] -= (short) ((rect[6] - rect[2]) / 8);
				}
				if (activeParams[1] == 1 && a >= 30 && a <= 32)
					rect[0] -= (short) ((rect[6] - rect[2]) / 8);
				break;
			case 3:
				if (a == 35) {
					if (highlightActive)
						slideTarget = 10;
					break;
				}
				if (a == 36) {
					slideTarget = 0;
					break;
				}
				if (a == 10) {
					// Code 10 in menuState 3 draws the current roster entry's avatar centred
					// across the box; look packs bit fields of entry 53, with the current player
					// number in bit 8.
					int[] e = FieldState.players[Session.currentPlayer()][FieldState.currentSlot];
					int look = (e[53] >> 5 & 3) << 9
							| Session.currentPlayer() << 8
							| (e[53] >> 3 & 3) << 3
							| (e[53] >> 1 & 3) << 1
							| e[53] & 1;
					MatchView.drawPlayer(drawGraphics, cx + cw / 2, cy, 131, look, false);
				}
				break;
			default:
				break;
			}

			// apply slide-in offset
			if (slideTarget > 0)
				rect[0] += slideOffset;
			// While slideTarget is set, the element moves right by slideOffset, which grows one
			// pixel per draw and requests a redraw until it reaches the target.
			if (slideOffset < slideTarget) {
				slideOffset++;
				redrawFlag = 1;
			}

			// The low two mode bits go to drawElement; the boolean is false only when mode is
			// exactly 2.
			drawElement(ptr, mode != 2,
					rect[0], rect[1], rect[2], rect[3], mode & 3);
		}

		// --- overlay stack: remember the bounds to draw the overlay after the children ---
		if (overlayImage != 255 && overlayDepth < 8)
			System.arraycopy(rect, 0, overlayRects[overlayDepth++], 0, 4);
		else
			overlayImage = 255;

		// --- recurse into children ---
		for (int j = 0; j < childCount; j++)
			depth = runScript(depth, elementFlags, x, y);

		// --- draw overlay ---
		if (overlayImage != 255) {
			// The box was pushed before the children ran because they overwrite elementBoxes;
			// popping it here draws the overlay on top of them. When 8 boxes are already stacked,
			// the overlay is dropped.
			int[] records = overlayRects[--overlayDepth];
			int ptr = chunkBuffer[overlayImage << 1] & 0xFF
					| (chunkBuffer[(overlayImage << 1) + 1] & 0xFF) << 8;
			drawElement(ptr, mode != 2,
					records[0], records[1],
					records[2], records[3], mode & 3);
		}
		// Returns the selectable-entry count, including entries counted by the children.
		return depth;
	}

/*
 * Renders one element of a byte-encoded layout onto the shared Graphics. The first byte at the
 * element's offset picks the kind: sprite frame, repeated sprite strip, panel, plain or wrapped
 * text, number, grid, or game widget box. The second byte hides the element when zero, and later
 * bytes hold sprite indices, colours, sizes and big-endian 32-bit values. Widget boxes then branch
 * on menuState and read shared game state such as activeParams, formValues, fatigueLevels, boardOrder and
 * cursor. The statics drawGraphics, imageCache and chunkBuffer must be set before drawElement runs.
 */

  // Draws one layout element whose description starts at offset in chunkBuffer.
  private static void drawElement(int offset, boolean fullSize, int x, int y, int width, int height, int align) {
    // Every element starts from the same fixed 176 by 220 clip, so a narrower clip left by an
    // earlier element does not carry over.
    drawGraphics.setClip(0, 0, 176, 220);
    int anchor;
    // Align 1 moves x to the right edge and align 2 moves it to the centre; the anchors 8, 1 and 4
    // are the Graphics RIGHT, HCENTER and LEFT values.
    if(align == 1) {
     x += width;
     anchor = 8;
    } else if(align == 2) {
     x += width / 2;
     anchor = 1;
    } else {
     anchor = 4;
    }

    switch(chunkBuffer[offset] & 255) {
    case 1:
      // When Sprite.orientation is nonzero, most kinds shift the element 22 right and 22 up, which
      // is half the difference between 220 and 176.
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      Sprite.clip(drawGraphics, x, y, width, height);
      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      // Byte 2 selects the sprite, byte 3 the frame, and byte 4 is passed as the next draw
      // argument.
      imageCache[chunkBuffer[offset + 2] & 255].draw(drawGraphics, x, y, chunkBuffer[offset + 3] & 255, chunkBuffer[offset + 4] & 255, anchor, 0);
      return;
    case 3:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      imageCache[chunkBuffer[offset + 2] & 255].draw(drawGraphics, x, y, 0, chunkBuffer[offset + 3] & 255, anchor, 0);
      return;
    case 4:
      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      drawGrid(offset, x, y, width, height, 3, 3);
      return;
    case 5:
      if(Sprite.orientation != 0) {
        if(width == 176) {
          width = 220;
        } else {
          x += 22;
          y -= 22;
        }
      }

      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      // Unless the caller asks for full size, bytes 2 and 3 replace the width and height given by
      // the caller.
      if(!fullSize) {
        width = chunkBuffer[offset + 2] & 255;
        height = chunkBuffer[offset + 3] & 255;
      }

      drawGraphics.setClip(0, 0, 176, 220);
      // A negative byte 13 (high bit set) first draws a copy offset by one pixel right and down in
      // the colour from bytes 10 to 12.
      if(chunkBuffer[offset + 13] < 0) {
        drawGraphics.setColor(chunkBuffer[offset + 10] & 255, chunkBuffer[offset + 11] & 255, chunkBuffer[offset + 12] & 255);
        Sprite.fillRect(drawGraphics, x + 1, y + 1, width, height);
      }

      // Any byte 14 other than 255 switches to a tiled fill and returns early, so no solid fill or
      // outline is drawn.
      if((chunkBuffer[offset + 14] & 255) != 255) {
        fillTiles(drawGraphics, x, y, width, height);
        return;
      }

      drawGraphics.setColor(chunkBuffer[offset + 4] & 255, chunkBuffer[offset + 5] & 255, chunkBuffer[offset + 6] & 255);
      Sprite.fillRect(drawGraphics, x, y, width, height);
      drawGraphics.setColor(chunkBuffer[offset + 7] & 255, chunkBuffer[offset + 8] & 255, chunkBuffer[offset + 9] & 255);
      // The outline is drawn one pixel smaller than the fill so it ends on the last filled row and
      // column.
      Sprite.drawRect(drawGraphics, x, y, width - 1, height - 1);
      return;
    case 6:
      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      // Bytes 5 to 8 form a big-endian amount and byte 4 is its maximum; below the maximum the
      // strip is clipped proportionally, for example amount 3 of 6 over width 60 leaves 30.
      int amount = (chunkBuffer[offset + 5] & 255) << 24 | (chunkBuffer[offset + 6] & 255) << 16 | (chunkBuffer[offset + 7] & 255) << 8 | chunkBuffer[offset + 8] & 255;
      if(amount < chunkBuffer[offset + 4]) {
        width = amount * width / chunkBuffer[offset + 4];
      }

      Sprite.clip(drawGraphics, x, y, width, height);

      // Draws the frame byte 3 times side by side, stepping by the width of frame 0, and the clip
      // trims the run to the scaled width.
      for(int count = chunkBuffer[offset + 3] & 255; count > 0; --count) {
        imageCache[chunkBuffer[offset + 2] & 255].draw(drawGraphics, x, y, 0, chunkBuffer[offset + 9] & 255, anchor, 0);
        x += imageCache[chunkBuffer[offset + 2] & 255].frameWidth(0);
      }

      return;
    case 7:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      // Bytes 4 and 5 form a 16-bit text id and byte 6 is a further argument; the resolved text
      // replaces the shared text buffer.
      blankText = resolveText(blankText, (chunkBuffer[offset + 4] & 255) << 8 | chunkBuffer[offset + 5] & 255, chunkBuffer[offset + 6] & 255);
      drawSprite(x, y, chunkBuffer[offset + 7] & 255, blankText, 0, blankText.length(), chunkBuffer[offset + 8] & 255, 16 | anchor);
      return;
    case 8:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      blankText = resolveText(blankText, (chunkBuffer[offset + 4] & 255) << 8 | chunkBuffer[offset + 5] & 255, chunkBuffer[offset + 6] & 255);
      // layoutText returns the height the wrapped text needs within the box.
      int textHeight = layoutText(chunkBuffer[offset + 7] & 255, blankText, 0, blankText.length(), width, height);
      // When byte 9 is zero, shorter text is centred vertically and a background is filled behind
      // it, except when the packed colour from bytes 10 to 12 equals 16777214.
      if(chunkBuffer[offset + 9] == 0) {
        if(textHeight < height) {
          y += (height - textHeight) / 2;
          height = textHeight;
        }

        drawGraphics.setClip(0, 0, 176, 220);
        drawGraphics.setColor(chunkBuffer[offset + 10] & 255, chunkBuffer[offset + 11] & 255, chunkBuffer[offset + 12] & 255);
        if(((chunkBuffer[offset + 10] & 255) << 16 | (chunkBuffer[offset + 11] & 255) << 8 | chunkBuffer[offset + 12] & 255) != 16777214) {
          Sprite.fillRect(drawGraphics, x - 1, y, width + 4, height);
        }
      }

      int centerX = x + width / 2;
      // Text is drawn centred on the box with scrollOffset, so it can move without changing the
      // layout.
      drawScrollText(drawGraphics, ActionQueue.firstLine, centerX, y, chunkBuffer[offset + 7] & 255, blankText, chunkBuffer[offset + 8] & 255, 17);
      return;
    case 10:
      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      drawGrid(offset, x, y, width, height, 3, 1);
      return;
    case 11:
      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      drawGrid(offset, x, y, width, height, 1, 3);
      return;
    case 12:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      // Bytes 6 to 9 form the value; every negative value and every value below 1000 takes the
      // short path.
      int value = (chunkBuffer[offset + 6] & 255) << 24 | (chunkBuffer[offset + 7] & 255) << 16 | (chunkBuffer[offset + 8] & 255) << 8 | chunkBuffer[offset + 9] & 255;
      if(value < 1000) {
        // Up to three digits, written straight into the short number text
        int start;
        // A minus sign goes in slot 0 and the digits start at slot 1.
        if(value < 0) {
          start = 1;
          shortNumberText.setCharAt(0, '-');
          value = -value;
        } else {
          start = 0;
        }

        int length;
        if(value < 10) {
          length = start + 1;
          shortNumberText.setCharAt(start, (char)(value + 48));
        } else if(value < 100) {
          length = start + 2;
          shortNumberText.setCharAt(start, (char)(value / 10 + 48));
          shortNumberText.setCharAt(start + 1, (char)(value % 10 + 48));
        } else {
          length = start + 3;
          int rest = value % 100;
          shortNumberText.setCharAt(start, (char)(value / 100 + 48));
          shortNumberText.setCharAt(start + 1, (char)(rest / 10 + 48));
          shortNumberText.setCharAt(start + 2, (char)(value % 10 + 48));
        }

        drawSprite(x, y, chunkBuffer[offset + 4] & 255, shortNumberText, 0, length, chunkBuffer[offset + 5] & 255, 16 | anchor);
        return;
      }

      // Fixed number of digits; leading zeros only when the element asks for them
      byte digitCount = chunkBuffer[offset + 2];
      byte showZeros = chunkBuffer[offset + 3];
      int number = value;
      int length = 0;
      if(number < 0) {
        digitBuffer[0] = 45;
        number = -number;
        length = 1;
      }

      // Divisor starts at 10 to the power digitCount minus 1, the weight of the leftmost printed
      // place.
      int divisor = 1;
      for(int place = digitCount - 1; place > 0; --place) {
        divisor *= 10;
      }

      for(int place = digitCount; place > 0; --place) {
        int digit = number / divisor % 10;
        // Leading zeros are skipped until the first nonzero digit, after which showZeros stays 1
        // so inner zeros print; the last place always prints, so 1205 with 6 places gives 1205, or
        // 001205 when byte 3 is set.
        if(place == 1 || showZeros != 0 || digit != 0) {
          digitBuffer[length] = (byte)(digit + 48);
          showZeros = 1;
          ++length;
        }

        divisor /= 10;
      }

      numberText = readAsciiString(digitBuffer, 0, length);
      drawSprite(x, y, chunkBuffer[offset + 4] & 255, numberText, 0, length, chunkBuffer[offset + 5] & 255, 16 | anchor);
      return;
    case 16:
      if(chunkBuffer[offset + 1] == 0) {
        return;
      }

      // Bytes 2 and 3 give the box size, byte 4 the widget type, bytes 5 to 8 a big-endian
      // parameter and bytes 9 to 12 a big-endian index.
      int boxWidth = chunkBuffer[offset + 2] & 255;
      int boxHeight = chunkBuffer[offset + 3] & 255;
      int widgetType = chunkBuffer[offset + 4] & 255;
      int param = (chunkBuffer[offset + 5] & 255) << 24 | (chunkBuffer[offset + 6] & 255) << 16 | (chunkBuffer[offset + 7] & 255) << 8 | chunkBuffer[offset + 8] & 255;
      int index = (chunkBuffer[offset + 9] & 255) << 24 | (chunkBuffer[offset + 10] & 255) << 16 | (chunkBuffer[offset + 11] & 255) << 8 | chunkBuffer[offset + 12] & 255;
      int boxY = y;
      int boxX = x;
      int boxCenterX = boxX + boxWidth / 2;
      // activeParams[144] picks the page, starters or substitutes, and the substitutes start 11
      // entries on in formValues, fatigueLevels and boardOrder[0].
      int pageStart = activeParams[144] * 11;
      if(Sprite.orientation != 0) {
        boxX += 22;
        boxY -= 22;
      }

      switch(menuState) {
      case 1:
        switch(widgetType) {
        case 1:
          switch(param) {
          case 0: {
            int stat = getRoleRating(index, activeParams[1]);
            int color = activeParams[index + 88];
            scratchText.setLength(0);
            scratchText.appendInt(stat);
            // The number is copied into textCache[1][0] so scratchText can be reused for the next
            // number.
            textCache[1][0] = scratchText.duplicate();
            drawSprite(boxCenterX, boxY - 1, 1, textCache[1][0], 0, scratchText.length(), color, 17);
            return;
          }
          case 1: {
            int barX = boxX + (boxWidth - imageCache[9].frameWidth(0)) / 2;
            int barY = boxY + (boxHeight - imageCache[9].frameHeight(0)) / 2;
            imageCache[9].draw(drawGraphics, barX, barY, 0, 0, 20, 0);
            barY += 2;
            barX += 2;
            // The fill sits two pixels inside the frame and is full at 25600; for example 12800
            // with a 44 pixel frame gives 12800 * 40 / 25600 = 20 pixels.
            int fillWidth = fatigueLevels[index + pageStart] * (imageCache[9].frameWidth(0) - 4) / 25600;
            int fillHeight = imageCache[9].frameHeight(0) - 4;
            drawGraphics.setColor(4109637);
            drawGraphics.fillRect(barX, barY, fillWidth, fillHeight);
            return;
          }
          case 2: {
            int modifier = formValues[index + pageStart];
            int frameWidth = imageCache[8].frameWidth(0);
            int meterX = boxX + (boxWidth - imageCache[8].frameWidth(0)) / 2;
            int meterY = boxY + (boxHeight - imageCache[8].frameHeight(0)) / 2;
            imageCache[8].draw(drawGraphics, meterX, meterY, 0, 0, 20, 0);
            int start;
            int fillColor;
            int edgeColor;
            // Positive pips start just right of the meter centre and grow rightward, each with an
            // edge column before its fill. Negative pips start 4 * |modifier| left of centre so
            // the run ends at the centre. With width 40, +2 starts at 21 and -2 starts at 11 and
            // ends at 18.
            if(modifier > 0) {
              start = frameWidth / 2 + 2 - 1;
              fillColor = 4109637;
              edgeColor = 2054690;
            } else {
              start = frameWidth / 2 - 2 + 1 - 4 * MathUtil.abs(modifier);
              fillColor = 14492455;
              edgeColor = 7213331;
            }

            int step = 0;
            for(int pip = 0; pip < MathUtil.abs(modifier); ++pip) {
              if(modifier > 0) {
                drawGraphics.setColor(edgeColor);
                drawGraphics.fillRect(meterX + start + step, meterY + 2, 1, 5);
                ++step;
              }

              drawGraphics.setColor(fillColor);
              drawGraphics.fillRect(meterX + start + step, meterY + 2, 3, 5);
              step += 3;
              if(modifier < 0) {
                drawGraphics.setColor(edgeColor);
                drawGraphics.fillRect(meterX + start + step, meterY + 2, 1, 5);
                ++step;
              }
            }

            return;
          }
          case 3: {
            // Whatever width is left after four icon widths is split into three equal gaps between
            // the icons.
            int gap = (boxWidth - imageCache[7].frameWidth(0) - imageCache[7].frameWidth(1) - imageCache[7].frameWidth(2) - imageCache[7].frameWidth(7)) / 3;
            int color = activeParams[index + 88];
            int secondFrame;
            int secondCount;
            // A zero count shows an alternate frame, with a different one for the selected
            // player's row; a nonzero count shows the normal frame and its number.
            if(activeParams[index + 121] == 0) {
              if(index == cursor - 2) {
                secondFrame = 5;
              } else {
                secondFrame = 3;
              }

              secondCount = 0;
            } else {
              secondCount = activeParams[index + 121];
              secondFrame = 0;
            }

            int thirdFrame;
            int thirdCount;
            if(activeParams[index + 132] == 0) {
              if(index == cursor - 2) {
                thirdFrame = 5;
              } else {
                thirdFrame = 3;
              }

              thirdCount = 0;
            } else {
              thirdCount = activeParams[index + 132];
              thirdFrame = 1;
            }

            int firstFrame;
            int firstCount;
            if(activeParams[index + 110] == 0) {
              if(index == cursor - 2) {
                firstFrame = 9;
              } else {
                firstFrame = 8;
              }

              firstCount = 0;
            } else {
              firstCount = activeParams[index + 110];
              firstFrame = 7;
            }

            int lastFrame;
            // The fourth icon depends on whether any of the bits in 448 are set in the flags of
            // this team's lineup entry.
            if((slotFlags[boardOrder[0][index + pageStart]] & 448) == 0) {
              if(index == cursor - 2) {
                lastFrame = 6;
              } else {
                lastFrame = 4;
              }
            } else {
              lastFrame = 2;
            }

            int iconY = boxY + (boxHeight - imageCache[7].frameHeight(0)) / 2;
            imageCache[7].draw(drawGraphics, boxX, iconY, firstFrame, 0, 20, 0);
            if(firstCount != 0) {
              scratchText.setLength(0);
              scratchText.appendInt(firstCount);
              textCache[1][0] = scratchText.duplicate();
              // Counts are printed two pixels right of their icon, top-left anchored, in the
              // player's colour from activeParams[index + 88].
              drawSprite(boxX + imageCache[7].frameWidth(firstFrame) + 2, iconY, 1, textCache[1][0], 0, scratchText.length(), color, 20);
            }

            // Each next position adds a fixed frame width and the gap, so spacing does not change
            // with the frame actually drawn.
            int secondX = 0 + (imageCache[7].frameWidth(firstFrame) + gap);
            imageCache[7].draw(drawGraphics, boxX + secondX, iconY, secondFrame, 0, 20, 0);
            if(secondCount != 0) {
              scratchText.setLength(0);
              scratchText.appendInt(secondCount);
              textCache[1][0] = scratchText.duplicate();
              drawSprite(boxX + secondX + imageCache[7].frameWidth(0) + 2, iconY, 1, textCache[1][0], 0, scratchText.length(), color, 20);
            }

            int thirdX = secondX + (imageCache[7].frameWidth(0) + gap);
            imageCache[7].draw(drawGraphics, boxX + thirdX, iconY, thirdFrame, 0, 20, 0);
            if(thirdCount != 0) {
              scratchText.setLength(0);
              scratchText.appendInt(thirdCount);
              textCache[1][0] = scratchText.duplicate();
              drawSprite(boxX + thirdX + imageCache[7].frameWidth(0) + 2, iconY, 1, textCache[1][0], 0, scratchText.length(), color, 20);
            }

            int lastX = thirdX + (imageCache[7].frameWidth(1) + gap);
            imageCache[7].draw(drawGraphics, boxX + lastX, iconY, lastFrame, 0, 20, 0);
            return;
          }
          default:
            return;
          }
        case 2: {
          int lineHeight = measureSprite(1);
          // With no player selected, only the imageCache[2] frame chosen by activeParams[4] is drawn,
          // centred above room for two text lines.
          if(cursor < 2) {
            int iconX = boxX + (boxWidth - imageCache[2].frameWidth(0)) / 2;
            int iconY = boxY + (boxHeight - imageCache[2].frameWidth(0) - (lineHeight << 1) - 2) / 2;
            imageCache[2].draw(drawGraphics, iconX, iconY, activeParams[4], 0, 20, 0);
            return;
          }

          int badgeX = boxX + (boxWidth - imageCache[2].frameWidth(0)) / 2;
          int badgeY = boxY + (boxHeight - imageCache[10].frameHeight(0) - (lineHeight << 1) - 2) / 2;
          imageCache[10].draw(drawGraphics, badgeX, badgeY, 0, 0, 20, 0);
          int player = cursor - 2;
          int shirtNumber = activeParams[player + 77];
          int digitStyle = highlighted ? 1 : 0;
          // One digit is centred on the badge; two digits share the badge's spare width as equal
          // left and right margins.
          if(shirtNumber < 10) {
            imageCache[11].draw(drawGraphics, badgeX + imageCache[10].frameWidth(0) / 2, badgeY + imageCache[10].frameHeight(0) / 2, shirtNumber, digitStyle, 3, 0);
          } else {
            int margin = imageCache[10].frameWidth(0) - (imageCache[11].frameWidth(shirtNumber / 10) + imageCache[11].frameWidth(shirtNumber % 10));
            imageCache[11].draw(drawGraphics, badgeX + margin / 2 - 1, badgeY + imageCache[10].frameHeight(0) / 2, shirtNumber / 10, digitStyle, 6, 0);
            imageCache[11].draw(drawGraphics, badgeX + imageCache[11].frameWidth(shirtNumber / 10) + margin / 2, badgeY + imageCache[10].frameHeight(0) / 2, shirtNumber % 10, digitStyle, 6, 0);
          }

          int baseValue = getRoleRating(player, activeParams[1]);
          int labelColor = activeParams[157];
          scratchText.setLength(0);
          // Shows current/base, where current is base plus the modifier; base 70 with modifier -3
          // gives "67/70" in colour 3.
          scratchText.appendInt(baseValue + formValues[player + pageStart]);
          scratchText.appendString("/");
          scratchText.appendInt(baseValue);
          textCache[1][0] = scratchText.duplicate();
          int valueColor;
          if(formValues[player + pageStart] > 0) {
            valueColor = 2;
          } else if(formValues[player + pageStart] < 0) {
            valueColor = 3;
          } else {
            valueColor = 0;
          }

          // Label row sits on the box bottom and the value row one line height plus 2 pixels above
          // it; both fills are widened one pixel to the left.
          int labelY = boxY + boxHeight - lineHeight;
          boxX--;
          boxWidth++;
          drawGraphics.setColor(labelColor);
          drawGraphics.fillRect(boxX, labelY, boxWidth, lineHeight);
          formatTextWidth(textCache[1][1], 52, activeParams[player + 146]);
          drawSprite(boxX + boxWidth / 2, labelY, 1, textCache[1][1], 0, textCache[1][1].length(), 1, 17);
          int valueY = labelY - (lineHeight + 2);
          drawGraphics.setColor(13750496);
          drawGraphics.fillRect(boxX, valueY, boxWidth, lineHeight);
          drawSprite(boxX + boxWidth / 2, valueY, 1, textCache[1][0], 0, textCache[1][0].length(), valueColor, 17);
          return;
        }
        case 3:
          // The header is laid out only while state slot 4 is zero; after that the stored layout
          // is drawn each frame.
          if(GameState.headerLineState[4] == 0) {
            addText(GameState.headerLineState, 3, boxX, boxY, boxWidth, boxHeight, GameState.headerText, 1, 1, 0);
          }

          drawTextBox(drawGraphics, boxX, boxY, boxWidth, boxHeight, GameState.headerText, 1, 1, GameState.headerLineState, 1, 0);
          return;
        case 4:
          redrawFlag = 1;
          return;
        case 5: {
          // Animated figure built from layered sprites over a tiled background
          drawGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
          for(int tileX = boxX; tileX < boxX + boxWidth; tileX += imageCache[24].frameWidth(0)) {
            imageCache[24].draw(drawGraphics, tileX, boxY, 0, 0, 20, 0);
          }

          // Packs three activeParams fields into bit groups; each layer then takes its own group as
          // the style row of the current frame.
          int look = (activeParams[2] & 3) << 9 | (activeParams[0] & 3) << 3 | (activeParams[1] & 3) << 1;
          // Figure is placed at the box centre horizontally and half its height below the vertical
          // centre.
          int figureY = boxY + (boxHeight >> 1) + (figureHeight >> 1);
          int figureX = boxX + (boxWidth >> 1);
          int topStyle = look >> 9 & 3;
          int baseStyle = look >> 8 & 1;
          int midStyle = look >> 3 & 3;
          int lowStyle = look >> 1 & 3;
          figureLayers[0].draw(drawGraphics, figureX, figureY, frame, baseStyle, 20, 0);
          figureLayers[1].draw(drawGraphics, figureX, figureY, frame, lowStyle, 20, 0);
          figureLayers[2].draw(drawGraphics, figureX, figureY, frame, lowStyle, 20, 0);
          figureLayers[3].draw(drawGraphics, figureX, figureY, frame, midStyle, 20, 0);
          figureLayers[4].draw(drawGraphics, figureX, figureY, frame, topStyle, 20, 0);
          int now;
          // The frame advances once more than 1000 / frameRate ms have passed, for example 125 ms
          // at rate 8, so frameRate must be nonzero.
          if((now = (int)System.currentTimeMillis()) - lastFrameTime > 1000 / frameRate) {
            if(++frame == frameCount) {
              frame = 0;
            }

            lastFrameTime = now;
          }

          // Requests another draw so the animation keeps running.
          redrawFlag = 1;
          return;
        }
        case 6: {
          drawGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
          imageCache[23].draw(drawGraphics, boxX, boxY, 0, 0, 20, 0);
          int[][] positions = MatchEvents.layoutFormation(activeParams[1], activeParams[2], boxWidth, boxHeight, 10, 1);
          int markerFrame = 0;
          for(int player = 0; player < 11; ++player) {
            // positions[player][2] picks marker frame 8, 10, 12 or 14; any other value keeps the
            // frame chosen for the previous player.
            switch(positions[player][2]) {
            case 0:
              markerFrame = 8;
              break;
            case 1:
              markerFrame = 10;
              break;
            case 2:
              markerFrame = 12;
              break;
            case 3:
              markerFrame = 14;
              break;
            default:
              break;
            }

            // The selected player's marker uses the next frame only when team 0 is shown.
            if(cursor >= 2 && activeParams[144] == 0 && player == cursor - 2) {
              ++markerFrame;
            }

            // Markers in the upper half of the box are lifted one pixel.
            if(positions[player][1] <= boxHeight / 2) {
              positions[player][1]--;
            }

            imageCache[26].draw(drawGraphics, boxX + positions[player][0], boxY + positions[player][1], markerFrame, 0, 3, 0);
          }

          return;
        }
        case 7: {
          drawGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
          int emptyX = boxX;
          // Five empty stars are drawn first, then the clip is narrowed so the five filled stars
          // cover only part of them.
          for(int star = 0; star < 5; ++star) {
            imageCache[12].draw(drawGraphics, emptyX, boxY, 1, 0, 20, 0);
            emptyX += imageCache[12].frameWidth(0);
          }

          // Filled width is the condition percentage of the box width but never less than one
          // star; 50 over a 60 pixel box gives 30.
          int filledWidth = MathUtil.max(boxWidth * getTeamCondition(param, index) / 100, imageCache[12].frameWidth(0));
          drawGraphics.setClip(boxX, boxY, filledWidth, boxHeight);
          int fullX = boxX;
          for(int star = 0; star < 5; ++star) {
            imageCache[12].draw(drawGraphics, fullX, boxY, 0, 0, 20, 0);
            fullX += imageCache[12].frameWidth(0);
          }

          return;
        }
        case 8: {
          drawGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
          int emptyX = boxX;
          for(int star = 0; star < 5; ++star) {
            imageCache[12].draw(drawGraphics, emptyX, boxY, 1, 0, 20, 0);
            emptyX += imageCache[12].frameWidth(0);
          }

          // options[68] is mapped so 50 gives the one-star minimum and 90 fills the box; 70 over
          // 60 pixels gives 30.
          int filledWidth = MathUtil.max(boxWidth * (gameVars[68] - 50) / 40, imageCache[12].frameWidth(0));
          drawGraphics.setClip(boxX, boxY, filledWidth, boxHeight);
          int fullX = boxX;
          for(int star = 0; star < 5; ++star) {
            imageCache[12].draw(drawGraphics, fullX, boxY, 0, 0, 20, 0);
            fullX += imageCache[12].frameWidth(0);
          }

          return;
        }
        default:
          return;
        }
      case 3:
        switch(widgetType) {
        case 1:
          Sprite.drawRgb(drawGraphics, pixelBuffers[param], boxX, boxY, boxWidth, boxHeight, true);
          return;
        case 2:
          // A dirty line is laid out again from the text for the current textVariant, then its
          // flag is cleared and its state slot 2 reset to 0.
          if(scorerDirty[param]) {
            if(GameState.textVariant == 0) {
              addText(scorerScroll[param], 3, boxX, boxY, boxWidth, boxHeight, scorerLog[param], 1, 1, 0);
              scorerDirty[param] = false;
              scorerScroll[param][2] = 0;
            } else {
              addText(scorerScroll[param], 3, boxX, boxY, boxWidth, boxHeight, lastScorer[param], 1, 1, 0);
              scorerDirty[param] = false;
              scorerScroll[param][2] = 0;
            }
          }

          // Draws from the same text set that the layout used, chosen by textVariant.
          if(GameState.textVariant == 0) {
            drawTextBox(drawGraphics, boxX, boxY, boxWidth, boxHeight, scorerLog[param], 1, 0, scorerScroll[param], 1, 0);
            return;
          }

          drawTextBox(drawGraphics, boxX, boxY, boxWidth, boxHeight, lastScorer[param], 1, 0, scorerScroll[param], 1, 0);
          return;
        default:
          return;
        }
      default:
        return;
      }
    default:
      return;
    }
  }

/*
 * Holds the shared static state for squad ordering, per-side piece tables, scrolling text,
 * scorer logs and unit stat counters, and the methods that read and update it. Piece lookups
 * turn playerState[1] and a side into an index, call readInt with it, and read that side's slot count
 * from dataBlob at the offset it returns. Swap records are stored per team by addEntry and
 * applied at once by swapSlots, which updates the entity grid, boardOrder and the squad arrays
 * together. initCounters must run before addEntry or hasPendingChanges, and initTextBuffers before
 * appendScorer. addText lays out a scrollState array that drawTextBox then advances on each frame.
 */

    private static int findSlot(final int league, final int team) {
        // The index passed to readInt is ((playerState[1]/2)*2 + side)*4 + 1, because + binds tighter
        // than <<; with playerState[1]=5 and side 1 it is (4+1)*4+1 = 21.
        final int offset = readInt(((ActionQueue.playerState[1] / 2 << 1) + ActionQueue.playerState[2] << 2) + 1);
        final byte count = ActionQueue.dataBlob[offset];
        // Returns the first slot whose league and team both match, or -1 when none of the first
        // count slots match.
        for (int slot = 0; slot < count; ++slot) {
            if ((ActionQueue.promotionTable[ActionQueue.playerState[2]][slot] & 0xF) == league && ActionQueue.promotionTable[ActionQueue.playerState[2]][slot] >> 4 == team) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Works like findSlot, but the side comes from the argument instead of playerState[2], so the
     * other side's table can be searched.
     */
    private static int findSlotFor(final int league, final int team, final int side) {
        final int offset = readInt(((ActionQueue.playerState[1] / 2 << 1) + side << 2) + 1);
        final byte count = ActionQueue.dataBlob[offset];
        for (int slot = 0; slot < count; ++slot) {
            if ((ActionQueue.promotionTable[side][slot] & 0xF) == league && ActionQueue.promotionTable[side][slot] >> 4 == team) {
                return slot;
            }
        }
        return -1;
    }

    private static void listPromotions() {
        final int offset = readInt(((ActionQueue.playerState[1] / 2 << 1) + ActionQueue.playerState[2] << 2) + 1);
        final byte count = ActionQueue.dataBlob[offset];
        final int side = ActionQueue.playerState[2];
        for (int slot = 0; slot < count; ++slot) {
            final int league = ActionQueue.promotionTable[side][slot] & 0xF;
            // The name address is the team times 4, plus the value readInt gives for league*4+1,
            // plus 1; readInt is applied to that address and the result is passed to readNameInto
            // along with the slot.
            readNameInto(0, readInt((ActionQueue.promotionTable[side][slot] >> 4 << 2) + readInt((league << 2) + 1) + 1), slot);
        }
    }

    public static TextBuffer getPlayerName(final int[] player) {
        // player[12] selects the team row and player[11] the squad index; the caller gets the
        // result of duplicate(), not the stored buffer.
        return ActionQueue.playerNames[player[12]][player[11]].duplicate();
    }

    public static TextBuffer getSlotPlayerName(final int slot, final boolean userTeam) {
        // Unlike getPlayerName, this goes through boardOrder, so swaps done by swapSlots change
        // which name a display slot shows; the returned buffer is the stored one, not a copy.
        final int[] order = userTeam ? ActionQueue.boardOrder[0] : ActionQueue.boardOrder[1];
        final int team = userTeam ? GameState.userSide() : GameState.opponentSide();
        return ActionQueue.playerNames[team][order[slot]];
    }

    public static TextBuffer getText(final int id) {
        return TextRenderer.loadString(id + 52, null);
    }

    /**
     * Restores the identity order 0 to 17 on both sides, undoing every exchange that swapSlots has
     * made.
     */
    private static void resetOrderTables() {
        for (int side = 0; side < 2; ++side) {
            for (int slot = 0; slot < 18; ++slot) {
                ActionQueue.boardOrder[side][slot] = slot;
            }
        }
    }

    private static void handleAction() {
        // Message 302 opens only when midMatch is set, FieldState.eventInfo exists and none of the bits
        // 0x700000 in FieldState.eventInfo[6] are set; otherwise the squad is copied and the menu moves on.
        if (isReady() && (FieldState.eventInfo[6] & 0x700000) == 0) {
            showMessageScreen(302, 0, 37, 29, 0, 0, -1, 0, 293);
            return;
        }
        copySquadData(true);
        // With matchActive set, the current selection is stored where the game mode keeps it
        // (playerState in mode 1, saveData in mode 5), and the menu step 2 runs instead of a state
        // change.
        if (ActionQueue.matchActive) {
            switch (ActionQueue.gameMode) {
                case 1: {
                    ActionQueue.playerState[205] = ActionQueue.activeParams[1];
                    ActionQueue.playerState[206] = ActionQueue.activeParams[2];
                    break;
                }
                case 5: {
                    ActionQueue.saveData[2] = (byte) ActionQueue.activeParams[1];
                    ActionQueue.saveData[3] = (byte) ActionQueue.activeParams[2];
                    break;
                }
                default:
                    break;
            }
            FieldState.counters[GameState.userSide()][4] = (short) ActionQueue.gameVars[202];
            runState(ActionQueue.menuState, 2);
            return;
        }
        // Without matchActive, the next state depends on the mode: 2 goes to 21, 5 to 34, 1 to
        // 18, and any other mode to defaultLevel.
        if (ActionQueue.gameMode == 2) {
            advanceState(21);
            return;
        }
        if (ActionQueue.gameMode == 5) {
            advanceState(34);
            return;
        }
        if (ActionQueue.gameMode == 1) {
            advanceState(18);
            return;
        }
        advanceState(ActionQueue.defaultLevel);
    }

    /**
     * Exchanges only the element at index, leaving the rest of both arrays unchanged.
     */
    public static void swap(final int[] first, final int[] second, final int index) {
        final int value = first[index];
        first[index] = second[index];
        second[index] = value;
    }

    public static void initCounters() {
        // swapBase and swapCount both start at zero, so hasPendingChanges reports false until
        // addEntry has run for a team.
        ActionQueue.swapBase = new int[2];
        ActionQueue.swapCount = new int[2];
        ActionQueue.swapPairs = new int[2][6];
        for (int team = 0; team < 2; ++team) {
            for (int entry = 0; entry < 6; ++entry) {
                ActionQueue.swapPairs[team][entry] = -1;
            }
        }
    }

    /**
     * True when any team has applied swaps beyond its base count; both teams are always checked
     * and neither is skipped.
     */
    public static boolean hasPendingChanges() {
        boolean changed = false;
        for (int team = 0; team < 2; ++team) {
            if (ActionQueue.swapBase[team] != ActionQueue.swapCount[team]) {
                changed = true;
            }
        }
        return changed;
    }

    private static boolean isReady() {
        return ActionQueue.midMatch && FieldState.eventInfo != null;
    }

    private static void swapSlots(final int side, final boolean flag) {
        // Side 0 is the player's team and side 1 the opponent's; swap records are indexed by team,
        // boardOrder by side.
        final int isFirst = (side == 0) ? 1 : 0;
        final int team = (isFirst != 0) ? GameState.userSide() : GameState.opponentSide();
        // Applies the entry at index swapCount[team], the one addEntry has just written, and then
        // moves the count past it.
        final int secondary = getSecondary(team, ActionQueue.swapCount[team]);
        final int primary = getPrimary(team, ActionQueue.swapCount[team]);
        final int[] first = FieldState.players[team][secondary];
        final int[] second = FieldState.players[team][primary];
        // The secondary unit gets flag 0x200000 and the primary 0x100000 in element 6, and element
        // 10 is then exchanged between them.
        first[6] |= 0x200000;
        second[6] |= 0x100000;
        swap(first, second, 10);
        final int order = ActionQueue.boardOrder[side][secondary];
        ActionQueue.boardOrder[side][secondary] = ActionQueue.boardOrder[side][primary];
        ActionQueue.boardOrder[side][primary] = order;
        // Only the player's side also swaps formValues and fatigueLevels, keyed by each unit's
        // element 11, so those tables follow the units.
        if (isFirst != 0) {
            final int value = ActionQueue.formValues[first[11]];
            ActionQueue.formValues[first[11]] = ActionQueue.formValues[second[11]];
            ActionQueue.formValues[second[11]] = value;
            final int fatigue = ActionQueue.fatigueLevels[first[11]];
            ActionQueue.fatigueLevels[first[11]] = ActionQueue.fatigueLevels[second[11]];
            ActionQueue.fatigueLevels[second[11]] = fatigue;
        }
        ActionQueue.swapCount[team]++;
    }

    private static void setSecondary(final int entry, final int value, final int team) {
        ActionQueue.swapPairs[team][(entry << 1) + 1] = value;
    }

    private static void setPrimary(final int entry, final int value, final int team) {
        ActionQueue.swapPairs[team][entry << 1] = value;
    }

    public static int getSecondary(final int team, final int entry) {
        return ActionQueue.swapPairs[team][(entry << 1) + 1];
    }

    public static int getPrimary(final int team, final int entry) {
        return ActionQueue.swapPairs[team][entry << 1];
    }

    /**
     * Writes the pair at the team's next free entry and applies it at once; with three entries per
     * team in swapPairs, a fourth call for the same team would index past the array and throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void addEntry(final int primary, final int secondary, final int side) {
        final int team = (side == 0) ? GameState.userSide() : GameState.opponentSide();
        setSecondary(ActionQueue.swapCount[team], secondary, team);
        setPrimary(ActionQueue.swapCount[team], primary, team);
        swapSlots(side, false);
    }

    // scrollState: 0 x, 1 y, 2 visible count, 3 first index, 4 mode, 5 speed, 6 delay, 7 finished
    public static void addText(final int[] scrollState, final int mode, final int x, final int y, final int width, final int height, final TextBuffer text, final int font, final int speed, final int delay) {
        // Running total of line heights used by mode 2 to decide how many lines fit.
        int total = 0;
        scrollState[7] = 0;
        scrollState[4] = mode;
        scrollState[5] = speed;
        scrollState[6] = delay;
        // Changing font resets the cached palette to 0, so drawText sets the palette it needs
        // again.
        if (ActionQueue.curTile != font) {
            ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd + font * 6] & 0xFF].setPalette(0);
            ActionQueue.curPalette = 0;
            ActionQueue.curTile = font;
        }
        switch (mode) {
            case 2: {
                // Mode 2 scrolls lines upward: layoutText runs on the whole text first, then as
                // many lines are counted as fit in the height plus a 40 pixel margin.
                layoutText(font, text, 0, text.length(), width, height);
                scrollState[0] = x;
                scrollState[1] = y;
                scrollState[3] = 0;
                if (text.length() == 0) {
                    return;
                }
                // scrollState[2] is not reset here, so it must be zero on entry; with a 12 pixel
                // line height and a height of 40, the loop stops when 12n reaches 80, which gives
                // 7 lines if lineCount allows.
                do {
                    scrollState[2]++;
                } while ((total += measureSprite(font)) < height + 40 && scrollState[2] < ActionQueue.lineCount);
                break;
            }
            case 3: {
                // Mode 3 is a horizontal marquee that starts 20 pixels past the right edge, with
                // the visible character count growing until its width reaches width plus 40 or the
                // whole text is included.
                scrollState[1] = y;
                scrollState[0] = x + width + 20;
                scrollState[3] = 0;
                if (text.length() == 0) {
                    return;
                }
                do {
                    scrollState[2]++;
                    final int textWidth = TextRenderer.textWidth(text, scrollState[3], scrollState[2]);
                    if (textWidth >= width + 40) {
                        return;
                    }
                } while (scrollState[2] < text.length());
                return;
            }
            case 4:
                return;
            default:
                break;
        }
    }

    public static void drawTextBox(final Graphics graphics, final int x, final int y, final int width, final int height, final TextBuffer text, final int font, final int palette, final int[] scrollState, final int speed, final int delay) {
        if (text.length() == 0) {
            return;
        }
        Sprite.clip(graphics, x, y, width, height);
        if (ActionQueue.curTile != font) {
            ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd + font * 6] & 0xFF].setPalette(palette);
            ActionQueue.curPalette = palette;
            ActionQueue.curTile = font;
        }
        switch (scrollState[4]) {
            case 2: {
                boolean scroll = false;
                // The delay in scrollState[6] counts down first; only then does scrolling start,
                // and only on frames where MatchView.renderedFrames is a multiple of the speed, never while
                // MainCanvas.mode is 7; a speed of zero would throw ArithmeticException.
                if (scrollState[6] <= 0) {
                    if (scrollState[2] > height / measureSprite(font) + 1) {
                        if (MatchView.renderedFrames % scrollState[5] == 0) {
                            scroll = true;
                        }
                        if (MainCanvas.mode == 7) {
                            scroll = false;
                        }
                    } else {
                        // When every line fits in the box, nothing scrolls and scrollState[7] is
                        // set to 1 to report that the text is finished.
                        scrollState[7] = 1;
                    }
                } else {
                    scrollState[6]--;
                }
                if (scroll) {
                    // The text moves up one pixel on each scroll frame; once the top line is more
                    // than 20 pixels above y, it is dropped by moving y down one line height and
                    // advancing the first index; the visible count shrinks only when no further
                    // lines remain.
                    if (scrollState[1] < y - 20 && scrollState[3] + scrollState[2] < ActionQueue.lineCount) {
                        scrollState[1] += measureSprite(font);
                        scrollState[3]++;
                    } else if (scrollState[1] < y - 20) {
                        scrollState[1] += measureSprite(font);
                        scrollState[3]++;
                        scrollState[2]--;
                    }
                }
                TextRenderer.setGraphics(graphics);
                // Checked again, this time against the palette as well, so a palette change with
                // the same font still reaches the sprite before drawing.
                if (ActionQueue.curTile != font || ActionQueue.curPalette != palette) {
                    ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.chunkEnd + font * 6] & 0xFF].setPalette(palette);
                    ActionQueue.curPalette = palette;
                    ActionQueue.curTile = font;
                }
                TextRenderer.drawWrapped(text, ActionQueue.lineBreaks, scrollState[3] + 1, scrollState[2], scrollState[0], scrollState[1], 20);
                if (scroll) {
                    scrollState[1]--;
                }
                break;
            }
            case 3: {
                // A zero visible count means the marquee has not been laid out, or has run out, so
                // addText sets it up again before drawing.
                if (scrollState[2] == 0) {
                    addText(scrollState, scrollState[4], x, y, width, height, text, font, speed, delay);
                }
                // x moves left one pixel per call; once it is more than 20 pixels past the left
                // edge, the first character is dropped and its width is added back to x, so the
                // rest of the text stays in place.
                if (scrollState[0] < x - 20 && scrollState[3] + scrollState[2] < text.length()) {
                    scrollState[0] += TextRenderer.textWidth(text, scrollState[3], 1);
                    scrollState[3]++;
                } else if (scrollState[0] < x - 20) {
                    scrollState[0] += TextRenderer.textWidth(text, scrollState[3], 1);
                    scrollState[3]++;
                    scrollState[2]--;
                }
                drawText(graphics, scrollState[0], y, font, text, scrollState[3], scrollState[2], palette, 255, 20);
                scrollState[0]--;
                break;
            }
            default:
                break;
        }
        ActionQueue.redrawFlag = 1;
    }

    private static void drawTiledRow(final Graphics graphics, final Sprite sprite, final int offset, final int x, final int y, final int extra) {
        final int step = sprite.frameWidth(0);
        sprite.frameHeight(0);
        final int clipY = graphics.getClipY();
        // Clipped to a 120 pixel strip starting at x, from the current clip top down to y 220;
        // frame 0 is repeated every frame width across it.
        Sprite.clip(graphics, x, clipY, 120, 220 - clipY);
        for (int tileX = x; tileX < x + 120; tileX += step) {
            sprite.draw(graphics, tileX, y, 0, 0, 20, 0);
        }
    }

    private static void drawBevel(final Graphics graphics, final int x1, final int y1, final int x2, final int x3, final int y2) {
        // Draws a line along y1 in the first colour with a line in the second colour one pixel
        // above it; when y2 differs, it goes on down x2 and then across to x3, with the
        // second-colour line one pixel right and below.
        graphics.setColor(7763590);
        graphics.drawLine(x1, y1, x2, y1);
        graphics.setColor(14211302);
        graphics.drawLine(x1, y1 - 1, x2 + 1, y1 - 1);
        if (y1 != y2) {
            graphics.setColor(7763590);
            graphics.drawLine(x2, y1, x2, y2);
            graphics.drawLine(x2, y2, x3, y2);
            graphics.setColor(14211302);
            graphics.drawLine(x2 + 1, y1 - 1, x2 + 1, y2 + 1);
            graphics.drawLine(x2 + 1, y2 + 1, x3, y2 + 1);
        }
    }

    // weighted luminance of an RGB triple
    private static int blend(final int red, final int green, final int blue) {
        // The weights add up to 255, so after the shift a white triple gives 65025 >> 8 = 254, and
        // the result stays within 0 to 254.
        return red * 54 + green * 183 + blue * 18 >> 8;
    }

    private static void darkenColor(final byte[] rgb) {
        // Each channel is multiplied by its weight, scaled by 3/4 and divided by the same weight,
        // so the net effect is about three quarters of each channel; a red of 200 gives 10800,
        // then 8100, then 150.
        final int red = (rgb[0] & 0xFF) * 54;
        final int green = (rgb[1] & 0xFF) * 183;
        final int blue = (rgb[2] & 0xFF) * 18;
        final int darkRed = red * 3 / 4;
        final int darkGreen = green * 3 / 4;
        final int darkBlue = blue * 3 / 4;
        rgb[0] = (byte) (darkRed / 54);
        rgb[1] = (byte) (darkGreen / 183);
        rgb[2] = (byte) (darkBlue / 18);
    }

    public static void resetKitOffsets() {
        ActionQueue.kitOffsets[0] = 0;
        ActionQueue.kitOffsets[1] = 0;
    }

    /**
     * Must run before appendScorer, which indexes scorerLog and lastScorer by side;
     * scorerScroll is allocated here but not filled.
     */
    private static void initTextBuffers() {
        ActionQueue.scorerLog = new TextBuffer[2];
        ActionQueue.lastScorer = new TextBuffer[2];
        ActionQueue.scorerScroll = new int[2][8];
        ActionQueue.scorerDirty = new boolean[2];
        for (int side = 0; side < 2; ++side) {
            ActionQueue.scorerLog[side] = new TextBuffer(1024, 0);
            ActionQueue.scorerLog[side].setLength(0);
            ActionQueue.scorerDirty[side] = false;
            ActionQueue.lastScorer[side] = new TextBuffer(1024, 0);
            ActionQueue.lastScorer[side].setLength(0);
        }
    }

    public static void appendScorer() {
        if (FieldState.scorerForLog != null) {
            // The side comes from the cached unit's team, element 12, and is flipped in match mode
            // 9.
            int side = FieldState.scorerForLog[12];
            if (GameState.subPhase == 9) {
                side ^= 1;
            }
            // A separator is added only when the log already has text, so the first entry has no
            // leading comma.
            if (ActionQueue.scorerLog[side].length() > 0) {
                ActionQueue.scorerLog[side].appendString(",  ");
            }
            ActionQueue.scorerLog[side].appendCompact(getPlayerName(FieldState.scorerForLog));
            // Both lastScorer buffers are replaced on every call and only the acting side's
            // buffer gets the name, so the other side's last entry is cleared.
            for (int i = 0; i < 2; ++i) {
                ActionQueue.lastScorer[i] = new TextBuffer(500, 0);
                ActionQueue.lastScorer[i].setLength(0);
                if (i == side) {
                    ActionQueue.lastScorer[i].appendCompact(getPlayerName(FieldState.scorerForLog));
                }
            }
            if (GameState.subPhase == 9) {
                ActionQueue.scorerLog[side].appendString(" (");
                formatTextWidth(ActionQueue.blankText, 456, 15);
                ActionQueue.scorerLog[side].appendCompact(ActionQueue.blankText);
                ActionQueue.scorerLog[side].appendString(")");
                ActionQueue.lastScorer[side].appendString(" (");
                formatTextWidth(ActionQueue.blankText, 456, 15);
                ActionQueue.lastScorer[side].appendCompact(ActionQueue.blankText);
                ActionQueue.lastScorer[side].appendString(")");
            }
            // Each entry ends with a space and the current clock text, in both the log and the
            // last-entry buffer.
            ActionQueue.scorerLog[side].appendString(" ");
            ActionQueue.scorerLog[side].appendCompact(MatchView.clockText);
            ActionQueue.lastScorer[side].appendString(" ");
            ActionQueue.lastScorer[side].appendCompact(MatchView.clockText);
        }
    }

    public static void markScorersDirty() {
        for (int side = 0; side < 2; ++side) {
            ActionQueue.scorerDirty[side] = true;
        }
    }

    private static int choosePlaceLabel(final int place) {
        int label = 1;
        // Side 0 uses a special label (3) for places above playerState[3]-3 and another (0) for a
        // place of exactly 1; the other side uses label 2 for places up to 3; every other place
        // gets label 1, built as a number with a suffix.
        if (ActionQueue.playerState[2] == 0) {
            if (place > ActionQueue.playerState[3] - 3) {
                formatTextWidth(ActionQueue.textCache[0][20], 201, (ActionQueue.playerState[1] / 2 << 1) + 1);
                label = 3;
            }
            else if (place == 1) {
                formatTextWidth(ActionQueue.textCache[0][20], 201, ActionQueue.playerState[1] / 2 << 1);
                label = 0;
            }
        }
        else if (place <= 3) {
            formatTextWidth(ActionQueue.textCache[0][20], 201, ActionQueue.playerState[1] / 2 << 1);
            label = 2;
        }
        if (label == 1) {
            ActionQueue.scratchText.setLength(0);
            ActionQueue.scratchText.appendInt(place);
            // Subtracts 10 while above 10, so 11 and 21 give 1, 23 gives 3, and 10 and 20 stay 10;
            // values 1 to 3 choose suffix 0 to 2 and anything else chooses suffix 3, while a place
            // of 0 passes -1.
            int lastDigit = place;
            while (lastDigit > 10) {
                lastDigit -= 10;
            }
            if (lastDigit < 4) {
                formatTextWidth(ActionQueue.blankText, 225, lastDigit - 1);
                ActionQueue.scratchText.appendCompact(ActionQueue.blankText);
            }
            else {
                formatTextWidth(ActionQueue.blankText, 225, 3);
                ActionQueue.scratchText.appendCompact(ActionQueue.blankText);
            }
            // scratchText is reused on every call, so a duplicate is stored in textCache[0][20].
            ActionQueue.textCache[0][20] = ActionQueue.scratchText.duplicate();
        }
        return label;
    }

    public static boolean isCompatible(final int first, final int second, final int rule) {
        // Rule 2 accepts every pair. Rule 0 accepts equal values, or any pair whose first is 0.
        // Rule 1 accepts first 0 always, first 1 or 3 when second is equal or 2, and first 2 when
        // second is not 0; so (1,2,1) is true, (1,3,1) false and (2,0,1) false.
        if (rule == 2) {
            return true;
        }
        if (rule == 0 && first == second) {
            return true;
        }
        switch (first) {
            case 0: {
                return true;
            }
            case 1: {
                if (rule == 1 && (first == second || second == 2)) {
                    return true;
                }
                break;
            }
            case 2: {
                if (rule == 1 && second != 0) {
                    return true;
                }
                break;
            }
            case 3: {
                if (rule == 1 && (first == second || second == 2)) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    private static boolean advanceRound() {
        // The round ends when playerState[201] reaches playerState[3]-1; a new round starts only while
        // playerState[4] is below 3, and after that message 112 is shown instead.
        if (ActionQueue.playerState[201] >= ActionQueue.playerState[3] - 1) {
            if (ActionQueue.playerState[4] + 1 < 4) {
                ActionQueue.playerState[4]++;
                prepareRound();
                initSeasonData(true);
                final int league = (ActionQueue.playerState[1] / 2 << 1) + ActionQueue.playerState[2];
                final int offset = readInt((league << 2) + 1);
                ActionQueue.playerState[3] = ActionQueue.dataBlob[offset];
                // fillShuffledIndices always gets an odd count: 7 stays 7 and 8 becomes 7.
                if ((ActionQueue.playerState[3] & 1) != 0) {
                    fillShuffledIndices(ActionQueue.playerState[3]);
                }
                else {
                    fillShuffledIndices(ActionQueue.playerState[3] - 1);
                }
                ActionQueue.playerState[201] = 0;
                // Clears playerState[25..144] and playerState[150..173] and resets playerState[5..22] to
                // the identity order 0 to 17 before committing the new round.
                for (int i = 0; i < 120; ++i) {
                    ActionQueue.playerState[i + 25] = 0;
                }
                for (int i = 0; i < 24; ++i) {
                    ActionQueue.playerState[i + 150] = 0;
                }
                for (int i = 0; i < 18; ++i) {
                    ActionQueue.playerState[i + 5] = i;
                }
                storeSquads();
                advanceState(18);
                return true;
            }
            ActionQueue.playerState[200] = 0;
            storeSquads();
            showMessageScreen(112, 0, 37, 29, 10, 0, -1, -1, 291);
            return false;
        }
        advanceState(18);
        return true;
    }

    private static int getSlotLeague(final int slot) {
        return ActionQueue.promotionTable[ActionQueue.playerState[2]][slot] & 0xF;
    }

    private static int getSlotTeam(final int slot) {
        return ActionQueue.promotionTable[ActionQueue.playerState[2]][slot] >> 4;
    }

    // packed: low byte is the team, next byte the league
    private static int findTeamSlot(final int packed) {
        // Scans all 24 slots of the current side, whatever the table's count is, and returns the
        // first match or -1.
        for (int slot = 0; slot < 24; ++slot) {
            if (getSlotTeam(slot) == (packed & 0xFF) && getSlotLeague(slot) == (packed >> 8 & 0xFF)) {
                return slot;
            }
        }
        return -1;
    }

    private static void updatePlayerStats() {
        // gameVars[33+i] is a level capped at 100 and gameVars[39+i] is progress toward the
        // next level; the gain for each of the six stats is always cleared at the end.
        for (int i = 0; i < 6; ++i) {
            if (ActionQueue.gameVars[i + 33] == 100) {
                ActionQueue.gameVars[i + 33] = 100;
                ActionQueue.gameVars[i + 39] = 100;
            }
            else if (ActionQueue.shownGain[i] < ActionQueue.statGains[i]) {
                ActionQueue.shownGain[i] = ActionQueue.statGains[i];
                if (ActionQueue.gameVars[i + 39] + ActionQueue.shownGain[i] >= 100) {
                    ActionQueue.gameVars[i + 33] = MathUtil.min(ActionQueue.gameVars[i + 33] + 1, 100);
                    ActionQueue.gameVars[i + 39] = ActionQueue.shownGain[i] + ActionQueue.gameVars[i + 39] - 100;
                }
                else {
                    ActionQueue.gameVars[i + 39] += ActionQueue.statGains[i];
                }
            }
            else {
                ActionQueue.gameVars[i + 39] += ActionQueue.statGains[i];
            }
            ActionQueue.statGains[i] = 0;
        }
    }

    public static void advanceCounter(final int[] unit) {
        final int index = unit[11];
        // unit[61] counts for every unit, but slotFlags is updated only for the player's team.
        unit[61]++;
        if (unit[12] == GameState.userSide()) {
            // Bits 0 to 2 of slotFlags[index] count steps and bits 3 to 5 hold a level; at 5 steps
            // the counter resets and the level goes up, with 0 treated as 1, so 0 and 1 both
            // become 2 and 2 becomes 3.
            int steps = ActionQueue.slotFlags[index] & 7;
            ++steps;
            ActionQueue.slotFlags[index] &= ~7;
            if (steps >= 5) {
                int level = (ActionQueue.slotFlags[index] & 0x38) >> 3;
                ActionQueue.slotFlags[index] &= ~0x38;
                if (level == 0) {
                    ++level;
                }
                ActionQueue.slotFlags[index] |= level + 1 << 3;
                steps = 0;
            }
            ActionQueue.slotFlags[index] |= steps;
            // Bits 8 to 15 of slotFlags[index + 20] are a counter increased on every call.
            int games = ActionQueue.slotFlags[index + 20] >> 8 & 0xFF;
            ++games;
            ActionQueue.slotFlags[index + 20] &= ~0xFF00;
            ActionQueue.slotFlags[index + 20] |= games << 8;
            // When unit[61] reaches exactly 2, the level is raised once more in the same way and
            // bits 16 to 23 of slotFlags[index + 20] are increased.
            if (unit[61] == 2) {
                int level = (ActionQueue.slotFlags[index] & 0x38) >> 3;
                ActionQueue.slotFlags[index] &= ~0x38;
                if (level == 0) {
                    ++level;
                }
                ActionQueue.slotFlags[index] |= level + 1 << 3;
                int bonus = ActionQueue.slotFlags[index + 20] >> 16 & 0xFF;
                ++bonus;
                ActionQueue.slotFlags[index + 20] &= ~0xFF0000;
                ActionQueue.slotFlags[index + 20] |= bonus << 16;
            }
        }
    }

    public static void fillTiles(final Graphics graphics, final int x, final int y, final int width, final int height) {
        Sprite.clip(graphics, x, y, width, height);
        // Tiles are drawn on a 24 pixel grid up to one tile past the width and height, and the
        // clip trims the overflow; a width of 100 gives columns at 0, 24 and so on up to 120.
        for (int dx = 0; dx <= width + 24; dx += 24) {
            for (int dy = 0; dy <= height + 24; dy += 24) {
                if (ActionQueue.menuState == 1) {
                    Sprite.drawImage(graphics, ActionQueue.frontEndStippleImage, x + dx, y + dy);
                }
                else {
                    Sprite.drawImage(graphics, ActionQueue.stippleImage, x + dx, y + dy);
                }
            }
        }
    }

    private static void randomizeSlots() {
        for (int pick = 0; pick < 3; ++pick) {
            boolean found = false;
            while (!found) {
                // Masking with 0xFF already makes the value non-negative, so the league index is 0
                // to 9 and the team is below that league's team count.
                final int league = MathUtil.abs(MathUtil.nextRandom() & 0xFF) % 10;
                final int offset = readInt((league << 2) + 1);
                final byte count = ActionQueue.dataBlob[offset];
                final int team = MathUtil.abs(MathUtil.nextRandom() & 0xFF) % count;
                // A pick is accepted only when its team differs from playerState[0] and its league
                // differs from playerState[1]; nothing stops two picks from matching each other.
                if (team != ActionQueue.playerState[0] && league != ActionQueue.playerState[1]) {
                    found = true;
                }
                // Written on every try, so the last write, the accepted pick, is the one kept in
                // gameVars[73+2p] and [74+2p].
                ActionQueue.gameVars[73 + (pick << 1)] = league;
                ActionQueue.gameVars[74 + (pick << 1)] = team;
            }
        }
    }

    /**
     * Returns the shared buffer itself, so every caller sees and changes the same contents.
     */
    static TextBuffer getHelpText() {
        return ActionQueue.helpText;
    }

/*
 * Routes menu and in-match key presses to game-state changes. The single entry point,
 * handleKey, takes a state group, a screen id, a bit mask of pressed keys and an action id. It
 * updates the static tables shared across calls (gameVars, playerState, activeParams, boardOrder,
 * saveData and others), then moves on through advanceState, runState or showMessageScreen. Some of this
 * state lives between calls, such as candidateIndex, entrantPage, listScroll, linkPickSent, pendingAction and
 * the first-picked slot in activeParams[9], so the outcome of a press depends on earlier presses.
 * The method returns the key mask, which a few branches set to zero.
 */
/**
 * Everything is static, so every call to handleKey reads and writes the same tables, and there
 * is no instance to create or pass around.
 */

    /**
     * Dispatches one input event and returns the key mask, zeroed where a branch consumed the
     * press. Bits 0x50 act as confirm, 0x20 as back, and 1 and 2 (mask 3) as the two stepping
     * directions in the handlers that separate them. It may call itself once, through action 87.
     */
    private static int handleKey(int stateId, int screenId, int keyMask, int action) {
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
                                sortLeagueTable();
                                // The table is sorted first, so findSortedIndex returns the chosen
                                // slot's position in the sorted order. The + 1 below turns it into
                                // a 1-based rank.
                                int rank = findSortedIndex(findSlot(playerState[1], playerState[0]));
                                showMessageScreen(197, choosePlaceLabel(rank + 1), 37, 29, 19, 0, -1, -1, 291);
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
        // Dispatch by action. Leaving the handled block skips the advanceRound check and goes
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
                                    // League tables are found through offsets at 1 + 4 * league,
                                    // and team records within one at leagueTable + 1 + 4 * team.
                                    int leagueTable = readInt((gameVars[230] << 2) + 1);
                                    int entry = readInt(leagueTable + 1 + (gameVars[200] << 2));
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
                                    // League parity, 0 or 1. Leagues 2k and 2k+1 share the group
                                    // number passed to buildSlotOrder.
                                    playerState[2] = playerState[1] & 1;
                                    gameVars[194] = 2;
                                    int leagueTable = readInt((playerState[1] << 2) + 1);
                                    playerState[3] = dataBlob[leagueTable];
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

                                    int entry = readInt(leagueTable + 1 + (playerState[0] << 2));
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
                                    storeSquads();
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
                                    int leagueTable = readInt((activeParams[0] << 2) + 1);
                                    int entry = readInt(leagueTable + 1 + (activeParams[1] << 2));
                                    gameVars[202] = (dataBlob[entry + 27] >> 4) & 0x0f;
                                    gameVars[202] = MathUtil.min(gameVars[202], 12);
                                }
                                break handled;

                            // Action 30 ends through levelReturn, so back is also checked against
                            // advanceRound after confirm has run it.
                            case 30:
                                if ((keyMask & 0x50) != 0) {
                                    advanceRound();
                                }
                                break levelReturn;

                            case 31:
                                break levelReturn;

                            case 33:
                                if ((keyMask & 3) != 0) {
                                    // Option 0 sets the option, then switches team by whether
                                    // option 0 ended up set; any other option only refreshes.
                                    boolean firstOption = activeParams[0] == 0;
                                    MainCanvas.setSoundEnabled(firstOption);
                                    if (firstOption) {
                                        if (MainCanvas.isSoundLoaded(0)) {
                                            GameState.switchTeam(0);
                                        } else {
                                            GameState.switchTeam(1);
                                        }
                                    } else {
                                        MainCanvas.stopSound();
                                    }
                                }
                                break handled;

                            case 34:
                                // Bit 1 steps back and bit 2 forward through the candidate list.
                                if ((keyMask & 3) != 0) {
                                    if ((keyMask & 1) != 0) {
                                        candidateIndex--;
                                    } else {
                                        candidateIndex++;
                                    }
                                    // Wraps both ends. With 5 candidates, stepping forward from 4
                                    // gives 0 and stepping back from 0 gives 4.
                                    if (candidateIndex == candidateCount) {
                                        candidateIndex = 0;
                                    } else if (candidateIndex < 0) {
                                        candidateIndex = candidateCount - 1;
                                    }
                                    int league = candidateList[candidateIndex] & 0xff;
                                    activeParams[0] = league;
                                    int side = league;
                                    // Both parameters receive the packed upper bits. Index 10 is
                                    // replaced below by findSlotFor when the pick is in the same
                                    // group.
                                    activeParams[10] = activeParams[1] = candidateList[candidateIndex] >> 8;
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
                                    setNumberText(0, 0, candidateIndex + 1);
                                    loadTeamNames(1, side, sameGroup);
                                    buildShirtPixels(league, activeParams[1], activeParams[2], activeParams[3], false, true, false);
                                    // The shirt image is rebuilt after buildShirtPixels so the
                                    // preview shows the new candidate's colors.
                                    imageCache[0] = Sprite.load("/mshirt.png", matchShirtData[0], 0, 17, 1, false);
                                    loadSpriteFile(0, league);
                                    radarValues[0] = computeStatAverages(league, activeParams[1]);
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
                                    int leagueTable = readInt((playerState[1] << 2) + 1);
                                    // The team count is read from dataBlob only in the first
                                    // mode; in the second mode the existing count is kept.
                                    if (playerState[200] == 0) {
                                        playerState[3] = dataBlob[leagueTable];
                                    }
                                    int entry = readInt(leagueTable + 1 + (playerState[0] << 2));
                                    // Index 205 is the formation of the position chosen by
                                    // gameVars[15] rather than from dataBlob, unlike action 28.
                                    playerState[205] = MatchEvents.positionFormations[gameVars[15]];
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

                                    storeSquads();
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
                                    // Vibration follows the selection: activeParams[1] of 0 turns it on and
                                    // vibrates for 200. The value is kept in scratchValue.
                                    MainCanvas.setVibrateOn((scratchValue = activeParams[1]) == 0);
                                    if (scratchValue == 0) {
                                        MainCanvas.vibrate(200);
                                    }
                                }
                                break handled;

                            case 61:
                                if ((keyMask & 0x50) != 0) {
                                    gameMode = 1;
                                    subMode = 1;
                                    loadCareer();
                                }
                                break handled;

                            case 62:
                                if ((keyMask & 0x50) != 0) {
                                    gameMode = 1;
                                    subMode = 2;
                                    loadCareer();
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
                                            formatTextWidth(textCache[0][1], 29, 0);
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

                                        storeSquads();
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
                                    imageCache[4] = loadTintedImage("/mbg.png", true);
                                    imageCache[17] = null;
                                    imageCache[17] = loadTintedImage("/t_header.png", false);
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
                                    int league = activeParams[0];
                                    // Six values per team. With activeParams[1] of 2, recordBase
                                    // is 10 and the reads cover entries 12 to 17.
                                    int recordBase = 6 * activeParams[1] - 2;
                                    activeParams[2] = teamRecords[league][recordBase + 2];
                                    activeParams[3] = teamRecords[league][recordBase + 3];
                                    activeParams[4] = teamRecords[league][recordBase + 4];
                                    activeParams[5] = teamRecords[league][recordBase + 5];
                                    activeParams[6] = teamRecords[league][recordBase + 6];
                                    activeParams[7] = teamRecords[league][recordBase + 7];
                                }
                                break handled;

                            case 79:
                                if ((keyMask & 0x50) != 0) {
                                    swapSlots(0, true);
                                }
                                break handled;

                            case 81:
                                // Range setup: helpPages becomes 254 - 249 + 1 = 6.
                                helpTitle = 92;
                                helpFirst = 249;
                                helpEnd = 255;
                                helpPages = 254 - helpFirst + 1;
                                break handled;

                            case 82:
                                helpTitle = 93;
                                helpFirst = 261;
                                helpEnd = 276;
                                // Actions 83 and 84 set only helpTitle and helpEnd, so helpFirst and
                                // helpPages keep whatever an earlier range set.
                                helpPages = 15;
                                break handled;

                            case 83:
                                helpTitle = 91;
                                helpEnd = 177;
                                break handled;

                            case 84:
                                helpTitle = 33;
                                helpEnd = 178;
                                break handled;

                            case 86:
                                // A step press with a non-empty range resets firstLine and the
                                // committed tile flags, and is consumed by zeroing keyMask.
                                if ((keyMask & 3) != 0 && helpPages != 0) {
                                    firstLine = 0;
                                    keyMask = 0;
                                    TileFlags.frameKeys = 0;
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
                                            handleKey(menuState, cmdState, keyMask, activeParams[2] & 0xffffff);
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
                                            handleKey(menuState, cmdState, keyMask, activeParams[3] & 0xffffff);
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
                                    entrantPage = MathUtil.max(entrantPage - 1, 1);
                                    pageChanged = true;
                                } else if ((keyMask & 2) != 0) {
                                    entrantPage = MathUtil.min(entrantPage + 1, saveData[4] >> 3);
                                    pageChanged = true;
                                } else if ((keyMask & 0x20) != 0) {
                                    advanceState(33);
                                }
                                // The counter text is rebuilt on every call, such as "2/5", even
                                // when no page change happened.
                                textCache[1][9] = new TextBuffer(entrantPage + "/" + entrantPages);
                                if (pageChanged) {
                                    // eight entries per page
                                    for (int row = 0; row < 8; row++) {
                                        // Shift binds looser than minus, so page 3 copies
                                        // entrantNames[16..23] into rows 10 to 17.
                                        textCache[1][row + 10] = entrantNames[(entrantPage - 1 << 3) + row].duplicate();
                                    }
                                }
                                // activeParams[10] is 1 only on the first page.
                                if (entrantPage == 1) {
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
                                updateLayout(keyMask);
                                break handled;

                            case 103:
                                if ((keyMask & 3) != 0) {
                                    formatTextWidth(textCache[0][1], 52, activeParams[3] + 1);
                                    // The markers are laid out again for the chosen position's
                                    // formation over the first frame of imageCache[25], so they
                                    // match the newly selected entry.
                                    positionMarkers = MatchEvents.layoutFormation(MatchEvents.positionFormations[activeParams[3]], 1, imageCache[25].frameWidth(0), imageCache[25].frameHeight(0), 0, 0);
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
                                        gameVars[index + 39] += statGains[index];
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
                                        sortLeagueTable();
                                        int rank = findSortedIndex(findSlot(playerState[1], playerState[0]));
                                        showMessageScreen(197, choosePlaceLabel(rank + 1), 37, 29, 36, 0, -1, -1, 291);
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
                                    showTableRows();
                                    redrawFlag = 1;
                                    break;
                                }
                                if ((keyMask & 8) != 0) {
                                    listScroll = MathUtil.min(listScroll + 1, playerState[3] - 6);
                                    showTableRows();
                                    redrawFlag = 1;
                                }
                                break;

                            case 106:
                                break;

                            case 107:
                                if ((keyMask & 0x50) != 0) {
                                    linkPickSent = false;
                                    MainCanvas.clearLinkBuffers();
                                    MainCanvas.linkScreen = -1;
                                    MainCanvas.linkHost = 1;
                                }
                                break handled;

                            case 108:
                                if ((keyMask & 0x50) != 0) {
                                    linkPickSent = false;
                                    MainCanvas.clearLinkBuffers();
                                    MainCanvas.linkScreen = -1;
                                    MainCanvas.linkHost = 0;
                                }
                                break handled;

                            case 109:
                                // Picks are ignored while linkPickSent is set, so repeated confirms
                                // cannot send a second command before action 107 or 108 clears it.
                                if ((keyMask & 3) != 0 && !linkPickSent) {
                                    cycleSelection(1);
                                } else if ((keyMask & 0x50) != 0 && !linkPickSent) {
                                    linkPickSent = true;
                                    if (MainCanvas.linkHost == 1) {
                                        gameVars[230] = activeParams[0];
                                        gameVars[200] = activeParams[1];
                                        // Command 12 carries the pick. The host (linkHost 1) also sends
                                        // gameVars 81 to 83 and 235; the joining side sends gameVars
                                        // 235 right after the pick.
                                        MainCanvas.commandBuffer[0] = 12;
                                        MainCanvas.commandBuffer[1] = (byte) activeParams[0];
                                        MainCanvas.commandBuffer[2] = (byte) activeParams[1];
                                        MainCanvas.commandBuffer[3] = (byte) gameVars[81];
                                        MainCanvas.commandBuffer[4] = (byte) gameVars[82];
                                        MainCanvas.commandBuffer[5] = (byte) gameVars[83];
                                        MainCanvas.commandBuffer[6] = (byte) gameVars[235];
                                    } else {
                                        gameVars[232] = activeParams[0];
                                        gameVars[201] = activeParams[1];
                                        MainCanvas.commandBuffer[0] = 12;
                                        MainCanvas.commandBuffer[1] = (byte) activeParams[0];
                                        MainCanvas.commandBuffer[2] = (byte) activeParams[1];
                                        MainCanvas.commandBuffer[3] = (byte) gameVars[235];
                                    }
                                } else if ((keyMask & 3) != 0) {
                                    // Once confirmed the pick stays: the script's step is undone.
                                    activeParams[0] = MainCanvas.commandBuffer[1];
                                    activeParams[1] = MainCanvas.commandBuffer[2];
                                } else if ((keyMask & 0x20) != 0 && !linkPickSent) {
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
                                    toggleKitOffset(0);
                                } else if ((keyMask & 2) != 0) {
                                    toggleKitOffset(1);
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
                                        activeParams[index + 11] = MatchEvents.slotPositions[activeParams[1]][index];
                                    }

                                }
                                // falls through to confirm handling

                            case 113:
                                if ((keyMask & 0x50) != 0) {
                                    // With matchActive unset, confirm remembers the current
                                    // screen in defaultScreen and stores the pick by gameMode;
                                    // otherwise confirm and back both go to handleAction.
                                    if (!matchActive) {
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
                                        MainCanvas.setGameMode(8);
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
                            // label and return screen passed to showMessageScreen (37 or 43).
                            switch (pendingAction) {
                                case 0:
                                    formatTextWidth(textCache[0][0], 229, gameVars[16]);
                                    showMessageScreen(436, 0, 37, 29, 37, 0, -1, -1, 291);
                                    break;

                                case 1:
                                    formatTextWidth(textCache[0][0], 229, gameVars[16]);
                                    showMessageScreen(436, 1, 37, 29, 43, 0, -1, -1, 291);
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
                    // pressed and advanceRound returns true.
                    if ((keyMask & 0x20) != 0 && advanceRound()) {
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
                        int team = GameState.userSide();
                        int[] entity = FieldState.players[team][slot];
                        // Flags are read through boardOrder, so they follow the entry now in this
                        // slot and not the slot's starting position.
                        int lowFlags = slotFlags[0 + boardOrder[0][slot]] & 0x38;
                        int highFlags = slotFlags[0 + boardOrder[0][slot]] & 0x1c0;
                        int blockReason;
                        if (midMatch) {
                            int entityFlags = entity[6];
                            int entityRole = entity[61];
                            // In a match, bits 0x700000 on the entity block first: reason 2 when
                            // 0x400000 is among them, otherwise 3.
                            if ((entityFlags & 0x700000) != 0) {
                                blockReason = (entityFlags & 0x400000) != 0 ? 2 : 3;
                            } else if (slot < 11) {
                                if (activeParams[9] != 255 && FieldState.eventInfo != null && (FieldState.eventInfo[6] & 0x40000) != 0) {
                                    blockReason = 7;
                                } else if (activeParams[9] == 0 && slot != 0 || slot == 0 && activeParams[9] != 255 && activeParams[9] != slot && activeParams[9] < 11) {
                                    blockReason = 6;
                                } else if (swapCount[team] >= 3 && activeParams[9] != 255 && activeParams[9] >= 11) {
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
                            } else if (swapCount[team] >= 3 && activeParams[9] != 255 && activeParams[9] < 11) {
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
                                if (midMatch && (slot >= 11 || previous >= 11) && (slot < 11 || previous < 11)) {
                                    if (slot > previous) {
                                        setSecondary(swapCount[GameState.userSide()], slot, GameState.userSide());
                                        setPrimary(swapCount[GameState.userSide()], previous, GameState.userSide());
                                    } else {
                                        setSecondary(swapCount[GameState.userSide()], previous, GameState.userSide());
                                        setPrimary(swapCount[GameState.userSide()], slot, GameState.userSide());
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
                                    int side = swapTeam == GameState.userSide() ? 0 : 1;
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
                                    int[] first = FieldState.players[swapTeam][low];
                                    int[] second = FieldState.players[swapTeam][high];
                                    // Fields 9, 10 and 55 are exchanged, and each array is then
                                    // stored back at the grid index its own field 9 now holds.
                                    swap(first, second, 9);
                                    swap(first, second, 10);
                                    swap(first, second, 55);
                                    FieldState.players[swapTeam][first[9]] = first;
                                    FieldState.players[swapTeam][second[9]] = second;
                                }
                            }
                            if (refresh) {
                                loadPlayerRatings(false);
                            }
                            break;
                        }
                        // A blocked pick stores the current parameters by mode and then shows the
                        // block reason through showMessageScreen.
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
                        showMessageScreen(294, blockReason, 37, 29, 0, 0, -1, 0, 293);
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
                        MainCanvas.setSoundEnabled(activeParams[0] == 1);
                        GameState.switchTeam(1);
                    }
                } else if (action == 4) {
                    if ((keyMask & 0x40) != 0) {
                        // Here muting follows activeParams[2] of 1, and message 200 is shown when
                        // it is muted.
                        MainCanvas.setVibrateOn((scratchValue = activeParams[2]) == 1);
                        if (scratchValue == 1) {
                            MainCanvas.vibrate(200);
                        }
                    }
                } else if (action == 8) {
                    // When it is not the human's turn, or the current state is 6, choice 0 is
                    // forced to 1 and a redraw is requested.
                    boolean inReplay = GameState.phase == 6;
                    boolean humanTurn = GameState.isHumanTurn();
                    GameState.aimMode = activeParams[0];
                    if (GameState.aimMode == 0 && (!humanTurn || inReplay)) {
                        GameState.aimMode = 1;
                        activeParams[0] = 1;
                        redrawFlag = 1;
                    }
                    if (humanTurn && !inReplay) {
                        activeParams[4] = 1;
                    } else {
                        activeParams[4] = 0;
                    }
                    // Choice 1 maps to 755 and choice 0 to 759.
                    activeParams[3] = GameState.aimMode == 1 ? 755 : 759;
                    // In state 9, the last key is moved to match the choice: 26 for choice 1 and
                    // 27 for choice 0, each only when the other was set.
                    if (GameState.aimMode == 1 && GameState.phase == 9 && GameState.subPhase == 27) {
                        GameState.setState(9, 26, -1, -1);
                    } else if (GameState.aimMode == 0 && GameState.phase == 9 && GameState.subPhase == 26) {
                        GameState.setState(9, 27, -1, -1);
                    }
                } else if (action == 9) {
                    activeParams[4] = 1;
                    // skip entries whose field 52 is 2, wrapping within 1..10
                    while (FieldState.players[GameState.userSide()][activeParams[2] + 1][52] == 2) {
                        activeParams[2] = 1 + (activeParams[2] + 1) % 10;
                    }
                } else if (action == 10) {
                    activeParams[4] = 1;
                    GameState.kickType = activeParams[1];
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
                            if (MainCanvas.mode != 7) {
                                MainCanvas.mode = 7;
                            }
                            advanceState(7);
                        }
                    }
                } else if (action == 18) {
                    // Ignored while the current state is 7. Mode 1 with subMode 2 goes to screen
                    // 6, mode 4 to screen 1, and every other mode to screen 0.
                    if (GameState.phase != 7 && (keyMask & 0x50) != 0) {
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

/*
 * Holds static state shared by the menu and match screens, and turns screen commands into prepared
 * data. prepareScreen is the single entry point. It refreshes status flags, then branches on a
 * command group (1, 2 or 3) and a screen parameter. It fills activeParams and textCache, which the
 * screen then reads, drawing on gameVars, playerState, saveData and FieldState. Many branches also
 * save progress or rebuild shirt sprites, so the shared arrays must already be allocated when a
 * command arrives. getTeamValue reads one per-player value from FieldState for either side.
 */

	/**
	 * Control leaves in three ways. break dispatch and return end the method, since nothing
	 * follows the outer switch. break randomTeams (params 15 to 17) skips the refresh and runs the
	 * layout step after the block. A plain break out of the param switch (params 36 to 38) runs
	 * refreshBoard and setupMatchTeams, and the break after them exits.
	 */
	private static void prepareScreen(int code, int param)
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
							resetOrderTables();
							break dispatch;
						case -38:
						case -37:
						case -36:
						case -35:
						case 9:
							break dispatch;
						case -31:
							if(MainCanvas.loadParam == -1 && MainCanvas.mode != 1)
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
							// With matchActive: side 1 shows league 232 with team 201 written to
							// activeParams[4], and other sides show league 230 with the team
							// already in activeParams[4].
							if(matchActive)
							{
								int leagueId;
								if(GameState.userSide() == 1)
								{
									activeParams[4] = gameVars[201];
									loadSpriteFile(0, gameVars[232]);
									leagueId = gameVars[232];
								} else
								{
									leagueId = gameVars[230];
									loadSpriteFile(0, gameVars[230]);
								}
								// activeParams[3] records which branch ran: 121 here, 111 in the
								// other.
								activeParams[3] = 121;
								buildShirtPixels(leagueId, activeParams[4], -1, -1, false, true, true);
								imageCache[10] = Sprite.load("/teamselshirt.png", previewShirtData, 0, 13, 1, false);
							} else
							{
								// userHome picks the shown side: gameVars 230 and 200 when set,
								// 232 and 201 otherwise.
								setupMatchTeams();
								int leagueId = userHome ? gameVars[230] : gameVars[232];
								int teamId = userHome ? gameVars[200] : gameVars[201];
								activeParams[4] = teamId;
								loadSpriteFile(0, leagueId);
								activeParams[3] = 111;
								kitOffsets[1] = 0;
								kitOffsets[0] = 0;
								buildShirtPixels(leagueId, activeParams[4], -1, -1, false, true, true);
								imageCache[10] = Sprite.load("/teamselshirt.png", previewShirtData, 0, 13, 1, false);
							}
							// brightness of the shirt's main colour
							if(blend(colorTable[0][0] >> 16 & 0xff, colorTable[0][0] >> 8 & 0xff, colorTable[0][0] & 0xff) >= 190)
								lightShirt = true;
							else
								lightShirt = false;
							// Default 0; set to 3 below when a pending swap targets a player in
							// board slots 0 to 10.
							activeParams[10] = 0;
							if(dirtyScreen)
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
							// In a match the substitutions made so far stay counted.
							if(!midMatch)
								initCounters();
							loadPlayerRatings(false);
							if(hasPendingChanges() && boardOrder[0][FieldState.eventInfo[9]] < 11)
							{
								activeParams[9] = FieldState.eventInfo[9];
								activeParams[10] = 3;
								break dispatch;
							}
							return;
						}
						case 5:
							// The help text of the language (text 6 of /hdr) as textCache[0][1].
							textCache[0][1] = getHelpText();
							break dispatch;
						case 6:
							scratchText.setLength(0);
							// Builds a label such as "1.2.3" and stores a copy, since scratchText
							// is reused.
							scratchText.appendString(versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
							textCache[0][0] = scratchText.duplicate();
							break dispatch;
						case 7:
							activeParams[0] = helpTitle;
							activeParams[1] = helpFirst;
							activeParams[2] = 0;
							// Stored with the 0x80 bit set, so a count of 5 becomes 0x85.
							flags[2] = ((byte)(helpPages | 0x80));
							activeParams[3] = helpEnd;
							break dispatch;
						case 8:
							activeParams[0] = helpTitle;
							activeParams[3] = helpEnd;
							// Unlike case 7, this resets the count.
							helpPages = 0;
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
							textCache[0][0] = getSlotPlayerName(getSecondary(GameState.userSide(), swapCount[GameState.userSide()]), true);
							textCache[0][1] = getSlotPlayerName(getPrimary(GameState.userSide(), swapCount[GameState.userSide()]), true);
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
								// League index is 0..4. readInt at 4*league + 1 gives the dataBlob
								// offset of that league's team count, and the team is drawn below
								// that count, so a count of 6 yields 0..5.
								activeParams[2] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								int awayOffset = readInt((activeParams[2] << 2) + 1);
								byte awayTeamCount = dataBlob[awayOffset];
								activeParams[3] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % awayTeamCount;
							} else
							{
								activeParams[0] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								int homeOffset = readInt((activeParams[0] << 2) + 1);
								byte homeTeamCount = dataBlob[homeOffset];
								activeParams[1] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % homeTeamCount;
								activeParams[2] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								int awayOffset = readInt((activeParams[2] << 2) + 1);
								byte awayTeamCount = dataBlob[awayOffset];
								activeParams[3] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % awayTeamCount;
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
							textCache[0][10] = altNameTexts[0];
							textCache[0][11] = altNameTexts[1];
							break dispatch;
						case 20:
							activeParams[5] = 0;
							activeParams[6] = 1;
							loadTeamNames(0, playerState[2], true);
							// Positions 61 to 72 fill activeParams 0 to 11; the four at 62, 64, 68
							// and 72 go through findTeamSlot first.
							activeParams[0] = slotFlags[61];
							activeParams[2] = slotFlags[63];
							activeParams[4] = slotFlags[65];
							activeParams[5] = slotFlags[66];
							activeParams[6] = slotFlags[67];
							activeParams[8] = slotFlags[69];
							activeParams[9] = slotFlags[70];
							activeParams[10] = slotFlags[71];
							activeParams[11] = findTeamSlot(slotFlags[72]);
							activeParams[7] = findTeamSlot(slotFlags[68]);
							activeParams[3] = findTeamSlot(slotFlags[64]);
							activeParams[1] = findTeamSlot(slotFlags[62]);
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
							// With 20 rounds scrollers[7] drops by 4; with 24 it is unchanged.
							scrollers[7] -= 24 - playerState[3];
							listPromotions();
							sortLeagueTable();
							break dispatch;
						case 24:
						{
							playerState[200] = 0;
							playerState[201] = 0;
							storeSquads();
							sortLeagueTable();
							// Index 0 is the top of the sorted table and gets text 201; any other
							// index shows its 1-based rank plus a suffix from text 225.
							if((scratchValue = findSortedIndex(playerState[0])) != 0)
							{
								scratchText.setLength(0);
								scratchText.appendInt(scratchValue + 1);
								int classId = scratchValue + 1;
								// classId is at least 2 here; 2 and 3 take suffix entries 1 and 2,
								// and 4 and above share entry 3, so index 6 gives "7" plus entry
								// 3.
								if(classId < 4)
								{
									formatTextWidth(blankText, 225, classId - 1);
									scratchText.appendCompact(blankText);
								} else
								{
									formatTextWidth(blankText, 225, 3);
									scratchText.appendCompact(blankText);
								}
								textCache[0][20] = scratchText.duplicate();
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
							if(dirty)
								recordSeasonStats();
							activeParams[5] = 0;
							activeParams[6] = 1;
							buildRoundRobin(playerState[201], playerState[3]);
							// Half the shortfall below 24 rounds: 20 rounds lowers scrollers[7] by 2.
							scrollers[7] -= (24 - playerState[3]) / 2;
							loadTeamNames(0, playerState[2], true);
							// Both scores are packed into one int, side 0 in the low 16 bits, so 2
							// and 1 give 0x00010002.
							recordMatchResults(FieldState.counters[0][6] | FieldState.counters[1][6] << 16);
							activeParams[0] = 0;
							// Set when the next round is the last: round index 18 of 20 gives 19
							// >= 19.
							if(playerState[201] + 1 >= playerState[3] - 1)
								activeParams[0] = 1;
							// Saves once per MainCanvas.roundSaved. The round is raised only for the
							// save, so the stored record points at the next round while memory
							// keeps the current one.
							if(!MainCanvas.roundSaved)
							{
								playerState[201]++;
								storeSquads();
								playerState[201]--;
								MainCanvas.roundSaved = true;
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
								textCache[0][i] = entrantNames[home].duplicate();
								textCache[1][i] = entrantNames[away].duplicate();
								// Scores come from column 3 + saveData[26] of bracketRows.
								activeParams[(i << 2) + 12] = bracketRows[home][3 + saveData[26]];
								activeParams[(i << 2) + 13] = bracketRows[away][3 + saveData[26]];
								activeParams[i + 74] = 1;
							}

							// Four pairs lower scrollers[7] by 12; the min keeps the drop at most 16.
							scrollers[7] -= MathUtil.min(16 - (saveData[30] >> 1), 16);
							halveRound();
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
							positionMarkers = MatchEvents.layoutFormation(MatchEvents.positionFormations[activeParams[3]], 1, imageCache[25].frameWidth(0), imageCache[25].frameHeight(0), 0, 0);
							loadTeamNames(1, 10, false);
							break dispatch;
						}
						case 31:
						{
							candidateIndex = 0;
							if(playerState[200] == 0)
							{
								candidateCount = 3;
								formatTextWidth(textCache[0][10], 110, 0);
								gameVars[68] = 50;
							} else
							{
								candidateCount = 3;
								setHintPair(379, 380);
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
							setNumberText(0, 0, 1);
							setNumberText(0, 1, candidateCount);
							loadTeamNames(1, side, sameGroup);
							buildShirtPixels(activeParams[0], activeParams[1], activeParams[2], activeParams[3], false, true, false);
							imageCache[0] = Sprite.load("/mshirt.png", matchShirtData[0], 0, 17, 1, false);
							loadSpriteFile(0, activeParams[0]);
							radarValues[0] = computeStatAverages(activeParams[0], activeParams[1]);
							if(sameGroup)
							{
								// Only for a same-group pairing is activeParams[10] replaced by
								// findSlotFor; otherwise it keeps the unpacked second value.
								activeParams[10] = findSlotFor(activeParams[0], activeParams[1], side);
								break dispatch;
							}
							return;
						}
						case 32:
						{
							ActionQueue.scrollOffset = 0;
							ActionQueue.scrollIndex = 0;
							completedCount = 0;
							// gameVars[25] of 0, 1 or 2 picks 8, 16 or 32 entrants; 16 gives
							// entrantPages 2 and the label "1/2".
							saveData[4] = (byte)entrantCounts[gameVars[25]];
							entrantPage = 1;
							entrantPages = saveData[4] >> 3;
							textCache[1][7] = readAsciiString(nameBytes, 0, inputLength);
							textCache[1][9] = new TextBuffer(entrantPage + "/" + entrantPages);
							// All 32 cells get the default label from text 336 and no assignment.
							for(int cell = 0; cell < 32; cell++)
							{
								formatTextWidth(entrantNames[cell], 336, 0);
								assigned[cell] = -1;
							}
							for(int cell = 0; cell < 8; cell++)
								textCache[1][cell + 10] = entrantNames[(entrantPage - 1 << 3) + cell].duplicate();
							if(gameVars[27] == 1)
								flags[0] = ((byte)-118);
							activeParams[10] = 1;
							if(gameVars[205] == 1)
							{
								activeParams[0] = gameVars[242];
								activeParams[1] = gameVars[241];
								loadTeamNames(0, activeParams[0], false);
								loadTeamLayout(false);
								completedCount++;
								// The user's pair becomes entrant 0, packed as team << 8 | kit, so
								// team 3 with kit 2 gives 770.
								assigned[0] = activeParams[0] << 8 | activeParams[1];
								textCache[1][10] = textCache[0][activeParams[1]].duplicate();
								entrantNames[0] = textCache[0][activeParams[1]].duplicate();
							} else
							{
								activeParams[0] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								loadTeamNames(0, activeParams[0], false);
								int leagueTable = readInt((activeParams[0] << 2) + 1);
								byte teamCount = dataBlob[leagueTable];
								activeParams[1] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % teamCount;
								loadTeamLayout(false);
							}
							textCache[1][8] = new TextBuffer(completedCount + "/" + saveData[4]);
							return;
						}
						case 33:
							textCache[0][0] = readAsciiString(nameBytes, 0, 16);
							resetOrderTables();
							break dispatch;
						case 34:
						{
							// Resumes a stored run: ids, kit offsets and stats come from saveData
							// and the cup files, and userHome makes later screens show team 230.
							currentText = textCache[1][7] = readAsciiString(nameBytes, 0, 16);
							gameVars[194] = 4;
							gameVars[230] = saveData[1];
							gameVars[200] = saveData[0];
							userHome = true;
							saveData[25] = 1;
							loadStats(slotFlags, 256, "cupplrstats", false);
							loadStats(fatigueLevels, 18, "cupfatigue", false);
							loadStats(formValues, 18, "cupform", false);
							// Order slots 0 to 17 come from saveData[5..22].
							for(int pos = 0; pos < 18; pos++)
								boardOrder[0][pos] = saveData[pos + 5];

							// a flagged starter is swapped with a bench player whose role fits, looser on each pass
							for(int pos = 0; pos < 18; pos++)
							{
								// Only slots 0 to 10 are checked; a nonzero value under mask 0x1f8
								// starts the search.
								if(pos < 11 && (slotFlags[boardOrder[0][pos]] & 0x1f8) > 0)
								{
									// The starter's role is read after loading with
									// activeParams[144] = 0, and bench roles after reloading with
									// 1, so the order of these calls matters.
									activeParams[144] = 0;
									loadPlayerRatings(false);
									int role = MatchEvents.roleOf(activeParams[pos + 11]);
									activeParams[144] = 1;
									loadPlayerRatings(false);
									int slot = 11;
									int tolerance = 0;
									while(true)
									{
										int rejected = 0;
										// A slot is rejected if its id already sits among the
										// first 11, if its own player is flagged, or if isCompatible
										// refuses the role pair at the current tolerance;
										// rejection moves to the next slot.
										for(int j = 0; j < 11; j++)
										{
											if(boardOrder[0][j] == slot || (slotFlags[boardOrder[0][slot]] & 0x1f8) > 0 || !isCompatible(role, MatchEvents.roleOf(activeParams[146 + (slot - 11)]), tolerance))
											{
												rejected = 1;
												slot++;
												break;
											}
										}
										// After slot 17 the scan restarts at 11 with a looser
										// tolerance, up to 2; when none fits even then, the
										// starter keeps his place.
										if(slot == 18 && tolerance != 2)
										{
											slot = 11;
											tolerance++;
										}
										if(slot == 18)
											break;
										// The swap is written to both boardOrder and
										// saveData[5..22], so the stored order matches memory.
										if(rejected == 0 || slot >= 18)
										{
											int tmp = boardOrder[0][pos];
											boardOrder[0][pos] = boardOrder[0][slot];
											boardOrder[0][slot] = tmp;
											saveData[pos + 5] = (byte)boardOrder[0][pos];
											saveData[slot + 5] = (byte)boardOrder[0][slot];
											break;
										}
									}
								}
							}

							applyPlayerFlags(true);
							gameVars[202] = saveData[2];
							gameVars[203] = saveData[3];
							// Values in gameVars 5 to 7 come back from saveData 27 to 29 before
							// teams are set up.
							gameVars[5] = saveData[27];
							gameVars[6] = saveData[28];
							gameVars[7] = saveData[29];
							findMatchedPair();
							setupMatchTeams();
							refreshPositions();
							saveState();
							break dispatch;
						}
						case 35:
							scrollOffset = 0;
							scrollIndex = 0;
							updateLayout(0);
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
												// A pick is drawn again until containsPair reports it
												// free.
												int pick = (MathUtil.nextRandom() & 0xff) % 10;
												boolean taken = containsPair(10, pick);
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
										initTournament(assigned, 8);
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
								storeSquads();
								saveMenu(menuState);
							} else
							if(playerState[201] == playerState[3] - 1 && playerState[207] == 1)
							{
								// Offset (group * 2 + side) * 4 + 1 with group = playerState[1] /
								// 2, so group 1, side 1 reads the count at offset 13.
								int slotIndex = readInt(((playerState[1] / 2 << 1) + playerState[2] << 2) + 1);
								playerState[3] = dataBlob[slotIndex];
								sortLeagueTable();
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
								halveRound();
								storeSquads();
								boolean userStillIn = true;
								// userStillIn becomes bracketRows[i][2] == 1 for the last row whose
								// column 1 equals saveData[0]; with no such row it stays true.
								for(int i = 0; i < saveData[4]; i++)
									if(bracketRows[i][1] == saveData[0])
										userStillIn = bracketRows[i][2] == 1;

								// State 43 when one entry remains or userStillIn is false, otherwise 36.
								if(saveData[30] == 1 || !userStillIn)
									advanceState(43);
								else
									advanceState(36);
								return;
							}
							computeRatings();
							for(int i = 0; i < 6; i++)
							{
								shownGain[i] = 0;
								formatTextWidth(textCache[1][i + 0], 29, 0);
								setNumberText(1, i + 6, gameVars[i + 33]);
								levelGains[i] = 0;
							}
							return;
						}
						case 40:
							refreshBoard();
							showTableRows();
							break dispatch;
						case 41:
							activeParams[200] = FieldState.counters[0][6];
							activeParams[201] = FieldState.counters[1][6];
							computeRatings();
							setNumberText(0, 0, statValues[2]);
							setNumberText(0, 1, statValues[3]);
							setNumberText(0, 2, statValues[0]);
							setNumberText(0, 3, statValues[1]);
							setNumberText(0, 4, statValues[5]);
							setNumberText(0, 5, statValues[6]);
							setNumberText(0, 6, statValues[4]);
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
							// User side's share of counter 7, rounded down: 60 and 40 give 60, and
							// none on either side gives 0.
							int share = (FieldState.counters[side][7] + FieldState.counters[side ^ 1][7] == 0) ? 0 : FieldState.counters[side][7] * 100 / (FieldState.counters[side][7] + FieldState.counters[side ^ 1][7]);
							computeRatings();
							setNumberText(0, 0, FieldState.counters[side][6]);
							setNumberText(0, 1, FieldState.counters[side][8]);
							setNumberText(0, 2, FieldState.counters[side][16]);
							setNumberText(0, 3, FieldState.counters[side][17]);
							setNumberText(0, 4, share);
							setNumberText(0, 6, FieldState.counters[side][18]);
							setNumberText(0, 8, FieldState.counters[side ^ 1][6]);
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
							storeSquads();
							break dispatch;
						case 44:
							linkPickSent = false;
							// Resets the match and restarts selection from the preset pair or from
							// 0, with fatigue reset to 25600.
							GameState.reset(0);
							if(gameVars[205] == 1)
							{
								activeParams[0] = gameVars[242];
								activeParams[1] = gameVars[241];
							} else
							{
								activeParams[0] = 0;
								activeParams[1] = 0;
							}
							for(int entry = 0; entry < 18; entry++)
								fatigueLevels[entry] = 25600;

							loadTeamLayout(false);
							break dispatch;
						case 45:
						{
							int records[] = {
									0, 0
							};
							int offsets[] = {
									0, 0
							};
							// Two-step lookup: readInt at 4*league + 1 gives the league's base, then
							// readInt at base + 4*team + 1 gives the team record.
							records[0] = readInt((gameVars[200] << 2) + readInt((gameVars[230] << 2) + 1) + 1);
							records[1] = readInt((gameVars[201] << 2) + readInt((gameVars[232] << 2) + 1) + 1);
							// Offsets are tried as (0,0), (0,4), (4,0); each reported clash moves
							// to the next, and if (4,0) also clashes, (0,4) is kept.
							if(hasConflict(records[0], records[1], offsets[0], offsets[1]))
							{
								offsets[1] = 4;
								if(hasConflict(records[0], records[1], offsets[0], offsets[1]))
								{
									offsets[0] = 4;
									offsets[1] = 0;
									if(hasConflict(records[0], records[1], offsets[0], offsets[1]))
									{
										offsets[1] = 4;
										offsets[0] = 0;
									}
								}
							}
							kitOffsets[0] = offsets[0];
							kitOffsets[1] = offsets[1];
							buildShirtPixels(gameVars[230], gameVars[200], gameVars[232], gameVars[201], true, true, false);
							int homeLeague = activeParams[0];
							int awayLeague = activeParams[2];
							if(gameMode == 2)
							{
								formatTextWidth(textCache[0][16], 35, 0);
								formatTextWidth(textCache[0][17], 29, 0);
							} else
							if(gameMode == 1)
							{
								formatTextWidth(textCache[0][16], 201, (playerState[1] / 2 << 1) + playerState[2]);
								setNumberText(0, 20, playerState[201] + 1);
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
								setNumberText(0, 20, saveData[26] + 1);
								textCache[0][17] = resolveText(textCache[0][17], 346, roundLabel);
							}
							loadSpriteFile(0, homeLeague);
							loadSpriteFile(1, awayLeague);
							// Side 0 uses activeParams 0 and 1, side 1 uses 2 and 3;
							// applyKitColors gets the opposite index (1 - i) and slot 14 or 15.
							for(int i = 0; i < 2; i++)
							{
								int leagueBase = readInt((activeParams[i << 1] << 2) + 1);
								int teamRecord = readInt((activeParams[(i << 1) + 1] << 2) + leagueBase + 1);
								applyKitColors(1 - i, teamRecord, i + 14);
							}

							imageCache[0] = Sprite.load("/mshirt.png", matchShirtData[0], 0, 17, 1, false);
							imageCache[1] = Sprite.load("/mshirt.png", matchShirtData[1], 0, 17, 1, false);
							if(gameMode != 2)
								activeParams[20] = 2;
							for(int i = 0; i < 2; i++)
								radarValues[i] = computeStatAverages(activeParams[i << 1], activeParams[(i << 1) + 1]);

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
					setHintPair(37, 29);
				// Param 17 passes true; any exception from the load is dropped and the method goes
				// on.
				try{loadTeamLayout(param==0x11);}
				catch(Exception ex){}
				if(param == 0xf)
				{
					int league = activeParams[0];
					// Team n of a league's row spans indices 6n to 6n+5, so n = 2 copies indices 12
					// to 17 into activeParams 2 to 7.
					int recordBase = 6 * activeParams[1] - 2;
					activeParams[2] = teamRecords[league][recordBase + 2];
					activeParams[3] = teamRecords[league][recordBase + 3];
					activeParams[4] = teamRecords[league][recordBase + 4];
					activeParams[5] = teamRecords[league][recordBase + 5];
					activeParams[6] = teamRecords[league][recordBase + 6];
					activeParams[7] = teamRecords[league][recordBase + 7];
					return;
				}else return;
			case 2:
				switch(param)
				{
					case 1:
						gameVars[2] = currentLanguage;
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
						setHintPair(29, 29);
						textCache[0][10] = altNameTexts[0];
						textCache[0][11] = altNameTexts[1];
						activeParams[0] = FieldState.counters[0][6];
						activeParams[1] = FieldState.counters[1][6];
						saveResult();
						return;
					case 0:
					case 1:
					case 6:
						setHintPair(27, 29);
						return;
					case 2:
						setHintPair(39, 40);
						return;
					case 4:
					case 5:
						suspendMatch();
						if(GameState.phase == 7)
						{
							setHintPair(37, 29);
							return;
						}
						setHintPair(37, 29);
						return;
					case 7:
						defaultScreen = 16;
						return;
					case 8:
						// Index 0 gets 497 and index 1 a random value 0..7 taken from the low 16
						// bits.
						activeParams[0] = 497;
						activeParams[1] = (random.nextInt() & 0xffff) % 8;
						setHintPair(29, 29);
						return;
					case 9:
						// Only mode 5 switches to 6; other modes do nothing.
						if(MainCanvas.mode == 5)
						{
							MainCanvas.setGameMode(6);
							return;
						}
						break;
					case 10:
					{
						// userTeam is true when userTeamId is the user's side; side picks that side
						// or the opponent, and every value and cell below uses the same choice.
						boolean userTeam = userTeamId == GameState.userSide();
						int side = userTeam ? GameState.userSide() : GameState.opponentSide();
						textCache[0][0] = teamAbbrevs[side];
						setNumberText(0, 1, getTeamValue(FieldState.shownFirst[10], userTeam));
						textCache[0][2] = getSlotPlayerName(FieldState.shownFirst[10], userTeam);
						setNumberText(0, 3, getTeamValue(FieldState.shownSecond[10], userTeam));
						textCache[0][4] = getSlotPlayerName(FieldState.shownSecond[10], userTeam);
						activeParams[0] = side;
						return;
					}
					case 11:
					{
						int slot = -1;
						// Finds where focusPlayer sits in boardOrder[0]; slot stays -1 if absent,
						// and the number and name are then left off.
						for(int i = 0; i < 18; i++)
						{
							if(boardOrder[0][i] == FieldState.focusPlayer)
							{
								slot = i;
								break;
							}
						}
						scratchText.setLength(0);
						if(slot != -1)
						{
							scratchText.appendString(getTeamValue(slot, true) + ". ");
							scratchText.appendCompact(getSlotPlayerName(slot, true));
						}
						textCache[0][0] = scratchText.duplicate();
						FieldState.clearFocus();
						setHintPair(37, 29);
						return;
					}
					case 12:
						activeParams[0] = GameState.aimMode;
						activeParams[1] = GameState.kickType;
						activeParams[2] = FieldState.takerSlot[1] - 1;
						// Skips entries whose field 52 is 2 by stepping to 1 + (value + 1) mod 10,
						// so 9 wraps to 1.
						while(FieldState.players[GameState.userSide()][activeParams[2] + 1][52] == 2)
							activeParams[2] = 1 + (activeParams[2] + 1) % 10;
						// 755 when GameState.aimMode is 1, otherwise 759.
						activeParams[3] = GameState.aimMode != 1 ? 759 : 755;
						// A lost link (mode 10) opens this screen too; the script's back then shows the result.
						activeParams[5] = MainCanvas.mode == 10 ? 1 : 0;
						for(int l = 0; l < 10; l++)
						{
							int player[] = FieldState.players[GameState.userSide()][l + 1];
							textCache[1][l] = getPlayerName(player);
						}

						setHintPair(27, 29);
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
						// The match figures first: the title and the two names below take rows 0 to 2.
						updateLabels();
						setHintPair(29, 29);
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
	 * Returns field 13 of player i in FieldState.players, for the user's side when flag is true and the
	 * opponent's otherwise.
	 */
	private static int getTeamValue(int i, boolean flag)
	{
		int j = flag ? GameState.userSide() : GameState.opponentSide();
		return FieldState.players[j][i][13];
	}

/*
 * Sets up matches and menu transitions for a two-team game, and builds team, kit, shirt and squad
 * data from a packed byte blob. runState dispatches on a state and sub-state pair, then hands off
 * to MainCanvas screens. The other methods fill the shared static arrays that those screens and
 * the match engine read later. dataBlob is always reached through little-endian 32-bit offsets
 * from readInt. playerState is a 256-int persisted buffer whose slots 208-255 hold the
 * packed squad table. Shirt colour bytes must be built before Sprite.load turns them into shirt
 * images.
 */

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
                            MatchView.replaySlotCount = 0x0;
                            scratchValue = gameVars[10];
                            initCounters();

                            midMatch = false;
                            // The ball count is 3 when gameVars[194] is 4, or in game state 1 with
                            // competition 2 and slot 207 equal to 2. Otherwise state 4 takes it
                            // from gameVars[83] and every other state from gameVars[9].
                            if (gameVars[194] != 4 && (gameMode != 1 || subMode != 2 || playerState[207] != 2)) {
                                if (gameMode == 4) {
                                    GameState.numBalls = gameVars[83];
                                } else {
                                    GameState.numBalls = gameVars[9];
                                }
                            } else {
                                GameState.numBalls = 3;
                            }

                            if (gameMode == 5) {
                                stageIndex = saveData[0x1e];
                            }

                            // Clears two per-player fields for all 11 players of both teams before
                            // the engine is initialised.
                            for (int rTeam = 0; rTeam < 2; rTeam += 1) {
                                for (int rPlayer = 0; rPlayer < 0xb; rPlayer += 1) {
                                    FieldState.players[rTeam][rPlayer][0x34] = 0x0;
                                    FieldState.players[rTeam][rPlayer][0x3d] = 0x0;
                                }
                            }

                            GameState.snapshot = null;
                            GameState.init();

                            // States 1, 5 and 6 pick weather 0 or 1 at random. State 2 uses the
                            // menu value unless it is 2, which also means random. State 4 uses
                            // gameVars[82]. Any other state keeps the previous level.
                            switch (gameMode) {
                                case 1:
                                case 5:
                                case 6:
                                    MatchView.weatherLevel = MathUtil.nextRandom() & 0x1;
                                    break;
                                case 2:
                                    if (gameVars[195] == 2) {
                                        MatchView.weatherLevel = MathUtil.nextRandom() & 0x1;
                                        break;
                                    }
                                    MatchView.weatherLevel = gameVars[195];
                                    break;
                                case 4:
                                    MatchView.weatherLevel = gameVars[82];
                                    break;
                                default:
                                    break;
                            }

                            GameState.clockLimit = 245;
                            int homeLeague = gameVars[230];
                            int homeTeam = gameVars[200];
                            int awayLeague = gameVars[232];
                            int awayTeam = gameVars[201];

                            int spriteWidth = imageCache[2].frameWidth(0x0);
                            int spriteHeight = imageCache[2].frameHeight(0x0);
                            // The frame size comes from the sheet already held in slot 2, so that
                            // slot must hold a sheet before this line runs.
                            pixelBuffers = new int[2][spriteWidth * spriteHeight];

                            for (int spritePlayer = 0; spritePlayer < 2; spritePlayer += 1) {
                                // Team 0 loads the sheet for the home league and team 1 for the away
                                // league. The sheet is then read back from slot spritePlayer + 2.
                                loadSpriteFile(spritePlayer, spritePlayer == 0 ? homeLeague : awayLeague);
                                Image image = imageCache[spritePlayer + 2].images[0x0][0x0];

                                int teamFrame;

                                if (spritePlayer == 0) {
                                    teamFrame = homeTeam;
                                } else {
                                    teamFrame = awayTeam;
                                }

                                // frames are laid out in a grid on the sheet
                                int columns = image.getWidth() / spriteWidth;
                                // Copies a single frame into the team's pixel array, with the scan
                                // length equal to the frame width. For example, a 64-pixel-wide
                                // sheet with 16-pixel frames has 4 columns, so frame 6 is read
                                // from x = 32 on the second row.
                                image.getRGB(pixelBuffers[spritePlayer], 0x0, spriteWidth, teamFrame % columns * spriteWidth, teamFrame / columns * spriteHeight, spriteWidth, spriteHeight);
                            }

                            // Challenge mode (state 4) uses the challenge clock, passes 2 as the
                            // last fixture argument and takes its length option from gameVars[81].
                            // The other modes use clock 12, pass 0 and take the option from
                            // gameVars[3].
                            if (gameMode == 4) {
                                GameState.setupClock(MainCanvas.frameRate);
                                setupFixture(gameVars[200], gameVars[230], gameVars[201], gameVars[232], 0x2);
                                GameState.setMatchLength(matchLengths[gameVars[81]]);
                                break;
                            }
                            GameState.setupClock(12);
                            setupFixture(gameVars[200], gameVars[230], gameVars[201], gameVars[232], 0x0);
                            GameState.setMatchLength(matchLengths[gameVars[3]]);
                            break;
                        }

                        case 0x1:
                            if (gameVars != null) {
                                // Settings are saved only when the game variables exist, then the
                                // canvas is asked to move to state 4.
                                saveMenu(1);
                            }
                            MainCanvas.setScreenState(4);
                            break outer;

                        case 0x2:
                            break;

                        case 0x3:
                            midMatch = false;
                            MainCanvas.loadParam = 1;
                            matchLeft = true;
                            MainCanvas.setGameMode(3);
                            matchActive = false;
                            advanceState(1);
                            dirty = false;
                            break outer;

                        case 0x4:
                            // When midMatch is set, the loop re-enters as sub-state 2,
                            // which skips straight to the lineup code below. Otherwise screen 1
                            // opens and control falls into the default return.
                            if (midMatch) {
                                subState = 2;
                                continue;
                            }
                            advanceState(1);
                        default:
                            return;

                        case 0x5: {
                            if (gameVars != null) {
                                saveMenu(1);
                            }
                            MIDlet midlet = MainCanvas.app;
                            String url = null;
                            ProjectMain main = (ProjectMain) midlet;
                            try {
                                midlet.platformRequest(url);
                            } catch (ConnectionNotFoundException e) {
                            }
                            ((MIDlet) MainCanvas.app).notifyDestroyed();
                            break outer;
                        }
                    }
                    // The lineup settings are stored one higher than the menu indices, so a menu
                    // value of 0 is stored as 1.
                    currentTeamsPair = gameVars[1];
                    MainCanvas.setGameMode(5);
                    FieldState.lineupSettings[0] = (byte) (gameVars[5] + 0x1);
                    FieldState.lineupSettings[0x1] = (byte) (gameVars[6] + 0x1);
                    FieldState.lineupSettings[0x2] = (byte) (gameVars[7] + 0x1);
                    break;

                case 2:
                    MainCanvas.loadParam = -1;
                    // Sub-state 0 turns sound on, and the sub-state is kept as soundValue before
                    // the menu refreshes.
                    MainCanvas.setSoundEnabled(subState == 0);
                    soundValue = subState;
                    createMenuImage();
                    MainCanvas.setGameMode(2);
                    return;

                case 3:
                    // Picks the last pair for the current overlay or screen mode. An active
                    // overlay also drops all four queued inputs so they do not fire after it
                    // closes.
                    if (MatchView.replayActive) {
                        setHintPair(453, 29);
                        MatchView.replayRewindHeld = false;
                        MatchView.replayFwdHeld = false;
                        MatchView.replayBackHeld = false;
                        MatchView.replayNextHeld = false;
                    } else if (GameState.phase == 1 && (GameState.subPhase == 11 || GameState.subPhase == 1)) {
                        setHintPair(29, 454);
                    } else {
                        setHintPair(29, 29);
                    }

                    switch (subState) {
                        case 0x0:
                            prepareNextMatch();
                            // Both input flag sets are cleared after the next match is prepared,
                            // so nothing held before carries into it.
                            TileFlags.frameKeys = 0;
                            TileFlags.heldKeys = 0;
                            return;

                        case 0x1:
                            midMatch = false;
                            // Reloads the season player stats (256 values) and the fatigue values
                            // (18) from storage before returning to screen 3 with no return menu.
                            loadStats(slotFlags, 0x100, "seasonplrstats", false);
                            loadStats(fatigueLevels, 0x12, "seasonfatigue", false);
                            MainCanvas.loadParam = -1;
                            // A career match played to the end opens its ratings (screen 39).
                            if (gameMode == 1 && subMode == 2 && GameState.phase == 15) {
                                pendingScreen = 39;
                            }
                            matchLeft = true;
                            MainCanvas.setGameMode(3);
                            matchActive = false;
                            dirty = false;
                            return;

                        case 0x2:
                            openMenuFromMatch(0);
                            return;

                        case 0x3:
                            openMenuFromMatch(4);
                            return;

                        case 0x4:
                            prepareNextMatch();
                            TileFlags.frameKeys = 0;
                            TileFlags.heldKeys = 0;
                            GameState.setState(13, 33, GameState.phase, GameState.subPhase);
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
     * Captures unit levels first, then marks the match as under way and switches the canvas to
     * mode 3, which loads the menus. runState calls this with return menu 0 or 4.
     */
    public static void openMenuFromMatch(int n) {
        captureUnitLevels();
        MainCanvas.loadParam = n;
        midMatch = true;
        matchLeft = false;
        matchActive = true;
        MainCanvas.setGameMode(3);
    }

    private static void loadCareer() {
        GameState.matchType = 1;
        gameVars[194] = 2;
        int index = 0;
        int loadResult;
        // Competition 1 reads the season record and any other competition reads the second career
        // record, both 256 ints long.
        if (subMode == 1) {
            loadResult = loadStats(playerState, 256, "squadseason", false);
        } else {
            loadResult = loadStats(playerState, 256, "squadbeapro", false);
        }
        // Unpacks slots 208-255 into the two 24-entry squad rows: side 0 takes 208-231 and side 1
        // takes 232-255.
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 24; slot++) {
                promotionTable[team][slot] = playerState[index + 208];
                index++;
            }
        }
        // A non-zero load result clears the whole buffer, so the flag checks below see a new
        // career.
        if (loadResult != 0) {
            for (int i = 0; i < 256; i++) {
                playerState[i] = 0;
            }
        }
        if (subMode == 2 && playerState[200] == 1 && playerState[207] == 2) {
            resumeProCareer();
        }
        // Slot 200 equal to 0 means no career has started yet. Competition 1 goes to screen 16,
        // and the other competitions mark the flag, reset, write the squad table back and go to
        // screen 30.
        if (playerState[200] == 0) {
            initSeasonData(true);
            if (subMode == 1) {
                advanceState(16);
                return;
            }
            playerState[200] = 1;
            initSeasonData(true);
            for (int i = 0; i < 256; i++) {
                playerState[i] = 0;
            }
            storeSquads();
            advanceState(30);
            return;
        }
        // An existing career goes straight to screen 11.
        advanceState(11);
    }

    private static int getPlayerCount() {
        // Competition 1 uses 18 players and any other competition uses 36.
        return subMode == 1 ? 18 : 36;
    }

    /**
     * Reverses the unpack in loadCareer, writing both squad rows into slots 208-255, then saves to
     * the record chosen by the competition.
     */
    private static void storeSquads() {
        int index = 0;
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 24; slot++) {
                playerState[index + 208] = promotionTable[team][slot];
                index++;
            }
        }
        if (subMode == 1) {
            saveStats(playerState, 256, "squadseason", false);
            return;
        }
        saveStats(playerState, 256, "squadbeapro", false);
    }

    /**
     * Formats the number into the shared scratchText and caches the result of duplicate(), not
     * scratchText itself, since scratchText is cleared on every call.
     */
    public static void setNumberText(int row, int slot, int value) {
        scratchText.setLength(0);
        scratchText.appendInt(value);
        textCache[row][slot] = scratchText.duplicate();
    }

    public static TextBuffer numberText(int value) {
        digitText.setLength(0);
        digitText.appendInt(value);
        return digitText;
    }

    /**
     * Uses activeParams[0..3] as home league, home team, away league and away team. The away
     * entries are used only in friendly mode. Command state 32 skips reloading the team names.
     */
    private static void loadTeamLayout(boolean friendlyMode) {
        if (cmdState != 32) {
            loadTeamNames(0, activeParams[0], false);
        }

        int homeLeague = activeParams[0];
        int homeTeam = activeParams[1];
        int awayLeague = 0;
        int awayTeam = 0;
        // Stores the league's team count byte with the top bit set.
        flags[0x1] = (byte) (dataBlob[readInt((activeParams[0] << 2) + 1)] | 0x80);

        if (friendlyMode) {
            if (cmdState != 32) {
                loadTeamNames(0x1, activeParams[2], false);
            }
            awayLeague = activeParams[2];
            awayTeam = activeParams[3];
            flags[0x3] = (byte) (dataBlob[readInt((activeParams[2] << 2) + 1)] | 0x80);
        }

        // Builds the two-layer match shirts into matchShirtData and the single-layer preview into
        // previewShirtData. Both must exist before the Sprite.load calls below.
        buildShirtPixels(homeLeague, homeTeam, awayLeague, awayTeam, friendlyMode, true, false);
        buildShirtPixels(homeLeague, homeTeam, awayLeague, awayTeam, friendlyMode, true, true);
        loadSpriteFile(0, activeParams[0]);

        if (friendlyMode) {
            loadSpriteFile(0x1, activeParams[2]);
        }

        for (int team = 0; team < 2; team++) {
            // Runs for both teams even outside friendly mode, where team 1 reads parameters 2 and
            // 3 as left by earlier selections.
            radarValues[team] = computeStatAverages(activeParams[team << 1], activeParams[(team << 1) + 1]);
        }

        imageCache[0] = Sprite.load("/mshirt.png", matchShirtData[0], 0, 17, 0x1, false);
        imageCache[10] = Sprite.load("/teamselshirt.png", previewShirtData, 0, 13, 0x1, false);
        if (friendlyMode) {
            imageCache[1] = Sprite.load("/mshirt.png", matchShirtData[1], 0, 17, 0x1, false);
        }
    }

    /**
     * An even cursor selects a league row: it resets that row's team to 0 and reloads the names. An
     * odd cursor changes only the team. teamCount equal to 2 means two teams are shown.
     */
    private static void cycleSelection(int teamCount) {
        byte leagueSize;
        int teamParam;
        if (cmdState == 32) {
            teamParam = 0x1;
            leagueSize = dataBlob[readInt((activeParams[0] << 2) + 1)];
            if ((cursor & 0x1) == 0x0) {
                activeParams[1] = 0x0;
                flags[1] = (byte) (leagueSize | 0x80);
                loadTeamNames(0x0, activeParams[0], false);
            }
        } else {
            // Maps the cursor to the team parameter of its row: cursor 0 or 1 gives 1, and cursor
            // 2 or 3 gives 3. The league parameter sits just before it.
            teamParam = (cursor / 0x2 << 1) + 1;
            leagueSize = dataBlob[readInt((activeParams[teamParam - 0x1] << 2) + 1)];
            if ((cursor & 0x1) == 0x0) {
                activeParams[teamParam] = 0x0;
                flags[teamParam] = (byte) (leagueSize | 0x80);
                loadTeamNames(cursor / 0x2, activeParams[teamParam - 0x1], false);
            }
        }
        // Wraps the team index at both ends: -1 becomes count - 1 and count becomes 0, where count
        // is the leading byte of the league's table.
        if (activeParams[teamParam] < 0x0) {
            activeParams[teamParam] = leagueSize - 0x1;
        }
        if (activeParams[teamParam] >= leagueSize) {
            activeParams[teamParam] = 0x0;
        }
        buildShirtPixels(activeParams[0x0], activeParams[0x1], activeParams[0x2], activeParams[0x3], teamCount == 0x2, true, false);
        buildShirtPixels(activeParams[0x0], activeParams[0x1], activeParams[0x2], activeParams[0x3], teamCount == 0x2, true, true);
        imageCache[0x0] = Sprite.load("/mshirt.png", matchShirtData[0x0], 0x0, 0x11, 0x1, false);
        imageCache[0xa] = Sprite.load("/teamselshirt.png", previewShirtData, 0x0, 0xd, 0x1, false);
        loadSpriteFile(0x0, activeParams[0x0]);
        if (teamCount == 0x2) {
            loadSpriteFile(0x1, activeParams[0x2]);
        }
        if (teamCount == 0x2) {
            imageCache[0x1] = Sprite.load("/mshirt.png", matchShirtData[0x1], 0x0, 0x11, 0x1, false);
        }
        for (int team = 0; team < teamCount; team++) {
            radarValues[team] = computeStatAverages(activeParams[team << 1], activeParams[(team << 1) + 1]);
        }
    }

    /**
     * Builds the shaded shirt colour bytes for both teams from their kit palettes.
     */
    private static void buildShirtPixels(int homeLeague, int homeTeam, int awayLeague, int awayTeam, boolean friendlyMode, boolean useKitColors, boolean singleLayer) {
        int[] recordOffsets = new int[]{0, 0};
        int[] colorOffsets = new int[]{0, 0};
        // Follows two offset tables: league index to the league's table, then team index within
        // that table to the team record.
        recordOffsets[0] = readInt((homeTeam << 2) + readInt((homeLeague << 2) + 1) + 1);
        if (friendlyMode) {
            recordOffsets[1] = readInt((awayTeam << 2) + readInt((awayLeague << 2) + 1) + 1);
        }
        // The palette starts after dataBlob[0] four-byte entries plus the leading byte. Each
        // colour is a 4-byte entry whose top byte is masked off.
        int paletteBase = (dataBlob[0] << 2) + 1;
        for (int team = 0; team < 2; team++) {
            colorOffsets[team] = kitOffsets[team];
            // Mode 2 without kit colours uses fixed colours for each team instead of the blob
            // palette.
            if (!useKitColors && GameState.matchType == 2) {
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
                int stripeMode = dataBlob[recordOffsets[team] + 20 + colorOffsets[team]] >> 6 & 0x3;
                colorTable[team][0] = readInt(paletteBase + ((dataBlob[recordOffsets[team] + 20 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][3] = readInt(paletteBase + ((dataBlob[recordOffsets[team] + 20 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][1] = readInt(paletteBase + ((dataBlob[recordOffsets[team] + 20 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][4] = readInt(paletteBase + ((dataBlob[recordOffsets[team] + 22 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][2] = readInt(paletteBase + ((dataBlob[recordOffsets[team] + 19 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                // outlineColors holds two entries per team: the primary colour, then the secondary
                // colour read from kit byte 21.
                outlineColors[team << 1] = colorTable[team][0];
                outlineColors[(team << 1) + 1] = readInt(paletteBase + ((dataBlob[recordOffsets[team] + 21 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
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
            byte[] shadeValueBytes = singleLayer ? previewShirtData : matchShirtData[layer];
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
        int formation = activeParams[0x1];

        // activeParams[0x90] chooses the page: 0 shows 11 starters and anything else shows 7
        // substitutes.
        int rowCount = activeParams[0x90] == 0x0 ? 11 : 7;

        for (int row = 0; row < rowCount; row++) {
            getRoleRating(row, formation);

            activeParams[row + 0x16] = activeParams[0x9d];
            activeParams[row + 0x58] = 0x1;
        }

        for (int player = 0; player < 11; player++) {
            // Role codes are 7 for a keeper, 5 for a defender, 6 for a midfielder and 4 otherwise.
            // On the starters page, the row under the cursor gets 4 more, so a defender there
            // becomes 9.
            int roleCode = 0x4;

            if (MatchEvents.isKeeper(formation, player)) {
                roleCode = 0x7;
            } else if (MatchEvents.isDefender(formation, player)) {
                roleCode = 0x5;
            } else if (MatchEvents.isMidfielder(formation, player)) {
                roleCode = 0x6;
            }

            if ((cursor - 0x2) == player && activeParams[0x90] == 0x0) {
                roleCode += 0x4;
            }

            activeParams[player + 0x63] = roleCode;
        }

        // The selected player index uses 0xff for none. Indices 11 and up belong to the
        // substitutes page and are shifted down by 11 so they match row numbers.
        int pickedSlot = activeParams[0x9];
        // The first list row is cursor 2, so a negative value means the cursor is above the list.
        int cursorRow = cursor - 0x2;
        int selectedShown = 0x0;

        boolean onThisPage = (pickedSlot >= 0xb && activeParams[0x90] == 0x1) || (pickedSlot < 0xb && activeParams[0x90] == 0x0);

        if (pickedSlot != 0xff && onThisPage) {
            selectedShown = 0x1;

            if (activeParams[0x90] == 0x1) {
                pickedSlot -= 0xb;
            }
        }

        // The cursor row gets marker 4 only if it is the selected player. Otherwise it is set to
        // 0, and the selected row, if it is on this page, gets 4.
        if (cursorRow >= 0x0) {
            if (pickedSlot == cursorRow && selectedShown != 0x0) {
                activeParams[cursorRow + 0x58] = 0x4;
            } else {
                activeParams[cursorRow + 0x58] = 0x0;

                if (pickedSlot == 0xff || selectedShown == 0x0) {
                    return;
                }

                activeParams[pickedSlot + 0x58] = 0x4;
            }
        }
    }

    private static void sortLeagueTable() {
        int teamCount = playerState[0x3];

        for (int p = 0; p < teamCount; p++) {
            tableOrder[p] = (byte) p;
        }

        boolean swapped = true;

        // Sorts team slots highest first by points (0x19 + 5i), breaking ties by goal difference
        // (0x1d + 5i). It repeats passes until one makes no swap.
        while (swapped) {
            swapped = false;

            for (int j = 0; j < teamCount - 1; j++) {
                byte curr = tableOrder[j];
                byte next = tableOrder[j + 1];

                if (playerState[0x19 + curr * 0x5] < playerState[0x19 + next * 0x5]
                        || playerState[0x19 + curr * 0x5] == playerState[0x19 + next * 0x5] && playerState[0x1d + curr * 0x5] < playerState[0x1d + next * 0x5]) {
                    tableOrder[j] = next;
                    tableOrder[j + 1] = curr;
                    swapped = true;
                }
            }
        }

        if (subMode == 1) {
            for (int row = 0; row < teamCount; row++) {
                byte teamSlot = tableOrder[row];

                // Each sorted row fills six slots from 0xa: the team slot and then that team's
                // points, wins, draws, losses and goal difference.
                activeParams[0xa + row * 0x6] = teamSlot;
                activeParams[0xb + row * 0x6] = playerState[0x19 + teamSlot * 0x5];
                activeParams[0xc + row * 0x6] = playerState[0x1a + teamSlot * 0x5];
                activeParams[0xd + row * 0x6] = playerState[0x1b + teamSlot * 0x5];
                activeParams[0xe + row * 0x6] = playerState[0x1c + teamSlot * 0x5];
                activeParams[0xf + row * 0x6] = playerState[0x1d + teamSlot * 0x5];

                activeParams[0x9a + row] = 0x1;

                // The row whose team matches the 16-bit id built from slots 0 and 1 (low byte
                // first) is marked 4 instead of 1.
                if (teamSlot == findTeamSlot(playerState[0x0] | (playerState[0x1] << 0x8))) {
                    activeParams[0x9a + row] = 0x4;
                }
            }
        }
    }

    /**
     * Returns the table position of a team slot by linear search, or 0 when it is absent,
     * which is the same result as the top position.
     */
    private static int findSortedIndex(int teamSlot) {
        for (int i = 0; i < playerState[0x3]; i++) {
            if (tableOrder[i] == teamSlot) {
                return i;
            }
        }

        return 0;
    }

    private static int getPoints(int team) {
        return playerState[0x19 + team * 0x5];
    }

    // Little-endian 16-bit value from the data blob.
    private static int readShort(int offset) {
        return (dataBlob[offset] & 0xff) | ((dataBlob[offset + 0x1] & 0xff) << 0x8);
    }

    // Little-endian 32-bit value from the data blob.
    private static int readInt(int offset) {
        return (dataBlob[offset] & 0xff) | ((dataBlob[offset + 0x1] & 0xff) << 0x8) | ((dataBlob[offset + 0x2] & 0xff) << 0x10) | ((dataBlob[offset + 0x3] & 0xff) << 0x18);
    }

    private static int getTeamCondition(int league, int team) {
        // Uses the league table offset, then the team offset within it. The byte at 0x1d maps to
        // (value - 55) * 4 capped at 100, so 70 gives 60 and 90 gives 100.
        int entry = readInt(readInt((league << 0x2) + 0x1) + (team << 0x2) + 0x1);
        return MathUtil.min((dataBlob[entry + 0x1d] - 0x37) << 0x2, 0x64);
    }

    // The team's rating scaled between the lowest and highest rating of the teams in the squad
    // table row side.
    private static int getRelativeRating(int league, int team, int side) {
        byte lowest = -1;
        byte highest = -1;
        byte count = dataBlob[readInt((league << 2) + 1)];

        for (int i = 0; i < count; ++i) {
            // Each squad entry unpacks as low nibble league and high bits team, so 0x35 means league
            // 5, team 3.
            int entryLeague = promotionTable[side][i] & 0xf;
            int entryTeam = promotionTable[side][i] >> 4;
            int entry = readInt(readInt((entryLeague << 2) + 1) + (entryTeam << 2) + 1);
            byte rating = dataBlob[entry + 0x1d];
            if (rating < lowest || lowest == -1) {
                lowest = rating;
            }
            if (rating > highest) {
                highest = rating;
            }
        }

        int entry = readInt(readInt((league << 2) + 1) + (team << 2) + 1);
        // The integer division happens before the multiply. With lowest 60 and highest 80 the step
        // is 100 / 20 = 5, so a rating of 70 gives 50. The result is capped at 100.
        // A squad of one rating (or none) takes a step of 100, so its rating gives 0.
        return MathUtil.min((dataBlob[entry + 0x1d] - lowest) * (0x64 / MathUtil.max(highest - lowest, 1)), 0x64);
    }

    // Fills textCache[row] with the team names of the league; in a career with fromSquads, a
    // league of 0 or 1 stands for that row of promotionTable instead.
    private static void loadTeamNames(int row, int league, boolean fromSquads) {
        int leagueOffset = readInt((league << 2) + 1);
        byte count = dataBlob[leagueOffset];
        int slot = 0;
        for (int i = 0; i < count; ++i) {
            // Career squads (game state 1, row 0 or 1, career started, flag set) take names from
            // the packed squad table. League 0xa resolves fixed text entries. All other leagues read
            // the team names straight from the blob in record order.
            if (gameMode == 1 && league < 2 && playerState[200] != 0 && fromSquads) {
                int entryLeague = promotionTable[league][i] & 0xf;
                slot = readNameInto(row, readInt((promotionTable[league][i] >> 4 << 2) + readInt((entryLeague << 2) + 1) + 1), slot);
            } else if (league == 0xa) {
                resolveText(textCache[row][i], 0xe5, i);
            } else {
                slot = readNameInto(row, readInt((i << 2) + readInt((league << 2) + 1) + 1), slot);
            }
        }
    }

    // Names are zero-terminated and at most 16 bytes long.
    private static int readNameInto(int row, int offset, int slot) {
        int length;
        // Stops at the zero byte or after 16 bytes, whichever comes first, so a full 16-byte name
        // has no terminator.
        for (length = 0; length < 0x10 && dataBlob[offset + length] != 0; ++length) {
        }
        textCache[row][slot] = decodeText(dataBlob, offset, length);
        // Returns the next free slot, so successive calls fill the cache in order.
        return slot + 1;
    }

    private static int getPlayerEntries(boolean ordered) {
        // Picks the home team when the argument equals userHome and the away team otherwise, then
        // returns that team record's offset plus 0x1e, where its player entries start.
        boolean home = ordered == userHome;
        int league = home ? gameVars[230] : gameVars[232];
        int team = home ? gameVars[200] : gameVars[201];
        return readInt((team << 0x2) + readInt((league << 0x2) + 0x1) + 0x1) + 0x1e;
    }

/*
 * Loads the two teams for a match out of the packed byte array dataBlob into shared static arrays,
 * and plays out the rest of a league round. setupMatchTeams picks home and away teams, taking them
 * from the play-off pairing when gameVars[194] is 2. It decodes their names, passes per-team info
 * to GameState.setTeamInfo, and calls loadTeamRoster once per side to fill FieldState.players and
 * playerNames. buildRoundRobin fills pairings for one round, and recordMatchResults reads those
 * pairings, uses the user's score or simulates the other matches, and adds the outcomes into the
 * table kept in playerState. Nothing is passed between methods except through these static fields,
 * so dataBlob, boardOrder, playerState and pairings must be set before any of them runs.
 */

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
         // With matchActive set, the values come from the user team's live match fields 69 and
         // 61, and 132+slot is 1 only when field 61 equals 2. Otherwise the three low bytes of the
         // saved word slotFlags[20 + player index] are unpacked, low byte first.
         if (matchActive) {
            activeParams[110 + slot] = FieldState.players[GameState.userSide()][startPlayer + slot][69];
            activeParams[121 + slot] = FieldState.players[GameState.userSide()][startPlayer + slot][61];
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

      int entriesOffset = getPlayerEntries(true);
      // 0 for the starters and 11 for the substitutes, used to index boardOrder[0].
      int firstPlayer = activeParams[144] * 11;
      if (activeParams[144] == 0) {
         count = 11;
      } else {
         count = 7;
      }

      for (int slot = 0; slot < count; slot++) {
         int pos = entriesOffset;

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

      // Entries 11 to 21 hold the starters' position codes from row
      // gameVars[202] of the formation table, or 18 for every entry on the substitute page.
      int index;
      if (firstPlayer == 0) {
         index = 11;
         int formation = gameVars[202];

         for (int player = 0; player < 11; player++) {
            activeParams[index] = MatchEvents.slotPositions[formation][player];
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
    * scratchText and then returning a duplicate lets later calls reuse the buffer without changing
    * the text already returned.
    */
   private static TextBuffer readAsciiString(byte[] bytes, int offset, int length) {
      for (int index = 0; index < length; index++) {
         if (bytes[index] == 0) {
            length = index;
            break;
         }
      }

      scratchText.setLength(length);

      for (int index = 0; index < length; index++) {
         scratchText.setCharAt(index, (char)(bytes[index] & 255));
      }

      return scratchText.duplicate();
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
    * For each of the 18 players of one side, it unpacks ratings from the player entries that
    * getPlayerEntries picks and the name from a second list that starts at nameOffset. The name
    * goes into playerNames[side][player].
    * Unless namesOnly is set, the ratings go into FieldState.players[side][slot]. nameOffset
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

         int[] params = FieldState.players[side][slot];
         int[] stats = new int[12];
         // The position restarts at the table start for every player, so the loop below walks past
         // all earlier entries each time.
         int pos = getPlayerEntries(ordered);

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
         if (ordered && subMode == 2 && slot == gameVars[22]) {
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
         playerNames[side][player] = name;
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
            params[14] = FieldState.attackDirection(side) == 1 ? 128 : 0;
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
            params[79] = GameState.userSide() == side && (gameMode == 5 || gameMode == 1)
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
               FieldState.players[GameState.userSide()][player][6] |= 262144;
            }

            if (slotFlags[40 + boardOrder[0][player]] != 0) {
               FieldState.players[GameState.userSide()][player][6] |= 524288;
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
      userHome = true;
      if (gameMode == 4) {
         userHome = GameState.userSide() == 0;
      }

      FieldState.reset();
      int homeLeague = gameVars[230];
      int awayLeague = gameVars[232];
      int homeTeam = gameVars[200];
      int awayTeam = gameVars[201];
      if (gameMode == 5 && (homeLeague != saveData[1] || homeTeam != saveData[0])) {
         userHome = false;
      }

      // These slots stay 0 unless the play-off pairing below is looked up.
      int homeSlot = 0;
      int awaySlot = 0;

      for (int side = 0; side < 2; side++) {
         teamAbbrevs[side] = new TextBuffer();
         altNameTexts[side] = new TextBuffer();
      }

      // The play-off path switches gameMode to 1 and orders userRank, opponentRank, userPoints and opponentPoints
      // so that the first of each pair belongs to the user's side. slotFlags[60] packs the
      // opponent as team | league << 8; team 5 in league 3 gives 773.
      if (gameVars[194] == 2) {
         if (subMode == 2 && playerState[207] == 0 || subMode == 1) {
            findPromotionPair();
            homeLeague = gameVars[230];
            awayLeague = gameVars[232];
            homeTeam = gameVars[233];
            awayTeam = gameVars[234];
            homeSlot = findSlot(gameVars[230], homeTeam);
            awaySlot = findSlot(gameVars[232], awayTeam);
         }

         gameMode = 1;
         sortLeagueTable();
         if (playerState[0] == homeTeam && playerState[1] == homeLeague) {
            userRank = tableOrder[homeSlot];
            opponentRank = tableOrder[awaySlot];
            userPoints = getPoints(tableOrder[homeSlot]);
            opponentPoints = getPoints(tableOrder[awaySlot]);
            slotFlags[60] = awayTeam | awayLeague << 8;
         } else {
            userHome = false;
            userRank = tableOrder[awaySlot];
            opponentRank = tableOrder[homeSlot];
            userPoints = getPoints(tableOrder[awaySlot]);
            opponentPoints = getPoints(tableOrder[homeSlot]);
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
      // formation and the value from gameVars 202 and 203, except for a play-off team other than the user's,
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

      teamInfo[10] = getTeamCondition(homeLeague, homeTeam);
      GameState.setTeamInfo(0, teamInfo);
      teamOffset += 30;
      // Player name entries begin 30 bytes into the team record; the team whose entries give the
      // ratings is chosen inside loadTeamRoster.
      loadTeamRoster(0, teamOffset, userHome, false);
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

      teamInfo[10] = getTeamCondition(awayLeague, awayTeam);
      GameState.setTeamInfo(1, teamInfo);
      teamOffset += 30;
      // Passing the negated flag means exactly one of the two sides is loaded in lineup order.
      loadTeamRoster(1, teamOffset, !userHome, false);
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
         // marked 4 and the other side 1 in entries 90 and 102 plus displayRow.
         if (getSlotLeague(pairings[row][0]) == playerState[1] && getSlotTeam(pairings[row][0]) == playerState[0]
            || getSlotLeague(pairings[row][1]) == playerState[1] && getSlotTeam(pairings[row][1]) == playerState[0]) {
            score = userScore;
            if (getSlotLeague(pairings[row][0]) == playerState[1] && getSlotTeam(pairings[row][0]) == playerState[0]) {
               activeParams[90 + displayRow] = 4;
               activeParams[102 + displayRow] = 1;
            } else {
               activeParams[90 + displayRow] = 1;
               activeParams[102 + displayRow] = 4;
            }
         } else {
            // simulate a match between two computer-controlled teams
            int homeLeague = getSlotLeague(pairings[row][0]);
            int homeTeam = getSlotTeam(pairings[row][0]);
            int awayLeague = getSlotLeague(pairings[row][1]);
            int awayTeam = getSlotTeam(pairings[row][1]);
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
            activeParams[90 + displayRow] = 1;
            activeParams[102 + displayRow] = 1;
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

/*
 * Builds and records matches from shared static arrays (gameVars, activeParams, playerState)
 * together with FieldState and GameState. Team rows come from the packed byte table dataBlob,
 * which is reached through chained pointers. The methods reset season and match counters and set
 * up a fixture's two sides. They derive scroll-indicator flags and statistic labels, and tint a
 * sprite palette with a team colour. Results accumulate in teamRecords, which is persisted as
 * big-endian shorts under the record "myteamstats". loadSeasonStats must fill teamRecords before
 * recordSeasonStats adds a result and rewrites the whole record.
 */

  /**
   * Clears match state and all 256 slotFlags, and restores 18 fatigue levels. It seeds a few
   * slots, including a random value from 1 to 10 at 0x49. It then picks record keys by mode and,
   * when reload is true, hands the reset arrays to saveStats before applyPlayerFlags runs.
   */
  private static void initSeasonData(boolean reload) {
    resetMatchState();
    for(int i = 0; i < 256; i++) { slotFlags[i] = 0; };
    // 100 shifted left by 8 gives 25600, the same starting value resetMatchState writes into
    // FieldState.players index 79.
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
    if(itemCount == 0) {
      // Example: if scrollState[6] is nonzero and scrollState[5] is at or past scrollState[7], the
      // result is (1,0); if it is below, the result is (1,1).
      if(scrollers[7] < 0) { activeParams[253] = 0; activeParams[254] = 0; } else
      if(scrollers[6] == 0) { activeParams[253] = 0; activeParams[254] = 1; } else
      {
        if(scrollers[5] >= scrollers[7]) {
          activeParams[253] = 1; activeParams[254] = 0; } else { activeParams[253] = 1; activeParams[254] = 1; };
      };
    } else if(itemCount == 1) {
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
        if(firstLine <= 0) { activeParams[253] = 0; } else { activeParams[253] = 1; };
        // Example: offset 3 with 5 visible rows out of 8 gives 3+5 = 8, which is not below 8, so
        // flag 254 becomes 0.
        if((firstLine+linesPerPage) < lineCount) { activeParams[254] = 1; } else { activeParams[254] = 0; }
      };
    } else { activeParams[253] = 1; activeParams[254] = 1; }
    if(scrollers[2] < 0) { activeParams[251] = 0; activeParams[252] = 0; } else
    if(scrollers[1] == 0) { activeParams[251] = 0; activeParams[252] = 1; } else
    if(scrollers[0] >= scrollers[2]) { activeParams[251] = 1; activeParams[252] = 0; } else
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
   * Sets up both sides from the ids array, whose order is home team, home league, away team, away
   * league. It marks the user's side with bit 2 of counter 0, while the other side gets idleFlag.
   * It assigns formation line numbers to players, then builds team info and loads rosters for the
   * leagues named in gameVars 230/232 and teams 200/201.
   */
  private static void setupFixture(int homeTeam, int homeLeague, int awayTeam, int awayLeague, int idleFlag) {
    final int[] ids = new int[] {homeTeam, homeLeague, awayTeam, awayLeague};
    dirty = false;
    if(gameMode == 4) { currentTeamsPair = 2; } else { currentTeamsPair = 3 - gameVars[4]; };
    FieldState.reset();
    if(gameMode == 1 && subMode == 2) { proSlot = gameVars[22]; };
    if(gameMode == 4) {
      if(MainCanvas.linkHost == 1) { GameState.setUserSide(0); } else { GameState.setUserSide(1); };
    } else if(gameMode == 2) { GameState.setUserSide(0); };
    for(int side = 0; side < 2; side++) {
      final short[] sideCounters = FieldState.counters[side];
      int ki = side << 1;
      int teamId  = ids[ki];
      int leagueId = ids[ki+1];
      // The league's table offset, then the team record offset from that
      // table indexed by teamId, both 32-bit little-endian as every other reader of the blob.
      int leaguePtr  = readInt(1 + (leagueId << 2));
      int rowPtr    = readInt(leaguePtr  + 1 + (teamId  << 2));
      sideCounters[14] = (short)(dataBlob[rowPtr + 29] & 0xFF);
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
      // dirty becomes true only when the user's side plays the team and league pair in gameVars
      // 241/242, which is the pair recordSeasonStats indexes; that method clears it again.
      if((sideCounters[0] & 2) == 2 && ids[side<<1] == gameVars[241] && ids[(side<<1)+1] == gameVars[242]) { dirty = true; }
      FieldState.players[side][0][50] = 0;
      int slot = 1;
      for(int row = 1; row < MatchEvents.formationLines[sideCounters[4]][0] + 1; row++) {
        for(int col = 0; col < MatchEvents.formationLines[sideCounters[4]][row]; col++) {
          FieldState.players[side][slot++][50] = row;
        }
      };
      // For the user's side in gameMode 1 with subMode 2, slots 11 to 17 take their line from
      // MatchEvents.roleOf applied to activeParams 146 to 152, after loadPlayerRatings runs.
      if(side == GameState.userSide()) {
        if(gameMode == 1 && subMode == 2) {
          activeParams[144] = 1;
          loadPlayerRatings(false);
          int slotIndex = 11;
          for(int i = 11+7, k = 0; slotIndex < i; slotIndex++, k++) {
            FieldState.players[side][slotIndex][50] = MatchEvents.roleOf(activeParams[k+146]);
          }
        }
      };
    };
    userHome = (GameState.userSide() == 0);
    if(gameMode == 4) { userHome = (GameState.userSide() == 0); };
    final int leagueA = gameVars[230];
    final int leagueB = gameVars[232];
    final int teamA = gameVars[200];
    final int teamB = gameVars[201];
    int[] info = new int[12];
    buildShirtPixels(leagueA, teamA, leagueB, teamB, true, false, false);
    // The nested readInt lookups take a league table base from entry leagueA*4+1, then a row
    // pointer from entry teamA*4+1 within it.
    int rowPtrA = readInt((teamA << 2) + readInt((leagueA << 2) + 1) + 1);
    int formationA = 0;
    // The formation is the upper nibble of row byte 27; for example 0x5A gives 5. Mode 4 keeps 0.
    if(gameMode != 4) { formationA = (dataBlob[rowPtrA+27] >> 4) & 0x0F; };
    // League 0xA gets its names and codes from formatTextWidth indexed by team. Other leagues decode
    // the name from row bytes 0 to 15, stopping at the first zero byte, and the 3-byte code from
    // offset 16.
    if(leagueA == 0xA) {
      formatTextWidth(altNameTexts[0], 0xE5, teamA);
      formatTextWidth(teamAbbrevs[0], 0xEF, teamA);
    } else {
      teamAbbrevs[0] = decodeText(dataBlob, rowPtrA + 16, 3);
      int nameLen = 0;
      while((nameLen < 16) && ((dataBlob[rowPtrA+nameLen] & 255) != 0)) { nameLen++; }
      altNameTexts[0] = decodeText(dataBlob, rowPtrA, nameLen);
    };
    // Index 0 is 1 for the first team and 0 for the second, index 1 the formation, 2 the value
    // kept in gameVars[203], index 3 holds the side, 5 to 9 hold five colorTable entries, and 10
    // holds the condition value.
    info[0] = 1;
    // With gameVars[194] equal to 2, a team other than playerState[0] uses its own formation
    // nibble with 1 in index 2, and the user's team uses gameVars 202/203. Otherwise the first team takes
    // 202/203 only when the user is home outside mode 4.
    if(gameVars[194] == 2) {
      if(teamA != playerState[0]) { info[1] = (dataBlob[rowPtrA+27]>>4) & 0x0F; info[2] = 1; } else
      { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; }
    } else {
      if(userHome && gameMode != 4) { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; } else
      { info[1] = formationA; if(gameMode == 4) { info[2] = 0; } else { info[2] = (byte)gameVars[203]; }}
    };
    info[3] = 0;
    info[4] = 0;
    for(int idx = 0; idx < 5; idx++) { info[idx+5]  = colorTable[0][idx]; };
    info[10] = getTeamCondition(leagueA, teamA);
    GameState.setTeamInfo(0, info);
    // Skips the 30-byte row header (name, code and bytes 20 to 29) so that loadTeamRoster starts
    // at the player data. Its flag is true for the user's team.
    rowPtrA += 30;
    loadTeamRoster(0, rowPtrA, userHome, false);
    int rowPtrB = readInt((teamB << 2) + readInt((leagueB << 2) + 1) + 1);
    int formationB = 0;
    if(gameMode != 4) { formationB = (dataBlob[rowPtrB+27] >> 4) & 0x0F; };
    info[0] = 0;
    if(gameVars[194] == 2) {
      if(teamB != playerState[0]) { info[1] = (dataBlob[rowPtrB + 27] >> 4) & 0x0F; info[2] = 1; } else
      { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; }
    } else {
      // Mirrors the first team's choice: the second team keeps its own formation when the user is home
      // or in mode 4.
      if(userHome || (gameMode == 4)) { info[1] = formationB; if(gameMode == 4) { info[2] = 0; } else { info[2] = (byte)gameVars[203]; }} else
      { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; }
    };
    if(leagueB == 0xA) {
      formatTextWidth(altNameTexts[1], 0xE5, teamB);
      formatTextWidth(teamAbbrevs[1], 0xEF, teamB);
    } else {
      int nameLen = 0;
      while((nameLen < 16) && ((dataBlob[rowPtrB+nameLen] & 255) != 0)) { nameLen++; }
      altNameTexts[1] = decodeText(dataBlob, rowPtrB, nameLen);
      teamAbbrevs[1] = decodeText(dataBlob, rowPtrB + 16, 3);
    };
    info[3] = 1;
    info[4] = 0;
    for(int idx = 0; idx < 5; idx++) { info[idx+5]  = colorTable[1][idx]; };
    info[10] = getTeamCondition(leagueB, teamB);
    GameState.setTeamInfo(1, info);
    // The match view builds both kits from the same five colours per side.
    MatchView.kitSlots[0] = colorTable[0];
    MatchView.kitSlots[1] = colorTable[1];
    rowPtrB += 30;
    loadTeamRoster(1, rowPtrB, !userHome, false);
    // These writes happen after both info arrays are built, so only later readers of gameVars 200,
    // 202 and 203 see the formation taken from playerState or saveData.
    if(gameVars[194] == 2 && awayTeam == playerState[0]) {
      gameVars[200] = awayTeam;
      gameVars[202] = playerState[205];
      gameVars[203] = playerState[206];
    } else
    if((gameVars[194] == 4) && (awayTeam == saveData[0] && awayLeague == saveData[1])) {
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
    if(FieldState.counters[0][7] > 0)
      activeParams[100] = FieldState.counters[0][7]*100/(FieldState.counters[0][7] + FieldState.counters[1][7]); else
      activeParams[100] = 0;
    activeParams[101] = 100 - activeParams[100];
    activeParams[102] = FieldState.counters[0][6];
    activeParams[103] = FieldState.counters[1][6];
    activeParams[104] = FieldState.counters[0][8];
    activeParams[105] = FieldState.counters[1][8];
    activeParams[106] = FieldState.counters[0][9];
    activeParams[107] = FieldState.counters[1][9];
    activeParams[108] = FieldState.counters[0][10];
    activeParams[109] = FieldState.counters[1][10];
    int paramIdx = 100;
    // Hands activeParams 100 to 109 in order to setNumberText for rows 2 to 11.
    for(int row = 0; row < 10; row++) { setNumberText(0, row + 2, activeParams[paramIdx++]); };
    // Builds the text "code, formatted text 0x48, code" and stores it in textCache[0][1],
    // replacing the copy stored there at the start.
    scratchText.setLength(0);
    scratchText.appendCompact(teamAbbrevs[0]);
    scratchText.appendString(" ");
    formatTextWidth(blankText, 0x48, 0);
    scratchText.appendCompact(blankText);
    scratchText.appendString(" ");
    scratchText.appendCompact(teamAbbrevs[1]);
    textCache[0][1] = scratchText.duplicate();
    // Rows 10 and 11 receive the two percentages with a percent sign, for example "60%" and "40%".
    for(int row = 0; row < 2; row++) {
      scratchText.setLength(0);
      scratchText.appendInt(activeParams[row+100]);
      scratchText.appendString("%");
      textCache[0][row+10] = scratchText.duplicate();
    }
  }

  /**
   * Each team owns six shorts starting at userTeam*6, because base is 6*userTeam minus 2 and
   * the offsets run from +2 to +7. They count matches, wins, draws and losses (comparing FieldState.counters
   * index 6) and add the user's and the opponent's index-6 values. For example, team 2 uses
   * indices 12 to 17.
   */
  private static void recordSeasonStats() {
    int userTeam = gameVars[241];
    int userLeague = gameVars[242];
    int base = userTeam*6 - 2;
    int side = 1;
    // The user's side is the one whose FieldState.controlMode is 2; side 0 is checked, and otherwise side
    // 1 is used.
    if(FieldState.controlMode(0) == 2) { side = 0; }
    teamRecords[userLeague][base + 2]++;
    teamRecords[userLeague][base + 7] += FieldState.counters[side^1][6];
    teamRecords[userLeague][base + 6] += FieldState.counters[side][6];
    if(FieldState.counters[side][6] > FieldState.counters[side^1][6]) teamRecords[userLeague][base + 3]++; else
    if(FieldState.counters[side][6] < FieldState.counters[side^1][6]) teamRecords[userLeague][base + 5]++; else
    { teamRecords[userLeague][base + 4]++; }
    dirty = false;
    boolean save = false;
    System.gc();
    // 0xC60 = 3168 bytes, which is 11 leagues times 24 teams times 6 shorts times 2 bytes, each
    // short stored high byte first.
    byte[] data = new byte[0xC60];
    int pos = 0;
    for(int league = 0; league < 11; league++) {
      for(int team = 0; team < 24; team++) {
        for(int stat = 0; stat < 6; stat++) {
          data[pos  ] = (byte)(teamRecords[league][team*6+stat] >> 8);
          data[pos+1] = (byte)teamRecords[league][team*6+stat];
          pos += 2;
        }
      }
    }
    if(!(save = Resources.writeRecord("myteamstats", data, 0xC60))) { save = false; };
  }

  /**
   * The season's records that screen 20 shows, kept in slotFlags with the opponent of the match just played
   * (slotFlags[60]): 61 the most goals scored in a match and 62 the opponent, 63 and 64 the most conceded,
   * 65 to 68 the biggest win (margin, goals for and against, opponent), 69 to 72 the heaviest defeat. They are
   * saved with the season's records, which the next fixture (loadSeason) reads back.
   */
  private static void recordSeasonRecords() {
    int scored = FieldState.counters[GameState.userSide()][6];
    int conceded = FieldState.counters[GameState.opponentSide()][6];
    if(scored > slotFlags[61]) { slotFlags[61] = scored; slotFlags[62] = slotFlags[60]; }
    if(conceded > slotFlags[63]) { slotFlags[63] = conceded; slotFlags[64] = slotFlags[60]; }
    int record = scored > conceded ? 65 : conceded > scored ? 69 : 0;
    int margin = Math.abs(scored - conceded);
    if(record != 0 && margin > slotFlags[record]) {
      slotFlags[record] = margin;
      slotFlags[record + 1] = scored;
      slotFlags[record + 2] = conceded;
      slotFlags[record + 3] = slotFlags[60];
    }
    saveStats(slotFlags, 256, "seasonplrstats", false);
  }

  /**
   * Clears player stat indices 6, 52 and 61 and sets index 79 to 25600 for all 18 slots on both
   * sides, then drops the current match reference.
   */
  private static void resetMatchState() {
    for(int side=0; side<2; side++) {
      for(int slot=0; slot<18; slot++) {
        FieldState.players[side][slot][6] = 0;
        FieldState.players[side][slot][52] = 0;
        FieldState.players[side][slot][61] = 0;
        FieldState.players[side][slot][79] = 100 << 8;
      }
    };
    GameState.snapshot = null;
  }

  /**
   * Reads the resource bytes for key and derives a team colour for the pair in gameVars 241/242.
   * It then rescales every palette entry toward that colour, rewrites the 4-byte checksum and
   * builds a Sprite from the modified bytes.
   */
  private static Sprite loadTintedImage(String key, boolean fresh) {
    int colourOffset = 20;
    int recLen = Resources.getSize(key);
    byte[] rgb = new byte[3];
    byte[] recBytes = Resources.readAll(key);
    int rowPtr = readInt((gameVars[241]<<2) + readInt((gameVars[242]<<2) + 1) + 1);
    // kind is the top two bits of row byte 20. The low six bits of bytes 20 and 21 index 4-byte
    // entries that start at dataBlob[0]*4+1, and the fourth byte of each entry is its tag.
    int kind = (dataBlob[rowPtr+20]>>6)&3;
    byte first = dataBlob[(dataBlob[0]<<2)+1+3+((dataBlob[rowPtr+20]&0x3F)<<2)];
    byte second = dataBlob[(dataBlob[0]<<2)+1+3+((dataBlob[rowPtr+21]&0x3F)<<2)];
    // When kind is 1, the second colour is used if the first tag is 1, or if the first tag is 0
    // and the second tag is not 1; for example, tags 0 and 2 select the second colour.
    if(kind == 1) {
      if(first == 0) {
        if(second != 1) { colourOffset = 21; first = second;};
      } else
      if(first == 1) { colourOffset = 21; first = second;};
    };
    int packed = readInt((dataBlob[0]<<2)+1+((dataBlob[rowPtr+colourOffset]&0x3F)<<2)) & 0x00FFFFFF;
    // Splits the 24-bit colour with the highest byte first, so 0x336699 gives 0x33, 0x66 and 0x99;
    // tag 8 adds 40 to each channel, up to 255.
    for(int k = 0; k < 3; k++) {
      rgb[k] = (byte)(packed >> (8*(2-k)));
      if(first == 8) rgb[k] = (byte)MathUtil.min((rgb[k] & 255) + 40, 255);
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
    int pos = Sprite.findPalette(recBytes, recLen);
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
    int crc = Sprite.crc(recBytes, 41);
    recBytes[41+n*3]   = (byte)(crc >>> 24);
    recBytes[41+n*3+1] = (byte)(crc >> 16);
    recBytes[41+n*3+2] = (byte)(crc >> 8);
    recBytes[41+n*3+3] = (byte)(crc);
    return Sprite.create(key, recBytes, null, 1, count, 1, false);
  }

  /**
   * Opens the message screen 28 with text textId and argument textArg (gameVars 206 and 207);
   * confirm then goes to returnScreen, kept in gameVars[253]. It stores paramValue in
   * activeParams[4] and finally calls setHintPair(37, 29), the pair every caller passes as
   * leftHint and rightHint.
   */
  private static void showMessageScreen(int textId, int textArg, int leftHint, int rightHint, int returnScreen, int extraOption, int extraMode, int highByte, int paramValue) {
    gameVars[206] = textId;
    gameVars[207] = textArg;
    gameVars[253] = returnScreen;
    advanceState(28);
    activeParams[4] = paramValue;
    activeParams[3] = -1;
    if(highByte > 0) {
      activeParams[3] |= highByte << 24;
    };
    setHintPair(37, 29);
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
        for(int league = 0; league < 11; league++) {
          for(int team = 0; team < 24; team++) {
            for(int stat = 0; stat < 6; stat++) {
              teamRecords[league][team*6+stat] = (short)((data[pos]&255)<<8 | (data[pos+1]&255));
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
   * Clears both bots' haltRequested and the committed tile flags, and counts a finished match when
   * gameVars[1] is positive. Mode 4 zeroes the side scores and tallies, while other modes store
   * progress. It then saves the user's formation and switches to screen 6 and the next state,
   * which is defaultLevel or 0x10 when defaultLevel is negative.
   */
  private static void prepareNextMatch() {
    Bot firstBot = GameState.bots[0];
    GameState.bots[1].haltRequested = false;
    firstBot.haltRequested = false;
    TileFlags.frameKeys = 0;
    if(gameVars[1] > 0) {
      GameState.setMatchCount(++GameState.matchCount);
      gameVars[1] = 0;
    };
    if(gameMode == 4) {
      int pos = 0;
      byte[] bs = new byte[26];
      for(int j = 0; j < 6; j++) {
        bs[pos]   = (byte)(swapPairs[GameState.userSide()][j] >>> 24);
        bs[pos+1] = (byte)(swapPairs[GameState.userSide()][j] >> 16);
        bs[pos+2] = (byte)(swapPairs[GameState.userSide()][j] >> 8);
        bs[pos+3] = (byte)(swapPairs[GameState.userSide()][j]);
        pos += 4;
      };
      bs[pos]   = (byte)swapCount[GameState.userSide()];
      bs[pos+1] = (byte)FieldState.counters[GameState.userSide()][4];
      for(int i = 0; i < 2; i++) {
        MainCanvas.sideScores[i] = 0;
        MainCanvas.homeTally = MainCanvas.awayTally = 0;
      }
    } else {
      GameState.storeProgress();
    };
    MatchEvents.storeFormation(GameState.userSide(), FieldState.counters[GameState.userSide()][4]);
    MainCanvas.setGameMode(6);
    if(defaultLevel >= 0) advanceState(defaultLevel); else
    advanceState(0x10);
    redrawFlag = 0;
  }

  /**
   * Fills candidateList with candidateCount distinct entries of the form team shifted left by 8 OR
   * league, each with a condition of at most maxCondition. The do-while only ends once that many
   * distinct qualifying pairs have been drawn.
   */
  private static void pickCandidates(int maxCondition) {
    int count = 0;
    do { int league;
      // In the promotion case league is playerState[1] rounded down to even plus playerState[2];
      // for example, 5 and 1 give 4+1 = 5. Without it, all but the last candidate map gameVars[16] to
      // a fixed league, and the last one is random from 0 to 9.
      if(playerState[200] != 0 && playerState[207] != 1) league = (playerState[1]/2 << 1) + playerState[2]; else
      if((playerState[200] == 0) && (count < candidateCount-1)) {
        switch(gameVars[16]) {
          case 2:
            league = 3;
            break;
          case 8:
            league = 7;
            break;
          case 1:
            league = 1;
            break;
          case 3:
            league = 5;
            break;
          case 4:
            league = 9;
            break;
          default:
            league = (MathUtil.nextRandom()&0xFF)%10;
        };
      } else league = MathUtil.abs(MathUtil.nextRandom()%10);
      int leagueTable = readInt( (league<<2)+1 );
      byte leagueSize = dataBlob[leagueTable];
      int team = (MathUtil.nextRandom()&0xFF)%leagueSize;
      // In the promotion case the table entry replaces both values: the low nibble becomes league
      // and the remaining high bits become team.
      if(playerState[200] != 0 && playerState[207] != 1) { league = promotionTable[playerState[2]][team]&0xF; team = promotionTable[playerState[2]][team]>>4; };
      if(getTeamCondition(league, team) <= maxCondition) {
        boolean dupFound = false;
        // Rejects the pair already held in playerState 1 and 0 when playerState[200] is 1, as well
        // as any pair already in the list.
        if(playerState[200] == 1 && playerState[1] == league && playerState[0] == team) { dupFound = true; }
        for(int k = 0; k < count; k++) {
          if(team == candidateList[k]>>8 && league == (candidateList[k]&0xFF)) { dupFound = true; }
        }
        if(!dupFound) { candidateList[count++] = (team<<8)|league; }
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

/*
 * Runs a knockout cup bracket and prepares the screens around it: it seeds and shuffles entrants,
 * simulates the matches that do not involve the player's side, drops losers round by round, and
 * saves and restores the bracket as a 303-byte record. Bracket state lives in the shared
 * `bracketRows` rows and the `saveData` header, which nearly every method reads through
 * `findFirstValid` pairing. Team and player names are read from `dataBlob` through two-level
 * offset tables into `textCache` slots, which the drawing code uses. A season path reloads squad
 * records, swaps flagged starters for bench players and writes the chosen fixture into `gameVars`.
 * `updateLayout` scrolls the bracket view a few pixels per call toward the selected cell.
 */

    // Seeds the bracket with the given packed team codes in shuffled order and saves it.
    private static void initTournament(int[] teams, int count) {
        // The packed team code is split into its low byte (team) and high byte (league) for both the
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
            TextBuffer text = entrantNames[first];
            int team = teams[first];
            entrantNames[first] = entrantNames[second];
            teams[first] = teams[second];
            entrantNames[second] = text;
            teams[second] = team;
        }
        for (int n = 0; n < count; n++) {
            // Every shuffled entrant starts alive (column 2 = 1) in the order it now holds.
            byte league = (byte) (teams[n] >> 8);
            byte team = (byte) teams[n];
            bracketRows[n][0] = league;
            bracketRows[n][1] = team;
            bracketRows[n][2] = 1;
        }
        // Offsets come from tables of 4-byte entries starting at byte 1: first the league's table,
        // then the team's entry inside it.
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
                data[col + offset] = bracketRows[row][col];
            }
            row++;
            offset += 8;
        }
        for (int n = 0; n < 47; n++) {
            data[n + offset] = saveData[n];
        }
        Resources.writeRecord(name, data, 303);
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
            if ((data = Resources.readRecord(name)) != null) {
                int row = 0;
                while (row < 32) {
                    for (int col = 0; col < 8; col++) {
                        bracketRows[row][col] = data[col + offset];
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
            byte team = bracketRows[n][1];
            byte league;
            // League 10 entries take their name from the text resource via resolveText; every other
            // league goes through the two-level offset table.
            if ((league = bracketRows[n][0]) == 10) {
                resolveText(textCache[1][5], 229, team);
            } else {
                readNameInto(1, readInt((team << 2) + readInt((league << 2) + 1) + 1), 5);
            }
            // textCache[1][5] is a scratch slot reused on each pass, so a duplicate is stored
            // rather than the shared buffer.
            entrantNames[n] = textCache[1][5].duplicate();
        }
    }
    
    /**
     * Returns the first row at or after from whose column 2 is 1, or -1 when none remain.
     */
    private static int findFirstValid(int from) {
		int i;
		for(i=from;i<saveData[4];i++) {
			if(bracketRows[i][2]==1) return i;
		}
		return -1;
	}
	
	/**
	 * Returns the first row at or after from that has a score in column round + 3, or -1 when
	 * none has.
	 */
	private static int findNonEmpty(int round,int from) {
		int i;
		for(i=from;i<saveData[4];i++) {
			if(bracketRows[i][round+3]!=-1) return i;
		}
		return -1;
	}
	
	/**
	 * Eliminates the loser of every surviving pair for the current round; next is the row just
	 * after the second member, so the next search starts past the pair.
	 */
	private static void halveRound() {
		int next=0;
		int i;
		for(i=0;i<(saveData[30]>>1);i++) {
			int first=findFirstValid(next);
			next=findFirstValid(first+1)+1;
			// The first member survives only with a strictly higher score, so a tie eliminates it.
			if(bracketRows[first][saveData[26]+3]>bracketRows[next-1][saveData[26]+3]) {
				bracketRows[next-1][2]=0;
			} else {
				bracketRows[first][2]=0;
			}
		}
		// Survivors halve (for example 8 to 4) and the round index advances so the next scores go
		// one column to the right, then the bracket is saved.
		saveData[30]=(byte)(saveData[30]>>1);
		saveData[26]++;
		saveState();
	}

    private static void initEntries() {
        // League 10 can only be drawn when gameVars[27] is not 1.
        int leagueCount = (gameVars[27] == 1) ? 10 : 11;
        for (int i = 0; i < saveData[4]; i++) {
            if (assigned[i] == -1) {
                int league;
                int team;
                boolean found;
                do {
					league=MathUtil.abs(MathUtil.nextRandom()&255)%leagueCount;
                    team = readInt((league << 2) + 1);
					// The first byte of a league's table holds how many entries it has, so team
					// falls in 0 to count - 1.
					team=dataBlob[team];
					team=MathUtil.abs(MathUtil.nextRandom()&255)%team;
                     
                    // Draws are repeated until the pair is not yet used, so no team appears twice.
                    found = containsPair(league, team);
                } while (found);
                assigned[i] = (league << 8) | team;
                activeParams[0] = league;
                activeParams[1] = team;
                if (activeParams[0] == 10) {
                    resolveText(textCache[1][5], 229, activeParams[1]);
                } else {
                    readNameInto(1, readInt(readInt((activeParams[0] << 2) + 1) + 1 + (activeParams[1] << 2)), 5);
                }
                entrantNames[i] = textCache[1][5].duplicate();
                textCache[0][activeParams[1]] = textCache[1][5].duplicate();
                // Rows in the block of eight chosen by entrantPage also get a name slot: with
                // entrantPage 2, rows 8 to 15 go to textCache[1][10] to [17].
                if (i >= ((entrantPage - 1) << 3) && i < (entrantPage << 3)) {
                    textCache[1][10 + (i - ((entrantPage - 1) << 3))] = textCache[1][5].duplicate();
                }
            }
        }
        // Built from the last entry assigned in the loop, since activeParams still holds it.
        buildShirtPixels(activeParams[0], activeParams[1], activeParams[2], activeParams[3], false, true, false);
        imageCache[0] = Sprite.load("/mshirt.png", matchShirtData[0], 0, 17, 1, false);
        loadSpriteFile(0, activeParams[0]);
        completedCount = saveData[4];
        // completedCount equals the entrant count here, so the label reads, for example, "16/16".
        textCache[1][8] = new TextBuffer(Integer.toString(completedCount) + "/" + Integer.toString(saveData[4]));

        redrawFlag = 1;
    }

    private static void updateLayout(int direction) {
        // Two frame widths of sprite 19 give one cell's height in the bracket.
        int cellHeight = imageCache[19].frameWidth(0) << 1;
        int x = 220 - cellHeight;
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
            if (--bracketColumn > half) {
                bracketRow >>= 1;
            } else {
                bracketRow <<= 1;
            }
        } else if ((direction & 2) != 0) {
            if (++bracketColumn > half) {
                bracketRow <<= 1;
            } else {
                bracketRow >>= 1;
            }
        } else if ((direction & 4) != 0) {
            bracketRow--;
        } else if ((direction & 8) != 0) {
            bracketRow++;
        }
        bracketColumn = MathUtil.max(bracketColumn, 0);
        bracketColumn = MathUtil.min(bracketColumn, half << 1);
        // Columns past half are mirror images, so rowW is the round depth: with half 3, columns 4,
        // 5 and 6 give depths 2, 1 and 0.
        int rowW = (bracketColumn > half) ? MathUtil.abs((half << 1) - bracketColumn) : bracketColumn;
        // Rows per column on one side: 16 entrants give 4, 2, 1 and then 0 at the final.
        int rowH = (saveData[4] >> (rowW + 1)) >> 1;
        bracketRow = MathUtil.max(bracketRow, 0);
        bracketRow = MathUtil.min(bracketRow, rowH - 1);
        if (bracketColumn > half) {
            y -= 46;
        }
        int finalShift = 0;
        // The final has no rows on either side, so it is drawn as the previous depth, moved 23
        // pixels.
        if (rowH == 0) {
            rowW--;
            bracketRow = 0;
            finalShift += 23;
        }
        // Each column is 194 pixels wide, and the right half is shifted up by 46.
        targetX = y + (-bracketColumn * 194) - finalShift;
        int accum = 0;
        int col;
        int num = cellHeight + 40;
        int sp = 40;
        int totalH = (cellHeight + sp) * ((saveData[4] >> 2) - 1) + cellHeight;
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
                num = col + ((cellHeight + sp) >> 1);
                if (rc - 2 >= 0 && i != rowW) {
                    sp = ((totalH - ((num + cellHeight) << 1)) - ((rc - 2) * cellHeight)) / (rc - 1);
                }
                accum = num;
            }
        }
        targetY = x - (accum + ((sp + cellHeight) * bracketRow));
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
     * Walks the surviving pairs until one contains the player's team (league and team), then
     * copies both sides' leagues, teams and names into the fixture slots; the player's team must
     * still be in the bracket.
     */
    private static void findMatchedPair() {
        boolean retry;
        int next = 0;
        do {
            retry = false;
            int first = findFirstValid(next);
            next = findFirstValid(first + 1) + 1;
            if (!(bracketRows[first][1] == saveData[0] && bracketRows[first][0] == saveData[1]
                    || (bracketRows[next - 1][1] == saveData[0] && bracketRows[next - 1][0] == saveData[1]))) {
                retry = true;
                // continue goes to the while test, where retry is true, so the next pair is tried.
                continue;
            }
            gameVars[230] = bracketRows[first][0];
            gameVars[200] = gameVars[233] = bracketRows[first][1];
            gameVars[232] = bracketRows[next - 1][0];
            gameVars[201] = gameVars[234] = bracketRows[next - 1][1];
            textCache[1][0] = entrantNames[first].duplicate();
            textCache[1][1] = entrantNames[next - 1].duplicate();
        } while (retry);
    }

    /**
     * Returns false only when a surviving row holds this team and league; a team that is out or
     * absent yields true.
     */
    private static boolean isUnmatched(int team, int league) {
        int row;
        int start = 0;
        do {
            row = findFirstValid(start);
            start = row + 1;
            if (row == -1) return true;
            if (bracketRows[row][1] == team && bracketRows[row][0] == league) {
                if (bracketRows[row][2] == 1) {
                    return false;
                } else {
                    return true;
                }
            }
        } while (row != -1);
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
        for (int i = 0; i < saveData[4]; i++) bracketRows[i][3 + saveData[26]] = -1;
        for (int j = 0; j < (saveData[30] >> 1); j++) {
            int firstRow = findFirstValid(idx);
            idx = findFirstValid(firstRow + 1) + 1;
            int secondRow = idx - 1;
            if ((bracketRows[firstRow][0] == saveData[1] && bracketRows[firstRow][1] == saveData[0])
                    || (bracketRows[secondRow][0] == saveData[1] && bracketRows[secondRow][1] == saveData[0])) {
                value = overall;
                if (bracketRows[firstRow][0] == saveData[1] && bracketRows[firstRow][1] == saveData[0]) {
                    // The 4 marks which side of pair j is the player's team.
                    activeParams[90 + j] = 4;
                    activeParams[105 + j] = 1;
                } else {
                    activeParams[90 + j] = 1;
                    activeParams[105 + j] = 4;
                }
            } else {
                int firstTeam = bracketRows[firstRow][1], firstLeague = bracketRows[firstRow][0];
                int secondTeam = bracketRows[secondRow][1], secondLeague = bracketRows[secondRow][0];
                int[] score = new int[2];
                int[][] rolls = new int[2][5];
                score[0] = score[1] = 0;
                int firstRecord = readInt(readInt((firstLeague << 2) + 1) + 1 + (firstTeam << 2));
                int secondRecord = readInt(readInt((secondLeague << 2) + 1) + 1 + (secondTeam << 2));
                for (int i = 0; i < 5; i++) {
                    // Base ratings come from entry byte 29; the noise is -6..9 for the first team
                    // and -7..8 for the second.
                    rolls[0][i] = dataBlob[firstRecord + 29] + ((random.nextInt() & 15) - 6);
                    rolls[1][i] = dataBlob[secondRecord + 29] + ((random.nextInt() & 15) - 7);
                }
                // Each team gets 7 to 14 attempts.
                int max = 7 + (random.nextInt() & 7);
                for (int i = 0; i < 2; i++) {
                    // p is a position from 1 to 5 and c the team holding the ball; the attacker
                    // gets a bonus of 2 to 9 against the defender's 0 to 7.
                    int p = 2, c = i;
                    for (int attempt = 0; attempt < max; attempt++) {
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
            bracketRows[firstRow][3 + saveData[26]] = (byte) value;
            bracketRows[secondRow][3 + saveData[26]] = (byte) (value>>16);
        }
    }

    private static boolean containsPair(int league, int team) {
        for (int i = 0; i < saveData[4]; i++) {
            if (assigned[i] != -1 && league == (assigned[i] >> 8) && team == (assigned[i] & 0xFF)) {
                return true;
            }
        }
        return false;
    }

    private static void loadSeason() {
        userHome = true;
        // The player's own league and team become both fixture sides until refreshBoard picks the
        // opponent.
        gameVars[230] = playerState[1];
        gameVars[232] = playerState[1];
        gameVars[200] = playerState[0];
        gameVars[194] = 2;
        playerState[200] = 1;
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
                int starterRole = MatchEvents.roleOf(activeParams[11 + i]);
                activeParams[144] = 1;
                loadPlayerRatings(false);
                int bench = 11;
                int rule = 0;
                do {
                    boolean blocked = false;
                    for (int j = 0; j < 11; j++) {
                        if (
                                (boardOrder[0][j] == bench)
                                        || (slotFlags[boardOrder[0][bench]] & 0x1F8) > 0
                                        || !isCompatible(starterRole, MatchEvents.roleOf(activeParams[146 + bench - 11]), rule)
                                ) {
                            blocked = true;
                            bench++;
                            break;
                        }
                    }
                    // After bench slot 17 the search restarts at 11 with the next rule, up to rule 2;
                    // when none fits even then, the starter keeps his place.
                    if (bench == 18 && rule != 2) {
                        bench = 11;
                        rule++;
                    }
                    if (bench == 18) {
                        break;
                    }
                    if (!blocked || bench >= 18) {
                        int swap = boardOrder[0][i];
                        boardOrder[0][i] = boardOrder[0][bench];
                        boardOrder[0][bench] = swap;
                        // Both swapped places are written back to playerState so the new order is
                        // kept.
                        playerState[5 + i] = boardOrder[0][i];
                        playerState[5 + bench] = boardOrder[0][bench];
                        break;
                    }
                } while (true);
            }
        }
        // These later steps use the reordered boardOrder, so they must run after the swaps.
        applyPlayerFlags(true);
        gameVars[202] = playerState[205];
        gameVars[203] = playerState[206];
        gameVars[5] = playerState[202];
        gameVars[6] = playerState[203];
        gameVars[7] = playerState[204];
        buildRoundRobin(playerState[201], playerState[3]);
        findPromotionPair();
        storeSquads();
    }

    public static void computeRatings() {
        int group = GameState.userSide();
        statValues[2] = FieldState.players[group][proSlot][69];
        statValues[0] = FieldState.players[group][proSlot][65];
        statValues[4] = FieldState.players[group][proSlot][77];
        statValues[3] = FieldState.players[group][proSlot][67] + FieldState.players[group][proSlot][68];
        statValues[1] = FieldState.players[group][proSlot][70];
        statValues[6] = FieldState.players[group][proSlot][78];
        // Share of the side's column-7 total that belongs to this player, as a percentage, or 0
        // when that total is zero.
        statValues[5] = (FieldState.counters[group][7] == 0) ? 0 : (FieldState.players[group][proSlot][76] * 100) / FieldState.counters[group][7];
        statGains[0] = statValues[3] * 5;
        statGains[0] += FieldState.counters[group][9] * 3;
        statGains[0] += FieldState.counters[group][6] * 5;
        statGains[5] = FieldState.counters[group][16] * 3;
        statGains[5] += statValues[0] * 5;
        // Share of the two sides' column-7 totals, rounded down to tens and then multiplied by 5:
        // 55 percent gives 5 * 5 = 25, and no possession on either side gives 0.
        statGains[4] = (FieldState.counters[group][7] + FieldState.counters[group ^ 1][7] == 0) ? 0 : (FieldState.counters[group][7] * 100) / (FieldState.counters[group][7] + FieldState.counters[group ^ 1][7]);
        statGains[4] /= 10;
        statGains[4] *= 5;
        if (FieldState.counters[group][7] > 0) {
            statGains[4] += ((FieldState.players[group][proSlot][76] * 100) / FieldState.counters[group][7]) / 10 * 5;
        }
        statGains[2] = FieldState.counters[group][18] * 5;
        statGains[2] += FieldState.players[group][proSlot][77] * 5;
        statGains[1] = FieldState.counters[group][17] * 3;
        statGains[1] += statValues[1] * 5;
        statGains[3] = FieldState.players[group][proSlot][78] * 5;
        // bonus shared by every rating
        int bonus = 0;
        // With column 6 at 2 against 1 and statValues[2] at 1, bonus = 5 + 10 = 15; a zero for the
        // other side adds 2 more.
        if (FieldState.counters[group][6] > FieldState.counters[group ^ 1][6]) {
            bonus += 5;
        } else if (FieldState.counters[group][6] == FieldState.counters[group ^ 1][6]) {
            bonus += 3;
        }
        if (FieldState.counters[group ^ 1][6] == 0) {
            bonus += 2;
        }
        bonus += statValues[2] * 10;
        for (int k = 0; k < 6; k++) statGains[k] += bonus;

    }

    private static void refreshBoard() {
        loadSeason();
        // playerState[207] picks the fixture source: 1 takes the opponent from gameVars pairs
        // indexed by playerState[201], 2 the cup bracket, anything else the promotion pair.
        if (playerState[207] == 1) {
            activeParams[0] = playerState[1];
            activeParams[1] = gameVars[233] = playerState[0];
            activeParams[2] = gameVars[73 + (playerState[201] << 1)];
            activeParams[3] = gameVars[234] = gameVars[74 + (playerState[201] << 1)];
            setNumberText(0, 20, 1 + playerState[201]);
            setNumberText(0, 13, 1 + playerState[201]);
        } else if (playerState[207] == 2) {
            findMatchedPair();
            activeParams[0] = gameVars[230];
            activeParams[2] = gameVars[232];
            activeParams[1] = gameVars[233];
            activeParams[3] = gameVars[234];
            loadTeamNames(1, saveData[1], false);
            setNumberText(0, 20, 1 + saveData[26]);
            setNumberText(0, 13, 1 + saveData[26]);
        } else {
            findPromotionPair();
            activeParams[0] = gameVars[230];
            activeParams[1] = gameVars[233];
            activeParams[2] = gameVars[232];
            activeParams[3] = gameVars[234];
            setNumberText(0, 20, 1 + playerState[201]);
            setNumberText(0, 13, 1 + playerState[201]);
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
        if (playerState[207] == 0) {
            resolveText(textCache[0][16], 201, ((activeParams[0]/2)<<1) + playerState[2]);
            textCache[0][17] = resolveText(textCache[0][17], 180, 0);
        } else if (playerState[207] == 1) {
            resolveText(textCache[0][16], 383, 0);
            textCache[0][17] = resolveText(textCache[0][17], 382, 0);
        } else {
            resolveText(textCache[0][16], 351, 0);
            textCache[0][17] = resolveText(textCache[0][17], 350, 0);
        }
    }

    private static void showTableRows() {
        sortLeagueTable();
        // Six consecutive entries of tableOrder, starting at listScroll, fill the visible rows.
        int index = listScroll;
        for (int i = 0; i < 6; i++) {
            int teamSlot = tableOrder[i + index];
            // Each promotionTable entry packs the league in the low nibble and the team in the
            // remaining bits.
            int league = promotionTable[playerState[2]][teamSlot] & 0xf;
            int team = promotionTable[playerState[2]][teamSlot] >> 4;
            int leagueTable = readInt((league << 2) + 1);
            readNameInto(1, readInt(leagueTable + 1 + (team << 2)), 2 + i);
            // Row i fills activeParams[15 + 4i] to [18 + 4i] with rank, team slot, its points
            // (playerState[25 + 5 * teamSlot]) and playerState[201].
            activeParams[16 + (i << 2)] = teamSlot;
            activeParams[18 + (i << 2)] = playerState[25 + (teamSlot * 5)];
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
        setNumberText(0, 20, 1 + playerState[201]);
        if (playerState[207] == 0) {
            resolveText(textCache[0][16], 201, activeParams[0]);
            textCache[0][17] = resolveText(textCache[0][17], 180, 0);
        } else {
            resolveText(textCache[0][16], 383, 0);
            textCache[0][17] = resolveText(textCache[0][17], 382, 0);
        }
    }

    private static void loadSpriteFile(int slot, int league) {
        StringBuffer str = new StringBuffer();
        str.append("/mlb");
        // The file number is league + 1 padded to two digits: league 4 gives "/mlb05.spr" and
        // league 9 gives "/mlb10.spr".
        if (league < 9) str.append("0");
        str.append(league + 1);
        str.append(".spr");
        // Loading happens only when the slot's league changes; clearing the slot first drops the old
        // sprite's reference before the new one is loaded.
        if (lastLeagues[slot] != league) {
            lastLeagues[slot] = league;
            imageCache[2 + slot] = null;
            imageCache[2 + slot] = Sprite.load(str.toString());
        }
    }

/*
 * Drives a series of staged play scenarios, and also builds squad data, shirt images and a
 * recoloured font image from a packed byte blob. resetStage and enterStage lay out units and the
 * ball for the current choiceIndex and subStage. handleEvent turns gameplay events into
 * conditionFlags entries, and updateState is polled to move the state and timer machine from
 * prompt, to waiting, to success, then to a fade and the next step or a retry. beginRetry and the
 * abort methods send the machine into the retry state, which lays out the same sub-step again once
 * the fade out completes. The data helpers read dataBlob through readInt and keep their results in
 * the shared static arrays activeParams, imageCache, textCache and promotionTable.
 */

    /**
     * Restarts stage choice from scratch: it clears the bot, timers, box, flags and ball hold,
     * sets element 52 to 2 on every unit, then sets it to 0 only on the units this choice uses,
     * before enterStage places them. subStage survives a retry (state 5), so the same step
     * repeats; otherwise the stage starts at step 0.
     */
    private static void resetStage(int choice) {
        // Read before choiceIndex is overwritten: -1 means the previous stage ran to its end, so
        // MainCanvas.setGameMode(6) and advanceState(16) run after the new layout.
        int wasEnded = (choiceIndex == -1) ? 1 : 0;
        GameState.bots[0].target = null;
        GameState.bots[0].clearFlagsA();
        GameState.phaseTimer = 0;
        GameState.restartDelay = 0;
        GameState.restartStep = 0;
        MatchView.hideMessageBox();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 18; j++) {
                int[] unit = FieldState.players[i][j];
                unit[52] = 2;
                unit[28] = 0;
            }
        }
        clearConditions();
        if (Trajectory.isHeld()) {
            Trajectory.release(FieldState.ball, 0);
        }
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[6] = 0;
        // Each choice releases the same units that enterStage positions for it; for example,
        // choice 1 releases home units 2 and 3 and away unit 9.
        switch (choice) {
            case 0:
            case 4:
                for (int i = 0; i < 18; i++) {
                    FieldState.setState(FieldState.players[0][i], 0, 0, 0);
                    FieldState.players[0][i][52] = 0;
                }
                break;
            case 1:
                FieldState.players[0][2][52] = 0;
                FieldState.players[0][3][52] = 0;
                FieldState.players[1][9][52] = 0;
                break;
            case 2:
                FieldState.players[0][9][52] = 0;
                break;
            case 3:
                // Home units 1 to 11; unit 0 keeps the value 2.
                for (int i = 0; i < 11; i++) {
                    FieldState.setState(FieldState.players[0][i + 1], 0, 0, 0);
                    FieldState.players[0][i + 1][52] = 0;
                }
                break;
            case 5:
                for (int i = 0; i < 11; i++) {
                    FieldState.players[0][i][52] = 0;
                    FieldState.setState(FieldState.players[0][i], 0, 0, 0);
                }
                FieldState.players[1][0][52] = 0;
                FieldState.setState(FieldState.players[1][0], 0, 0, 0);
                break;
            case 6:
                for (int i = 0; i < 18; i++) {
                    FieldState.setState(FieldState.players[0][i], 0, 0, 0);
                    FieldState.players[0][i][52] = 0;
                }
                FieldState.players[1][0][52] = 0;
                break;
        }
        choiceIndex = choice;
        if (state != 5) {
            subStage = 0;
        }
        state = 0;
        // A fresh 20-second wait for the first step.
        timer = MainCanvas.frameRate * 20;
        GameState.setState(2, -1, -1, -1);
        enterStage();
        MatchView.setFade(true);
        if (wasEnded != 0) {
            MainCanvas.setGameMode(6);
            advanceState(16);
        }
    }

    /**
     * Puts the first 11 home units back at the positions held in their elements 25 and 26, resets
     * the ball, then applies the layout for choiceIndex and sets stageBase. It is called both from
     * resetStage and from updateState between sub-steps, so it reads subStage but never changes
     * it.
     */
    private static void enterStage() {
        GameState.bots[0].target = null;
        GameState.bots[0].clearFlagsA();
        FieldState.focus = null;
        for (int i = 0; i < 11; i++) {
            int[] unit = FieldState.players[0][i];
            FieldState.placeAt(unit, unit[25], unit[26], 0);
            unit[28] = 0;
        }
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[6] = 0;
        switch (choiceIndex) {
            case 0:
                MatchEvents.resetPositions();
                FieldState.selectUnit(FieldState.players[0][7], 0);
                stageBase = 0;
                break;
            case 1:
                FieldState.placeAt(FieldState.players[0][3], 14359, 8003, 0);
                FieldState.placeAt(FieldState.players[0][2], 14359, FieldState.CENTRE_Y, 0);
                FieldState.setState(FieldState.players[0][2], 0, 0, 13);
                FieldState.placeAt(FieldState.players[1][9], FieldState.CENTRE_X, 21127, 0);
                FieldState.selectUnit(FieldState.players[1][9], 1);
                FieldState.setState(FieldState.players[1][9], 0, 0, 9);
                stageBase = 2;
                state = 0;
                MatchView.hideMessageBox();
                break;
            case 2:
                GameState.setState(2, -1, -1, -1);
                FieldState.placeAt(FieldState.players[0][9], FieldState.CENTRE_X, 27126, 0);
                FieldState.ball[11] = 0;
                FieldState.players[0][9][22] = 0;
                FieldState.setState(FieldState.players[0][9], 0, 0, 13);
                FieldState.selectUnit(FieldState.players[0][9], 0);
                FieldState.players[0][9][22] = 0;
                FieldState.placeAt(FieldState.players[1][0], FieldState.CENTRE_X, 31247, 0);
                FieldState.players[0][9][32] = -1;
                FieldState.players[0][9][33] = -1;
                stageBase = 4;
                break;
            case 3:
                FieldState.setState(FieldState.players[0][2], 0, 0, 13);
                FieldState.selectUnit(FieldState.players[0][2], 0);
                stageBase = 7;
                break;
            case 4:
                FieldState.setState(FieldState.players[0][7], 0, 0, 13);
                FieldState.selectUnit(FieldState.players[0][7], 0);
                stageBase = 9;
                break;
            case 5:
                stageBase = 11;
                FieldState.placeAt(FieldState.players[1][0], FieldState.CENTRE_X, FieldState.LENGTH, 0);
                FieldState.setState(FieldState.players[1][0], 0, 0, 0);
                GameState.phaseTimer = 0;
                FieldState.teamModes[1] = 5;
                GameState.controlledUnit = FieldState.players[0][5];
                GameState.aimStep = 0;
                GameState.attackerUnit = FieldState.players[0][5];
                GameState.markerUnit = FieldState.players[1][5];
                // Sub-step 0 places unit 5 and the ball near one end (y 6723 and 8003); sub-step 1
                // places them at y 22732 and 24012 and also sets element 52 to 2 on home units 7
                // and 8 (i + 5 for i 2 and 3).
                switch (subStage) {
                    case 0:
                        FieldState.placeAt(FieldState.players[0][5], FieldState.CENTRE_X, 6723, 0);
                        FieldState.ball[0] = FieldState.CENTRE_X;
                        GameState.targetX = FieldState.CENTRE_X;
                        FieldState.ball[1] = 8003;
                        GameState.targetY = 8003;
                        break;
                    case 1:
                        FieldState.placeAt(FieldState.players[0][5], FieldState.CENTRE_X, 22732, 0);
                        FieldState.ball[0] = FieldState.CENTRE_X;
                        GameState.targetX = FieldState.CENTRE_X;
                        FieldState.ball[1] = 24012;
                        GameState.targetY = 24012;
                        for (int i = 2; i < 4; i++) {
                            FieldState.players[0][i + 5][52] = 2;
                        }
                        break;
                }
                GameState.setState(9, 25, -1, -1);
                break;
            // Choice 6 sets no stageBase, because updateState returns -1 for it before any flag is
            // read.
            case 6:
                FieldState.placeAt(FieldState.players[0][9], 14359, FieldState.CENTRE_Y, 0);
                FieldState.selectUnit(FieldState.players[0][9], 0);
                break;
        }
    }

    /**
     * Zeroing the timer in state 5 makes the next updateState call take its timeout branch, where
     * it waits for MatchView.fadeState to reach 1 after the fade out started here, then calls
     * resetStage with the same choiceIndex and subStage.
     */
    public static void beginRetry() {
        timer = 0;
        state = 5;
        MatchView.boxState = 3;
        MatchView.setFade(false);
    }

    /**
     * With the timer at zero, the fade branch of updateState runs on the next poll; phase 2 is
     * moved to phase 3, the same phase that beginRetry sets.
     */
    public static void resetPendingTimer() {
        timer = 0;
        if (MatchView.boxState == 2) {
            MatchView.boxState = 3;
        }
    }

    /**
     * Maps an event type and kind for a bot to condition flags or a retry. Flags are set without
     * regard to the running stage, but isConditionSet only reads the current stageBase + subStage,
     * and every step change clears all of them.
     */
    public static void handleEvent(int type, int kind, Bot bot) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Types 0–7 have no break, so after this check they fall through into the kind 3
                // handling of type 8.
                if (kind == 2 && bot.target != null && !bot.flagEdge) {
                    if (!bot.state.isActive() || bot.state.mode != 0) {
                        conditionFlags[0] = true;
                    }
                }
            case 8:
                switch (kind) {
                    case 3:
                        if (bot.flagPass && bot.flagAim) {
                            if (bot.state.mode == 3) {
                                if (GameState.phase == 9) {
                                    if (bot.state.getStatus() == 2) {
                                        conditionFlags[11] = true;
                                    } else {
                                        beginRetry();
                                    }
                                }
                                // Flag 8 is set even after beginRetry; state 5 keeps updateState
                                // from treating it as success, and resetStage clears it.
                                conditionFlags[8] = true;
                                return;
                            }
                        } else if (bot.flagHold && bot.flagAim) {
                            // Only choice 4 judges this case: status 2 or 3 sets flag 9, and any
                            // other status restarts the step.
                            if (choiceIndex == 4) {
                                if (bot.state.getStatus() != 2 && bot.state.getStatus() != 3) {
                                    beginRetry();
                                    return;
                                } else {
                                    conditionFlags[9] = true;
                                    return;
                                }
                            }
                        } else if (bot.flagPass && !bot.flagAim) {
                            if (GameState.touchType == 2) {
                                conditionFlags[7] = true;
                            }

                            // Flag 11 can also come from here, when playState is 9, the last
                            // action was 28 and the ball owner has a scoring chance.
                            if (GameState.phase == 9
                                    && GameState.subPhase == 28
                                    && GameState.isScoringChance(GameState.ballOwner())) {
                                conditionFlags[11] = true;
                            }
                        }
                        break;
                }
                return;
            case 9:
                switch (kind) {
                    case 3:
                        if (bot.shotRequested) {
                            // passMode 2 sets flag 5 and mode 1 sets flag 6; in modes 0 and 3,
                            // status 2 sets both 12 and 4, covering two stages at once.
                            if (FieldState.passMode != 0 && FieldState.passMode != 3) {
                                if (FieldState.passMode == 2) {
                                    conditionFlags[5] = true;
                                } else if (FieldState.passMode == 1) {
                                    conditionFlags[6] = true;
                                }
                            } else if (bot.state.getStatus() == 2) {
                                conditionFlags[12] = true;
                                conditionFlags[4] = true;
                            }
                            if (FieldState.isReady()) {
                                conditionFlags[10] = true;
                                // The timer is set straight to two seconds here, whatever time is
                                // left.
                                timer = MainCanvas.frameRate * 2;
                            }
                        }
                        break;
                }
                return;
            case 10:
                // The target must be moving (element 3 or 4 nonzero), its element 28 must be 9,
                // touchType must be 2 and the second sub-step must be running; flag 1 is that step
                // of choice 0.
                if (kind == 2 && bot.target != null) {
                    if (bot.target[3] != 0 || bot.target[4] != 0) {
                        if (bot.target[28] == 9
                                && GameState.touchType == 2
                                && subStage == 1) {
                            conditionFlags[1] = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Restarts the step in every stage except 6, which has no success condition.
     */
    public static void abortIfNotStage6() {
        if (choiceIndex != 6) {
            beginRetry();
        }
    }

    /**
     * Only choice 1 restarts here, and only while the current step's flag is still clear.
     */
    public static void abortIfUnfinished() {
        if (choiceIndex == 1) {
            if (!isConditionSet()) {
                beginRetry();
            }
        }
    }

    public static boolean isConditionSet() {
        return conditionFlags[stageBase + subStage];
    }

    /**
     * Advances the stage machine by one poll and returns stageBase + subStage when the step index
     * is to be reported (on success or when a step starts), otherwise -1. Success is checked
     * before the state 0 and timeout branches, so a flag set during the wait wins over an expiring
     * timer.
     */
    public static int updateState() {
        if (choiceIndex == 6) {
            return -1;
        }
        if (GameState.phase == 2) {
            timer--;
            if (choiceIndex == 1) {
                // Choice 1 also fails a waiting step when, with no action timer and no success,
                // the selected unit has had element 28 at 9 while its element 56 reaches three
                // seconds of ticks.
                if (state == 1
                        && GameState.phaseTimer == 0
                        && !conditionFlags[stageBase + subStage]) {
                    if (FieldState.getSelected()[28] == 9) {
                        if (FieldState.getSelected()[56] >= MainCanvas.frameRate * 3) {
                            beginRetry();
                        }
                    }
                }
            }
        }
        // States 2 and 5 are excluded, so success is reported once and never during a retry. The
        // clamp makes the success pause last at most 2 s (15 s left becomes 2 s), and an overrun
        // timer gets 4 s; a timer between 0 and 2 s is kept.
        if (isConditionSet() && state != 2 && state != 5) {
            state = 2;
            if (timer > 2 * MainCanvas.frameRate) {
                timer = 2 * MainCanvas.frameRate;
            }
            if (timer < 0) {
                timer = 4 * MainCanvas.frameRate;
            }
            return stageBase + subStage;
        }
        // A fresh step is reported once, then the machine waits in state 1.
        if (state == 0) {
            MatchView.resetCommentaryKey();
            state = 1;
            return stageBase + subStage;
        }
        if (timer <= 0) {
            if (state == 2) {
                clearConditions();
                // Example: choice 2 has 3 steps, so when its third step completes subStage becomes
                // 3, choiceIndex becomes -1 and MainCanvas.setGameMode(7) runs.
                if (++subStage >= stepCounts[choiceIndex]) {
                    choiceIndex = -1;
                    MainCanvas.setGameMode(7);
                } else if (choiceIndex == 3 || choiceIndex == 0) {
                    state = 0;
                    timer = MainCanvas.frameRate * 20;
                } else {
                    resetPendingTimer();
                    state = 4;
                    MatchView.setFade(false);
                }
            } else if (state == 4 || state == 5) {
                if (state == 4) {
                    // Both checks run in the same call: fadeState 1 lays out the step and starts
                    // the fade in, and fadeState 2 returns to state 0 with a new 20-second timer.
                    if (MatchView.fadeState == 1) {
                        enterStage();
                        MatchView.setFade(true);
                    }
                    if (MatchView.fadeState == 2) {
                        state = 0;
                        timer = MainCanvas.frameRate * 20;
                    }
                } else if (state == 5) {
                    if (MatchView.fadeState == 1) {
                        resetStage(choiceIndex);
                        MatchView.setFade(true);
                    }
                    if (MatchView.fadeState == 2) {
                        state = 0;
                        timer = MainCanvas.frameRate * 20;
                    }
                }
            } else if (choiceIndex == 5) {
                state = 4;
                MatchView.setFade(false);
            } else {
                state = 0;
                timer = MainCanvas.frameRate * 20;
            }
        }
        return -1;
    }

    private static void clearConditions() {
        for (int i = 0; i < 13; i++) {
            conditionFlags[i] = false;
        }
    }

    /**
     * Returns six averages over players 1–10 of the team of the league: [0] from rating 5, [1]
     * rating 1 over forwards only, [2] rating 9, [3] rating 8 over defenders only, [4] rating 7 and
     * [5] rating 2. formation, the high nibble of byte 27 of the team record, selects the formation
     * used for the role checks.
     */
    private static int[] computeStatAverages(int league, int team) {
        // Example: league 2 reads the index at offset 9, and team 3 then the one at leagueTable + 13.
        int leagueTable = readInt((league << 2) + 1);
        int record = readInt(leagueTable + (team << 2) + 1);
        int formationByte = dataBlob[record + 27];
        int formation = (formationByte >> 4) & 0xF;
        int players = record + 30;
        int[] fields = new int[12];
        int[] counts = new int[6];
        int[] sums = new int[6];
        for (int j = 1; j < 11; j++) {
            int pos = players;
            // skip the variable-length records of the preceding players
            for (int i = 0; i < j; i++) {
                int l;
                // A record's length is the low nibble of its first byte (0 meaning 16), plus that
                // byte, plus 6 more; a nibble of 5 skips 12 bytes.
                if ((l = dataBlob[pos] & 0xF) == 0) {
                    l = 16;
                }
                l++;
                pos += l + 6;
            }
            int nameLength;
            if ((nameLength = dataBlob[pos] & 0xF) == 0) {
                nameLength = 16;
            }
            nameLength++;
            // Steps over player j's first byte and name bytes to reach the packed ratings.
            pos += nameLength;
            // ten 3-bit ratings packed into one int
            int packed = readInt(pos);
            int shift = 0;
            for (int i = 0; i < 10; i++) {
                fields[i] = (packed >> shift) & 7;
                // (v*7 + 4) / 7 equals v for v from 0 to 7, so v maps to (v + 3) × 10: 0 gives 30,
                // 5 gives 80, 7 gives 100; the clamp to 10–100 never changes these.
                fields[i] = (fields[i] * 7 + 4) / 7 + 3;
                fields[i] *= 10;
                fields[i] = MathUtil.max(fields[i], 10);
                fields[i] = MathUtil.min(fields[i], 100);
                // Rating 5 is scaled to 210% (80 becomes 168) and rating 6 to 40% (80 becomes 32).
                if (i == 5) {
                    fields[i] = (fields[i] * 210) / 100;
                } else if (i == 6) {
                    fields[i] = (fields[i] * 40) / 100;
                }
                shift += 3;
            }
            // Defenders and forwards feed only their own role average; every player feeds the
            // other four.
            if (MatchEvents.isDefender(formation, j)) {
                sums[3] += fields[8];
                counts[3]++;
            } else if (MatchEvents.isForward(formation, j)) {
                sums[1] += fields[1];
                counts[1]++;
            }
            sums[4] += fields[7];
            counts[4]++;
            sums[0] += fields[5];
            counts[0]++;
            sums[2] += fields[9];
            counts[2]++;
            sums[5] += fields[2];
            counts[5]++;
        }
        for (int j = 0; j < 6; j++) {
            sums[j] /= counts[j];
        }
        // Halving after the 210% scaling leaves sums[0] near 105% of the raw value: 80 becomes
        // 168, then 84.
        sums[0] >>= 1;
        return sums;
    }

    /**
     * Fills textCache[0][0..38] with empty buffers, which needs at least 39 slots, then formats
     * slots 24–38 with ids 410–425: 414 and 415 are skipped, and slots 26 and 27 both get 412.
     */
    private static void initSprites() {
        for (int i = 0; i < 39; i++) {
            textCache[0][i] = new TextBuffer("");
        }
        formatTextWidth(textCache[0][24], 410, 0);
        formatTextWidth(textCache[0][25], 411, 0);
        formatTextWidth(textCache[0][26], 412, 0);
        formatTextWidth(textCache[0][27], 412, 0);
        formatTextWidth(textCache[0][28], 413, 0);
        formatTextWidth(textCache[0][29], 416, 0);
        formatTextWidth(textCache[0][30], 417, 0);
        formatTextWidth(textCache[0][31], 418, 0);
        formatTextWidth(textCache[0][32], 419, 0);
        formatTextWidth(textCache[0][33], 420, 0);
        formatTextWidth(textCache[0][34], 421, 0);
        formatTextWidth(textCache[0][35], 422, 0);
        formatTextWidth(textCache[0][36], 423, 0);
        formatTextWidth(textCache[0][37], 424, 0);
        formatTextWidth(textCache[0][38], 425, 0);
    }

    /**
     * Each call rebuilds the shirt pixels from activeParams 0–3 and reloads both shirt sprites
     * from matchShirtData[0] and [1], even though only one slot's kit offset changed.
     */
    private static void toggleKitOffset(int slot) {
        if (kitOffsets[slot] != 0) {
            kitOffsets[slot] = 0;
        } else {
            kitOffsets[slot] = 4;
        }
        // A kit that clashes with the other side's is refused, as on entering the screen.
        if (hasConflict(readInt((activeParams[1] << 2) + readInt((activeParams[0] << 2) + 1) + 1),
                readInt((activeParams[3] << 2) + readInt((activeParams[2] << 2) + 1) + 1), kitOffsets[0], kitOffsets[1])) {
            kitOffsets[slot] = 4 - kitOffsets[slot];
            return;
        }
        buildShirtPixels(
                activeParams[0],
                activeParams[1],
                activeParams[2],
                activeParams[3],
                true,
                true,
                false);
        imageCache[0] = Sprite.load("/mshirt.png", matchShirtData[0], 0, 17, 1, false);
        imageCache[1] = Sprite.load("/mshirt.png", matchShirtData[1], 0, 17, 1, false);
    }

    /**
     * Recolours the palette of the big font PNG with a team colour and stores the decoded image as
     * frame [2][0] of the imageCache entry selected by scriptData[chunkEnd].
     */
    private static void buildBigFontImage() {
        imageCache[(scriptData[chunkEnd] & 255)].images[2][0] = null;
        int l = 0;
        int colourOffset = 20;
        int fontLen = Resources.getSize("/bigfont.png");
        byte[] rgb = new byte[3];
        byte[] fontData = Resources.readAll("/bigfont.png");
        // Locates the team record through gameVars 241 and 242, using two index lookups.
        int teamEntry = readInt((gameVars[241] << 2) + readInt((gameVars[242] << 2) + 1) + 1);
        int k = dataBlob[teamEntry + 20];
        k = k >> 6 & 3;
        byte colourCode = dataBlob[(dataBlob[0] << 2) + 1 + 3 + ((dataBlob[teamEntry + 20] & 0x3f) << 2)];
        byte secondCode = dataBlob[(dataBlob[0] << 2) + 1 + 3 + ((dataBlob[teamEntry + 21] & 0x3f) << 2)];
        // k holds the top two bits of byte 20. When k is 1, a first table entry of 1, or of 0
        // while the second is not 1, switches the source to the second colour at byte 21.
        if (k == 1) {
            if (colourCode == 0) {
                if (secondCode != 1) {
                    colourCode = secondCode;
                    colourOffset = 21;
                }
            } else if (colourCode == 1) {
                colourCode = secondCode;
                colourOffset = 21;
            }
        }
        k = readInt((dataBlob[0] << 2) + 1 + ((dataBlob[teamEntry + colourOffset] & 0x3f) << 2));
        k = k & 0xffffff;
        for (int c = 0; c < 3; c++) {
            // The shift -((c - 2) << 3) gives 16, 8 and 0, so rgb holds red, green and blue;
            // table entry 8 adds 40 to each channel, which wraps past 255 in byte arithmetic.
            rgb[c] = (byte) (k >> -(c - 2 << 3));
            if (colourCode == 8) {
                rgb[c] += 40;
            }
        }
        k = blend(rgb[0] & 255, rgb[1] & 255, rgb[2] & 255);
        // A blend result above 190 marks a light colour, and l then turns on the darkening and
        // inversion below.
        if (k > 190) {
            l = 1;
        }
        for (int c = 0; c < 3; c++) {
            // Lifts each channel about 40% of the way to 255: red 100 gives (155 << 8) / 128 =
            // 310, then 310 × 52 >> 8 = 62, so red becomes 162.
            byte lift = (byte) ((MathUtil.min((255 - (rgb[c] & 255) << 8) / 128 * 52 >> 8, 255)));
            rgb[c] += lift;
        }
        // recolour the PNG palette entries, then rewrite the palette chunk's CRC
        int pos = Sprite.findPalette(fontData, fontLen);
        // fontData[pos - 5] is the low byte of the PNG chunk length that precedes the 4-byte chunk
        // type, so entryCount is the palette entry count (length / 3).
        int entryCount = (fontData[pos - 5] & 255) / 3;
        if (l != 0) {
            darkenColor(rgb);
        }
        int entry;
        for (entry = 0; entry < entryCount - 1; entry++) {
            // Entries whose first byte is at most 128 take the colour, and brighter ones are
            // stretched from the colour upward. With a channel of 162, k = 186, so an entry of 255
            // becomes ((127 × 186) >> 8) + 162 = 254.
            if ((fontData[pos] & 255) <= 128) {
                for (int c = 0; c < 3; c++) {
                    fontData[pos + c] = rgb[c];
                }
            } else {
                for (int c = 0; c < 3; c++) {
                    k = (255 - (rgb[c] & 255) << 8) / 128;
                    fontData[pos + c] = (byte) (((fontData[pos + c] & 255) - 128) * k >> 8);
                    fontData[pos + c] += rgb[c];
                    if (l != 0) {
                        fontData[pos + c] = (byte) (255 - (fontData[pos + c] & 255));
                    }
                }
            }
            pos += 3;
        }
        // The last palette entry is never recoloured, only inverted for light colours.
        if (l != 0) {
            for (entry = 0; entry < 3; entry++) {
                fontData[pos + entry] = (byte) (255 - (fontData[pos + entry] & 255));
            }
        }
        // Offset 41 is where palette data starts when the 8-byte PNG signature and the 25-byte
        // IHDR chunk precede the PLTE length and type; the CRC is written big-endian right after
        // the entryCount × 3 palette bytes.
        l = Sprite.crc(fontData, 41);
        fontData[41 + entryCount * 3] = (byte) (l >>> 24);
        fontData[41 + entryCount * 3 + 1] = (byte) (l >> 16);
        fontData[41 + entryCount * 3 + 2] = (byte) (l >> 8);
        fontData[41 + entryCount * 3 + 3] = (byte) l;
        imageCache[(scriptData[chunkEnd] & 255)].images[2][0] =
                Image.createImage(fontData, 0, fontLen);
    }

    /**
     * Each of the 18 values gets a magnitude from nextRandom() % 6 and a random sign. With
     * matchActive, the difference in counter 6 between the human and opponent teams is added and
     * the result is clamped to −5..5: 3 with a gap of 4 gives 5, and −2 with a gap of −6 gives −5.
     */
    public static void randomizeOffsets() {
        for (int i = 0; i < 18; i++) {
            int value = MathUtil.nextRandom() % 6;
            if ((MathUtil.nextRandom() & 1) == 0) {
                value = -value;
            }
            if (matchActive) {
                int gap =
                        FieldState.counters[GameState.userSide()][6]
                                - FieldState.counters[GameState.opponentSide()][6];
                value =
                        MathUtil.max(
                                MathUtil.min(value + gap, 5), -5);
            }
            formValues[i] = value;
        }
    }

    /**
     * Returns the average of activeParams[index + 33] and a role block: +44 for forwards, +66 for
     * defenders, +55 for midfielders, and +55 alone for any other slot. As a side effect it writes
     * the role's fixed colour into activeParams[157], which callers can read after the call.
     */
    private static int getRoleRating(int index, int formation) {
        int rating = 0;
        if (activeParams[144] == 0) {
            if (MatchEvents.isForward(formation, index)) {
                rating = (activeParams[index + 33] + activeParams[index + 44]) / 2;
                activeParams[157] = 15478582;
            } else if (MatchEvents.isDefender(formation, index)) {
                rating = (activeParams[index + 33] + activeParams[index + 66]) / 2;
                activeParams[157] = 1094478;
            } else if (MatchEvents.isMidfielder(formation, index)) {
                rating = (activeParams[index + 33] + activeParams[index + 55]) / 2;
                activeParams[157] = 2663930;
            } else {
                rating = activeParams[index + 55];
                activeParams[157] = 12355349;
            }
        } else {
            // With activeParams[144] set, the role comes from the slot code at index + 146: 0 as
            // the last case above, 1–5 defender, 6–10 and 14 midfielder, 11–13 and 15–17 forward.
            // Any other code returns 0 and leaves 157 unchanged.
            switch (activeParams[index + 146]) {
                case 0:
                    rating = activeParams[index + 55];
                    activeParams[157] = 12355349;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    rating = (activeParams[index + 33] + activeParams[index + 66]) / 2;
                    activeParams[157] = 1094478;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 14:
                    rating = (activeParams[index + 33] + activeParams[index + 55]) / 2;
                    activeParams[157] = 2663930;
                    break;
                case 11:
                case 12:
                case 13:
                case 15:
                case 16:
                case 17:
                    rating = (activeParams[index + 33] + activeParams[index + 44]) / 2;
                    activeParams[157] = 15478582;
                    break;
            }
        }
        return rating;
    }

    /**
     * Copies element 79 of each of the human team's 18 units; fatigueLevels must already hold at
     * least 18 entries.
     */
    public static void captureUnitLevels() {
        int team = GameState.userSide();
        for (int i = 0; i < 18; i++) {
            fatigueLevels[i] = FieldState.players[team][i][79];
        }
    }

    /**
     * Fills rows 0 and 1 with the entries of squads group × 2 and group × 2 + 1; for example,
     * group 3, k 1, j 5 gives (5 << 4) | 7 = 87.
     */
    private static void buildSlotOrder(int group) {
        for (int k = 0; k < 2; k++) {
            int idx = readInt(((group << 1) + k << 2) + 1);
            byte len = dataBlob[idx];
            for (int j = 0; j < len; j++) {
                promotionTable[k][j] = (j << 4) | ((group << 1) + k);
            }
        }
    }

    /**
     * Exchanges three players between the paired squads in promotionTable. When playerState[2] is
     * 1, three distinct home entries rated under 40 swap with the away slots listed first in
     * tableOrder; otherwise three distinct away entries rated 55 or more swap with the home slots
     * listed last in tableOrder.
     */
    private static void shuffleSlots() {
        // -1 marks a pick not yet made, so the distinctness checks below do not block index 0.
        int[] src = {-1, -1, -1};
        int[] dst = {-1, -1, -1};
        int j = findSlot(playerState[1], playerState[0]);
        // Rounding down to an even index gives the pair: playerState[1] of 5 selects league 4 as
        // home and 5 as away.
        int league = playerState[1] / 2 << 1;
        int idxHome = readInt((league << 2) + 1);
        int lenHome = dataBlob[idxHome];
        league = (playerState[1] / 2 << 1) + 1;
        int idxAway = readInt((league << 2) + 1);
        int lenAway = dataBlob[idxAway];
        // Slot 20 is restored at the end, because loadTeamNames refills textCache[0] during the
        // sort.
        TextBuffer saved = textCache[0][20].duplicate();
        int k = 0;
        if (playerState[2] == 1) {
            for (int i = 0; i < 3; i++) {
                boolean redraw = true;
                while (redraw) {
                    // Draws an index from the low 8 bits modulo the league length, and keeps
                    // drawing until an entry passes the rating test and is not already chosen.
                    k = (MathUtil.nextRandom() & 255) % lenHome;
                    if (getRelativeRating(
                                    promotionTable[0][k] & 15, promotionTable[0][k] >> 4, 0)
                            < 40) {
                        redraw = false;
                        for (int c = 0; c < 3; c++) {
                            if (k == src[c]) {
                                redraw = true;
                            }
                        }
                    }
                }
                src[i] = k;
                dst[i] = tableOrder[i];
            }
        } else {
            for (int i = 0; i < 3; i++) {
                boolean redraw = true;
                while (redraw) {
                    k = (MathUtil.nextRandom() & 255) % lenAway;
                    if (getRelativeRating(
                                    promotionTable[1][k] & 15, promotionTable[1][k] >> 4, 1)
                            >= 55) {
                        redraw = false;
                        for (int c = 0; c < 3; c++) {
                            if (k == dst[c]) {
                                redraw = true;
                            }
                        }
                    }
                }
                dst[i] = k;
                src[i] = tableOrder[lenHome - 1 - i];
            }
        }
        for (int i = 0; i < 3; i++) {
            int off = promotionTable[0][src[i]];
            promotionTable[0][src[i]] = promotionTable[1][dst[i]];
            promotionTable[1][dst[i]] = off;
            // j is the slot returned by findSlot; when it moves to the other league, playerState[2]
            // flips side and playerState[3] takes that league's length.
            if (j == src[i] && playerState[2] == 0) {
                playerState[2] = 1;
                playerState[3] = lenAway;
            } else if (j == dst[i] && playerState[2] == 1) {
                playerState[2] = 0;
                playerState[3] = lenHome;
            }
        }
        // re-sort both squads by name, keeping the slot table in step
        for (int i = 0; i < 2; i++) {
            league = (playerState[1] / 2 << 1) + i;
            idxHome = readInt((league << 2) + 1);
            lenHome = dataBlob[idxHome];
            loadTeamNames(0, i, true);
            boolean done;
            // Passes repeat until one makes no swap; textCache[1][0] is the temporary for swapping
            // the duplicated name buffers.
            do {
                done = true;
                for (int entry = 0; entry < lenHome - 1; entry++) {
                    if (textCache[0][entry].compareTo(textCache[0][entry + 1]) > 0) {
                        textCache[1][0] = textCache[0][entry].duplicate();
                        textCache[0][entry] = textCache[0][entry + 1].duplicate();
                        textCache[0][entry + 1] = textCache[1][0].duplicate();
                        int swap = promotionTable[i][entry];
                        promotionTable[i][entry] = promotionTable[i][entry + 1];
                        promotionTable[i][entry + 1] = swap;
                        done = false;
                    }
                }
            } while (!done);
        }
        textCache[0][20] = saved.duplicate();
    }

    /**
     * Puts back the start values of the menu state that the first menu load reads.
     */
    private static void clearState() {
        hintPair = new int[2];
        scrollers = new int[10];
        elementBoxes = new int[8];
        // Starting both caches at -1 makes the first drawSprite call always set a palette.
        curTile = -1;
        curPalette = -1;
        dirty = false;
        blankText = new TextBuffer();
        vibrationValue = -1;
        matchActive = false;
        initialized = false;
    }

    /**
     * Reads the sprite count at dataPos, one byte, the way readDataByte does.
     */
    private static int readCount() {
        return readDataByte();
    }

    /**
     * Starts the menu player animation that drawElement runs on figureLayers at frame 0.
     */
    private static void initAnimFrames() {
        frame = 0;
        lastFrameTime = (int) System.currentTimeMillis();
    }

    /**
     * Fills entrantNames with the names of the saveData[4] entrants in assigned, as rebuildCellTexts
     * does for the bracket rows, so initTournament can shuffle them with their codes.
     */
    private static void buildEntrySprites() {
        for (int n = 0; n < saveData[4]; n++) {
            int slot = assigned[n] & 0xff;
            int code = assigned[n] >> 8;
            if (code == 10) {
                resolveText(textCache[1][5], 229, slot);
            } else {
                readNameInto(1, readInt((slot << 2) + readInt((code << 2) + 1) + 1), 5);
            }
            entrantNames[n] = textCache[1][5].duplicate();
        }
    }

    /**
     * Stores the user's squad order, boardOrder[0], where the game mode keeps it: playerState[5..22]
     * in mode 1 and saveData[5..22] in mode 5.
     */
    private static void copySquadData(boolean store) {
        for (int slot = 0; slot < 18; slot++) {
            if (gameMode == 1) {
                playerState[slot + 5] = boardOrder[0][slot];
            } else if (gameMode == 5) {
                saveData[slot + 5] = (byte) boardOrder[0][slot];
            }
        }
    }

    /**
     * Kit colours of the pre-match screen (prepareScreen case 45); buildShirtPixels has already
     * built the shirt bytes, so nothing more is set here yet.
     */
    private static void applyKitColors(int side, int teamRecord, int slot) {
    }

    /**
     * Result of a finished match (prepareScreen, in-match menu): the favourite team's record
     * (runState(3, 1) clears dirty on the way back); a season returns to its round results, a cup
     * to its round results.
     */
    private static void saveResult() {
        if (dirty) {
            recordSeasonStats();
        }
        if (gameMode == 1 && subMode == 1) {
            recordSeasonRecords();
            pendingScreen = 26;
        } else if (gameMode == 5) {
            pendingScreen = 27;
        }
    }

    /**
     * In-match menu actions 4 and 5; left to the match work.
     */
    private static void suspendMatch() {
    }

    /**
     * Career club change in phase 1 (handleKey action 34): the trial opponents are drawn again,
     * so none of them is the new club.
     */
    private static void rebuildSeason() {
        randomizeSlots();
    }

    /**
     * A career in its knockout phase (playerState[207] 2) reads its bracket back from
     * beaprocupdatarms, which the phase's start saved (saveState).
     */
    private static void resumeProCareer() {
        loadState();
    }

    /**
     * New season step before initSeasonData (advanceRound): the final table in tableOrder, then
     * three teams change divisions each way.
     */
    private static void prepareRound() {
        sortLeagueTable();
        shuffleSlots();
    }
}
