/*
 * Holds the menu system's shared state as static fields and loads and frees it in stages. init
 * reads the text header, the saved settings and the language, then builds the long-lived text
 * buffers, fonts and tables. handleCommand is called with step values 0 to 6 to load one menu:
 * step 0 records the menu state that every later step reads, and steps 2 to 6 allocate the script,
 * sprites, team data, working buffers and the off-screen image. unload writes the settings back
 * for menu states 1 and 3 and nulls what those steps allocated, so the next load starts from
 * scratch. createMenuImage builds a cached title image from scriptData and imageCache, so it needs
 * a loaded script; releaseMenuImage drops it.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ActionQueue {
    private static int[][] pairGrid = new int[2][6];
    private static int[] pairTotals = new int[2];
    private static int[] rowValues = new int[6];
    private static int[] playerState;
    private static boolean overlayShown = false;
    private static Image backgroundImage;
    private static Graphics graphics;
    private static Random random;
    public static int currentLevel = -1;
    private static int loadedLevel = -1;
    private static int lastState = 0;
    public static int redrawFlag;
    public static int menuState;
    private static int selectedRow = -1;
    private static StringBuffer textBuffer;
    private static StringBuffer nameBuffer;
    private static byte[] scriptData;
    private static int headerOffset;
    private static int scriptPos;
    private static int scriptEnd;
    private static int menuItemCount;
    private static int dataPos;
    private static int itemBase;
    private static byte[] byteBuffer;
    private static int[][] rectTable = new int[8][4];
    private static int rectCount;
    public static int[] teamScores = new int[2];
    private static Graphics drawGraphics;
    private static Sprite[] imageCache;
    private static byte[] digitBuffer;
    private static TextBuffer currentLabel;
    private static int currentState;
    public static int pendingAction = 0;
    private static int[] tabOffsets = new int[7];
    private static int[] fieldX = new int[6];
    private static int[] fieldY = new int[6];
    private static int[] fieldState = new int[6];
    private static int fieldCursor = 0;
    public static int[] squadSlots = new int[18];
    public static boolean squadChanged = false;
    public static MoreGamesScreen menuCanvas;
    private static short[] shortTable;
    private static int tableIndex;
    private static int tableStart;
    private static int tableEnd;
    public static int[] gameVars;
    public static int[] activeParams;
    private static byte[] flags;
    private static int flagCount;
    private static int flagIndex;
    private static boolean secondaryActive;
    private static int cmdState;
    private static int cmdArg;
    public static int currentScreen;
    public static int previousScreen;
    private static int[] screenStack = new int[10];
    private static int[] cursorStack = new int[8];
    private static boolean stackLocked = false;
    private static Image backgroundImage2;
    private static int progressOffset;
    private static Font[] fonts;
    public static int pendingScreen;
    public static int curTile = -1;
    private static int curPalette = -1;
    public static TextBuffer longText = new TextBuffer(500, 0);
    public static TextBuffer[][] textCache;
    private static TextBuffer digitText;
    private static TextBuffer[] nameTexts = new TextBuffer[2];
    private static TextBuffer currentTeam;
    public static TextBuffer[] homeNames = new TextBuffer[2];
    public static TextBuffer[] awayNames = new TextBuffer[2];
    private static TextBuffer background;
    public static int[] slotFlags;
    private static boolean namesLoaded = false;
    public static TextBuffer blankText = new TextBuffer();
    private static String myCupTitle = "\u041c\u041e\u0419 \u041a\u0423\u0411\u041e\u041a";
    private static String professionalTitle = "\u041f\u0420!E\u0424\u0415\u0421\u0421\u0418\u041e\u041d\u0410\u041b";
    private static byte[] dataBlob;
    private static byte[][] pairings;
    private static int[][] colorTable;
    public static int[] outlineColors;
    private static byte[][] fixtureRounds;
    private static byte[] fixtureOrder;
    private static int[][] blockCache;
    public static boolean cupMode;
    private static byte selectedIndex = -1;
    private static int[] counters = {0, 0, 0};
    private static Sprite[] extraSprites;
    private static int[] pairOffsets = new int[2];
    public static int boardX;
    public static int boardY;
    private static int boardWidth;
    public static int cellWidth;
    public static int cellHeight;
    public static int pieceX;
    public static int pieceY;
    public static int pieceType;
    public static int pieceRotation;
    private static int dropTimer;
    private static int dropDelay;
    private static int linesCleared;
    private static int levelLines;
    public static boolean gameOver = false;
    protected static int scoreValue;
    protected static int highScore;
    public static int nextPiece;
    public static int heldPiece;
    protected static int comboCount;
    public static boolean[] menuOptions = new boolean[13];
    private static final int[] columnSpans = {2, 2, 3, 2, 2, 2};
    public static TextBuffer[][] cellGrid;
    private static boolean gridDirty;
    private static byte[] pointSteps = {2, 3, 5};
    private static byte[] blockSizes = {8, 16, 32};
    public static int[] fatigueLevels;
    private static int rowCount;
    private static int colCount;
    private static short[][] layoutTable;
    private static boolean dragging = false;
    private static boolean dropped = false;
    private static int dragIndex = 0;
    private static int[] dragCells;
    private static int dragCount = 0;
    private static boolean swapPending = false;
    private static boolean swapDone = false;
    private static int[][] rowSlots = new int[2][24];
    private static byte[] slotKinds = new byte[24];
    private static TextBuffer helpText = new TextBuffer();
    private static int helpLine;
    private static byte[] keyBuffer;
    private static int keyCount;
    private static int playerSpriteHeight;
    private static int[] palette1;
    private static int[] palette2;
    private static Sprite[] animFrames;
    private static int animTick;
    private static int animOffset;
    private static int animSpeed;
    private static int animSteps;
    private static int frameCounter3;
    private static byte[][] lineBytes;
    private static byte[] charWidths;
    public static int resultCode;
    public static TextBuffer statusText;
    private static int statusTimer;
    private static TextBuffer[] cellTexts;
    private static int[] cellColors;
    private static int tableX;
    private static int tableY;
    private static int tableWidth;
    private static int tableHeight;
    private static int tableRows;
    private static int tableCols;
    private static int tableTop;
    private static int tableScroll;
    private static int tableSelection;
    private static int[][] standings;
    public static int[][] boardOrder;
    private static int[][] results;
    public static int[] homeGoals;
    public static int[] awayGoals;
    public static int roundIndex;
    private static TextBuffer[] homeLabels;
    private static TextBuffer[] awayLabels;
    private static int[][] fixtureTable;
    private static boolean[] playedFlags;
    private static Image backgroundImage3;
    private static Image backgroundImage22;

    static {
        String[] names = {"spr", "monyhn", "tetris"};
        // Sets the animation defaults. frameCounter3 starts at 4 and later becomes the frame count
        // of the fifth player sprite built in handleCommand step 4.
        ActionQueue.keyBuffer = new byte[16];
        ActionQueue.keyCount = 0;
        ActionQueue.animOffset = 0;
        ActionQueue.animSpeed = 10;
        ActionQueue.animSteps = 8;
        ActionQueue.frameCounter3 = 4;
        ActionQueue.lineBytes = new byte[32][8];
        ActionQueue.charWidths = new byte[47];
        ActionQueue.cellColors = new int[32];
    }

    /**
     * Builds backgroundImage2 only when it is null, so repeated calls reuse one image until
     * releaseMenuImage clears it. It measures text entry 5 of the current language, sizes the
     * image to fit, fills it with one colour and draws the text inside a one-pixel border. Any
     * exception, such as a failed image allocation, sets failed, and the loop runs the whole build
     * again until it completes.
     */
    public static void createMenuImage() {
        boolean failed;

        // Retries until creating the title image succeeds.
        do {
            failed = false;

            try {
                if (ActionQueue.backgroundImage2 == null) {
                    // Fills blankText with text entry 5 for currentLevel, which init sets to the
                    // chosen language index.
                    TextTable.getText(ActionQueue.currentLevel, 5, ActionQueue.blankText);
                    // The value from measureSprite(1) is kept in progressOffset and sets the image
                    // height, which is that value plus 2.
                    ActionQueue.progressOffset = measureSprite(1);
                    TextBuffer lc = ActionQueue.blankText;
                    int length = ActionQueue.blankText.length();

                    ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.dataPos + 6] & 255].getImage(0);
                    // Resets curTile to -1, the same value that init and handleCommand step 0 use.
                    ActionQueue.curTile = -1;
                    int width = TextTable.textWidth(lc, 0, length);
                    // Adds 2 to both sides so the text, drawn at offset 1,1, has a one-pixel
                    // margin all round; for example, a text width of 60 and a progressOffset of 12
                    // give a 62 by 14 image.
                    ActionQueue.backgroundImage2 = Image.createImage(width + 2, ActionQueue.progressOffset + 2);
                    // Collects garbage right after the allocation to get back memory before
                    // drawing.
                    System.gc();
                    Graphics d_21 = ActionQueue.backgroundImage2.getGraphics();

                    // The clip and the fill cover the whole new image, so no part of it keeps the
                    // initial pixels.
                    d_21.setClip(0, 0, width + 2, ActionQueue.progressOffset + 2);
                    d_21.setColor(2444922);
                    d_21.fillRect(0, 0, width + 2, ActionQueue.progressOffset + 2);
                    drawText(d_21, 1, 1, 1, ActionQueue.blankText, 0, ActionQueue.blankText.length(), 1, 255, 4);
                }
            } catch (Exception e) {
                failed = true;
            }
        } while (failed);

    }

    /**
     * With the reference cleared, the next createMenuImage call builds the image again, for
     * example after the language changes.
     */
    public static void releaseMenuImage() {
        ActionQueue.backgroundImage2 = null;
    }

    /**
     * Runs once before any menu loads. It resets the level fields, creates the canvas and the
     * empty layout tables, then loads the header, the saved settings and the language inside one
     * try block. A failure there is swallowed, so the buffers and arrays after it are always
     * built.
     */
    public static void init(Config lm) {
        ActionQueue.random = new Random();
        ActionQueue.textBuffer = new StringBuffer(32);
        ActionQueue.nameBuffer = new StringBuffer(32);
        ActionQueue.pendingScreen = -1;
        ActionQueue.currentLevel = -1;
        ActionQueue.loadedLevel = -1;
        // The canvas is 176 by 220, the same size as the off-screen image that handleCommand step
        // 6 creates.
        ActionQueue.menuCanvas = new MoreGamesScreen(176, 220);
        // Eleven tables of 144 shorts, read as 24 rows by 6 columns by the index row * 6 + column
        // in the loop below.
        ActionQueue.layoutTable = new short[11][144];

        for (int table = 0; table < 11; ++table) {
            for (int row = 0; row < 24; ++row) {
                for (int column = 0; column < 6; ++column) {
                    ActionQueue.layoutTable[table][row * 6 + column] = 0;
                }
            }
        }

        clearState();

        try {
            TextTable.bind(Config.instance);
            byte[] header = Resources.readBytes("/hdr");
            TextTable.loadHeader(header);
            // gameVars has to exist before loadSettings runs, because the saved values are read
            // into it.
            ActionQueue.gameVars = new int[256];
            ActionQueue.menuState = 2;
            int language;
            // A return of 0 from loadSettings is taken as success, and the language then comes
            // from gameVars[2]; any other result passes -1 to checkLanguage.
            if (loadSettings(1) == 0) {
                language = ActionQueue.gameVars[2];
            } else {
                language = -1;
            }

            ActionQueue.menuState = 2;
            int checked;
            // A negative result from checkLanguage holds a fallback index as -1 - index; for
            // example -3 gives language 2, and Config.languageReset is set to 1.
            if ((checked = TextTable.checkLanguage(language)) < 0) {
                ActionQueue.currentLevel = checked = -1 - checked;
                Config.languageReset = 1;
            }

            // currentLevel and loadedLevel both hold the language index that is in use.
            ActionQueue.currentLevel = checked;
            ActionQueue.loadedLevel = checked;
            TextTable.setLanguage(checked);
            TextTable.loadGroup(2);
            // Loads text entry 6 of that language into helpText.
            TextTable.getText(checked, 6, ActionQueue.helpText);
        } catch (Exception e) {
        }

        // Each buffer is created with the exact length of the text it starts with: 3 digits, 20
        // spaces, 6 spaces per name and the 6-character " 00:00".
        ActionQueue.digitText = new TextBuffer(3, 1);
        ActionQueue.digitText.append("000");
        ActionQueue.background = new TextBuffer(20, 0);
        ActionQueue.background.append("                    ");

        for (int index = 0; index < 2; ++index) {
            ActionQueue.nameTexts[index] = new TextBuffer(6, 0);

            for (int letter = 0; letter < 6; ++letter) {
                ActionQueue.nameTexts[index].append(" ");
            }
        }

        ActionQueue.currentTeam = new TextBuffer(6, 1);
        ActionQueue.currentTeam.append(" 00:00");
        ActionQueue.cellGrid = new TextBuffer[2][18];
        ActionQueue.fonts = new Font[3];
        // These are standard MIDP font constants: face 64 is proportional, style 1 is bold, style
        // 0 is plain, size 0 is medium and size 8 is small.
        ActionQueue.fonts[0] = Font.getFont(64, 1, 0);
        ActionQueue.fonts[1] = Font.getFont(64, 0, 8);
        ActionQueue.fonts[2] = Font.getFont(64, 0, 8);
        new TextBuffer();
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
        ActionQueue.cellTexts = new TextBuffer[32];

        for (int index = 0; index < 32; ++index) {
            ActionQueue.cellTexts[index] = new TextBuffer();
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
        ActionQueue.backgroundImage3 = Resources.loadImage("/stippleblock.png");
        ActionQueue.backgroundImage22 = Resources.loadImage("/stippleblock2.png");
    }

    /**
     * Runs one stage of a menu load, chosen by step. newState is read by steps 0, 3, 4 and 5, and
     * slot only by step 5. Steps 1 to 5 read menuState and scriptData, so step 0 has to come first
     * and step 2 before steps 3 and 5. Any exception ends the current step, sets Config.errorFlag
     * to 1 and returns.
     */
    public static void handleCommand(int newState, int step, int slot) {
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
                        TextTable.loadGroup(3);
                    } else if (state == 2) {
                        TextTable.loadGroup(4);
                    }

                    if (state == 3) {
                        TextTable.loadGroup(5);
                    }
                    break;
                }
                case 2: {
                    // Loads the menu script and the sprites it lists.
                    ActionQueue.digitBuffer = new byte[128];
                    ActionQueue.shortTable = new short[150];
                    ActionQueue.activeParams = new int[256];
                    ActionQueue.flags = new byte[256];
                    ActionQueue.textBuffer.setLength(0);
                    // Writes the two decimal digits of menuState into positions 5 and 6 of the
                    // template; for example, state 3 gives "/menu03.bin". Only states 0 to 99
                    // produce a valid name.
                    ActionQueue.textBuffer.insert(0, "/menu00.bin");
                    ActionQueue.textBuffer.setCharAt(5, (char) (48 + ActionQueue.menuState / 10));
                    ActionQueue.textBuffer.setCharAt(6, (char) (48 + ActionQueue.menuState % 10));
                    ActionQueue.scriptData = Resources.readBytes(ActionQueue.textBuffer.toString());
                    // headerOffset is a little-endian 16-bit value from bytes 12 and 13; for
                    // example, bytes 0x34 and 0x01 give 0x0134, which is 308.
                    ActionQueue.headerOffset = ActionQueue.scriptData[12] & 255 | (ActionQueue.scriptData[13] & 255) << 8;
                    // Each of the count sprite entries is three strings: the sprite name, an
                    // optional raw-data file name and a third string that is read only to move
                    // past it.
                    int count = readCount();
                    ActionQueue.imageCache = new Sprite[count];

                    for (int index = 0; index < count; ++index) {
                        readString(ActionQueue.textBuffer);
                        readString(ActionQueue.nameBuffer);
                        // An empty sprite name leaves that imageCache slot null, and unload skips
                        // null slots.
                        if (ActionQueue.textBuffer.length() > 0) {
                            if (ActionQueue.nameBuffer.length() > 0) {
                                byte[] data = Resources.readBytes(ActionQueue.nameBuffer.toString());
                                // Reads a little-endian frame stride from bytes 4 and 5 and counts
                                // the frames after the 8-byte header. For example, a 287-byte file
                                // with stride 93 gives (287 - 8) / 93 = 3 frames, and 93 / 3 = 31
                                // is passed on, the same 31 and 93 that step 4 uses.
                                int stride = data[4] & 255 | (data[5] & 255) << 8;
                                int frameCount = (data.length - 8) / stride;

                                ActionQueue.imageCache[index] = Sprite.fromData(ActionQueue.textBuffer.toString(), data, 8, stride / 3, frameCount, true);
                                // Collects garbage after each sprite so the raw file bytes can be
                                // freed before the next one is read.
                                System.gc();
                            } else {
                                ActionQueue.imageCache[index] = Sprite.load(ActionQueue.textBuffer.toString());
                            }
                        }

                        readString(ActionQueue.textBuffer);
                    }

                    System.gc();
                    break;
                }
                case 3: {
                    // Only menu state 1 sets up the more-games canvas.
                    if (newState != 1) {
                        break;
                    }

                    byte[] moreGames = Resources.readBytes("/moregames");
                    Screen canvas = ActionQueue.menuCanvas;
                    // dataPos comes from the little-endian 16-bit value at bytes 8 and 9. The
                    // bytes at dataPos and dataPos + 6 are sprite indexes into imageCache, and
                    // createMenuImage reads dataPos + 6 as well.
                    ActionQueue.dataPos = ActionQueue.scriptData[8] & 255 | (ActionQueue.scriptData[9] & 255) << 8;
                    Object[] images = new Object[5];

                    // Images 0, 3 and 4 come from the sprite at dataPos, and images 1 and 2 are
                    // frames 0 and 1 of the sprite at dataPos + 6.
                    images[0] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.dataPos] & 255].getImage(0);
                    images[1] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.dataPos + 6] & 255].getImage(0);
                    images[2] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.dataPos + 6] & 255].getImage(1);
                    images[3] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.dataPos] & 255].getImage(0);
                    images[4] = ActionQueue.imageCache[ActionQueue.scriptData[ActionQueue.dataPos] & 255].getImage(1);
                    canvas.setImages(images);

                    ActionQueue.menuCanvas.setData(moreGames);
                    break;
                }
                case 4: {
                    if (newState == 1) {
                        // Uses the record-store copy of the team data when one exists, and falls
                        // back to the bundled /tdata.bin when readRecord returns null.
                        if ((ActionQueue.dataBlob = Resources.readRecord("livetdata.rms")) == null) {
                            ActionQueue.dataBlob = Resources.readBytes("/tdata.bin");
                        }

                        // Runs before any kitPalette call below.
                        MatchView.prepareKitColors();
                        ActionQueue.palette1 = new int[]{16766881, 9002575, 12884600, 10859450};
                        ActionQueue.palette2 = new int[]{15654246, 7820353, 2236962, 12679976};
                        ActionQueue.animFrames = new Sprite[5];
                        // colors holds the kit colour slots passed to kitPalette. Each sprite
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
                        byte[] first = MatchView.kitPalette(colors);
                        System.arraycopy(first, 0, frames, 0, 93);
                        ActionQueue.animFrames[0] = Sprite.fromData(prefix + "_pg00.spr", frames, 0, 31, 2, false);
                        colors[5] = ActionQueue.palette1[0];
                        byte[] part0 = MatchView.kitPalette(colors);
                        colors[5] = ActionQueue.palette1[1];
                        byte[] part1 = MatchView.kitPalette(colors);
                        colors[5] = ActionQueue.palette1[2];
                        byte[] part2 = MatchView.kitPalette(colors);
                        // The three copies write to separate 93-byte regions, so the order of the
                        // calls does not change the result: part0, part1 and part2 at offsets 0,
                        // 93 and 186.
                        System.arraycopy(part2, 0, frames, 186, 93);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        ActionQueue.animFrames[1] = Sprite.fromData(prefix + "_pg01.spr", frames, 0, 31, 3, false);
                        colors[6] = ActionQueue.palette1[0];
                        part0 = MatchView.kitPalette(colors);
                        colors[6] = ActionQueue.palette1[1];
                        part1 = MatchView.kitPalette(colors);
                        colors[6] = ActionQueue.palette1[2];
                        part2 = MatchView.kitPalette(colors);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        System.arraycopy(part2, 0, frames, 186, 93);
                        ActionQueue.animFrames[2] = Sprite.fromData(prefix + "_pg02.spr", frames, 0, 31, 3, false);
                        colors[8] = ActionQueue.palette2[0];
                        part0 = MatchView.kitPalette(colors);
                        colors[8] = ActionQueue.palette2[1];
                        part1 = MatchView.kitPalette(colors);
                        colors[8] = ActionQueue.palette2[2];
                        part2 = MatchView.kitPalette(colors);
                        colors[8] = ActionQueue.palette2[3];
                        byte[] part3 = MatchView.kitPalette(colors);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        System.arraycopy(part2, 0, frames, 186, 93);
                        System.arraycopy(part3, 0, frames, 279, 93);
                        ActionQueue.animFrames[3] = Sprite.fromData(prefix + "_pg03.spr", frames, 0, 31, 4, false);
                        // frameHeight is read after prepareFrame(0) on the first sprite, and the
                        // value is kept as playerSpriteHeight.
                        ActionQueue.animFrames[0].prepareFrame(0);
                        ActionQueue.playerSpriteHeight = ActionQueue.animFrames[0].frameHeight(0);
                        // Slot 7 takes the values 0 to 3 while slot 8 keeps palette2[3] from the
                        // previous sprite.
                        colors[7] = 0;
                        part0 = MatchView.kitPalette(colors);
                        colors[7] = 1;
                        part1 = MatchView.kitPalette(colors);
                        colors[7] = 2;
                        part2 = MatchView.kitPalette(colors);
                        colors[7] = 3;
                        part3 = MatchView.kitPalette(colors);
                        System.arraycopy(part0, 0, frames, 0, 93);
                        System.arraycopy(part1, 0, frames, 93, 93);
                        System.arraycopy(part2, 0, frames, 186, 93);
                        System.arraycopy(part3, 0, frames, 279, 93);
                        // The frame count comes from frameCounter3, which the static block sets to
                        // 4.
                        ActionQueue.animFrames[4] = Sprite.fromData(prefix + "_pg04.spr", frames, 0, 31, ActionQueue.frameCounter3, false);
                        initAnimFrames();
                    }
                    break;
                }
                case 5: {
                    // The buffer size is the difference between the little-endian offsets at bytes
                    // 8-9 and 6-7; for example, 500 and 420 give an 80-byte buffer.
                    ActionQueue.byteBuffer = new byte[(ActionQueue.scriptData[8] & 255 | (ActionQueue.scriptData[9] & 255) << 8)
                            - (ActionQueue.scriptData[6] & 255 | (ActionQueue.scriptData[7] & 255) << 8)];

                    int screen;
                    // A negative result from findSlot falls back to the start screen stored in
                    // byte 16 of the script. A pending screen overrides both choices and is reset
                    // to -1, so it applies only once.
                    if ((screen = findSlot(ActionQueue.menuState, slot)) < 0) {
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
                        prepareExtraMenu();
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
            Config.errorFlag = 1;
        }

    }

    /**
     * Sets Config.menuActive to false. Settings are written back only when a script is loaded, and
     * then only for menu states 1 and 3. After that it releases every cached sprite and nulls the
     * buffers from handleCommand, so the next menu must run steps 2 to 6 again. A failure sets
     * Config.errorFlag to 1.
     */
    public static void unload() {
        try {
            Config.menuActive = false;
            if (ActionQueue.scriptData != null) {
                switch (ActionQueue.menuState) {
                    case 1:
                        // In state 1, a gameVars[0] of 0 turns sound on and a gameVars[1] of 0
                        // turns vibration on. These are skipped when Config.screenState is 3, but
                        // the settings are still saved whenever gameVars exists.
                        if (Config.screenState != 3 && ActionQueue.gameVars != null) {
                            Config.setSoundOn(ActionQueue.gameVars[0] == 0);
                            ActionQueue.lastState = ActionQueue.gameVars[0];
                            ActionQueue.selectedIndex = (byte) ActionQueue.gameVars[1];
                            Config.setVibrateOn(ActionQueue.selectedIndex == 0);
                        }

                        if (ActionQueue.gameVars != null) {
                            saveSettings(1);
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
                        ActionQueue.blockCache = null;
                        ActionQueue.extraSprites = null;
                        System.gc();
                        break;
                    case 3:
                        // State 3 reads its settings the opposite way: a gameVars[0] of 1 turns
                        // sound on and a gameVars[16] of 1 turns vibration on. Here the settings
                        // are saved before they are applied, and when Config.screenState is 5
                        // neither happens.
                        if (Config.screenState != 5 && ActionQueue.gameVars != null) {
                            saveSettings(3);
                            Config.setSoundOn(ActionQueue.gameVars[0] == 1);
                            ActionQueue.selectedIndex = (byte) ActionQueue.gameVars[16];
                            Config.setVibrateOn(ActionQueue.selectedIndex == 1);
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
            ActionQueue.byteBuffer = null;
            ActionQueue.digitBuffer = null;
            ActionQueue.shortTable = null;
            ActionQueue.activeParams = null;
            ActionQueue.flags = null;
            ActionQueue.graphics = null;
            ActionQueue.backgroundImage = null;
            ActionQueue.palette1 = null;
            ActionQueue.palette2 = null;
            ActionQueue.animFrames = null;
            System.gc();
        } catch (Exception e) {
            Config.errorFlag = 1;
        }
    }
}
