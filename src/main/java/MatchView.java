import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchView {

    /**
     * Height of the pitch view used for clipping and for centring the camera vertically; loadStage
     * sets it to the full 220-row screen, so in practice it equals screenHeight.
     */
    private static int viewClipH;
    /** Frame counter, advanced once per rendered frame */
    public static int renderedFrames;
    public static boolean redrawNeeded;

    // Pitch projection constants
    private static final int PITCH_SCALE = -3780;
    /**
     * The projection constants below are read only by projectToScreen, which works in fixed point
     * with 8 or 10 fraction bits.
     */
    private static final int CAM_TILT = 329472;
    private static final int CAM_DIST = 99840;
    private static final int VIEW_OFF_X = 147;
    private static final int VIEW_OFF_Y = 16;
    private static final int VIEW_TILT = 129;
    private static final int VIEW_DIST = 286305;
    /**
     * Folds the ratio CAM_DIST / 24622 into 8.8 fixed point; 99840 / 24622 is about 4.055, and
     * times 256 that truncates to 1038.
     */
    private static final int VIEW_SCALE_K = (int) (CAM_DIST / 24622.0F * 256.0F);

    /**
     * A 1x1 scratch image. Drawing each loaded image into it through drawLayer makes every image
     * get drawn once during loading. It is created in stage 0 and released in stage 6.
     */
    private static Image screenImage;
    private static Graphics screenGraphics;
    /**
     * Top-left of the view in screen-space pixels of the whole pitch. Live updates keep cameraX in
     * [0, 1776 - screenWidth] and cameraY in [-176, 512 - viewClipH]; during a replay both come
     * from the recorded frame header instead.
     */
    public static int cameraX;
    public static int cameraY;

    /** Pitch tiles are cached in a wrapping 192x240 buffer */
    private static Image tileBufferImage;
    private static Graphics tileBufferGraphics;
    /**
     * Camera position, with cameraY shifted by 176, at the last render; render compares it with
     * the new position to find how many tile columns and rows scrolled in. loadPitch sets it to
     * Integer.MAX_VALUE, which makes the first difference exceed 8 tiles and forces a full buffer
     * redraw.
     */
    private static int tileCacheX;
    private static int tileCacheY;
    /**
     * Atlas of pitch-marking tiles laid out 16 to a column; render turns a tile number into a
     * source rectangle from it.
     */
    private static Image tileAtlasImage;
    /**
     * Marking map of 111 columns by 11 rows (1221 cells). In each value, the low 14 bits pick the
     * atlas tile and the top two bits pick a mirror through tileTransforms.
     */
    private static short[] tileIndexes;
    private static Sprite grassSprite;
    /** Source offsets into the grass image, pairs of (x, y) */
    private static byte[] grassOffsets;
    /**
     * Cells per row of the stripe arrays (112). drawTile and render index them as row *
     * stripeRowStride + column.
     */
    private static int stripeRowStride;

    /**
     * Outline colours, two per team, copied from ActionQueue in loadPitch. Entries 0 and 1 also
     * colour the manager sprite in stage 3.
     */
    private static int[] playerColorPalette;
    /**
     * Maps the two flip bits of a tile value to a MIDP Sprite transform: bit 14 alone gives
     * TRANS_MIRROR (2), bit 15 alone gives TRANS_MIRROR_ROT180 (1, a vertical flip), and both give
     * TRANS_ROT180 (3).
     */
    private static int[] tileTransforms;
    /** Grass stripe data per tile: start offset, slope and stripe style */
    private static short[] stripeStarts;
    private static byte[] stripeSlopes;
    private static byte[] stripeShades;

    private static Image ballShadowImage;
    private static Image ballImage;
    public static int layoutMode;
    public static int screenWidth;
    public static int screenHeight;

    // Advertising boards
    private static int[] adBoard05;
    private static int[] adBoard06;
    private static int[] adBoard07;
    private static int[] adBoard08;
    private static int[] adBoard09;
    private static int[] adBoard10;
    private static int[] adBoard11;
    private static int[] adBoard12;
    private static int[] adBoard13;
    /**
     * The board arrays are read only once per run: releaseResources leaves them and this flag set.
     */
    private static boolean adsLoaded;

    private static Sprite cornerFlagSprite;
    private static int cornerFlagW;
    private static int cornerFlagH;
    /**
     * Screen-space positions of the four pitch corners. They are projected once in stage 4, and
     * each tick only copies them into the entity slots.
     */
    private static int[][] cornerPositions;

    private static Sprite coneSprite;
    private static int coneW;
    private static int coneH;
    /**
     * Screen-space (x, y) pairs for 52 cones, read from ad23 when matchType is 2 and used directly
     * as entity positions.
     */
    private static int[] coneCoords;
    /**
     * Pitch points at each end, used only to give the four nets a depth for sorting; the net
     * sprites themselves are placed from netCoords.
     */
    private static int[][] netSpots = {{FieldState.POST_LEFT, 0}, {FieldState.POST_RIGHT, 0}, {FieldState.POST_LEFT, FieldState.LENGTH}, {FieldState.POST_RIGHT, FieldState.LENGTH}};

    private static Sprite netSprite;
    private static int netW;
    private static int netH;
    /**
     * Screen-space (x, y) of each net frame, read in stage 2 and offset by the camera when drawn.
     */
    private static int[] netCoords;

    // Camera
    private static int sideStepWide;
    private static int sideStepNeg;
    private static int sideStepPos;
    /**
     * Length of the ease-in after a change of lead. Stage 6 sets it to the frame rate, so the
     * ease-in lasts one second at either 12 or 24 fps.
     */
    private static int settleFrames;
    /**
     * Ticks since the last change of lead, capped at settleFrames. While it is below the cap, each
     * easing step is scaled down by cameraSettle / settleFrames.
     */
    private static int cameraSettle;
    private static int lastSettleMode;
    /**
     * Chooses straight-line steering at a fixed speed instead of proportional easing. Each live
     * tick clears it, and only the scripted camera states (5 to 9 and 11) set it again.
     */
    private static boolean useSteering;
    /**
     * Steering plan: start point, per-tick step, steps taken and total steps. It is rebuilt
     * whenever camState differs from lastSteerState.
     */
    private static int steerStartX;
    private static int steerStartY;
    private static int steerDx;
    private static int steerDy;
    private static int steerStep;
    private static int steerSteps;
    private static int lastSteerState;
    /**
     * Camera speed limit. Each live tick resets it to 7 before the phase rules change it. The
     * easing path multiplies it by 16 in place to form its cap, while steering uses it directly as
     * pixels per tick.
     */
    private static int camSpeed;
    /**
     * How the camera target is chosen: 0 the ball, 1 the ball holder or the bot's target, 2 a
     * player, 12 a player offset by 768 in x, 3 a fixed point set by the phase, 5 to 9 a scripted
     * run through camPresets, 10 the aiming mark, 11 a sweep between the two ends, 13 the active
     * bot's position.
     */
    private static int camState;
    /**
     * Player array followed in camera states 2 and 12; its elements 0 and 1 are the pitch
     * position.
     */
    private static int[] camTarget;
    private static int targetX;
    private static int targetY;
    /**
     * End the state-11 sweep is heading for: -1 before the first arrival, then 1 toward LENGTH and
     * 0 toward 0.
     */
    private static int cornerSide;
    /**
     * When set, targetX is kept within [1536, 21806] and targetY within [0, LENGTH] before
     * projection.
     */
    private static boolean clampCamera;
    /**
     * When set, cameraY is taken straight from targetX as a screen row instead of from the
     * projected target. swapTargets does the same for cameraX with targetY.
     */
    private static boolean swapVertical;
    private static boolean swapTargets;
    /**
     * Makes the next live update place the camera directly on its target and restart smoothing
     * from there; the flag clears itself.
     */
    private static boolean cameraJump;
    /**
     * Position the easing steps away from; every live update leaves it equal to cameraX and
     * cameraY before clamping.
     */
    private static int camSmoothX;
    private static int camSmoothY;
    /**
     * Targets for the scripted camera run, read from ad22 in stage 6. Indexes 2, 5 and 8 are x
     * values, and the pairs 0/1, 3/4 and 6/7 are y values chosen by the user's side. Index 10 is
     * the y for state 8.
     */
    private static int[] camPresets;
    /** Output of projectToScreen */
    public static int[] projectedPos = new int[2];
    /**
     * When above zero, this turns on the rain streaks, selects the grass's first palette and tints
     * the players' second sprite layer with kit colours instead of skin.
     */
    public static int weatherLevel;

    // Weather streaks
    private static int[] windBaseX;
    private static int[] windBaseY;
    private static int[] windLayer;
    private static int[] windStepW;
    private static int[] windStepH;
    private static int[][] windColors;
    private static int lastCameraX;
    /**
     * Rain steps per tick, with the sign giving direction. It is 1 in play; during a replay it
     * follows playback, so 0 when paused and negative while rewinding.
     */
    private static int windDir;

    private static Sprite skillBarSprite;
    /** ARGB pixels of the skill bar, 40 x 8 */
    private static int[] skillBarPixels = new int[320];
    private static Sprite pointerSprite;
    /**
     * Up to four pointer positions as (x, y) pairs, -999 when absent. drawEntities fills them from
     * the sorted entities and render draws them after the HUD.
     */
    private static short[] pointerCoords;
    /**
     * Per pointer kind, alternates the flash style between 1 and 4.
     */
    private static boolean[] pointerBlink;
    /**
     * Style of the pro-slot pointer (kind 3), chosen in updateMatch by which of the controlled
     * player's fields the pro player's index matches.
     */
    private static int teamPointerStyle;
    private static Sprite offsideSprite;
    private static int[] pointerPos = new int[2];
    private static Sprite penaltiesSprite;
    /**
     * Six characters holding " mm:ss", "hmm:ss" or "  +N  ". The shootout score in render reuses
     * the same buffer.
     */
    public static TextBuffer clockText;
    private static TextBuffer scoreText;
    private static Sprite scoreIcon;
    private static Sprite playerNameIcon;
    private static Sprite cardsSprite;
    private static Sprite playerBarImage;
    /**
     * Running offset from the right of the name bar; each card icon drawn pushes the next one left
     * by its width plus 2.
     */
    private static int cardOffset;
    private static int scoreIconY;
    private static int nameBarY;
    private static int scoreTextY;
    private static int nameTextY;
    private static int playerBarY;

    // Replay
    private static int replayMode;
    /**
     * Kind of the current clip: 0 and 1 use the slow window, 2 the fast one and 3 the goal one.
     * When all slots are full, a new clip replaces only a slot holding a higher kind.
     */
    private static int replayKind;
    public static boolean replayActive;
    /**
     * Frames kept before and after an event of each kind. Stage 2 sets them for 24 fps and halves
     * them at any other rate, so they cover the same time.
     */
    private static int replayGoalBefore;
    private static int replayGoalAfter;
    private static int replaySlowBefore;
    private static int replaySlowAfter;
    private static int replayFastBefore;
    private static int replayFastAfter;
    /**
     * Length of replayRecord in shorts: 60 * frameRate * 9, which is 12960 at 24 fps. Entries are
     * 4 shorts, and this size is a multiple of 4 at 12 and 24 fps, so the +1 to +3 writes of an
     * entry never run past the end.
     */
    private static int replayBufferSize;
    /**
     * Ring buffer of 4-short entries. A frame is a header (32767, cameraX, cameraY, minutes << 8 |
     * seconds), then a 32762 entry, then one command per drawn entity. markReplayEvent inserts
     * entries holding 32763 to 32766 wherever it is called.
     */
    private static short[] replayRecord;
    /**
     * Next entry to write; it moves in steps of 4 and wraps to 0.
     */
    private static int replayWritePos;
    private static boolean recording;
    private static int pendingReplayKind;
    /**
     * Ticks left until the clip for the last marked event is cut. resetReplay sets it to -1, so
     * the per-tick decrement moves further from 0 until markReplayEvent sets a positive count.
     */
    private static int replayCountdown;
    /**
     * Length in shorts of replayData; playback treats reaching it as the end of the clip.
     */
    private static int replayEnd;
    /**
     * Linear copy of the frames being played. It begins with a frame header, and every frame in it
     * starts with one.
     */
    private static short[] replayData;
    /**
     * Playback cursor, resting on a frame header between ticks. replayResumePos is the header of
     * the frame on screen, which a paused replay redraws. replayLength is the header offset of the
     * last complete frame.
     */
    private static int replayReadPos;
    private static int replayResumePos;
    private static int replayLength;
    /**
     * Team and index of the ball owner, decoded from the last ball command played back and shown
     * under the controls; -1 until one has been read.
     */
    private static int replayEventTeam;
    private static int replayEventPlayer;
    private static int replayMinutes;
    private static int replaySeconds;
    private static boolean replayPaused;
    /**
     * Frames skipped per step while scrubbing. Holding a direction key raises it to at most 3, and
     * releasing every key resets it to 1.
     */
    private static int replayJumps;
    private static int replayHoldTicks;
    /**
     * These flags are raised by input handling outside this class. The playback step clears the
     * one it acts on.
     */
    public static boolean replayRewindHeld;
    public static boolean replayFwdHeld;
    public static boolean replayBackHeld;
    public static boolean replayNextHeld;
    private static Sprite replayIconsSprite;
    private static Sprite replayButtonsSprite;
    private static boolean replayRewinding;
    private static boolean replayForward;
    /**
     * Six stored clips with their lengths and kinds; a kind of -1 marks a free slot.
     */
    private static int[] replaySlotEnd;
    private static int[] replaySlotType;
    private static short[][] replaySlots;
    /**
     * Slot currently playing in mode 2, or -1 before the first one.
     */
    private static int replaySlotCur;
    public static int replaySlotCount;

    /**
     * Four boot colour sets of three RGB shades each, indexed by createPaletteImage as set * 9 +
     * shade * 3 + channel.
     */
    private static final byte[] bootColors = {0, 0, 0, 43, 57, 50, 58, 104, 34, 40, 87, -96, 57, 107, -74, 79, -127, 92,
            -80, 0, 0, -52, 28, 27, -106, 88, 15, -40, -37, -46, -15, -14, -11, -86, -58, 120};
    /**
     * Ball overlay sprites per animation group, drawn with the player frame when the player has
     * the ball.
     */
    private static Sprite[] ballSprites;
    /**
     * Player sprites indexed [group][layer]. Index 2 loads the goalkeeper files, 1 the outfield
     * files and 0 the default group. Layers 0 to 4 are drawn in order, each with its own palette
     * set.
     */
    private static Sprite[][] animSprites;
    /**
     * Three leg layers drawn with the team, skin and boots palettes, at the frame that
     * lookupTables gives.
     */
    private static Sprite[] legSprites;
    /**
     * How far beyond the view edges a player may stand and still be drawn: the width of a
     * skin-layer frame and the height of a kit-layer frame.
     */
    public static int cullMarginX;
    public static int cullMarginY;
    /**
     * Per animation: direction mask, group, loop flag, start, end, ticks per frame and frame
     * count, as read by loadAnimations.
     */
    private static byte[][] animBytes;
    /**
     * Sprite frame numbers indexed [animation][direction 0-7][frame]; directions that were not
     * stored stay null.
     */
    public static short[][][] animFrames;
    /**
     * Per group, maps a sprite frame to a leg frame; a value at or past the table length means no
     * legs are drawn.
     */
    private static short[][] lookupTables;
    private static int[] skinTones;
    private static int[] hairColors;
    /**
     * Five kit colours for each team in rows 0 and 1. Stage 0 copies them into kitMods slots 0 to
     * 4, and uses slot 3 again when rain tints the second layer.
     */
    public static int[][] kitSlots = new int[3][5];

    // Message box
    public static int boxState;
    private static int boxIconSize = 36;
    /**
     * The sliding box stops with boxX at this value, so the 36-pixel icon drawn centred on boxX
     * meets the left screen edge.
     */
    private static final int halfIconSize = boxIconSize / 2;
    private static Image[] boxIcons;
    private static int boxIconIdx;
    /**
     * Icon on show. It switches to boxIconIdx halfway through the flip in, and back to icon 0
     * halfway through the flip out.
     */
    private static int boxIconCur;
    private static int boxSlideFrames;
    /**
     * Slide speed in pixels per tick, the screen width over boxSlideFrames: 176 / 10 = 17 at 24
     * fps, and 176 / 5 = 35 at 12 fps.
     */
    private static int boxIconStep;
    private static int boxX;
    private static int boxY;
    /**
     * Icon width as a percentage during a flip. It runs 100, down to 0, then back up to 100, with
     * boxDir giving the sign of each step.
     */
    private static int boxFill;
    private static int boxDir;
    public static int boxSpeed;
    private static TextBuffer boxText;
    private static int boxTextLength;
    private static int boxKind;
    private static int boxLine;
    /**
     * Eight ints of layout state filled by ActionQueue.addText; showMessageBox zeroes them before
     * each new text.
     */
    private static int[] boxScrollState;
    /**
     * Text id and variant last shown. showMessageBox ignores a repeat of the same pair until
     * resetCommentaryKey clears them.
     */
    private static int lastBoxTextId;
    private static int lastBoxVariant;
    private static int boxTimer;

    // Commentary
    private static int commentaryDuration;
    private static boolean commentaryEnabled;
    /**
     * Line picked within commentaryTextId, or -1 when there is nothing new. updateMatch hands it
     * to the message box once and then clears it.
     */
    private static int commentaryLine;
    private static int commentaryTextId;
    /**
     * Counts down from commentaryDuration. At 0, updateMatch calls triggerCommentary(false, -1),
     * which turns commentary off.
     */
    private static int commentaryTimer;
    private static int commentaryEvent;
    public static int shirtIconW;

    private static Sprite managerSprite;
    /**
     * Picks two manager frames and their timing from animTimings; commentary and manager messages
     * set it.
     */
    private static int managerPose;
    private static final int[] managerFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /**
     * Counts up and wraps after two frame lengths of the current pose, giving a two-frame loop.
     */
    private static int managerTick;
    private static int[] animTimings;
    public static int managerEventVariant;
    private static int managerTextId;
    private static int managerTextIndex;
    public static int whistleX;

    // Depth-sorted drawing
    private static int[][] entityPos;
    /**
     * Per visible entity: a draw type, two type-specific values (team and index for players, an
     * index for marks and cones) and the source slot in entityPos.
     */
    private static int[][] entityInfo;
    private static int entityCount;
    /**
     * Depth buckets of two screen rows each, holding an entityInfo index or -1. drawEntities walks
     * them from bucket 0, so entities lower on screen are drawn later and cover higher ones.
     */
    private static byte[] drawOrder;
    private static int drawOrderSize;
    /**
     * Screen row of each slot's ground point. Sorting by it makes raised players and balls sort by
     * their feet or shadow.
     */
    private static int[] entityDepth;
    /**
     * Per team and player, copied into bit 0 of each recorded player command.
     */
    private static boolean[][] entityFlipped;
    private static int noPosMarker = -99999;
    /**
     * Hold time for showMessage: 84 ticks, halved at 12 fps.
     */
    private static int messageDuration;
    /**
     * Working copy of the first nine ball fields. Trajectory samples a predicted path into this
     * copy instead of into FieldState.ball.
     */
    private static int[] ballTrail = new int[9];

    // Fade and referee events
    private static int fadeLevel;
    /**
     * 2 once fully clear, 1 once fully covered, 0 in between; the replay slot sequence waits on
     * it.
     */
    public static int fadeState;
    private static boolean fadeIn;
    /**
     * Palette indexes for the referee and card sprites. A -1 entry in the event timeline switches
     * the card to palette 1.
     */
    private static int refereePalette;
    private static int cardPalette;
    /**
     * Ticks between referee frames; it is set outside this class.
     */
    public static int eventInterval;
    protected static int[] animOffsetsA;
    protected static int[] animOffsetsB;
    /**
     * Referee sprite frames shown in turn, one per eventInterval ticks; -1 entries are skipped.
     */
    private static int[] eventTimeline;
    private static int eventIndex;
    private static int eventCount;
    private static int eventTimer;
    private static Sprite refereeSprite;
    private static Sprite cardSprite;
    /**
     * Pitch position of the referee: startEvents places it 1280 units in x from the featured
     * player.
     */
    private static int refX;
    private static int refY;
    public static boolean eventsDone;

    /**
     * Loads one step of the match assets. Stage 0 builds the player sprites and entity tables, 1
     * the pitch, 2 the nets, ball and replay buffers, 3 the animations, manager, referee and board
     * data, 4 the corner flags and cones, and 6 the camera start and weather. loadStageAssets runs
     * first for the HUD pieces of the same stage. Any exception sets MainCanvas.loadError to 1
     * instead of propagating.
     */
    public static void loadStage(int stage) {
        try {
            // The screen size is fixed here at 176 by 220, and the literal clip rectangles in
            // render use the same numbers.
            screenWidth = 176;
            screenHeight = 220;
            viewClipH = 220;
            redrawNeeded = true;
            if (stage == 0) {
                // Scratch target for drawLayer; it has to exist before any stage draws a loaded
                // image into it.
                screenGraphics = (screenImage = Image.createImage(1, 1)).getGraphics();
            }
            loadStageAssets(stage);
            switch (stage) {
                case 0: {
                    // Starting at 255 and fading in makes the match open from a fully covered
                    // screen; the updateFade call here takes the first step, to 239.
                    if (!ActionQueue.lowMemory) {
                        fadeLevel = 255;
                        fadeIn = true;
                        updateFade();
                    }
                    skinTones = new int[]{16766881, 9002575, 12884600, 10859450};
                    hairColors = new int[]{15654246, 7820353, 2236962, 12679976};
                    animSprites = new Sprite[3][5];
                    legSprites = new Sprite[3];

                    // Nine palette inputs for createPaletteImage: slots 0 to 4 kit colours, 5 the
                    // second layer's colour, 6 skin, 7 the boots set, 8 hair. Each build below
                    // changes only the slots it names and keeps the rest from the build before.
                    int[] kitMods = new int[9];
                    kitMods[7] = 0;
                    kitMods[0] = kitSlots[1][0];
                    kitMods[1] = kitSlots[1][1];
                    kitMods[2] = kitSlots[1][2];
                    kitMods[3] = kitSlots[1][3];
                    kitMods[4] = kitSlots[1][4];
                    String spritePrefix = "/player_large_";
                    // Room for four 93-byte palettes
                    byte[] kitPalette = new byte[744];

                    kitMods[0] = kitSlots[0][0];
                    kitMods[1] = kitSlots[0][1];
                    kitMods[2] = kitSlots[0][2];
                    kitMods[3] = kitSlots[0][3];
                    kitMods[4] = kitSlots[0][4];
                    // Palette 0 is built from team 0's kit and palette 1 from team 1's. The kit
                    // layer is drawn with look bit 8, the team, as its palette index.
                    byte[] team0 = createPaletteImage(kitMods);
                    kitMods[0] = kitSlots[1][0];
                    kitMods[1] = kitSlots[1][1];
                    kitMods[2] = kitSlots[1][2];
                    kitMods[3] = kitSlots[1][3];
                    kitMods[4] = kitSlots[1][4];
                    byte[] team1 = createPaletteImage(kitMods);
                    System.arraycopy(team0, 0, kitPalette, 0, 93);
                    System.arraycopy(team1, 0, kitPalette, 93, 93);

                    // Each of these layers reads 31 colours (93 bytes / 3) per palette, two
                    // palettes from the start of kitPalette.
                    animSprites[2][0] = Sprite.load(spritePrefix + "goalkeeper_pg00.spr", kitPalette, 0, 31, 2, false);
                    animSprites[1][0] = Sprite.load(spritePrefix + "outfield_pg00.spr", kitPalette, 0, 31, 2, false);
                    animSprites[0][0] = Sprite.load(spritePrefix + "default_group_pg00.spr", kitPalette, 0, 31, 2, false);
                    legSprites[0] = Sprite.load("/legs_pg00.spr", kitPalette, 0, 31, 2, false);

                    byte[] der0;
                    byte[] der1;
                    // With rain, the second layer is tinted with each team's kit slot 3 and
                    // drawPlayer indexes it by team. Without rain it uses the first two skin tones
                    // and is indexed by skin.
                    if (weatherLevel > 0) {
                        kitMods[5] = kitSlots[0][3];
                        der0 = createPaletteImage(kitMods);
                        kitMods[5] = kitSlots[1][3];
                        der1 = createPaletteImage(kitMods);
                    } else {
                        kitMods[5] = skinTones[0];
                        der0 = createPaletteImage(kitMods);
                        kitMods[5] = skinTones[1];
                        der1 = createPaletteImage(kitMods);
                    }
                    System.arraycopy(der0, 0, kitPalette, 0, 93);
                    System.arraycopy(der1, 0, kitPalette, 93, 93);
                    animSprites[2][1] = Sprite.load(spritePrefix + "goalkeeper_pg01.spr", kitPalette, 0, 31, 2, false);
                    animSprites[1][1] = Sprite.load(spritePrefix + "outfield_pg01.spr", kitPalette, 0, 31, 2, false);
                    animSprites[0][1] = Sprite.load(spritePrefix + "default_group_pg01.spr", kitPalette, 0, 31, 2, false);

                    // The skin layer and the skin leg layer share palettes built from the first
                    // two skin tones, so skin index 2 is drawn as 1 in drawPlayer.
                    kitMods[6] = skinTones[0];
                    byte[] skin0 = createPaletteImage(kitMods);
                    kitMods[6] = skinTones[1];
                    byte[] skin1 = createPaletteImage(kitMods);
                    System.arraycopy(skin0, 0, kitPalette, 0, 93);
                    System.arraycopy(skin1, 0, kitPalette, 93, 93);
                    animSprites[2][2] = Sprite.load(spritePrefix + "goalkeeper_pg02.spr", kitPalette, 0, 31, 2, false);
                    animSprites[1][2] = Sprite.load(spritePrefix + "outfield_pg02.spr", kitPalette, 0, 31, 2, false);
                    animSprites[0][2] = Sprite.load(spritePrefix + "default_group_pg02.spr", kitPalette, 0, 31, 2, false);
                    legSprites[1] = Sprite.load("/legskin.spr", kitPalette, 0, 31, 2, false);

                    // Four hair palettes at 93-byte steps; the hair layer sprites load with four
                    // palettes.
                    kitMods[8] = hairColors[0];
                    byte[] hair0 = createPaletteImage(kitMods);
                    kitMods[8] = hairColors[1];
                    byte[] hair1 = createPaletteImage(kitMods);
                    kitMods[8] = hairColors[2];
                    byte[] hair2 = createPaletteImage(kitMods);
                    kitMods[8] = hairColors[3];
                    byte[] hair3 = createPaletteImage(kitMods);
                    System.arraycopy(hair0, 0, kitPalette, 0, 93);
                    System.arraycopy(hair1, 0, kitPalette, 93, 93);
                    System.arraycopy(hair2, 0, kitPalette, 186, 93);
                    System.arraycopy(hair3, 0, kitPalette, 279, 93);
                    animSprites[2][3] = Sprite.load(spritePrefix + "goalkeeper_pg03.spr", kitPalette, 0, 31, 4, false);
                    animSprites[1][3] = Sprite.load(spritePrefix + "outfield_pg03.spr", kitPalette, 0, 31, 4, false);
                    animSprites[0][3] = Sprite.load(spritePrefix + "default_group_pg03.spr", kitPalette, 0, 31, 4, false);

                    // kitMods[7] selects one of the four bootColors sets, so the four boots
                    // palettes differ only in part 7.
                    kitMods[7] = 0;
                    byte[] boots0 = createPaletteImage(kitMods);
                    kitMods[7] = 1;
                    byte[] boots1 = createPaletteImage(kitMods);
                    kitMods[7] = 2;
                    byte[] boots2 = createPaletteImage(kitMods);
                    kitMods[7] = 3;
                    byte[] boots3 = createPaletteImage(kitMods);
                    System.arraycopy(boots0, 0, kitPalette, 0, 93);
                    System.arraycopy(boots1, 0, kitPalette, 93, 93);
                    System.arraycopy(boots2, 0, kitPalette, 186, 93);
                    System.arraycopy(boots3, 0, kitPalette, 279, 93);
                    animSprites[2][4] = Sprite.load(spritePrefix + "goalkeeper_pg04.spr", kitPalette, 0, 31, 4, false);
                    animSprites[1][4] = Sprite.load(spritePrefix + "outfield_pg04.spr", kitPalette, 0, 31, 4, false);
                    animSprites[0][4] = Sprite.load(spritePrefix + "default_group_pg04.spr", kitPalette, 0, 31, 4, false);
                    legSprites[2] = Sprite.load("/legs_pg01.spr", kitPalette, 0, 31, 4, false);

                    lookupTables = new short[3][];
                    lookupTables[2] = Resources.readShorts(spritePrefix + "goalkeeper_lookup", false);
                    lookupTables[1] = Resources.readShorts(spritePrefix + "outfield_lookup", false);
                    lookupTables[0] = Resources.readShorts(spritePrefix + "default_group_lookup", false);
                    // Culling margins come from frame 0 of the goalkeeper skin layer (width) and
                    // kit layer (height).
                    cullMarginX = animSprites[2][2].frameWidth(0);
                    cullMarginY = animSprites[2][0].frameHeight(0);

                    // Draw every frame once so the images are ready before the match
                    for (int type = 0; type < 3; ++type) {
                        for (int row = 0; row < 5; ++row) {
                            drawLayer(animSprites[type][row]);
                        }
                    }
                    for (int i = 0; i < 3; ++i) {
                        drawLayer(legSprites[i]);
                    }
                    System.gc();

                    // 128 slots follow the layout listed in updateMatch; players take 0 to 21 and
                    // cones 76 to 127.
                    entityPos = new int[128][2];
                    entityInfo = new int[128][4];
                    // (220 + 1 & ~1) + 40 >> 1 = 130 buckets: one per two rows down to
                    // screenHeight, plus room for the pointers placed at depths screenHeight + 36
                    // to 39 (buckets 128 and 129).
                    drawOrder = new byte[drawOrderSize = (screenHeight + 1 & ~1) + 40 >> 1];
                    entityDepth = new int[128];
                    entityFlipped = new boolean[2][18];
                    break;
                }
                case 1:
                    loadPitch();
                    break;
                case 2:
                    drawLayer(netSprite = Sprite.load("/net_multibox_new_lowheap.spr"));
                    netCoords = Resources.readInts("/ad21.bin", true);
                    netW = netSprite.frameWidth(0);
                    netH = netSprite.frameHeight(0);
                    System.gc();
                    ballImage = Resources.loadImage("/sfball.png");
                    ballShadowImage = Resources.loadImage("/bouncespot.png");
                    drawLayer(ballImage);
                    drawLayer(ballShadowImage);
                    loadBallSprites();
                    if (!ActionQueue.lowMemory) {
                        // At 24 fps this is 12960 shorts, allocated once here and zeroed by
                        // resetReplay.
                        replayBufferSize = 60 * MainCanvas.frameRate * 9;
                        replayIconsSprite = Sprite.load("/replay_icons.spr");
                        replayButtonsSprite = Sprite.load("/replay_buttons.spr");
                        replayRecord = new short[replayBufferSize];
                        replaySlots = new short[6][];
                        replaySlotType = new int[6];
                        replaySlotEnd = new int[6];
                        resetReplay();
                        // Window lengths are frame counts written for 24 fps: 120 and 48 frames
                        // for slow events, 72 and 48 for goals, 72 and 24 for fast events.
                        replaySlowBefore = 120;
                        replaySlowAfter = 48;
                        replayGoalBefore = 72;
                        replayGoalAfter = 48;
                        replayFastBefore = 72;
                        replayFastAfter = 24;
                        if (MainCanvas.frameRate != 24) {
                            replaySlowBefore /= 2;
                            replaySlowAfter /= 2;
                            replayGoalBefore /= 2;
                            replayGoalAfter /= 2;
                            replayFastBefore /= 2;
                            replayFastAfter /= 2;
                        }
                    }
                    break;
                case 3: {
                    loadAnimations();
                    String managerPath = "/manager.spr";
                    // Manager palette from team 0's two outline colours: one zero entry plus 2
                    // colours by 4 shades gives 9 entries, 27 bytes.
                    int[] managerPalMods = new int[2];
                    managerPalMods[0] = playerColorPalette[0];
                    managerPalMods[1] = playerColorPalette[1];
                    byte[] mgrPal9 = buildManagerPalette(managerPalMods, 9, 4, true);
                    byte[] managerPalette = new byte[27];
                    System.arraycopy(mgrPal9, 0, managerPalette, 0, 27);
                    managerSprite = Sprite.load(managerPath, managerPalette, 0, 9, 1, false);
                    animTimings = new int[]{12, 6, 3, 8, 6, 6};
                    whistleX = 120;
                    if (MainCanvas.frameRate == 12) {
                        whistleX /= 2;
                    }
                    byte[] refereePal = Resources.readAll("/refereepal.bin");
                    // Bytes 4 and 5 of the palette file hold its size in bytes, little-endian, and
                    // palette data starts at byte 8; dividing the size by 3 gives the colour
                    // count.
                    int refereeColors = (refereePal[4] & 0xff | (refereePal[5] & 0xff) << 8) / 3;
                    refereeSprite = Sprite.load("/referee.spr", refereePal, 8, refereeColors, 1, true);
                    byte[] refCardPal = Resources.readAll("/ref_cardpal.bin");
                    int refCardColors = (refCardPal[4] & 0xff | (refCardPal[5] & 0xff) << 8) / 3;
                    cardSprite = Sprite.load("/ref_card.spr", refCardPal, 8, refCardColors, 2, true);
                    animOffsetsA = new int[]{0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0, 0, 0, 0};
                    animOffsetsB = new int[]{0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 2, 1, -1, 1, 2, 3, 3, 3, 3, 3, 3, 2, 1, 0, 0, 0};
                    // The board arrays are read once per run; later calls to stage 3 reuse them.
                    if (!adsLoaded) {
                        adBoard05 = Resources.readInts("/ad05.bin", true);
                        adBoard06 = Resources.readInts("/ad06.bin", true);
                        adBoard07 = Resources.readInts("/ad07.bin", true);
                        adBoard08 = Resources.readInts("/ad08.bin", true);
                        adBoard09 = Resources.readInts("/ad09.bin", true);
                        adBoard10 = Resources.readInts("/ad10.bin", true);
                        adBoard11 = Resources.readInts("/ad11.bin", true);
                        adBoard12 = Resources.readInts("/ad12.bin", true);
                        adBoard13 = Resources.readInts("/ad13.bin", true);
                        adsLoaded = true;
                    }
                    break;
                }
                case 4:
                    cornerFlagW = (cornerFlagSprite = Sprite.load("/corner_flag.spr")).frameWidth(0);
                    cornerFlagH = cornerFlagSprite.frameHeight(0);
                    cornerPositions = new int[4][2];
                    // Each corner is projected at height 0 once; updateMatch copies these values
                    // every tick and subtracts the camera along with the rest.
                    projectToScreen(0, 0, 0);
                    cornerPositions[0][0] = projectedPos[0];
                    cornerPositions[0][1] = projectedPos[1];
                    projectToScreen(0, FieldState.LENGTH, 0);
                    cornerPositions[1][0] = projectedPos[0];
                    cornerPositions[1][1] = projectedPos[1];
                    projectToScreen(FieldState.WIDTH, 0, 0);
                    cornerPositions[2][0] = projectedPos[0];
                    cornerPositions[2][1] = projectedPos[1];
                    projectToScreen(FieldState.WIDTH, FieldState.LENGTH, 0);
                    cornerPositions[3][0] = projectedPos[0];
                    cornerPositions[3][1] = projectedPos[1];
                    if (GameState.matchType == 2) {
                        coneW = (coneSprite = Sprite.load("/cones.spr")).frameWidth(0);
                        coneH = coneSprite.frameHeight(0);
                        coneCoords = Resources.readInts("/ad23.bin", true);
                    }
                    break;
                case 6:
                    messageDuration = 84;
                    if (MainCanvas.frameRate == 12) {
                        messageDuration /= 2;
                    }
                    // For matchType 2 the camera starts centred on the pitch centre rather than
                    // waiting for the first update to place it.
                    if (GameState.matchType == 2) {
                        targetX = FieldState.CENTRE_X;
                        targetY = FieldState.CENTRE_Y;
                        projectToScreen(targetX, targetY, 0);
                        cameraX = projectedPos[0] - (screenWidth >> 1);
                        cameraY = projectedPos[1] - (screenHeight >> 1);
                    }
                    settleFrames = MainCanvas.frameRate;
                    sideStepWide = screenWidth * 1000 / 350 / 10;
                    sideStepNeg = -(screenWidth / 10);
                    sideStepPos = screenWidth / 10;
                    camPresets = Resources.readInts("/ad22.bin", true);
                    initWeather();
                    // Loading ends here, so the scratch image is released; drawLayer cannot be
                    // used after this stage.
                    screenGraphics = null;
                    screenImage = null;
                    redrawNeeded = true;
                    break;
                default:
                    break;
            }
            System.gc();
        } catch (Exception e) {
            MainCanvas.loadError = 1;
        }
    }

    /**
     * Drops the match graphics and tables so they can be collected, reporting any exception
     * through MainCanvas.loadError. updateMatch and render use several of these fields without
     * null checks, so loadStage has to run again before either one is called.
     */
    public static void releaseResources() {
        try {
            tileBufferGraphics = null;
            tileBufferImage = null;
            tileAtlasImage = null;
            tileIndexes = null;
            grassSprite = null;
            stripeStarts = null;
            stripeSlopes = null;
            stripeShades = null;
            animSprites = null;
            legSprites = null;
            managerSprite = null;
            refereeSprite = null;
            cardSprite = null;
            animOffsetsA = null;
            animOffsetsB = null;
            entityPos = null;
            entityInfo = null;
            drawOrder = null;
            entityDepth = null;
            entityFlipped = null;
            cornerFlagSprite = null;
            cornerPositions = null;
            coneSprite = null;
            skillBarSprite = null;
            pointerSprite = null;
            offsideSprite = null;
            pointerCoords = null;
            clockText = null;
            scoreText = null;
            scoreIcon = null;
            playerNameIcon = null;
            cardsSprite = null;
            playerBarImage = null;
            penaltiesSprite = null;
            boxIcons = null;
            boxText = null;
            boxScrollState = null;
            ballImage = null;
            ballShadowImage = null;
            ballSprites = null;
            netSprite = null;
            int releaseReplay = 0;
            if (!ActionQueue.lowMemory) {
                replayIconsSprite = null;
                replayButtonsSprite = null;
                if (releaseReplay != 0) {
                    replayRecord = null;
                    replaySlots = null;
                    replaySlotType = null;
                    replaySlotType = null;
                }
            }
            System.gc();
        } catch (Exception e) {
            MainCanvas.loadError = 1;
        }
    }

    /**
     * Advances the match view by one tick. In live play it sets camState from the game phase,
     * turns that state into a target, leads and eases the camera toward it, fills entityPos and
     * entityDepth, culls them and sorts the survivors into drawOrder for render. It then steps
     * commentary, the manager loop, referee events and the message box. Fade, rain and clip
     * cutting run in replays too; during a replay the camera and clock come from the recorded
     * frame, and the method returns before recording. Mode 7 skips everything.
     */
    public static void updateMatch() {
        if (MainCanvas.mode == 7) {
            return;
        }
        if (!replayActive) {
            // Camera options are reset every live tick, and the phase rules below set the ones
            // they need.
            FieldState.ball[9] = 0;
            swapVertical = false;
            swapTargets = false;
            camSpeed = 7;
            useSteering = false;
            switch (GameState.phase) {
                case 1:
                    switch (GameState.subPhase) {
                        case 1:
                            // The target is only set on entering state 2, so camTarget is not
                            // overwritten on later ticks of the same subPhase.
                            if (camState != 2) {
                                camState = 2;
                                camTarget = FieldState.players[0][0];
                                clampCamera = false;
                            }
                            break;
                        case 2:
                            if (GameState.period == 0) {
                                camState = 3;
                                targetX = FieldState.CENTRE_X;
                                targetY = 8003;
                                break;
                            }
                            camState = 0;
                            break;
                        case 3:
                        case 4:
                            camState = 0;
                            break;
                        case 8:
                            if (camState != 12) {
                                camState = 12;
                                camTarget = FieldState.players[GameState.focusTeam][GameState.focusPlayer];
                                clampCamera = false;
                            }
                            break;
                        case 11:
                            // The scripted run starts only if it is not already in progress;
                            // cameraJump places the camera on the first preset straight away.
                            if (camState != 5 && camState != 6 && camState != 7 && camState != 8 && camState != 9) {
                                targetX = camPresets[2];
                                if (GameState.userSide() == 0) {
                                    targetY = camPresets[1];
                                } else {
                                    targetY = camPresets[0];
                                }
                                swapVertical = false;
                                swapTargets = false;
                                camSpeed = 4;
                                camState = 5;
                                cameraJump = true;
                                clampCamera = false;
                            }
                            break;
                        case 20:
                            camState = 0;
                            clampCamera = false;
                            break;
                        case 31:
                            if (GameState.highlightPlayer != null) {
                                camState = 2;
                                camTarget = GameState.featuredPlayer;
                                cameraJump = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // For matchType 2, the camera follows the nearest player in open play and
                    // otherwise the ball, with the target clamped.
                    if (GameState.matchType == 2) {
                        if (!GameState.isRestart() && !FieldState.isStoppage() && !FieldState.isBallLoose()) {
                            if ((camTarget = FieldState.findNearestPlayer()) != null) {
                                camState = 2;
                            } else {
                                camState = 0;
                            }
                        } else {
                            camState = 0;
                            clampCamera = true;
                        }
                    } else if (!GameState.isRestart() && !FieldState.isStoppage() && !FieldState.isBallLoose()) {
                        // In open play the nearest player is followed only while distSq(player,
                        // ball) >> 8 is below 512; otherwise the camera falls back to the ball.
                        if ((camTarget = FieldState.findNearestPlayer()) != null
                                && MathUtil.distSq(camTarget, FieldState.ball) >> 8 < 512) {
                            camState = 2;
                        } else {
                            camState = 0;
                        }
                    } else if (GameState.isRestart()) {
                        camState = 0;
                        clampCamera = true;
                    } else {
                        camState = 1;
                        clampCamera = true;
                    }
                    break;
                case 5:
                    if (GameState.actionPlayer != null && GameState.actionPlayer[28] == 11) {
                        camState = 2;
                        camTarget = GameState.actionPlayer;
                    } else if (FieldState.controlMode(GameState.activeTeam) == 2
                            && !GameState.bots[GameState.activeTeam].enabled) {
                        camState = 2;
                        if ((camTarget = FieldState.primaryPassTarget(GameState.actionPlayer)) == null) {
                            camState = 0;
                        }
                    } else {
                        camState = 0;
                    }
                    break;
                case 6:
                case 9:
                    if (FieldState.controlMode(GameState.activeTeam) == 2) {
                        if (GameState.subPhase == 27) {
                            if (GameState.bots[GameState.activeTeam].speed != 0) {
                                camState = 13;
                            } else if (GameState.markPos != null) {
                                camState = 10;
                            }
                        } else if (GameState.subPhase != 28 && GameState.subPhase != 18 && GameState.subPhase != 19) {
                            if (GameState.subPhase != 26 && GameState.subPhase != 17) {
                                camState = 0;
                            } else if (GameState.bots[GameState.activeTeam].speed != 0) {
                                camState = 13;
                            } else {
                                camState = 2;
                                if ((camTarget = FieldState.primaryPassTarget(GameState.actionPlayer)) == null) {
                                    camState = 0;
                                }
                            }
                        } else {
                            camState = 2;
                            camTarget = GameState.actionPlayer;
                        }
                    }
                    break;
                case 7:
                case 16:
                    // On the first tick of the sweep both swaps are on, so -176 and screenWidth
                    // act directly as a screen row and column. The next tick clears swapTargets at
                    // the top, and case 11 below supplies the targets from then on.
                    if (camState != 11) {
                        cornerSide = -1;
                        targetX = -176;
                        targetY = screenWidth;
                        swapVertical = true;
                        swapTargets = true;
                        clampCamera = false;
                        camSpeed = 12;
                        useSteering = true;
                        camState = 11;
                    }
                    break;
                case 8:
                    // The first rendered frame of this phase jumps to the pitch centre; the aiming
                    // rules apply only once more than 22 frames have been rendered.
                    if (renderedFrames == 1) {
                        camState = 3;
                        cameraJump = true;
                        targetX = FieldState.CENTRE_X;
                        targetY = FieldState.CENTRE_Y;
                    } else if (renderedFrames > 22) {
                        if (GameState.actionPlayer != null && FieldState.controlMode(GameState.actionPlayer[12]) == 2
                                && (GameState.subPhase == 12 || GameState.subPhase == 13)) {
                            if (GameState.actionPlayer[28] == 12) {
                                if (GameState.markPos != null) {
                                    if (GameState.bots[GameState.activeTeam].speed != 0) {
                                        camState = 13;
                                    } else {
                                        camState = 10;
                                    }
                                }
                            } else if (GameState.shootoutRound == 0 && GameState.markPos != null) {
                                camState = 2;
                                camTarget = GameState.actionPlayer;
                            }
                        } else {
                            camState = 0;
                        }
                    }
                    break;
                case 18:
                    camState = 3;
                    cameraJump = true;
                    switch (GameState.subPhase) {
                        case 48:
                            camState = 2;
                            camTarget = GameState.highlightPlayer;
                            break;
                        case 49:
                            break;
                        case 53:
                            camState = 0;
                            break;
                        default:
                            targetX = 0;
                            targetY = FieldState.CENTRE_Y;
                            clampCamera = false;
                            break;
                    }
                    break;
                default:
                    camState = 0;
                    break;
            }
            // Turn the chosen state into a target in pitch units; states 3 and 5 keep whatever
            // target the phase rules set.
            switch (camState) {
                case 0:
                    // The ball is followed only while its y lies within (-768, 32783); outside
                    // that range the previous target stays. The height term is the same lift
                    // projectToScreen gives a raised ball.
                    if (FieldState.ball[1] > -768 && FieldState.ball[1] < 32783) {
                        targetX = FieldState.ball[0];
                        targetY = FieldState.ball[1] + (FieldState.ball[2] * PITCH_SCALE >> 16);
                    }
                    break;
                case 1:
                    // Prefers the active bot's target when it holds the ball, then any player
                    // holding it, then the free ball.
                    if (FieldState.isBallHeld() && FieldState.ballHolder != null
                            && GameState.bots[GameState.activeTeam].target != null
                            && FieldState.ballHolder == GameState.bots[GameState.activeTeam].target) {
                        targetX = GameState.bots[GameState.activeTeam].target[0];
                        targetY = GameState.bots[GameState.activeTeam].target[1]
                                + (FieldState.ball[2] * PITCH_SCALE >> 16);
                        break;
                    }
                    if (FieldState.ballHolder != null && FieldState.isBallHeld()) {
                        targetX = FieldState.ballHolder[0];
                        targetY = FieldState.ballHolder[1] + (FieldState.ball[2] * PITCH_SCALE >> 16);
                        break;
                    }
                    if (FieldState.ball[1] > -768 && FieldState.ball[1] < 32783) {
                        targetX = FieldState.ball[0];
                        targetY = FieldState.ball[1] + (FieldState.ball[2] * PITCH_SCALE >> 16);
                    }
                    break;
                case 2:
                    targetX = camTarget[0];
                    targetY = camTarget[1];
                    swapVertical = false;
                    swapTargets = false;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // The first tick after the run starts only jumps. After that, states 6 to 8
                    // set their preset and speed, and each arrival moves to the next state,
                    // stopping at 9, which raises redrawNeeded.
                    if (!cameraJump) {
                        switch (camState) {
                            case 6:
                                targetX = camPresets[5];
                                if (GameState.userSide() == 0) {
                                    targetY = camPresets[4];
                                } else {
                                    targetY = camPresets[3];
                                }
                                camSpeed = 4;
                                break;
                            case 7:
                                targetX = camPresets[8];
                                if (GameState.userSide() == 0) {
                                    targetY = camPresets[7];
                                } else {
                                    targetY = camPresets[6];
                                }
                                camSpeed = 4;
                                break;
                            case 8:
                                targetX = -176;
                                swapVertical = true;
                                targetY = camPresets[10];
                                camSpeed = 5;
                                break;
                            default:
                                break;
                        }
                        useSteering = true;
                        if (cameraArrived()) {
                            if (camState == 9) {
                                redrawNeeded = true;
                                break;
                            }
                            camState++;
                        }
                    }
                    break;
                case 10:
                    targetX = GameState.markPos[0];
                    targetY = GameState.markPos[1];
                    break;
                case 11:
                    // swapVertical is on, so this is a screen row: cameraY becomes -176 + 110 -
                    // 110 = -176, the top limit.
                    targetX = -176 + (screenHeight >> 1);
                    swapVertical = true;
                    useSteering = true;
                    if (cornerSide >= 0) {
                        camSpeed = 4;
                    } else {
                        targetY = FieldState.LENGTH;
                    }
                    // On arrival the sweep turns toward the other end: cameraX below 888, half of
                    // the 1776-pixel map, heads for LENGTH, and above 888 heads for 0, both at
                    // speed 3.
                    if (cameraArrived()) {
                        if (cameraX < 888 && cornerSide != 1) {
                            cornerSide = 1;
                            targetY = FieldState.LENGTH;
                        }
                        if (cameraX > 888 && cornerSide != 0) {
                            cornerSide = 0;
                            targetY = 0;
                        }
                        targetX = -176;
                        swapVertical = true;
                        camSpeed = 3;
                    }
                    break;
                case 12:
                    // State 12 follows the player from 768 units further down in x, keeping them
                    // off-centre.
                    targetX = camTarget[0] - 768;
                    targetY = camTarget[1];
                    swapVertical = false;
                    swapTargets = false;
                    break;
                case 13:
                    targetX = GameState.bots[GameState.activeTeam].posX;
                    targetY = GameState.bots[GameState.activeTeam].posY;
                    break;
                default:
                    break;
            }
            // Clamping stops a ball or player target from dragging the view past the chosen pitch
            // limits.
            if (clampCamera) {
                if (targetX < 1536) {
                    targetX = 1536;
                }
                if (targetX > 21806) {
                    targetX = 21806;
                }
                if (targetY < 0) {
                    targetY = 0;
                }
                if (targetY > FieldState.LENGTH) {
                    targetY = FieldState.LENGTH;
                }
            }
            // projectedPos now holds the target on screen; the lead below shifts it before it
            // becomes cameraX.
            projectToScreen(targetX, targetY, 0);
            // Lead the camera in the direction the ball carrier faces
            if (camState != 1 && camState != 2 || (FieldState.ball[6] & 0x20) == 0 || FieldState.ballHolder == null
                    || FieldState.controlMode(GameState.activeTeam) != 2) {
                // Here the ball carrier is led only when ball flag 0x20 is set and the active side
                // is in control mode 0. A heading strictly inside (64, 192) of a 256-step turn
                // moves the target 17 px left, a heading outside [64, 192] moves it 17 px right,
                // and exactly 64 or 192 leaves it. With no carrier, mode 6 cancels any ease-in.
                if ((FieldState.ball[6] & 0x20) != 0 && FieldState.controlMode(GameState.activeTeam) == 0
                        && FieldState.ballHolder != null) {
                    int animState = FieldState.ballHolder[22];
                    if (animState <= 192 && animState >= 64) {
                        if (animState < 192 && animState > 64) {
                            updateCameraMode(3);
                            projectedPos[0] -= sideStepPos;
                        } else {
                            updateCameraMode(5);
                        }
                    } else {
                        updateCameraMode(2);
                        projectedPos[0] += sideStepPos;
                    }
                } else {
                    updateCameraMode(6);
                }
            } else {
                // Same heading split for a carrier when the camera follows the ball or a player
                // and the side is in control mode 2. With attack direction 1, a heading inside
                // (64, 192) moves the target 50 px left and one outside moves it 17 px right;
                // otherwise the sizes swap, to 17 px left and 50 px right.
                boolean forward = false;
                boolean backward = false;
                int animState = FieldState.ballHolder[22];
                if (animState <= 192 && animState >= 64) {
                    if (animState < 192 && animState > 64) {
                        forward = true;
                    }
                } else {
                    backward = true;
                }
                if (FieldState.attackDirection(GameState.activeTeam) == 1) {
                    if (forward) {
                        updateCameraMode(0);
                        projectedPos[0] -= sideStepWide;
                    } else if (backward) {
                        updateCameraMode(1);
                        projectedPos[0] -= sideStepNeg;
                    } else {
                        updateCameraMode(4);
                    }
                } else if (forward) {
                    updateCameraMode(1);
                    projectedPos[0] += sideStepNeg;
                } else if (backward) {
                    updateCameraMode(0);
                    projectedPos[0] += sideStepWide;
                } else {
                    updateCameraMode(4);
                }
            }
            // With swaps on, the target values bypass projection and become the view centre
            // directly.
            if (!swapTargets) {
                cameraX = projectedPos[0] - (screenWidth >> 1);
            } else {
                cameraX = targetY - (screenWidth >> 1);
            }
            if (!swapVertical) {
                cameraY = projectedPos[1] - (viewClipH >> 1);
            } else {
                cameraY = targetX - (viewClipH >> 1);
            }
            if (!cameraJump) {
                int diffX = cameraX - camSmoothX;
                int diffY = cameraY - camSmoothY;
                // Easing covers a fraction of the remaining distance each tick, in 8.8 fixed
                // point. Example: 60 px off with a divisor of 6 gives 60 * 256 / 6 = 2560, a
                // 10-pixel step.
                if (!useSteering) {
                    int shiftedX = diffX << 8;
                    int shiftedY = diffY << 8;
                    int divisor;
                    // The faster divisor of 4 applies while ball flag 4 is set without 0x100, or
                    // while flag 0x10 or 8 is set; the slower divisor is 6. Both halve at 12 fps.
                    if ((FieldState.ball[6] & 4) != 0 && (FieldState.ball[6] & 0x100) == 0
                            || ((FieldState.ball[6] & 0x10) != 0 | (FieldState.ball[6] & 8) != 0)) {
                        divisor = 4;
                    } else {
                        divisor = 6;
                    }
                    if (MainCanvas.frameRate == 12) {
                        divisor /= 2;
                    }
                    int stepX = shiftedX / divisor;
                    int stepY = shiftedY / divisor;
                    // Right after a mode change the step is scaled by cameraSettle /
                    // settleFrames. At 24 fps with a settle of 12, the step is halved.
                    if (cameraSettle < settleFrames) {
                        stepX = stepX * ((cameraSettle << 8) / settleFrames) >> 8;
                        stepY = stepY * ((cameraSettle << 8) / settleFrames) >> 8;
                    }
                    // camSpeed is multiplied by 16 in place, so the cap is camSpeed * 16 pixels
                    // per tick: 112 px at the default 7. The next live tick resets it.
                    camSpeed <<= 4;
                    if (stepX > camSpeed << 8) {
                        stepX = camSpeed << 8;
                    }
                    if (stepY > camSpeed << 8) {
                        stepY = camSpeed << 8;
                    }
                    if (stepX < -camSpeed << 8) {
                        stepX = -camSpeed << 8;
                    }
                    if (stepY < -camSpeed << 8) {
                        stepY = -camSpeed << 8;
                    }
                    cameraX = camSmoothX + (stepX >> 8);
                    cameraY = camSmoothY + (stepY >> 8);
                    camSmoothX = cameraX;
                    camSmoothY = cameraY;
                } else {
                    // A new scripted state plans a straight path. The offset is divided down to a
                    // step of about camSpeed px, and the step count is dist / camSpeed. Example:
                    // an offset of (300, 400) at speed 5 gives dist 500, a step of (3, 4) and 100
                    // steps.
                    if (lastSteerState != camState) {
                        int dist;
                        if ((dist = MathUtil.sqrt(diffX * diffX + diffY * diffY)) > camSpeed) {
                            diffX /= dist / camSpeed;
                            diffY /= dist / camSpeed;
                        }
                        steerDx = diffX;
                        steerDy = diffY;
                        steerStartX = camSmoothX;
                        steerStartY = camSmoothY;
                        steerStep = 0;
                        steerSteps = dist / camSpeed;
                        lastSteerState = camState;
                    }
                    // The position is computed from the start plus steps taken, so every tick
                    // lands on the planned line without accumulating rounding.
                    cameraX = steerStartX + steerDx * steerStep;
                    cameraY = steerStartY + steerDy * steerStep;
                    steerStep++;
                    camSmoothX = cameraX;
                    camSmoothY = cameraY;
                }
            } else {
                // A jump lands exactly on the target and restarts easing from there.
                cameraJump = false;
                camSmoothX = cameraX;
                camSmoothY = cameraY;
            }
            // These limits keep the view inside the area the tile cache and stripe data cover:
            // cameraX from 0 to 1600 and cameraY from -176 to 292 for a 176 by 220 view.
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX > 1776 - screenWidth) {
                cameraX = 1776 - screenWidth;
            }
            if (cameraY < -176) {
                cameraY = -176;
            }
            if (cameraY > 512 - viewClipH) {
                cameraY = 512 - viewClipH;
            }
            // Entity positions are rebuilt except during phase 1 subPhase 11, when the previous
            // positions stay. The pointer slots 46 to 49 are emptied first, so only pointers set
            // below get drawn.
            if (GameState.phase != 1 || GameState.subPhase != 11) {
                entityPos[46][0] = noPosMarker;
                entityPos[47][0] = noPosMarker;
                entityPos[48][0] = noPosMarker;
                entityPos[49][0] = noPosMarker;
                for (int team = 0; team < 2; team++) {
                    for (int j = 0; j < 11; j++) {
                        int[] player;
                        // entityPos gets the raised position and entityDepth the ground row, so a
                        // jumping player still sorts by their feet. Players whose field 52 is 2
                        // are placed only when field 28 is 75.
                        if ((player = FieldState.players[team][j])[52] != 2 || player[28] == 75) {
                            projectToScreen(player[0], player[1], player[2]);
                            entityPos[team * 11 + j][0] = projectedPos[0];
                            entityPos[team * 11 + j][1] = projectedPos[1];
                            projectToScreen(player[0], player[1], 0);
                            entityDepth[team * 11 + j] = projectedPos[1];
                            // Pointers mark only the user's team. Slot 46 takes the controlled
                            // player, plus the keeper in phases 17 and 10 and the action player in
                            // phase 9. Slots 47 and 48 take the players whose index equals the
                            // controlled player's fields 32 and 33.
                            if (team == GameState.userSide()) {
                                int[] controlled = GameState.bots[GameState.userSide()].target;
                                if (player != controlled
                                        && (GameState.phase != 17 && GameState.phase != 10 || j != 0)
                                        && (player != GameState.actionPlayer || GameState.phase != 9)) {
                                    if (controlled != null) {
                                        if (player[9] == controlled[32]) {
                                            projectToScreen(player[0], player[1], player[2]);
                                            entityPos[47][0] = projectedPos[0];
                                            entityPos[47][1] = projectedPos[1];
                                            entityDepth[47] = projectedPos[1];
                                        } else if (player[9] == controlled[33]) {
                                            projectToScreen(player[0], player[1], player[2]);
                                            entityPos[48][0] = projectedPos[0];
                                            entityPos[48][1] = projectedPos[1];
                                            entityDepth[48] = projectedPos[1];
                                        }
                                    }
                                } else {
                                    projectToScreen(player[0], player[1], player[2]);
                                    entityPos[46][0] = projectedPos[0];
                                    entityPos[46][1] = projectedPos[1];
                                    entityDepth[46] = projectedPos[1];
                                }
                                // In game mode 1 sub mode 2, slot 49 marks the player at
                                // ActionQueue.proSlot unless that player already has pointer 47 or
                                // 48; teamPointerStyle records how it relates to the controlled
                                // player.
                                if (ActionQueue.gameMode == 1 && ActionQueue.subMode == 2 && controlled != null
                                        && j == ActionQueue.proSlot && ActionQueue.proSlot != controlled[32]
                                        && ActionQueue.proSlot != controlled[33]) {
                                    projectToScreen(player[0], player[1], player[2]);
                                    entityPos[49][0] = projectedPos[0];
                                    entityPos[49][1] = projectedPos[1];
                                    entityDepth[49] = projectedPos[1];
                                    if (j == controlled[33]) {
                                        teamPointerStyle = 2;
                                    } else if (j == controlled[32]) {
                                        teamPointerStyle = 3;
                                    } else if (j == controlled[9]) {
                                        teamPointerStyle = 0;
                                    } else {
                                        teamPointerStyle = 5;
                                    }
                                }
                            }
                        }
                    }
                }
                // Slot 44 is the ball's ground point (its shadow) and slot 45 the raised ball;
                // both sort by the ground row.
                projectToScreen(FieldState.ball[0], FieldState.ball[1], 0);
                entityPos[44][0] = projectedPos[0];
                entityPos[44][1] = projectedPos[1];
                entityDepth[44] = projectedPos[1];
                // A high ball's shadow is drawn on top of everything
                if (-(FieldState.ball[2] * PITCH_SCALE >> 16) > 36) {
                    // The added screenHeight puts the shadow's depth past the clamp in the sort,
                    // so it goes into the deepest ordinary bucket. A lift above 36 px needs a ball
                    // height of at least 625.
                    entityDepth[44] += screenHeight;
                }
                projectToScreen(FieldState.ball[0], FieldState.ball[1], FieldState.ball[2]);
                entityPos[45][0] = projectedPos[0];
                entityPos[45][1] = projectedPos[1];
                projectToScreen(FieldState.ball[0], FieldState.ball[1], 0);
                entityDepth[45] = projectedPos[1];
            }
            // The nets sort by their post positions, slots 50 to 53.
            for (int i = 0; i < 4; i++) {
                projectToScreen(netSpots[i][0], netSpots[i][1], 0);
                entityPos[i + 50][0] = projectedPos[0];
                entityPos[i + 50][1] = projectedPos[1];
                entityDepth[i + 50] = projectedPos[1];
            }
            if (FieldState.substitute != null && FieldState.substitute[28] != 0) {
                projectToScreen(FieldState.substitute[0], FieldState.substitute[1], FieldState.substitute[2]);
                entityPos[54][0] = projectedPos[0];
                entityPos[54][1] = projectedPos[1];
                entityDepth[54] = projectedPos[1];
            }
            // The corner flags use the positions projected in stage 4, slots 55 to 58.
            for (int i = 0; i < 4; i++) {
                entityPos[i + 55][0] = cornerPositions[i][0];
                entityPos[i + 55][1] = cornerPositions[i][1];
                entityDepth[i + 55] = cornerPositions[i][1];
            }
            if (GameState.matchType != 2) {
                projectToScreen(refX, refY, 0);
                entityPos[75][0] = projectedPos[0];
                entityPos[75][1] = projectedPos[1];
                entityDepth[75] = projectedPos[1];
            }
            // Cone coordinates are already screen-space, so they are copied without projection.
            if (GameState.matchType == 2) {
                for (int i = 0; i < 52; i++) {
                    entityPos[i + 76][0] = coneCoords[i << 1];
                    entityPos[i + 76][1] = coneCoords[(i << 1) + 1];
                    entityDepth[i + 76] = coneCoords[(i << 1) + 1];
                }
            }
            // Convert to camera-relative coordinates, skipping empty slots so the marker value
            // stays recognisable.
            for (int i = 0; i < 128; i++) {
                if (entityPos[i][0] != noPosMarker) {
                    entityPos[i][0] -= cameraX;
                    entityPos[i][1] -= cameraY;
                    entityDepth[i] -= cameraY;
                }
            }
            // Entity slots: 0-21 players, 44-45 ball, 46-49 pointers, 50-53 nets,
            // 54 substitute, 55-58 corner flags, 59-74 pitch marks, 75 referee, 76-127 cones
            entityCount = 0;
            // Culling keeps players and the substitute within one frame size of the view, nets
            // within a wider shifted band, and flags and cones within their own size. Marks must
            // lie fully inside the view. The referee is kept only in phase 1 subPhase 5, the ball
            // slots always, and pointer slots whenever they were set.
            for (int i = 0; i < 128; i++) {
                if ((i < 22 || i == 54) && entityPos[i][0] > -cullMarginX
                        && entityPos[i][0] < screenWidth + cullMarginX && entityPos[i][1] > -cullMarginY
                        && entityPos[i][1] < viewClipH + cullMarginY
                        || i >= 50 && i < 54 && entityPos[i][0] > -netW << 1 && entityPos[i][0] < screenWidth + netW << 1
                        && entityPos[i][1] > -netH << 1 && entityPos[i][1] < viewClipH + netH << 1
                        || i >= 55 && i < 59 && entityPos[i][0] > -cornerFlagW
                        && entityPos[i][0] < screenWidth + cornerFlagW && entityPos[i][1] > -cornerFlagH
                        && entityPos[i][1] < viewClipH + cornerFlagH
                        || i >= 59 && i < 75 && entityPos[i][0] > 0 && entityPos[i][0] < screenWidth
                        && entityPos[i][1] > 0 && entityPos[i][1] < viewClipH
                        || i >= 76 && i < 128 && entityPos[i][0] > -coneW && entityPos[i][0] < screenWidth + coneW
                        && entityPos[i][1] > -coneH && entityPos[i][1] < viewClipH + coneH
                        || i == 75 && GameState.phase == 1 && GameState.subPhase == 5
                        || i >= 44 && i < 46
                        || i >= 46 && i < 50 && entityPos[i][0] != noPosMarker) {
                    // Draw types: 0 player, 2 ball shadow and ball, 3 ball slot, 4 to 7 pointers,
                    // 8 to 11 nets, 13 substitute, 14 to 17 flags, 18 marks, 19 referee, 20 cones.
                    // A player's animation is advanced only here, so players culled this tick are
                    // not advanced by this method.
                    if (i < 22) {
                        entityInfo[entityCount][0] = 0;
                        entityInfo[entityCount][1] = i / 11;
                        // (i - i / 11 * 11) % 11 is i % 11, the player's index within the team.
                        entityInfo[entityCount][2] = (i - i / 11 * 11) % 11;
                        advanceAnimation(FieldState.players[entityInfo[entityCount][1]][entityInfo[entityCount][2]]);
                    } else if (i == 44) {
                        entityInfo[entityCount][0] = 2;
                    } else if (i == 45) {
                        entityInfo[entityCount][0] = 3;
                    } else if (i == 46) {
                        entityInfo[entityCount][0] = 4;
                    } else if (i == 47) {
                        entityInfo[entityCount][0] = 5;
                    } else if (i == 48) {
                        entityInfo[entityCount][0] = 6;
                    } else if (i == 49) {
                        entityInfo[entityCount][0] = 7;
                    } else if (i < 54) {
                        entityInfo[entityCount][0] = i - 50 + 8;
                    } else if (i == 54) {
                        if (FieldState.substitute != null && FieldState.substitute[28] != 0) {
                            entityInfo[entityCount][0] = 13;
                            entityInfo[entityCount][1] = FieldState.substitute[12];
                            entityInfo[entityCount][2] = FieldState.substitute[9];
                        }
                    } else if (i < 59) {
                        entityInfo[entityCount][0] = i - 55 + 14;
                    } else if (i < 75) {
                        entityInfo[entityCount][0] = 18;
                        entityInfo[entityCount][1] = i - 59;
                    } else if (i == 75) {
                        entityInfo[entityCount][0] = 19;
                    } else if (i >= 76 && i < 128) {
                        entityInfo[entityCount][0] = 20;
                        entityInfo[entityCount][1] = i - 76;
                    }
                    entityInfo[entityCount][3] = i;
                    entityCount++;
                }
            }
            // Empty every bucket before refilling; -1 marks a free bucket.
            for (int i = 0; i < drawOrderSize; i++) {
                drawOrder[i] = -1;
            }
            // Bucket entities by screen depth, moving to a free neighbouring slot on collision
            for (byte entity = 0; entity < entityCount; entity++) {
                int depth;
                // Depths past the bottom are clamped to screenHeight, and the four pointers are
                // forced 36 to 39 rows beyond that, so they sort after every other entity.
                if ((depth = entityDepth[entityInfo[entity][3]]) > screenHeight) {
                    depth = screenHeight;
                }
                if (entityInfo[entity][0] == 4) {
                    depth = screenHeight + 39;
                } else if (entityInfo[entity][0] == 5) {
                    depth = screenHeight + 38;
                } else if (entityInfo[entity][0] == 6) {
                    depth = screenHeight + 37;
                } else if (entityInfo[entity][0] == 7) {
                    depth = screenHeight + 36;
                }
                int slot;
                // Each bucket covers two rows. When a bucket is taken, an entity at depth 55
                // (screenHeight / 4) or more moves up one bucket and is drawn earlier; a shallower
                // one moves down. Example: depth 100 goes to bucket 50, or to 49 if 50 is taken.
                if ((slot = depth >> 1) < 0) {
                    slot = 0;
                }
                if (slot < drawOrderSize) {
                    while (drawOrder[slot] >= 0) {
                        if (depth >= screenHeight >> 2) {
                            slot--;
                            continue;
                        }
                        slot++;
                    }
                    drawOrder[slot] = entity;
                }
            }
            // For any event but 9, a pending line is passed to the message box once and then
            // cleared.
            if (commentaryEnabled) {
                int line = -1;
                if (commentaryEvent != 9) {
                    line = commentaryLine;
                }
                if (MainCanvas.mode != 7 && line >= 0) {
                    showMessageBox(0, commentaryDuration, 1, commentaryTextId, commentaryLine, 1, 1);
                    commentaryLine = -1;
                }
            }
            // When the timer runs out, commentary turns off and no line remains pending.
            if (commentaryEnabled && --commentaryTimer == 0) {
                triggerCommentary(false, -1);
            }
            // render shows frame managerTick / timing, which is 0 or 1. With pose 2 (timing 3),
            // ticks 0 to 2 show the first frame, 3 to 5 the second, and tick 6 wraps to 0.
            if (++managerTick / animTimings[managerPose] >= 2) {
                managerTick = 0;
            }
            // Every eventInterval ticks the referee moves to the next timeline entry. At the end
            // eventsDone is set and the index stays on the last entry.
            if (!eventsDone && --eventTimer == 0) {
                eventTimer = eventInterval;
                if (++eventIndex == eventCount) {
                    eventsDone = true;
                    eventIndex--;
                }
                // A -1 entry is skipped, and the card overlay switches to its second palette.
                if (eventTimeline[eventIndex] == -1) {
                    eventIndex++;
                    cardPalette = 1;
                }
            }
            // The message box advances one step per tick through the stages listed at boxState.
            if (boxState != 5) {
                switch (boxState) {
                    case 0:
                        // Slide left by boxIconStep until boxX reaches halfIconSize (18).
                        if ((boxX -= boxIconStep) < halfIconSize) {
                            boxX = halfIconSize;
                            boxState = 1;
                        }
                        break;
                    case 1:
                        // Flip in: boxFill falls from 100 to 0, the icon switches to boxIconIdx,
                        // then it climbs back to 100 and the box holds. With boxSpeed 10 that
                        // takes 10 ticks down and 10 up.
                        if ((boxFill += boxSpeed * boxDir) >= 100) {
                            boxDir = -1;
                            boxState = 2;
                            break;
                        }
                        if (boxFill <= 0) {
                            boxIconCur = boxIconIdx;
                            boxDir = 1;
                        }
                        break;
                    case 2:
                        // The box holds until the timer runs out. For kind 1 it also waits until
                        // the text layout sets flag 7 in boxScrollState.
                        if (--boxTimer < 0 && (boxScrollState[7] == 1 && boxKind != 2 || boxKind == 2 || boxKind == 0)) {
                            boxState = 3;
                        }
                        break;
                    case 3:
                        // Flip out: the same motion, ending on icon 0, after which the box slides
                        // off.
                        if ((boxFill += boxSpeed * boxDir) >= 100) {
                            boxState = 4;
                            break;
                        }
                        if (boxFill <= 0) {
                            boxIconCur = 0;
                            boxDir = 1;
                        }
                        break;
                    case 4:
                        // The box is hidden once boxX passes the right edge by half an icon.
                        if ((boxX += boxIconStep) > screenWidth + boxIconSize / 2) {
                            boxState = 5;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Fade and rain keep running during replays, where rain follows the playback direction.
        updateFade();
        // Streaks take abs(windDir) steps per tick in the sign of windDir. Each step moves a
        // streak 2 * stepW left and 2 * stepH down (the reverse when negative), plus a parallax
        // shift of the camera's x movement * (layer + 1) / 4.
        int dir = 1;
        if (windDir < 0) {
            dir = -1;
        }
        if (weatherLevel > 0) {
            for (int step = 0; step < MathUtil.abs(windDir); step++) {
                for (int j = 0; j < 48; j++) {
                    windBaseX[j] -= (windStepW[windLayer[j]] << 1) * dir;
                    windBaseX[j] += (lastCameraX - cameraX) * (windLayer[j] + 1) >> 2;
                    windBaseY[j] += (windStepH[windLayer[j]] << 1) * dir;
                    // A streak leaving the bottom, or the top when reversed, is put back at a
                    // random row above or inside the view and a random column within width +
                    // height + 2 * stepW.
                    if (dir == 1 && windBaseY[j] > screenHeight) {
                        windBaseY[j] = -MathUtil.abs(MathUtil.nextRandom() % screenHeight) - (windStepH[windLayer[j]] << 1);
                        windBaseX[j] = MathUtil.abs(MathUtil.nextRandom() % (screenWidth + screenHeight + (windStepW[windLayer[j]] << 1)));
                    } else if (dir == -1 && windBaseY[j] < 0) {
                        windBaseY[j] = MathUtil.abs(MathUtil.nextRandom() % screenHeight) - (windStepH[windLayer[j]] << 1);
                        windBaseX[j] = MathUtil.abs(MathUtil.nextRandom() % (screenWidth + screenHeight + (windStepW[windLayer[j]] << 1)));
                    }
                }
            }
        }
        // A pending event clip is cut as soon as its countdown ends, before the replay branch
        // runs.
        updateReplayRecording(false);
        // recording follows the memory mode every tick. While a replay plays, this method returns
        // below before writing, and drawEntities records nothing.
        recording = !ActionQueue.lowMemory;
        if (replayActive) {
            replayRewinding = false;
            replayForward = false;
            // Phase 13 is the interactive viewer. Rewind and back step backward, forward and next
            // step forward, both by replayJumps frames, and leave playback paused. Key bit 0x10
            // toggles pause, and no key at all resets stepping to one frame.
            if (GameState.phase == 13) {
                if (!replayRewindHeld && !replayBackHeld) {
                    if (!replayFwdHeld && !replayNextHeld) {
                        if ((TileFlags.keyState & 0x10) != 0) {
                            // The key state is cleared, so one press toggles pause only once.
                            windDir = (replayPaused = !replayPaused) ? 0 : 1;
                            TileFlags.keyState = 0;
                            TileFlags.keyLatch = 0;
                        } else if (TileFlags.keyState == 0) {
                            replayJumps = 1;
                            replayHoldTicks = 0;
                            if (replayPaused) {
                                windDir = 0;
                            } else {
                                windDir = 1;
                            }
                        }
                    } else {
                        replayFwdHeld = false;
                        replayPaused = true;
                        replayForward = true;
                        // Each jump walks entries to the next header; reaching the last complete
                        // frame stops further jumps.
                        if (replayReadPos != replayLength) {
                            for (int i = 0; i < replayJumps; i++) {
                                do {
                                    replayReadPos += 4;
                                } while (replayData[replayReadPos] != 32767);
                                if (replayReadPos == replayLength) {
                                    replayJumps = 0;
                                }
                            }
                        }
                        replayResumePos = replayReadPos;
                        // The rain scrubs forward by the same number of steps.
                        windDir = replayJumps;
                    }
                } else {
                    replayRewindHeld = false;
                    replayPaused = true;
                    replayRewinding = true;
                    if (replayReadPos != 0) {
                        for (int i = 0; i < replayJumps; i++) {
                            do {
                                replayReadPos -= 4;
                            } while (replayData[replayReadPos] != 32767);
                            if (replayReadPos == 0) {
                                replayJumps = 0;
                            }
                        }
                    }
                    replayResumePos = replayReadPos;
                    windDir = -replayJumps;
                }
                // Holding a direction key speeds up stepping, up to three frames at a time
                if (((TileFlags.keyState & 2) != 0 || (TileFlags.keyState & 1) != 0) && ++replayHoldTicks > 4
                        && replayJumps < 3) {
                    replayJumps++;
                    replayHoldTicks = 0;
                }
            }
        }
        // At the end of a clip, the viewer loops to the start when playing or parks on the last
        // frame when paused. In phases 16 and 7 clips run on their own: playback waits for the
        // fade-in to clear, and at the end the view fades out, loads the next slot once fully
        // covered, and fades back in.
        if (replayActive) {
            if (GameState.phase != 16 && GameState.phase != 7) {
                if (replayReadPos == replayEnd) {
                    if (!replayPaused) {
                        replayReadPos = 0;
                    } else {
                        replayReadPos = replayLength;
                    }
                    replayPaused = true;
                    windDir = 0;
                    TileFlags.keyState = 0;
                }
            } else {
                if (fadeState != 2 && replayReadPos != replayEnd) {
                    replayPaused = true;
                    if (fadeState == 1) {
                        advanceReplaySlot();
                        fadeIn = true;
                        updateFade();
                    }
                } else {
                    replayPaused = false;
                }
                if (replayReadPos == replayEnd) {
                    replayReadPos = replayLength;
                    fadeIn = false;
                    updateFade();
                    if (fadeState == 1) {
                        advanceReplaySlot();
                        fadeIn = true;
                        updateFade();
                    }
                }
            }
            // The frame at the cursor is the one shown this tick; remembering its header lets a
            // paused render return to it.
            replayResumePos = replayReadPos;
            cameraX = replayData[replayReadPos + 1];
            cameraY = replayData[replayReadPos + 2];
            replaySeconds = replayData[replayReadPos + 3] & 0xff;
            replayMinutes = replayData[replayReadPos + 3] >> 8;
            // Skip the header and the 32762 entry after it, leaving the cursor on the first draw
            // command for drawReplayFrame.
            replayReadPos += 4;
            replayReadPos += 4;
            return;
        }
        // Live recording writes this tick's header and a 32762 entry; render appends the frame's
        // draw commands after them. Example: minute 45, second 7 packs as 45 << 8 | 7 = 11527.
        if (recording && MainCanvas.mode != 7) {
            replayRecord[replayWritePos] = 32767;
            replayRecord[replayWritePos + 1] = (short) cameraX;
            replayRecord[replayWritePos + 2] = (short) cameraY;
            replayRecord[replayWritePos + 3] = (short) (GameState.clockMinutes << 8 | GameState.clockSeconds & 0xff);
            replayWritePos = (replayWritePos + 4) % replayBufferSize;
            replayRecord[replayWritePos] = 32762;
            replayRecord[replayWritePos + 1] = 0;
            replayRecord[replayWritePos + 2] = 0;
            replayRecord[replayWritePos + 3] = 0;
            replayWritePos = (replayWritePos + 4) % replayBufferSize;
        }
    }

    /**
     * Draws one frame from the state the last updateMatch left. In order: tile cache, lines and
     * boards, the kickoff entity pass, the manager, trajectory dots under and over the main entity
     * pass, rain, replay playback and controls, the fade under the HUD, skill bar, pointers,
     * score, clock, name bar, centre messages, ActionQueue's layer, shootout tally, message box
     * and the top fade. It ends by counting the frame.
     */
    public static void render(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        int camX = cameraX;
        int camY = cameraY;
        // Tile coordinates start 176 rows above the view's zero row, so cameraY -176 is tile row
        // 0.
        camY += 176;
        // The 192 by 240 buffer holds 12 by 15 tiles and wraps on both axes; scrollX and scrollY
        // are where the view's top-left falls inside it.
        int scrollX = camX % 192;
        int scrollY = camY % 240;
        // Whole tiles scrolled since the last frame, on each axis.
        int colDelta = (camX >> 4) - (tileCacheX >> 4);
        int rowDelta = (camY >> 4) - (tileCacheY >> 4);
        if (colDelta < 0) {
            colDelta = -colDelta;
        }
        if (rowDelta < 0) {
            rowDelta = -rowDelta;
        }
        // Large jumps redraw the whole tile buffer
        if (colDelta > 8 || rowDelta > 8) {
            // All 12 columns of 15 rows redraw the whole buffer, so the row pass is not needed.
            colDelta = 12;
            rowDelta = 0;
        }
        tileBufferGraphics.setClip(0, 0, tileBufferImage.getWidth(), tileBufferImage.getHeight());
        if (colDelta > 0) {
            // Buffer cell of the view's top-left tile, and the matching cells in the 111-wide
            // marking grid and the 112-wide stripe grid.
            int tileX = scrollX >> 4 << 4;
            int tileY = scrollY & ~0xf;
            int tileIndex = (camY >> 4) * 111 + (camX >> 4);
            int stripeIndex = (camY >> 4) * stripeRowStride + (camX >> 4);
            // Scrolling right, the new columns are the last colDelta of the 12. Example: colDelta
            // 1 starts 176 px along the buffer and 11 map columns on.
            if (camX > tileCacheX) {
                if ((tileX += 176 - (colDelta - 1 << 4)) >= 192) {
                    tileX -= 192;
                }
                tileIndex += 11 - (colDelta - 1);
                stripeIndex += 11 - (colDelta - 1);
            }
            int colTile = tileIndex;
            // Stripe rows count from the unshifted camera, 11 rows (176 px) above the marking
            // grid. The loop adds one stride before each draw, so the first stripe row drawn is
            // the view's own top row.
            int colStripe = stripeIndex - 12 * stripeRowStride;
            for (int col = 0; col < colDelta; col++) {
                int cell = colTile;
                int stripe = colStripe;
                // Each of the 15 rows gets its grass stripe first, then a marking tile on top when
                // the cell lies inside the 1221-cell marking grid.
                for (int row = 15; row > 0; row--) {
                    drawTile(tileBufferGraphics, tileX, tileY, stripe += stripeRowStride);
                    if (cell < 1221) {
                        // The low 14 bits pick the atlas tile n, where n * 16 splits into x = (n /
                        // 16) * 16 and y = (n % 16) * 16, so tile 35 is read from (32, 48).
                        int value = tileIndexes[cell] & 0xffff;
                        int flip = (value & 0xc000) >> 14;
                        int src = (value & 0x3fff) << 4;
                        int transform = tileTransforms[flip];
                        // drawTile can leave a two-row clip behind, so the cell clip is set again
                        // before the marking tile.
                        tileBufferGraphics.setClip(tileX, tileY, 16, 16);
                        tileBufferGraphics.drawRegion(tileAtlasImage, (src & 0xff00) >> 4, src & 0xff, 16, 16, transform,
                                tileX, tileY, 20);
                    }
                    cell += 111;
                    tileY += 16;
                    if (tileY >= 240) {
                        tileY = 0;
                    }
                }
                tileX += 16;
                if (tileX >= 192) {
                    tileX = 0;
                }
                colTile++;
                colStripe++;
            }
        }
        // Scrolling down, the new rows are the last rowDelta of 15. Example: rowDelta 1 starts 224
        // px down the buffer and 14 map rows lower.
        if (rowDelta > 0) {
            int tileX = scrollX >> 4 << 4;
            int tileY = scrollY & ~0xf;
            int tileIndex = (camY >> 4) * 111 + (camX >> 4);
            int stripeIndex = (camY >> 4) * stripeRowStride + (camX >> 4);
            if (camY > tileCacheY) {
                if ((tileY += 224 - (rowDelta - 1 << 4)) >= 240) {
                    tileY -= 240;
                }
                tileIndex += (14 - (rowDelta - 1)) * 111;
                stripeIndex += (14 - (rowDelta - 1)) * stripeRowStride;
            }
            int rowTile = tileIndex;
            int rowStripe = stripeIndex - 11 * stripeRowStride;
            for (int row = 0; row < rowDelta; row++) {
                int cell = rowTile;
                int stripe = rowStripe;
                // Pre-decremented because the inner loop increments before each draw.
                stripe--;
                for (int col = 12; col > 0; col--) {
                    drawTile(tileBufferGraphics, tileX, tileY, ++stripe);
                    if (cell < 1221) {
                        int value = tileIndexes[cell] & 0xffff;
                        int flip = (value & 0xc000) >> 14;
                        int src = (value & 0x3fff) << 4;
                        int transform = tileTransforms[flip];
                        tileBufferGraphics.setClip(tileX, tileY, 16, 16);
                        tileBufferGraphics.drawRegion(tileAtlasImage, (src & 0xff00) >> 4, src & 0xff, 16, 16, transform,
                                tileX, tileY, 20);
                    }
                    cell++;
                    tileX += 16;
                    if (tileX >= 192) {
                        tileX = 0;
                    }
                }
                tileY += 16;
                if (tileY >= 240) {
                    tileY = 0;
                }
                rowTile += 111;
                rowStripe += stripeRowStride;
            }
        }
        // Four copies of the wrapped buffer cover the view whatever the scroll offset.
        graphics.drawImage(tileBufferImage, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(tileBufferImage, -scrollX + 192, -scrollY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(tileBufferImage, -scrollX, -scrollY + 240, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(tileBufferImage, -scrollX + 192, -scrollY + 240, Graphics.TOP | Graphics.LEFT);
        // Remember where the buffer now stands for the next frame's scroll difference.
        tileCacheX = camX;
        tileCacheY = camY;

        // Pitch lines and advertising boards
        graphics.setClip(0, 0, 176, viewClipH);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(12249238);
        // Each call draws count / 2 - 1 segments from world points: adBoard10 and adBoard05 have
        // 14 ints (6 segments), the rest 8 ints (3 segments).
        drawLines(graphics, adBoard10, 0, 14);
        graphics.setColor(12249238);
        drawLines(graphics, adBoard05, 0, 14);
        drawLines(graphics, adBoard06, 0, 8);
        drawLines(graphics, adBoard07, 0, 8);
        drawLines(graphics, adBoard08, 0, 8);
        drawLines(graphics, adBoard09, 0, 8);
        graphics.setColor(12249238);
        // Each of the ten boards is drawn only when its rectangle meets the view; boards 0 to 6
        // use drawBoard and 7 to 9 use drawSideBoard.
        for (int board = 0; board < 10; board++) {
            if (board == 2) {
                graphics.setColor(12249238);
            }
            int boardX = adBoard12[board << 1] - (adBoard11[board << 1] >> 1);
            int boardY = adBoard12[(board << 1) + 1] - (adBoard11[(board << 1) + 1] >> 1);
            int boardW = adBoard11[board << 1];
            int boardH = adBoard11[(board << 1) + 1];
            int colorA = adBoard13[board << 1];
            int colorB = adBoard13[(board << 1) + 1];
            if (boardX + boardW >= cameraX && boardX <= cameraX + screenWidth && boardY + boardH >= cameraY
                    && boardY <= cameraY + viewClipH) {
                if (board < 7) {
                    Sprite.drawBoard(graphics, boardX - cameraX, boardY - cameraY, boardW, boardH, colorA, colorB);
                } else {
                    Sprite.drawSideBoard(graphics, boardX - cameraX, boardY - cameraY, boardW, boardH, colorA, colorB);
                }
            }
        }
        // The first entity pass draws only during phase 1 subPhase 1, so at that point players lie
        // under the manager; at all other times they are drawn over him.
        drawEntities(graphics, true);
        // The manager stands at the pitch image's origin and is drawn when his 32 by 48 box meets
        // the view. Each pose owns two entries of managerFrames, at (pose << 1) + frame.
        int managerX = 0 - cameraX;
        int managerY = 0 - cameraY;
        if (managerX + 32 >= 0 && managerX <= screenWidth && managerY + 48 >= 0 && managerY <= screenHeight) {
            int frame = managerTick / animTimings[managerPose];
            managerSprite.draw(graphics, managerX, managerY, managerFrames[(managerPose << 1) + frame], 0, 20, 0);
        }
        // Ground shadow dots of the aimed path go under the main entities, and the raised dots go
        // over them.
        drawTrajectory(graphics, true);
        drawEntities(graphics, false);
        drawTrajectory(graphics, false);
        // Each streak is drawn as four short segments stepping back along its slope. The colour
        // ramp is picked by the head's row in the pitch image: above row 0, within the first 64
        // rows, or lower.
        if (weatherLevel > 0) {
            graphics.setClip(0, 0, 176, viewClipH);
            for (int streak = 0; streak < 48; streak++) {
                int shade;
                if (cameraY + windBaseY[streak] < 0) {
                    shade = 0;
                } else if (cameraY + windBaseY[streak] < 64) {
                    shade = 1;
                } else {
                    shade = 2;
                }
                for (int part = 0; part < 4; part++) {
                    int x1 = windBaseX[streak] - (windStepW[windLayer[streak]] * part >> 2);
                    int x2 = x1 - (windStepW[windLayer[streak]] >> 2);
                    int y1 = windBaseY[streak] + (windStepH[windLayer[streak]] * part >> 2);
                    int y2 = y1 + (windStepH[windLayer[streak]] >> 2) - 1;
                    graphics.setColor(windColors[shade][part]);
                    graphics.drawLine(x1, y1, x2, y2);
                }
            }
            // Remember the camera x for the parallax term in the next update.
            lastCameraX = cameraX;
        }
        // Draws the recorded commands of the current replay frame; it does nothing outside a
        // replay.
        drawReplayFrame(graphics);
        if (GameState.phase != 7 && replayActive) {
            graphics.setClip(0, 0, 176, 220);
            // The replay icon blinks five frames on and five off: icon 1 in the viewer, icon 0 in
            // automatic playback.
            if (renderedFrames % 10 < 5) {
                int icon;
                if (GameState.phase != 16 && GameState.phase != 7) {
                    icon = 1;
                } else {
                    icon = 0;
                }
                replayIconsSprite.draw(graphics, 3, 3, icon, 0, 0, 0);
            }
            if (GameState.phase != 16) {
                graphics.setColor(14150087);
                // The control panel spans rows 165 to 205; the key labels 4, 5 and 6 sit centred
                // over the three buttons.
                int panelTop = screenHeight - 14 - 2 - 39;
                int panelBottom = screenHeight - 14 - 1;
                ActionQueue.fillTiles(graphics, 6, panelTop, screenWidth - 6 - 6, panelBottom - panelTop);
                TextBuffer keyRewind = new TextBuffer("4");
                ActionQueue.drawText(graphics, screenWidth - 5 - 1 - 9 - 48 + (replayButtonsSprite.frameWidth(0) >> 1),
                        screenHeight - 14 - 1 - 39, 1, keyRewind, 0, 1, 1, 0, 17);
                TextBuffer keyPause = new TextBuffer("5");
                ActionQueue.drawText(graphics, screenWidth - 5 - 1 - 6 - 32 + (replayButtonsSprite.frameWidth(0) >> 1),
                        screenHeight - 14 - 1 - 39, 1, keyPause, 0, 1, 1, 0, 17);
                TextBuffer label = new TextBuffer("6");
                ActionQueue.drawText(graphics, screenWidth - 5 - 1 - 3 - 16 + (replayButtonsSprite.frameWidth(0) >> 1),
                        screenHeight - 14 - 1 - 39, 1, label, 0, 1, 1, 0, 17);
                int titleId = 0;
                switch (replayMode) {
                    case 0:
                        titleId = 450;
                        break;
                    case 1:
                        titleId = 451;
                        break;
                    case 2:
                        titleId = 452;
                        break;
                    default:
                        break;
                }
                ActionQueue.formatTextWidth(label, titleId, 0);
                ActionQueue.drawText(graphics, 14, screenHeight - 14 - 1 - 39, 1, label, 0, label.length(), 1, 0, 20);
                if (replayEventTeam >= 0 && replayEventPlayer >= 0) {
                    TextBuffer playerLabel = ActionQueue.getSlotPlayerName(replayEventPlayer,
                            replayEventTeam == GameState.userSide());
                    ActionQueue.drawText(graphics, 14, screenHeight - 14 - 1 - 13, 1, playerLabel, 0,
                            playerLabel.length(), 1, 0, 20);
                }
                // The replay clock uses the minutes and seconds read from the frame header,
                // formatted like the live clock below.
                clockText.setCharAt(0, ' ');
                if (replayMinutes - GameState.periodMinutes[GameState.period] <= 0) {
                    if (replayMinutes + GameState.periodStartMinutes[GameState.period] >= 100) {
                        clockText.setCharAt(0, (char) ((replayMinutes + GameState.periodStartMinutes[GameState.period]) / 100 + 48));
                        clockText.setCharAt(1, (char) ((replayMinutes + GameState.periodStartMinutes[GameState.period] - 100) / 10 + 48));
                    } else {
                        clockText.setCharAt(1, (char) ((replayMinutes + GameState.periodStartMinutes[GameState.period]) / 10 + 48));
                    }
                    clockText.setCharAt(2, (char) ((replayMinutes + GameState.periodStartMinutes[GameState.period]) % 10 + 48));
                    clockText.setCharAt(3, ':');
                    clockText.setCharAt(4, (char) (replaySeconds / 10 + 48));
                    clockText.setCharAt(5, (char) (replaySeconds % 10 + 48));
                } else {
                    clockText.setCharAt(0, ' ');
                    clockText.setCharAt(1, ' ');
                    clockText.setCharAt(2, '+');
                    clockText.setCharAt(3, (char) (GameState.addedMinutes + 48));
                    clockText.setCharAt(4, ' ');
                    clockText.setCharAt(5, ' ');
                }
                ActionQueue.drawText(graphics, screenWidth - 14, screenHeight - 14 - 1 - 13, 1, clockText, 0,
                        clockText.length(), 1, 0, 24);
                int rewindFrame;
                if (!replayRewinding) {
                    rewindFrame = 0;
                } else {
                    rewindFrame = 3;
                }
                replayButtonsSprite.draw(graphics, screenWidth - 5 - 1 - 9 - 48, screenHeight - 14 - 1 - 26, rewindFrame, 0, 0, 0);
                int pauseFrame;
                if (replayPaused) {
                    pauseFrame = 1;
                } else {
                    pauseFrame = 4;
                }
                replayButtonsSprite.draw(graphics, screenWidth - 5 - 1 - 6 - 32, screenHeight - 14 - 1 - 26, pauseFrame, 0, 0, 0);
                int forwardFrame;
                if (!replayForward) {
                    forwardFrame = 2;
                } else {
                    forwardFrame = 5;
                }
                replayButtonsSprite.draw(graphics, screenWidth - 5 - 1 - 3 - 16, screenHeight - 14 - 1 - 26, forwardFrame, 0, 0, 0);
                int barY = screenHeight - 14 - 1 - 26;
                int barW = screenWidth - 77;
                graphics.setColor(16777215);
                graphics.drawRect(10, barY, barW, 8);
                int markerX;
                // The marker sits at replayReadPos / replayLength across the bar, in steps of 1/10000.
                // With barW = 99, a quarter of the way gives x = 10 + 24.
                if ((markerX = 10 + replayReadPos * (barW * 10000 / replayLength) / 10000) - 10 < barW) {
                    graphics.fillRect(markerX, barY, 1, 8);
                }
            }
        }
        // The fade layer drawn here, under the HUD, appears only in phases 16 and 7.
        drawFade(graphics, false);
        graphics.setClip(0, 0, 176, 220);
        if (!replayActive) {
            int barY = -1;
            int barX = -1;
            // Skill bar for an active bot state other than 4. It is anchored 20 px left of and 45
            // px above the controlled player or, when there is none, the action player during
            // subPhases 14, 28 and 18.
            if (GameState.bots[GameState.userSide()].state.isActive()
                    && GameState.bots[GameState.userSide()].state.state != 4) {
                if (GameState.bots[GameState.userSide()].target != null) {
                    int[] controlled = GameState.bots[GameState.userSide()].target;
                    projectToScreen(controlled[0], controlled[1], controlled[2]);
                    projectedPos[0] -= cameraX + 20;
                    projectedPos[1] -= cameraY;
                    barX = projectedPos[0];
                    barY = projectedPos[1];
                } else if (GameState.subPhase == 14 || GameState.subPhase == 28 || GameState.subPhase == 18) {
                    projectToScreen(GameState.actionPlayer[0], GameState.actionPlayer[1], 0);
                    projectedPos[0] -= cameraX + 20;
                    projectedPos[1] -= cameraY;
                    barX = projectedPos[0];
                    barY = projectedPos[1];
                }
                int innerLeft = barX + 4;
                int innerRight = barX + 40 - 4;
                graphics.setClip(0, 0, 176, viewClipH);
                // A left cap, a right cap 36 px along, and 4-pixel middle pieces between them.
                skillBarSprite.draw(graphics, barX, barY - 45, 0, 0, 0, 0);
                skillBarSprite.draw(graphics, barX + 40 - 4, barY - 45, 3, 0, 0, 0);
                for (int x = innerLeft; x <= innerRight - 4; x += 4) {
                    skillBarSprite.draw(graphics, x, barY - 45, 1, 0, 0, 0);
                }
                // Mode 1 tiles each zone with 4-pixel sprite pieces. Range values map to pixels as
                // value * 320 / 1000, so 125 reaches the full 40 px, and a zone's end is capped at
                // 32 px in.
                if (GameState.bots[GameState.userSide()].state.mode == 1) {
                    for (int zone = 0; zone < GameState.bots[GameState.userSide()].state.rangeCount; zone++) {
                        int zoneStart = innerLeft + GameState.bots[GameState.userSide()].state.ranges[zone * 3] * 320 / 1000;
                        int zoneEnd;
                        if ((zoneEnd = innerLeft + 1 + GameState.bots[GameState.userSide()].state.ranges[zone * 3 + 1] * 320 / 1000)
                                - innerLeft > 32) {
                            zoneEnd = innerLeft + 32;
                        }
                        int zoneFrame;
                        if (GameState.bots[GameState.userSide()].state.ranges[zone * 3 + 2] == 2) {
                            zoneFrame = 5;
                        } else {
                            zoneFrame = 2;
                        }
                        for (int x = zoneStart; x <= zoneEnd; x += 4) {
                            int width;
                            if (x + 4 > zoneEnd) {
                                width = zoneEnd - x;
                            } else {
                                width = skillBarSprite.frameWidth(zoneFrame);
                            }
                            Sprite.fillShade(graphics, x + 1, barY - 45, width, skillBarSprite.frameHeight(0));
                            skillBarSprite.draw(graphics, x + 1, barY - 45, zoneFrame, 0, 0, 0);
                        }
                    }
                } else {
                    // Other modes build the bar as a 40 by 8 ARGB image. Rows are coloured
                    // symmetrically from edge to centre, and kind-2 zones ramp their alpha: the
                    // first zone fades in, later zones fade out. Example: a 10-pixel first zone
                    // gets alphaStep 25 and starts at alpha 75.
                    for (int i = 0; i < 320; i++) {
                        skillBarPixels[i] = 0;
                    }
                    for (int zone = 0; zone < GameState.bots[GameState.userSide()].state.rangeCount; zone++) {
                        int zoneStart = GameState.bots[GameState.userSide()].state.ranges[zone * 3] * 320 / 1000;
                        int zoneEnd = MathUtil.min(1 + GameState.bots[GameState.userSide()].state.ranges[zone * 3 + 1] * 320 / 1000, 40);
                        int step = 0;
                        int span = zoneEnd - zoneStart;
                        int alphaStep = 255 / span;
                        for (int x = zoneStart; x < zoneEnd; x++) {
                            boolean hot = GameState.bots[GameState.userSide()].state.ranges[zone * 3 + 2] == 2;
                            int alpha;
                            if (hot) {
                                if (zone > 0) {
                                    alpha = 255 - MathUtil.min(MathUtil.max(step - 1, 0) * alphaStep, 255);
                                } else {
                                    alpha = MathUtil.min(MathUtil.min(step + 3, span) * alphaStep, 255);
                                }
                            } else {
                                alpha = 255;
                            }
                            for (int row = 0; row < 8; row++) {
                                int color;
                                if (row != 0 && row != 7) {
                                    if (row != 1 && row != 6) {
                                        if (row != 2 && row != 5) {
                                            color = hot ? 16755969 : 10353664;
                                        } else {
                                            color = hot ? 16092928 : 8704256;
                                        }
                                    } else {
                                        color = hot ? 13593088 : 6992128;
                                    }
                                } else {
                                    color = hot ? 7940096 : 3231744;
                                }
                                skillBarPixels[x + row * 40] = alpha << 24 | color;
                            }
                            step++;
                        }
                    }
                    Sprite.drawRgb(graphics, skillBarPixels, innerLeft, barY - 45, 40, 8, true);
                }
                graphics.setClip(0, 0, 176, viewClipH);
                // The marker uses the same value * 320 / 1000 scale, 4 px past the left cap.
                int marker = GameState.bots[GameState.userSide()].state.position * 320 / 1000;
                skillBarSprite.draw(graphics, barX + marker + 4, barY - 45, 4, 0, 0, 0);
            }
            // Pointers are not drawn during phase 1 subPhases 1, 2, 3, 4 and 11.
            if (GameState.phase != 1 || GameState.subPhase != 11 && GameState.subPhase != 1 && GameState.subPhase != 2
                    && GameState.subPhase != 4 && GameState.subPhase != 3) {
                graphics.setClip(0, 0, 176, viewClipH);
                int pointerTotal;
                if (ActionQueue.gameMode == 1 && ActionQueue.subMode == 2) {
                    pointerTotal = 4;
                } else {
                    pointerTotal = 3;
                }
                // Pointer kinds: 0 the controlled player, 1 and 2 the primary and secondary pass
                // targets, 3 the pro-slot player, which is drawn only in game mode 1 sub mode 2.
                for (int slot = 0; slot < pointerTotal; slot++) {
                    if ((pointerCoords[slot << 1] != -999 || pointerCoords[(slot << 1) + 1] != -999) && MainCanvas.mode != 7) {
                        int kind = slot;
                        pointerPos[0] = pointerCoords[kind << 1];
                        pointerPos[1] = pointerCoords[(kind << 1) + 1];
                        int style = 0;
                        // Each kind decides whether it shows, and continue skips the pointer.
                        // Kinds 0 to 2 become kind 3 when their player is the pro-slot player, so
                        // that player keeps the pro pointer.
                        switch (kind) {
                            case 0:
                                if (!GameState.bots[GameState.userSide()].state.isActive()
                                        && (GameState.phase != 17 || GameState.subPhase != 40)) {
                                    if (GameState.bots[GameState.userSide()].target != null) {
                                        if (ActionQueue.gameMode == 1 && ActionQueue.subMode == 2
                                                && GameState.bots[GameState.userSide()].target[9] == ActionQueue.proSlot) {
                                            kind = 3;
                                            break;
                                        }
                                        if (GameState.activeTeam == GameState.bots[GameState.userSide()].target[12]) {
                                            style = 6;
                                        }
                                    }
                                    break;
                                }
                                continue;
                            case 1:
                                if (FieldState.controlMode(GameState.activeTeam) != 0
                                        && GameState.activeTeam == GameState.userSide()
                                        && (FieldState.primaryPassTarget(GameState.bots[GameState.activeTeam].target) != null
                                        || FieldState.primaryPassTarget(GameState.actionPlayer) != null)) {
                                    if (ActionQueue.gameMode == 1 && ActionQueue.subMode == 2
                                            && GameState.bots[GameState.userSide()].target != null
                                            && GameState.bots[GameState.userSide()].target[32] == ActionQueue.proSlot) {
                                        kind = 3;
                                    }
                                    style = 3;
                                    break;
                                }
                                continue;
                            case 2:
                                if (ActionQueue.gameMode == 1 && ActionQueue.subMode == 2
                                        && GameState.bots[GameState.userSide()].target != null
                                        && GameState.bots[GameState.userSide()].target[33] == ActionQueue.proSlot) {
                                    kind = 3;
                                }
                                style = 2;
                                break;
                            case 3:
                                if (!GameState.bots[GameState.userSide()].state.isActive()) {
                                    style = teamPointerStyle;
                                    break;
                                }
                                continue;
                            default:
                                break;
                        }
                        boolean flash = false;
                        // Flashing and offside marking are skipped in matchType 3, in period 4 of
                        // matchType 1 and in the listed phase 1 subPhases. While the user's side
                        // controls in mode 2, pass pointers flash when isUserTeam holds for the
                        // attack direction, or when the bot's stored targets match the current
                        // pass targets; with ball flag 4 set, no pointer is drawn.
                        if (GameState.matchType != 3 && (GameState.matchType != 1 || GameState.period != 4)
                                && (GameState.phase != 1 || GameState.subPhase != 10 && GameState.subPhase != 12
                                && GameState.subPhase != 13 && GameState.subPhase != 14 && GameState.subPhase != 15
                                && GameState.subPhase != 8)) {
                            if (FieldState.controlMode(GameState.activeTeam) == 2
                                    && GameState.activeTeam == GameState.userSide()) {
                                if ((FieldState.ball[6] & 4) != 0) {
                                    continue;
                                }
                                if (GameState.isUserTeam(FieldState.attackDirection(GameState.activeTeam))
                                        && (kind == 1 || kind == 2)) {
                                    flash = true;
                                }
                                if (GameState.phase != 17) {
                                    if (GameState.bots[GameState.activeTeam].targetsA != null
                                            && GameState.bots[GameState.activeTeam].targetsA
                                            == FieldState.primaryPassTarget(GameState.bots[GameState.activeTeam].target)
                                            && kind == 1) {
                                        flash = true;
                                    }
                                    if (GameState.bots[GameState.activeTeam].targetsB != null
                                            && GameState.bots[GameState.activeTeam].targetsB
                                            == FieldState.secondaryPassTarget(GameState.bots[GameState.activeTeam].target)
                                            && kind == 2) {
                                        flash = true;
                                    }
                                }
                            }
                            // On odd frames a flashing pointer alternates between styles 1 and 4;
                            // even frames keep its normal style.
                            if (flash && (renderedFrames & 1) != 0) {
                                if (pointerBlink[kind]) {
                                    style = 1;
                                    pointerBlink[kind] = false;
                                } else {
                                    style = 4;
                                    pointerBlink[kind] = true;
                                }
                            }
                            // Pass and pro pointers look their player up again. A kind-1 pointer
                            // with no pass target from the controlled player falls back to the
                            // action player's target, moves to it and takes style 3 or 2 depending
                            // on whether the receiver is in range.
                            if ((kind == 1 || kind == 2 || kind == 3) && GameState.activeTeam == GameState.userSide()) {
                                int[] target;
                                if (kind == 3) {
                                    target = FieldState.players[GameState.userSide()][ActionQueue.proSlot];
                                } else if (kind == 1) {
                                    if ((target = FieldState.primaryPassTarget(GameState.bots[GameState.userSide()].target)) == null
                                            && GameState.phase != 2 && GameState.actionPlayer != null
                                            && (target = FieldState.primaryPassTarget(GameState.actionPlayer)) != null) {
                                        style = GameState.isInRange(GameState.getReceiver()) ? 3 : 2;
                                        projectToScreen(target[0], target[1], target[2]);
                                        pointerPos[0] = projectedPos[0] - cameraX;
                                        pointerPos[1] = projectedPos[1] - cameraY;
                                    }
                                } else {
                                    target = FieldState.secondaryPassTarget(GameState.bots[GameState.activeTeam].target);
                                }
                                if (target == null) {
                                    continue;
                                }
                                // Offside marker
                                if ((FieldState.attackDirection(GameState.userSide()) == 1
                                        && target[1] < GameState.offsideLines[GameState.opponentSide()]
                                        || FieldState.attackDirection(GameState.userSide()) == 0
                                        && target[1] > GameState.offsideLines[GameState.opponentSide()])
                                        && !GameState.isOnside(target[12], target) && GameState.matchType != 2
                                        && GameState.phase != 5) {
                                    style = 7;
                                }
                            }
                            // Anchor the pointer 10 px left of and 43 px above the player's
                            // position.
                            pointerPos[0] -= 10;
                            pointerPos[1] -= 43;
                            int limitY = screenHeight;
                            int pointerW = kind == 3 ? pointerSprite.frameWidth(kind) : pointerSprite.frameWidth(0);
                            int pointerH = kind == 3 ? pointerSprite.frameHeight(kind) : pointerSprite.frameHeight(0);
                            int arrow;
                            // Kinds 0 to 2 are pinned to the screen edge they cross, with an arrow
                            // frame chosen by which edge was hit. The pro pointer always uses
                            // arrow 5 and is only clamped.
                            if (kind != 3) {
                                if (pointerPos[0] < 0) {
                                    pointerPos[0] = 0;
                                    if (pointerPos[1] < 0) {
                                        pointerPos[1] = 0;
                                        arrow = 0;
                                    } else if (pointerPos[1] > limitY - pointerW) {
                                        pointerPos[1] = limitY - pointerW;
                                        arrow = 2;
                                    } else {
                                        arrow = 1;
                                    }
                                } else if (pointerPos[0] > screenWidth - pointerH) {
                                    pointerPos[0] = screenWidth - pointerH - pointerH;
                                    if (pointerPos[1] < 0) {
                                        pointerPos[1] = 0;
                                        arrow = 0;
                                    } else if (pointerPos[1] > limitY - pointerW) {
                                        pointerPos[1] = limitY - pointerW;
                                        arrow = 2;
                                    } else {
                                        arrow = 3;
                                    }
                                } else if (pointerPos[1] < 0) {
                                    arrow = 2;
                                    pointerPos[1] = 0;
                                } else if (pointerPos[1] > limitY - pointerH) {
                                    arrow = 0;
                                    pointerPos[1] = limitY - pointerH - pointerH;
                                } else {
                                    arrow = 0;
                                }
                            } else {
                                arrow = 5;
                                if (pointerPos[0] < 0) {
                                    pointerPos[0] = -5;
                                } else if (pointerPos[0] > screenWidth - 5) {
                                    pointerPos[0] = screenWidth - pointerW - 5;
                                }
                                if (pointerPos[1] < 0) {
                                    pointerPos[1] = 0;
                                } else if (pointerPos[1] > screenHeight - pointerH) {
                                    pointerPos[1] = screenHeight - pointerH;
                                }
                            }
                            int[] marked = null;
                            switch (kind) {
                                case 0:
                                    marked = GameState.bots[GameState.userSide()].target;
                                    break;
                                case 1:
                                    marked = FieldState.primaryPassTarget(GameState.bots[GameState.userSide()].target);
                                    break;
                                case 2:
                                    marked = FieldState.secondaryPassTarget(GameState.bots[GameState.userSide()].target);
                                    break;
                                case 3:
                                    marked = FieldState.players[GameState.userSide()][ActionQueue.proSlot];
                                    break;
                                default:
                                    break;
                            }
                            // A pointer is drawn only if its player exists or, in phase 9 with aim
                            // mode 1, the receiver does.
                            if (marked != null || GameState.phase == 9
                                    && (GameState.aimMode == 1 && (marked = GameState.getReceiver()) != null)) {
                                // Players with flag 0x80000 get arrow 4 in game mode 1 sub mode 1.
                                if ((marked[6] & 0x80000) != 0 && ActionQueue.gameMode == 1 && ActionQueue.subMode == 1) {
                                    arrow = 4;
                                }
                                if (style == 7) {
                                    offsideSprite.draw(graphics, pointerPos[0], pointerPos[1], 0, 0, 0, 0);
                                } else {
                                    if (arrow == 5) {
                                        // Arrow 5 is drawn above its anchor by its own height.
                                        pointerPos[1] -= pointerSprite.frameHeight(5);
                                    }
                                    pointerSprite.draw(graphics, pointerPos[0], pointerPos[1], arrow, style, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
            // The score box, clock and name bar are hidden in mode 7 and in phases 7, 16, 15 and
            // 4.
            if (MainCanvas.mode != 7 && GameState.phase != 7 && GameState.phase != 16 && GameState.phase != 15
                    && GameState.phase != 4) {
                if (GameState.matchType != 2 && (GameState.phase != 1 || GameState.subPhase != 8
                        || GameState.userSide() != (FieldState.ball[10] & 1))) {
                    if (GameState.phase != 1 || GameState.subPhase != 11 && GameState.subPhase != 1
                            && GameState.subPhase != 2) {
                        graphics.setClip(0, 0, 176, 220);
                        scoreIcon.draw(graphics, 9, scoreIconY, 0, 0, 0, 0);
                        ActionQueue.drawText(graphics, 16, scoreTextY, 1, ActionQueue.teamAbbrevs[0], 0,
                                ActionQueue.teamAbbrevs[0].length(), 1, 0, 20);
                        ActionQueue.drawText(graphics, 98, scoreTextY, 1, ActionQueue.teamAbbrevs[1], 0,
                                ActionQueue.teamAbbrevs[1].length(), 1, 0, 20);
                        short homeGoals;
                        // Goals of 10 or more take two digits, otherwise a space and one digit; 48
                        // is the code of '0'.
                        if ((homeGoals = FieldState.counters[0][6]) >= 10) {
                            scoreText.setCharAt(0, (char) (homeGoals / 10 + 48));
                            scoreText.setCharAt(1, (char) (homeGoals % 10 + 48));
                        } else {
                            scoreText.setCharAt(0, ' ');
                            scoreText.setCharAt(1, (char) (homeGoals + 48));
                        }
                        ActionQueue.drawText(graphics, 37, scoreTextY, 1, scoreText, 0, 2, 1, 0, 20);
                        short awayGoals;
                        if ((awayGoals = FieldState.counters[1][6]) >= 10) {
                            scoreText.setCharAt(0, (char) (awayGoals / 10 + 48));
                            scoreText.setCharAt(1, (char) (awayGoals % 10 + 48));
                        } else {
                            scoreText.setCharAt(0, ' ');
                            scoreText.setCharAt(1, (char) (awayGoals + 48));
                        }
                        ActionQueue.drawText(graphics, 119, scoreTextY, 1, scoreText, 0, 2, 1, 0, 20);
                    }
                    if ((GameState.phase != 1 || GameState.subPhase != 11 && GameState.subPhase != 1
                            && GameState.subPhase != 2) && GameState.matchType != 3 && GameState.period != 4) {
                        // Minutes count from the period's start. Past the period's length the
                        // clock shows "+N" with the added minutes instead.
                        int minutes = GameState.periodStartMinutes[GameState.period] + GameState.clockMinutes;
                        if (GameState.clockMinutes - GameState.periodMinutes[GameState.period] <= 0) {
                            if (minutes >= 100) {
                                clockText.setCharAt(0, (char) (minutes / 100 + 48));
                                // (minutes - 100) / 10 gives the tens digit for 100 to 199.
                                // Example: 105 shows as '1', '0', '5'.
                                clockText.setCharAt(1, (char) ((minutes - 100) / 10 + 48));
                            } else {
                                clockText.setCharAt(1, (char) (minutes / 10 + 48));
                            }
                            clockText.setCharAt(2, (char) (minutes % 10 + 48));
                            clockText.setCharAt(3, ':');
                            clockText.setCharAt(4, (char) (GameState.clockSeconds / 10 + 48));
                            clockText.setCharAt(5, (char) (GameState.clockSeconds % 10 + 48));
                        } else {
                            clockText.setCharAt(0, ' ');
                            clockText.setCharAt(1, ' ');
                            clockText.setCharAt(2, '+');
                            clockText.setCharAt(3, (char) (GameState.addedMinutes + 48));
                            clockText.setCharAt(4, ' ');
                            clockText.setCharAt(5, ' ');
                        }
                        ActionQueue.drawText(graphics, 55, scoreTextY, 1, clockText, 0, 6, 1, 0, 20);
                    }
                }
                // The name bar appears only while the message box is hidden, so the two never
                // overlap.
                if (boxState == 5 && GameState.phase != 4 && GameState.phase != 15
                        && (GameState.phase != 1 || GameState.subPhase != 11 && GameState.subPhase != 1
                        && GameState.subPhase != 2 && GameState.subPhase != 3 && GameState.subPhase != 4)) {
                    graphics.setClip(0, 0, 176, 220);
                    playerNameIcon.draw(graphics, 9, nameBarY, 0, 0, 0, 0);
                    // Which player's name to show: the controlled player, else the user's action
                    // player. The phase-specific overrides below follow in order, and the later
                    // ones win.
                    int[] shown = null;
                    int user = GameState.userSide();
                    if (GameState.matchType != 3 && GameState.phase != 8) {
                        if (GameState.bots[user].target != null) {
                            shown = GameState.bots[user].target;
                        } else if (GameState.actionPlayer != null && GameState.activeTeam == GameState.userSide()) {
                            shown = GameState.actionPlayer;
                        }
                    } else {
                        shown = GameState.actionPlayer;
                    }
                    if ((GameState.phase == 5 && GameState.subPhase == 45 || GameState.phase == 6 && GameState.subPhase == 17
                            || GameState.phase == 9 && GameState.subPhase == 26)
                            && GameState.activeTeam == GameState.userSide()) {
                        shown = FieldState.primaryPassTarget(GameState.actionPlayer);
                    }
                    boolean hideName = false;
                    if (shown == null) {
                        if (GameState.phase != 10 && GameState.phase != 11 && GameState.phase != 14 && GameState.phase != 17
                                && (GameState.phase != 1 || GameState.subPhase != 6)
                                || FieldState.controlMode(GameState.activeTeam) != 2) {
                            hideName = true;
                        } else {
                            shown = FieldState.players[GameState.userSide()][0];
                        }
                    }
                    if (GameState.phase == 12 || GameState.phase == 1 && GameState.subPhase == 5) {
                        shown = GameState.featuredPlayer;
                        hideName = false;
                    }
                    if (FieldState.isStoppage() || GameState.phase == 1
                            && (GameState.subPhase == 20 || GameState.subPhase == 8 || GameState.subPhase == 9)) {
                        if (GameState.lastToucher != null && GameState.userSide() == GameState.lastToucher[12]) {
                            shown = GameState.lastToucher;
                        } else {
                            shown = FieldState.findNearestPlayer();
                        }
                        hideName = false;
                    }
                    if (GameState.phase != 4 && GameState.phase != 15
                            && (shown != null || FieldState.controlMode(GameState.activeTeam) == 2
                            && GameState.subPhase == 17 || GameState.matchType == 3 || GameState.phase == 8)
                            && (GameState.phase != 1 || GameState.subPhase != 11 && GameState.subPhase != 1
                            && GameState.subPhase != 2) && !hideName) {
                        TextBuffer name = ActionQueue.getPlayerName(shown);
                        ActionQueue.drawText(graphics, 32, nameTextY, 1, name, 0, name.length(), 1, 0, 20);
                        // The shirt number is looked up by the kit set in counters[0][4] and the
                        // player's index.
                        TextBuffer number = ActionQueue.numberText(MatchEvents.shirtNumbers[FieldState.counters[0][4]][shown[9]]);
                        ActionQueue.drawText(graphics, 19, nameTextY, 1, number, 0, number.length(), 1, 0, 1);
                        graphics.setClip(0, 0, 176, 220);
                        // Card icons go right to left from the bar's right edge; each pushes the
                        // next one left by its width plus 2.
                        cardOffset = 3;
                        int barWidth = playerNameIcon.frameWidth(0);
                        if (shown[52] == 1) {
                            cardsSprite.draw(graphics, barWidth + 9 - cardOffset, nameTextY + 3, 1, 0, 24, 0);
                            cardOffset += cardsSprite.frameWidth(1) + 2;
                        }
                        if (GameState.phase == 1 && GameState.subPhase == 5 && renderedFrames % 12 < 6) {
                            cardsSprite.draw(graphics, barWidth + 9 - cardOffset, nameTextY + 3, 1, 0, 24, 0);
                            cardOffset += cardsSprite.frameWidth(1) + 2;
                        }
                        if (GameState.subPhase != 3 && GameState.subPhase != 4 && (shown[6] & 0x80000) != 0
                                && (ActionQueue.gameMode != 1 || ActionQueue.subMode != 2)) {
                            cardsSprite.draw(graphics, barWidth + 9 - cardOffset, nameTextY + 3, 6, 0, 24, 0);
                        }
                    }
                    // Stamina width is (shown[79] << 6) / 25600 + 1: a value of 25600 gives 65 px,
                    // and 12800 gives 33.
                    int staminaWidth;
                    if (hideName) {
                        staminaWidth = 0;
                    } else {
                        staminaWidth = (shown[79] << 6) / 25600 + 1;
                    }
                    Sprite.fillShade(graphics, 10, playerBarY, staminaWidth, 2);
                    playerBarImage.draw(graphics, 10, playerBarY, 0, 0, 20, 0);
                }
            }
            // Centre-screen message for the current phase. In matchType 2 one is shown only for
            // choice 6 or for the phase 3 detail-31 message.
            if (MainCanvas.mode != 7 && (GameState.matchType == 2 && ActionQueue.choiceIndex == 6
                    || GameState.matchType == 2 && ActionQueue.choiceIndex != 6 && GameState.phase == 3
                    && GameState.messageDetail == 31 || GameState.matchType != 2)) {
                int messageId = -1;
                int offsetY = 0;
                if (GameState.phase == 3) {
                    switch (GameState.messageType) {
                        case 1:
                            if (GameState.matchType == 2 && GameState.messageDetail == 31) {
                                messageId = 21;
                            }
                            break;
                        case 5:
                            messageId = 0;
                            break;
                        case 6:
                            messageId = 1;
                            break;
                        case 9:
                            if (GameState.messageVariant == 6) {
                                messageId = 19;
                                break;
                            }
                            messageId = 3;
                            break;
                        case 17:
                            messageId = 2;
                            break;
                        default:
                            break;
                    }
                } else if (GameState.phase == 1) {
                    if (GameState.subPhase == 4) {
                        // The message is raised by a quarter of the screen height during subPhase
                        // 4.
                        offsetY = -screenHeight / 4;
                        switch (GameState.period) {
                            case 0:
                                if (GameState.clockMinutes < 1) {
                                    messageId = 4;
                                }
                                break;
                            case 1:
                                if (GameState.clockMinutes < 1) {
                                    messageId = 5;
                                }
                                break;
                            case 2:
                            case 3:
                                if (GameState.clockMinutes < 1) {
                                    messageId = 6;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (GameState.subPhase == 8) {
                        messageId = 16;
                    } else if (GameState.subPhase == 9) {
                        messageId = 15;
                    }
                } else if (GameState.phase == 4) {
                    switch (GameState.period) {
                        case 0:
                            messageId = 8;
                            break;
                        case 1:
                        case 3:
                            messageId = 20;
                            break;
                        case 2:
                            messageId = 18;
                            break;
                        default:
                            break;
                    }
                } else if (GameState.phase == 15) {
                    short ownGoals = FieldState.counters[GameState.userSide()][6];
                    short otherGoals = FieldState.counters[GameState.opponentSide()][6];
                    if (ownGoals > otherGoals) {
                        messageId = 9;
                    } else if (ownGoals == otherGoals) {
                        messageId = 10;
                    } else {
                        messageId = 11;
                    }
                } else if (GameState.subPhase == 12 && GameState.period != 4) {
                    messageId = 17;
                }
                // Message text 456 is formatted with the chosen line and drawn centred.
                if (messageId >= 0) {
                    graphics.setClip(0, 0, 176, 220);
                    int length = ActionQueue.formatTextWidth(ActionQueue.blankText, 456, messageId);
                    ActionQueue.drawText(graphics, screenWidth >> 1, (screenHeight >> 1) + offsetY, 0,
                            ActionQueue.blankText, 0, length, 1, 0, 1);
                }
            }
            // ActionQueue draws its own layer above the match HUD.
            ActionQueue.paint(graphics);
            if (MainCanvas.mode != 7 && GameState.phase != 7 && GameState.phase != 16 && GameState.matchType != 2) {
                // Shootout tally, five circles per team. A kick shows as taken when kick <
                // (shootoutRound % 10 + 1 - team) >> 1, so with shootoutRound 3 team 0 shows two
                // and team 1 one. At round 10 in phase 15 all show as taken.
                if (GameState.matchType == 3 || GameState.period == 4) {
                    graphics.setClip(0, 0, 176, viewClipH);
                    for (int team = 0; team < 2; team++) {
                        int startX = team == 0 ? 9 : 91;
                        for (int kick = 0; kick < 5; kick++) {
                            boolean taken = kick < GameState.shootoutRound % 10 + (1 - team) >> 1;
                            if (GameState.phase == 15 && GameState.shootoutRound == 10) {
                                taken = true;
                            }
                            if (taken) {
                                if (GameState.shootoutScored[team][kick]) {
                                    penaltiesSprite.draw(graphics, startX + penaltiesSprite.frameWidth(0) * kick, 21, 2, 0, 20, 0);
                                } else {
                                    penaltiesSprite.draw(graphics, startX + penaltiesSprite.frameWidth(0) * kick, 21, 1, 0, 20, 0);
                                }
                            } else {
                                penaltiesSprite.draw(graphics, startX + penaltiesSprite.frameWidth(0) * kick, 21, 0, 0, 20, 0);
                            }
                        }
                    }
                    // The shootout score comes from counters[..][15] and reuses clockText.
                    if (GameState.matchType != 3) {
                        clockText.setLength(0);
                        clockText.appendInt(FieldState.counters[0][15]);
                        clockText.appendString(" : ");
                        clockText.appendInt(FieldState.counters[1][15]);
                        ActionQueue.drawText(graphics, 61, scoreTextY, 1, clockText, 0, clockText.length(), 1, 0, 20);
                    }
                }
            }
        } else {
            ActionQueue.paint(graphics);
        }
        // The message box is a tiled panel from boxX to the right edge, then its text, then the
        // icon at boxX. Kinds 0 and 2 use scrolling text centred over the panel.
        if (MainCanvas.mode != 7 && (boxState != 5 && !replayActive)) {
            ActionQueue.fillTiles(graphics, boxX, boxY, screenWidth - boxX, 36);
            Sprite.fillShade(graphics, boxX, boxY, screenWidth - boxX, 36);
            if (boxKind != 2 && boxKind != 0) {
                ActionQueue.drawTextBox(graphics, boxX, boxY + 2, screenWidth - boxX, 32, boxText, boxKind, boxLine,
                        boxScrollState, 2, 48);
            } else {
                ActionQueue.drawScrollText(graphics, 0, (screenWidth + halfIconSize) / 2, boxY + 18, boxKind, boxText,
                        boxLine, 3);
            }
            if (boxFill >= 100) {
                graphics.setClip(0, 0, 176, 220);
                Sprite.drawImage(graphics, boxIcons[boxIconCur], boxX - boxIconSize / 2, boxY);
            } else {
                // Icon flip: draw the icon squeezed horizontally, one column at a time
                Image icon = boxIcons[boxIconCur];
                int iconX = boxX - boxIconSize / 2;
                int iconY = boxY;
                int fill = MathUtil.max(boxFill, 1);
                // The width follows boxFill as a percentage, and scale is the source step in
                // thousandths. Example: a 36-pixel icon at fill 50 is 18 px wide, centred by
                // offsetX 9, and samples every second source column (scale 2000).
                int width = MathUtil.max(icon.getWidth() * 1000 * fill / 100000, 1);
                int offsetX = (icon.getWidth() >> 1) - (width >> 1);
                int scale = icon.getWidth() * 1000 / width;
                graphics.setClip(0, 0, 176, 220);
                for (int column = 0; column < width; column++) {
                    int srcX = scale * column / 1000;
                    Sprite.drawRegion(graphics, icon, iconX + column + offsetX, iconY, 1, icon.getHeight(), srcX, 0, 0);
                }
            }
        }
        // Outside phases 16 and 7 the fade is drawn over everything, the HUD included.
        drawFade(graphics, true);
        renderedFrames++;
    }

    /**
     * Draws an image into the 1x1 scratch image so it has been drawn once before play. It needs
     * the scratch graphics created in stage 0.
     */
    private static void drawLayer(Image image) {
        if (image != null) {
            screenGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same for every cell of a sprite, row by row, skipping null cells.
     */
    private static void drawLayer(Sprite sprite) {
        if (sprite != null) {
            for (int row = 0; row < sprite.rowCount; row++) {
                for (int column = 0; column < sprite.columnCount; column++) {
                    if (sprite.images[row][column] != null) {
                        screenGraphics.drawImage(sprite.images[row][column], 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Builds the pitch: outline colours, the recoloured marking atlas, the marking map, the grass
     * image, the stripe data and the 192 by 240 tile buffer that render scrolls through.
     * tileCacheX and tileCacheY at Integer.MAX_VALUE make the first render redraw the whole
     * buffer.
     */
    private static void loadPitch() {
        playerColorPalette = new int[4];
        for (int i = 0; i < 4; i++) {
            playerColorPalette[i] = ActionQueue.outlineColors[i];
        }
        // When both colours of a kit match, pick a dark or light second colour by brightness
        for (int i = 0; i < 2; i++) {
            if (playerColorPalette[i << 1] == playerColorPalette[(i << 1) + 1]) {
                // Brightness is the sum of R, G and B: above 384 the second colour becomes the
                // fixed dark value, otherwise the light one. Example: (200, 200, 200) sums to 600
                // and gets the dark one.
                if ((playerColorPalette[i << 1] & 0xff) + (playerColorPalette[i << 1] >> 8 & 0xff)
                        + (playerColorPalette[i << 1] >> 16 & 0xff) > 384) {
                    playerColorPalette[(i << 1) + 1] = 4473924;
                } else {
                    playerColorPalette[(i << 1) + 1] = 16250871;
                }
            }
        }
        String pitchPath = "/pitch_char_no_sides";
        // The kit colours replace the PNG's palette before it is decoded, so the atlas is tinted
        // per match.
        Image image = createPitchImage(Resources.readAll(pitchPath + ".png"), Resources.getSize(pitchPath + ".png"),
                playerColorPalette, false);
        short[] tiles;
        // For matchType 2 the marking grid is filled with random tiles 0 to 3 in all 111 by 11
        // cells instead of the stored map.
        if (GameState.matchType == 2) {
            tiles = new short[1221];
            for (int x = 0; x < 111; x++) {
                for (int y = 0; y < 11; y++) {
                    short base = (short) MathUtil.abs(MathUtil.nextRandom() % 4);
                    short tile;
                    if (y < 12) {
                        tile = base;
                    } else if (y < 13) {
                        tile = (short) (base + 4);
                    } else if (y < 13) {
                        tile = (short) (base + 12);
                    } else {
                        tile = (short) (base + 8);
                    }
                    tiles[y * 111 + x] = tile;
                }
            }
        } else {
            tiles = Resources.readShorts(pitchPath + ".chr", false);
        }
        grassOffsets = new byte[]{32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 48, 16, 0, 48, 0, 16};
        byte[] grassPal;
        // Bytes 4 and 5 of the grass palette file give one palette's size in bytes, little-endian.
        // Without rain, the offset skips two palettes past byte 8 and uses the third.
        int colorBytes = (grassPal = Resources.readAll("/grasspal.bin"))[4] & 0xff | (grassPal[5] & 0xff) << 8;
        int paletteOffset = 8;
        if (weatherLevel == 0) {
            paletteOffset = 8 + (colorBytes << 1);
        }
        Sprite grass = Sprite.load("/grass.png", grassPal, paletteOffset, colorBytes / 3, 1, true);
        buildStripeField();
        tileTransforms = new int[]{0, 2, 1, 3};
        tileBufferGraphics = (tileBufferImage = Image.createImage(192, 240)).getGraphics();
        tileCacheX = Integer.MAX_VALUE;
        tileCacheY = Integer.MAX_VALUE;
        tileAtlasImage = image;
        tileIndexes = tiles;
        grassSprite = grass;
        // 112 stripe cells per row, one more than the 111-column marking grid.
        stripeRowStride = 112;
        drawLayer(tileBufferImage);
        drawLayer(tileAtlasImage);
        drawLayer(grassSprite);
    }

    /** Builds the mowing stripe data for the grass: 60 diagonal stripe borders over 112 x 53 tiles */
    private static void buildStripeField() {
        // rowBounds holds 29 band boundaries in pixel rows that widen down the pitch, from 14 to
        // 40 px apart; stripeParity and stripeOffset read them to alternate the shading band by
        // band.
        int[] rowBounds = new int[60];
        int[] nearX = new int[60];
        int[] farX = new int[60];
        rowBounds[0] = 0;
        rowBounds[1] = 14;
        rowBounds[2] = 31;
        rowBounds[3] = 47;
        rowBounds[4] = 64;
        rowBounds[5] = 82;
        rowBounds[6] = 100;
        rowBounds[7] = 118;
        rowBounds[8] = 137;
        rowBounds[9] = 156;
        rowBounds[10] = 177;
        rowBounds[11] = 198;
        rowBounds[12] = 219;
        rowBounds[13] = 244;
        rowBounds[14] = 267;
        rowBounds[15] = 292;
        rowBounds[16] = 319;
        rowBounds[17] = 346;
        rowBounds[18] = 375;
        rowBounds[19] = 404;
        rowBounds[20] = 435;
        rowBounds[21] = 468;
        rowBounds[22] = 501;
        rowBounds[23] = 536;
        rowBounds[24] = 572;
        rowBounds[25] = 609;
        rowBounds[26] = 647;
        rowBounds[27] = 691;
        rowBounds[28] = 731;
        stripeStarts = new short[5936];
        stripeSlopes = new byte[5936];
        stripeShades = new byte[5936];
        // Borders left of the centre column 888 sit 15 + 31 * i px left at row 0 and 28 + 57 * i
        // px left at row 53, so they fan out downward; the other 30 mirror them about 888.
        // Example: border 0 runs from x 873 to 860, its mirror from 903 to 916.
        for (int i = 0; i < 30; i++) {
            nearX[i] = 888 - i * 31 - 15;
            farX[i] = 888 - i * 57 - 28;
        }
        for (int i = 0; i < 30; i++) {
            nearX[i + 30] = 888 + (888 - nearX[i]);
            farX[i + 30] = 888 + (888 - farX[i]);
        }
        // 32767 marks an empty cell; drawTile fills such a cell with a flat colour.
        for (int i = 0; i < 5936; i++) {
            stripeStarts[i] = 32767;
        }
        for (int stripe = 0; stripe < 60; stripe++) {
            // x walks along the border in 16.16 fixed point, one tile row per step over rows 0 to
            // 53.
            int slope = (farX[stripe] - nearX[stripe] << 16) / 53;
            int x = nearX[stripe] << 16;
            for (int row = 0; row < 54; row++) {
                int parity;
                // Stripe shade alternates per border, with the right half flipped so the two
                // halves mirror.
                if (stripe < 30) {
                    parity = stripe & 1;
                } else {
                    parity = stripe & 1 ^ 1;
                }
                if (x >= 0 && x >> 16 < 1792) {
                    // The crossed cell stores where the border enters it: x % (16 << 16) >> 9 is
                    // the offset within the tile in 1/128 px (0 to 2047). The slope is the
                    // border's x change per pixel row in 1/128 px, over 53 * 16 = 848 rows.
                    int cell = row * 112 + (x >> 16) / 16;
                    if (row < 53) {
                        stripeStarts[cell] = (short) (x % 1048576 >> 9);
                        stripeSlopes[cell] = (byte) ((farX[stripe] - nearX[stripe] << 7) / 848);
                        // Shade byte: bit 6 the border parity, bit 7 the band parity from
                        // rowBounds, and bits 0 to 5 the row inside the tile where the band
                        // changes, or 16 when it does not.
                        stripeShades[cell] = (byte) (parity + (stripeParity(row, rowBounds) << 1) << 6 | stripeOffset(row, rowBounds));
                    }
                    // The border also crosses the cell above it. If that cell is still empty, its
                    // entry point is backed up by 16 rows of slope.
                    if (row > 0 && stripeStarts[cell - 112] == 32767) {
                        stripeStarts[cell - 112] = (short) (x % 1048576 >> 9);
                        stripeSlopes[cell - 112] = (byte) ((farX[stripe] - nearX[stripe] << 7) / 848);
                        stripeStarts[cell - 112] -= (short) (stripeSlopes[cell - 112] << 4);
                        stripeShades[cell - 112] = (byte) (parity + (stripeParity(row - 1, rowBounds) << 1) << 6
                                | stripeOffset(row - 1, rowBounds));
                    }
                }
                x += slope;
            }
        }
        // Fill the empty cells right of each border with a flat stripe
        for (int row = 0; row < 53; row++) {
            // Column 0 takes its shade from column 1, flipped when column 1 is flat.
            if (stripeStarts[row * 112] == 32767 && stripeStarts[row * 112 + 1] != 32767) {
                stripeStarts[row * 112] = 2048;
                stripeSlopes[row * 112] = 0;
                if (stripeSlopes[row * 112 + 1] == 0) {
                    stripeShades[row * 112] = (byte) (stripeShades[row * 112 + 1] ^ 0x40);
                } else {
                    stripeShades[row * 112] = stripeShades[row * 112 + 1];
                }
            }
            for (int col = 1; col < 112; col++) {
                // Each filled cell becomes the left neighbour of the next, so a run of empty cells
                // takes one shade: copied across a flat cell, flipped across a border.
                if (stripeStarts[row * 112 + col] == 32767 && stripeStarts[row * 112 + col - 1] != 32767) {
                    stripeStarts[row * 112 + col] = 2048;
                    stripeSlopes[row * 112 + col] = 0;
                    if (stripeSlopes[row * 112 + col - 1] == 0) {
                        stripeShades[row * 112 + col] = stripeShades[row * 112 + col - 1];
                    } else {
                        stripeShades[row * 112 + col] = (byte) (stripeShades[row * 112 + col - 1] ^ 0x40);
                    }
                }
            }
        }
    }

    /**
     * Parity of the band containing the tile row's top pixel y = row * 16, found by testing the
     * bounds from the last down. Example: row 2 (y 32) passes bound 31 at i = 3 and returns 1;
     * rows at or past 691 return 0.
     */
    private static int stripeParity(int row, int[] bounds) {
        int y = row << 4;
        for (int i = 28; i > 0; i--) {
            if (y >= bounds[i - 1]) {
                return i & 1;
            }
        }
        return 0;
    }

    /**
     * Row within the tile where a band bound falls: the first bound, searched from the last, lying
     * 1 to 15 px below the tile's top, or 16 when none does. Example: row 2 (y 32) finds bound 47
     * and returns 15.
     */
    private static int stripeOffset(int row, int[] bounds) {
        int y = row << 4;
        for (int i = 28; i > 0; i--) {
            if (bounds[i - 1] - y > 0 && bounds[i - 1] - y < 16) {
                return bounds[i - 1] - y;
            }
        }
        return 16;
    }

    /**
     * Fills one 16 by 16 buffer cell with grass from stripe cell `cell`. Negative cells and cells
     * past the first 32 stripe rows get a flat fill, and so do empty entries. Flat cells draw one
     * shifted copy of the grass image; slanted cells are drawn in eight two-row bands.
     */
    private static void drawTile(Graphics graphics, int x, int y, int cell) {
        if (cell >= 0 && cell < stripeRowStride << 5) {
            Image image = grassSprite.images[0][0];
            int offset = stripeStarts[cell];
            byte step = stripeSlopes[cell];
            // Reads the byte as unsigned: the low seven bits plus the sign bit as 0x80. style is
            // then bits 6 and 7 times two, an even index into the offset pairs.
            int shade = (stripeShades[cell] & 0x7f) + (stripeShades[cell] & 0x80);
            int style = shade >> 5 & 6;
            // Row inside the tile where the band changes.
            int split = shade & 0x3f;
            if (offset == 32767) {
                graphics.setColor(65280);
                graphics.fillRect(x, y, 16, 16);
                return;
            }
            // A flat stripe uses the source pair from the second half of grassOffsets, shifted
            // down by split rows so the band change lands on that row.
            if (step == 0) {
                graphics.setClip(x, y, 16, 16);
                graphics.drawImage(image, x - grassOffsets[style + 8], y - (grassOffsets[style + 8 + 1] - split), Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Slanted stripe: draw in 2-pixel bands, shifting the source each band
            for (int band = 0; band < 16; band += 2) {
                // At the split row the band parity flips; style ^ 4 moves two pairs along.
                if (band == split || band + 1 == split) {
                    style ^= 4;
                }
                graphics.setClip(x, y + band, 16, 2);
                // offset >> 7 is the border's pixel position, which shifts the source for each
                // band; offset grows by two rows of slope per band.
                graphics.drawImage(image, x - (grassOffsets[style] - (offset >> 7)), y - grassOffsets[style + 1], Graphics.TOP | Graphics.LEFT);
                offset += step << 1;
            }
            return;
        }
        graphics.setColor(16711935);
        graphics.fillRect(x, y, 16, 16);
    }

    /**
     * Draws a player from five stacked layers, then three leg layers when the frame has legs, then
     * the ball if withBall. look packs the palettes: bits 9 and 10 boots, bit 8 team, bits 6 and 7
     * the animation group, bits 3 and 4 hair, bits 1 and 2 skin, with skin 2 drawn as 1.
     */
    public static void drawPlayer(Graphics graphics, int x, int y, int frame, int look, boolean withBall) {
        int bootsPalette = look >> 9 & 3;
        int teamPalette = look >> 8 & 1;
        int group = look >> 6 & 3;
        int hairPalette = look >> 3 & 3;
        int skinPalette;
        if ((skinPalette = look >> 1 & 3) == 2) {
            skinPalette = 1;
        }
        int armsPalette;
        // The second layer's palettes were built from kit colours with rain and from skin tones
        // without, so its index follows the same choice.
        if (weatherLevel > 0) {
            armsPalette = teamPalette;
        } else {
            armsPalette = skinPalette;
        }
        animSprites[group][0].draw(graphics, x, y, frame, teamPalette, 0, 0);
        animSprites[group][1].draw(graphics, x, y, frame, armsPalette, 0, 0);
        animSprites[group][2].draw(graphics, x, y, frame, skinPalette, 0, 0);
        animSprites[group][3].draw(graphics, x, y, frame, hairPalette, 0, 0);
        animSprites[group][4].draw(graphics, x, y, frame, bootsPalette, 0, 0);
        // Leg frames come from the per-group lookup table; a value at or past the table length
        // means the frame has no separate legs.
        if (lookupTables[group][frame] < lookupTables[group].length) {
            legSprites[0].draw(graphics, x - 17, y - 40, lookupTables[group][frame], teamPalette, 0, 0);
            legSprites[1].draw(graphics, x - 17, y - 40, lookupTables[group][frame], skinPalette, 0, 0);
            legSprites[2].draw(graphics, x - 17, y - 40, lookupTables[group][frame], bootsPalette, 0, 0);
        }
        if (withBall) {
            ballSprites[group].draw(graphics, x, y, frame, 0, 0, 0);
        }
    }

    /** Draws a polyline given as world (x, y) pairs */
    private static void drawLines(Graphics graphics, int[] points, int start, int count) {
        // count is in ints, so count / 2 points and count / 2 - 1 segments. A segment is skipped
        // only when both ends lie past the same edge of the view.
        for (int i = 0; i < count - 2; i += 2) {
            int x1 = points[i] - cameraX;
            int y1 = points[i + 1] - cameraY;
            int x2 = points[i + 2] - cameraX;
            int y2 = points[i + 2 + 1] - cameraY;
            if ((x1 >= 0 || x2 >= 0) && (x1 <= 176 || x2 <= 176) && (y1 >= 0 || y2 >= 0)
                    && (y1 <= viewClipH || y2 <= viewClipH)) {
                graphics.drawLine(x1, y1, x2, y2);
            }
        }
    }

    /**
     * The flag frame equals the corner index; the position is the pre-projected corner less the
     * camera.
     */
    private static void drawCornerFlag(Graphics graphics, int corner) {
        graphics.setClip(0, 0, 176, viewClipH);
        cornerFlagSprite.draw(graphics, cornerPositions[corner][0] - cameraX, cornerPositions[corner][1] - cameraY,
                corner, 0, 20, 0);
    }

    /**
     * Cones alternate frames 0 and 1 by index, and use frames 2 and 3 past screen x 1192.
     */
    private static void drawCone(Graphics graphics, int cone) {
        graphics.setClip(0, 0, 176, viewClipH);
        int frame = cone & 1;
        if (coneCoords[cone << 1] > 1192) {
            frame += 2;
        }
        coneSprite.draw(graphics, coneCoords[cone << 1] - cameraX, coneCoords[(cone << 1) + 1] - cameraY, frame, 0, 20, 0);
    }

    /**
     * Builds 9 RGB entries: entry 0 stays zero, followed by four shades of colors[0] and four of
     * colors[1]. Shade s subtracts (45 - 3s) * s * 1000 / 1200 from every channel, which is 0, 35,
     * 65 and 90 for s = 0 to 3, floored at 0.
     */
    private static byte[] buildManagerPalette(int[] colors, int entries, int shades, boolean unused) {
        int colorIndex = 0;
        int pos = 3;
        byte[] palette = new byte[entries * 3];
        for (int part = 0; part < 2; part++) {
            for (int shade = 0; shade < 4; shade++) {
                for (int channel = 0; channel < 3; channel++) {
                    int value = colors[colorIndex] >> (2 - channel << 3) & 0xff;
                    int darkened;
                    if ((darkened = value - (45 - shade * 3) * shade * 1000 / 1200) < 0) {
                        darkened = 0;
                    }
                    palette[pos + channel] = (byte) darkened;
                }
                pos += 3;
            }
            colorIndex++;
        }
        return palette;
    }

    /**
     * Net frame equals the net index, placed from netCoords less the camera.
     */
    private static void drawNet(Graphics graphics, int net) {
        netSprite.draw(graphics, netCoords[net << 1] - cameraX, netCoords[(net << 1) + 1] - cameraY, net, 0, 20, 0);
    }

    /** Mode 6 is settled at once; any other mode change restarts the ease-in */
    private static void updateCameraMode(int mode) {
        if (mode == 6) {
            cameraSettle = settleFrames;
            lastSettleMode = mode;
            return;
        }
        // For other modes the counter grows each call up to settleFrames, and any change of mode
        // sets it back to 0, so the camera eases in for one second after each change of lead.
        if (cameraSettle < settleFrames) {
            cameraSettle++;
        }
        if (mode != lastSettleMode) {
            cameraSettle = 0;
            lastSettleMode = mode;
        }
    }

    /**
     * Arrival test for the scripted camera states. With easing, the camera must be within 5 px on
     * both axes of where the target would place it; with steering, every planned step must have
     * run.
     */
    private static boolean cameraArrived() {
        if (!useSteering) {
            projectToScreen(targetX, targetY, 0);
            int wantedY;
            if (!swapVertical) {
                wantedY = projectedPos[1] - (screenHeight >> 1);
            } else {
                wantedY = targetX - (screenHeight >> 1);
            }
            int wantedX;
            if (!swapTargets) {
                wantedX = projectedPos[0] - (screenWidth >> 1);
            } else {
                wantedX = targetY - (screenWidth >> 1);
            }
            if (cameraX >= wantedX - 5 && cameraX <= wantedX + 5 && cameraY >= wantedY - 5 && cameraY <= wantedY + 5) {
                return true;
            }
            return false;
        }
        if (steerStep >= steerSteps) {
            return true;
        }
        return false;
    }

    /** Projects a pitch position (x, y, height) to screen space into projectedPos */
    public static void projectToScreen(int x, int y, int z) {
        // Pitch y becomes screen x and pitch x becomes screen y, so the pitch's length lies across
        // the screen; depth counts from the LENGTH end.
        int depth = FieldState.LENGTH - y;
        int scaledX = x * VIEW_SCALE_K >> 8;
        // Perspective row in 8.8 pixels: scaledX * (1024 - (CAM_DIST - scaledX) * 1024 /
        // VIEW_DIST) >> 10.
        int perspective = (1024 - (CAM_DIST - scaledX << 10) / VIEW_DIST) * scaledX >> 10;
        // Screen x in 8.8: every row meets at column CAM_TILT / 2 where depth is 16007. Elsewhere
        // its distance from that column scales with (16007 - depth) / 16007 and depends on the
        // perspective row.
        int screenX = ((16007 - depth) * (CAM_TILT / 2 - ((CAM_DIST - perspective) * VIEW_TILT >> 8) >> 4) / 16007 << 4)
                + CAM_TILT / 2;
        projectedPos[0] = (screenX >> 8) + VIEW_OFF_X;
        projectedPos[1] = (perspective >> 8) + VIEW_OFF_Y;
        // Both axes are scaled by 1.125, and the height lift is added after scaling, so the lift
        // itself is not scaled.
        projectedPos[0] = projectedPos[0] * 1125 / 1000;
        projectedPos[1] = projectedPos[1] * 1125 / 1000;
        projectedPos[1] += z * PITCH_SCALE >> 16;
    }

    /**
     * Sets streak sizes per layer (2, 4, 8 px across and 4, 8, 16 px down) and three colour ramps.
     * With rain, four streaks take layer 2, twenty layer 1 and twenty-four layer 0, all starting
     * at 2 * screenHeight so the first update respawns them.
     */
    private static void initWeather() {
        windStepW = new int[]{2, 4, 8};
        windStepH = new int[]{4, 8, 16};
        windColors = new int[][]{{6710886, 8947848, 11184810, 13421772}, {7900732, 9017944, 10398588, 11910050},
                {9678409, 11058539, 12767896, 14608071}};
        if (weatherLevel > 0) {
            windDir = 1;
            windBaseX = new int[48];
            windBaseY = new int[48];
            windLayer = new int[48];
            for (int i = 0; i < 48; i++) {
                if (i < 4) {
                    windLayer[i] = 2;
                } else if (i < 24) {
                    windLayer[i] = 1;
                } else {
                    windLayer[i] = 0;
                }
                windBaseY[i] = screenHeight << 1;
            }
            lastCameraX = 0;
        }
    }

    /**
     * Empties all six slots and the record buffer and leaves playback paused; a replayCountdown of
     * -1 means no event is pending.
     */
    private static void resetReplay() {
        for (int i = 0; i < 6; i++) {
            replaySlotType[i] = -1;
            replaySlotEnd[i] = 0;
        }
        replaySlotCur = -1;
        replaySlotCount = 0;
        replayCountdown = -1;
        replayMinutes = 0;
        replaySeconds = 0;
        clearReplayBuffer();
        replayPaused = true;
    }

    /**
     * Zeroes the ring and restarts writing at 0; it does nothing before stage 2 has allocated the
     * ring.
     */
    public static void clearReplayBuffer() {
        if (replayRecord != null) {
            replayWritePos = 0;
            for (int i = 0; i < replayBufferSize; i++) {
                replayRecord[i] = 0;
            }
        }
    }

    /** Once the countdown after an event runs out, cut the frames around the event marker and store them in a slot */
    private static void updateReplayRecording(boolean force) {
        // force skips the countdown; otherwise the decrement reaches 0 only after markReplayEvent
        // has set a positive count.
        if (force || --replayCountdown == 0) {
            replayCountdown = 0;
            captureReplay();
            // firstFrame is the second header in the copy, the limit when walking back from the
            // event.
            int firstFrame = 0;
            do {
                firstFrame += 4;
            } while (replayData[firstFrame] != 32767);
            int lastFrame = replayLength;
            int marker = 0;
            int before = 0;
            int after = 0;
            // Marker value and window per kind: 32766 (kind 0) and 32765 (kind 1) use the slow
            // window, 32763 (kind 2) the fast one and 32764 (kind 3) the goal one.
            switch (pendingReplayKind) {
                case 0:
                    marker = 32766;
                    before = replaySlowBefore;
                    after = replaySlowAfter;
                    break;
                case 1:
                    marker = 32765;
                    before = replaySlowBefore;
                    after = replaySlowAfter;
                    break;
                case 2:
                    marker = 32763;
                    before = replayFastBefore;
                    after = replayFastAfter;
                    break;
                case 3:
                    marker = 32764;
                    before = replayGoalBefore;
                    after = replayGoalAfter;
                    break;
                default:
                    break;
            }
            int markerPos = 0;
            // Find the first entry holding the marker; the search starts past offset 0, which is a
            // header.
            do {
                markerPos += 4;
            } while (replayData[markerPos] != marker);
            int start = markerPos;
            // Walk back up to `before` headers, stopping at firstFrame, then forward up to `after`
            // headers, stopping at the last complete frame.
            for (int i = 0; i < before; i++) {
                do {
                    start -= 4;
                } while (replayData[start] != 32767 && start != firstFrame);
                if (start == firstFrame) {
                    break;
                }
            }
            int end = markerPos;
            for (int i = 0; i < after; i++) {
                do {
                    end += 4;
                } while (replayData[end] != 32767 && end != lastFrame);
                if (end == lastFrame) {
                    break;
                }
            }
            // Extend to the next header, or the copy's end, so the clip's final frame keeps its
            // draw commands.
            int tail = 0;
            do {
                tail += 4;
            } while (end + tail != replayEnd && replayData[end + tail] != 32767);
            replayData = copyRing(replayData, replayEnd, start, end + tail);
            // replayLength becomes the header offset of that final frame, and replayEnd the whole
            // clip length.
            replayEnd = (replayLength = end - start) + tail;
            replayKind = pendingReplayKind;
            boolean freeSlot = false;
            int slot;
            // Store the clip in the first free slot. If all six are used, replace the first slot
            // whose kind is greater than this one, or drop the clip when there is none. Example:
            // kinds [0, 3, 1, 2, 0, 1] with a new kind 2 replace slot 1.
            for (slot = 0; slot < 6; slot++) {
                if (replaySlotType[slot] == -1) {
                    freeSlot = true;
                    break;
                }
            }
            if (!freeSlot) {
                for (slot = 0; slot < 6 && replaySlotType[slot] <= replayKind; slot++) {
                }
            }
            if (slot < 6) {
                replaySlots[slot] = copyRing(replayData, replayEnd, 0, replayEnd);
                replaySlotType[slot] = replayKind;
                replaySlotEnd[slot] = replayEnd;
                // The count rises with each store, replacements included, and stops at 6.
                replaySlotCount = MathUtil.min(++replaySlotCount, 6);
            }
        }
    }

    /**
     * Loads the next stored clip into replayData for slot playback. It tries the slot after the
     * current one, then slot 0, because the loop's update resets slot to 0; clips are stored from
     * slot 0 upward, so slot 0 is filled whenever any slot is.
     */
    private static void advanceReplaySlot() {
        if (replaySlotCur + 1 == 6) {
            replaySlotCur = -1;
        }
        // Wraps around to slot 0 until a filled slot is found
        for (int slot = replaySlotCur + 1; slot < 6; slot = -1, slot++) {
            if (replaySlotType[slot] != -1) {
                replaySlotCur = slot;
                replayData = replaySlots[slot];
                replayEnd = replaySlotEnd[slot];
                replayReadPos = 0;
                replayLength = replayEnd;
                // replayLength is found by walking back from the end to the last header.
                do {
                    replayLength -= 4;
                } while (replayData[replayLength] != 32767);
                return;
            }
        }
    }

    /**
     * Releases held replay keys and the button highlights.
     */
    public static void clearReplayInput() {
        replayRewindHeld = false;
        replayFwdHeld = false;
        replayBackHeld = false;
        replayNextHeld = false;
        replayRewinding = false;
        replayForward = false;
    }

    /** Copies the range [from, to) of a ring buffer of the given size */
    private static short[] copyRing(short[] ring, int size, int from, int to) {
        short[] copy;
        if (from < to) {
            int length = to - from;
            copy = new short[length];
            System.arraycopy(ring, from, copy, 0, length);
        } else {
            // Wrapped case: from `from` to the end of the ring, then from 0 up to `to`. Equal
            // indexes copy the whole ring. Example: size 100, from 90, to 10 gives 20 shorts.
            int length = size - from + to;
            copy = new short[length];
            System.arraycopy(ring, from, copy, 0, size - from);
            System.arraycopy(ring, 0, copy, size - from, to);
        }
        return copy;
    }

    /** Takes the recorded frames from the oldest complete frame up to the second-to-last frame */
    private static void captureReplay() {
        int lastFrame = 0;
        int prevFrame = 0;
        int pos = replayWritePos;
        // Walk back from the write position to the newest header (kept as prevFrame) and then to
        // the one before it (lastFrame); the copy ends at prevFrame, leaving the newest frame out.
        for (int i = 0; i < 2; i++) {
            pos -= 4;
            for (pos = pos < 0 ? pos + replayBufferSize : pos; replayRecord[pos] != 32767; pos -= 4,
                    pos = pos < 0 ? pos + replayBufferSize : pos) {
            }
            if (i == 0) {
                prevFrame = pos;
            } else {
                lastFrame = pos;
            }
        }
        int first;
        // The oldest data follows the write position, so the first header after it starts the
        // oldest complete frame.
        for (first = (replayWritePos + 4) % replayBufferSize; replayRecord[first] != 32767;
                first = (first + 4) % replayBufferSize) {
        }
        int start = first;
        replayData = copyRing(replayRecord, replayBufferSize, start, prevFrame);
        // Lengths are measured around the wrap when the start lies after the end.
        if (start < prevFrame) {
            replayEnd = prevFrame - start;
        } else {
            replayEnd = replayBufferSize - start + prevFrame;
        }
        if (start < lastFrame) {
            replayLength = lastFrame - start;
            return;
        }
        replayLength = replayBufferSize - start + lastFrame;
    }

    /**
     * Writes a marker entry at the write position, setting only its first short, and starts the
     * countdown for that kind; `after` frames later updateReplayRecording cuts the clip. Other
     * values are written without a countdown.
     */
    public static void markReplayEvent(int marker) {
        replayRecord[replayWritePos] = (short) marker;
        replayWritePos = (replayWritePos + 4) % replayBufferSize;
        switch (marker) {
            case 32763:
                pendingReplayKind = 2;
                replayCountdown = replayFastAfter;
                break;
            case 32764:
                pendingReplayKind = 3;
                replayCountdown = replayGoalAfter;
                break;
            case 32765:
                pendingReplayKind = 1;
                replayCountdown = replaySlowAfter;
                break;
            case 32766:
                pendingReplayKind = 0;
                replayCountdown = replaySlowAfter;
                break;
            default:
                break;
        }
    }

    /**
     * Starts or stops playback. Mode 0 takes the whole buffer, mode 1 cuts the pending event clip
     * at once if one is counting down, and mode 2 moves to the next stored slot; the data is
     * loaded even when active is false. Starting resets the cursor and stepping and sets the
     * replay hints, while stopping restores the rain direction and hides the message box.
     */
    public static void startReplay(boolean active, int mode, int kind) {
        replayActive = active;
        replayMode = mode;
        replayKind = kind;
        switch (replayMode) {
            case 0:
                captureReplay();
                break;
            case 1:
                if (replayCountdown > 0) {
                    updateReplayRecording(true);
                }
                break;
            case 2:
                advanceReplaySlot();
                break;
            default:
                break;
        }
        if (active) {
            replayEventTeam = -1;
            replayEventPlayer = -1;
            replayReadPos = 0;
            replayResumePos = 0;
            replayJumps = 1;
            replayHoldTicks = 0;
            TileFlags.keyState = 0;
            ActionQueue.setHintPair(453, 29);
            return;
        }
        windDir = 1;
        ActionQueue.setHintPair(29, 29);
        boxState = 5;
    }

    /** Plays back the draw commands of one recorded frame */
    private static void drawReplayFrame(Graphics graphics) {
        if (replayActive) {
            // Entries up to the next header belong to this frame. The type is the first short
            // shifted right by 9 and kept to 7 bits.
            while (replayReadPos < replayEnd && replayData[replayReadPos] != 32767) {
                int type;
                // Types 0 and 12 are players; drawEntities tags player index 0 with 12.
                if ((type = replayData[replayReadPos] >> 9 & 0x7f) != 0 && type != 12) {
                    // A ball is recorded as two entries: the shadow with owner and height, then
                    // the ball.
                    if (type == 2) {
                        short shadowX = replayData[replayReadPos + 1];
                        short shadowY = replayData[replayReadPos + 2];
                        // The owner index sits in bits 1 to 6 and the team in bit 0; the height
                        // bits start at 7 and are masked off here.
                        replayEventPlayer = replayData[replayReadPos + 3] >> 1 & 0x3f;
                        replayEventTeam = replayData[replayReadPos + 3] & 1;
                        graphics.setColor(2774289);
                        graphics.fillArc(shadowX - 2, shadowY - 2, 3, 2, 0, 360);
                        replayReadPos += 4;
                        short ballX = replayData[replayReadPos + 1];
                        short ballY = replayData[replayReadPos + 2];
                        Sprite.drawRegion(graphics, ballImage, ballX, ballY, 5, 5, 0, 0, 0);
                    } else if (type >= 8 && type <= 11) {
                        drawNet(graphics, type - 8);
                    } else if (type >= 14 && type <= 17) {
                        drawCornerFlag(graphics, type - 14);
                    } else if (type != 18) {
                        if (type == 19) {
                            drawReferee(graphics, replayData[replayReadPos + 1], replayData[replayReadPos + 2],
                                    replayData[replayReadPos + 3]);
                        } else if (type == 20) {
                            drawCone(graphics, replayData[replayReadPos + 1]);
                        }
                    }
                } else {
                    try {
                        // Only nine look bits fit beside the type, so replayed players keep team,
                        // group, hair and skin but not the boots bits.
                        int look = replayData[replayReadPos] & 0x1ff;
                        drawPlayer(graphics, replayData[replayReadPos + 1], replayData[replayReadPos + 2],
                                replayData[replayReadPos + 3] >> 2, look, (replayData[replayReadPos + 3] >> 1 & 1) == 1);
                    } catch (Exception e) {
                    }
                }
                replayReadPos += 4;
            }
            // A paused replay returns to the frame's header, so the next tick shows the same
            // frame.
            if (replayPaused) {
                replayReadPos = replayResumePos;
            }
        }
    }

    /**
     * Ball overlays per animation group (2 goalkeeper, 0 common, 1 outfield), each drawn once into
     * the scratch image.
     */
    private static void loadBallSprites() {
        (ballSprites = new Sprite[3])[2] = Sprite.load("/ball_goalkeeper.spr");
        ballSprites[0] = Sprite.load("/ball_common.spr");
        ballSprites[1] = Sprite.load("/ball_outfield.spr");
        for (int i = 0; i < 3; i++) {
            drawLayer(ballSprites[i]);
        }
    }

    /**
     * Parses the player animation file, or the menu version in mode 3. The layout is a 4-byte
     * header whose last byte is the version; from version 2, a flags byte (bit 0 one-byte frame
     * numbers, bit 1 extra data per direction, bit 2 frame count per animation); a 16-bit
     * little-endian animation count; skipped offset data; then for each animation six bytes and,
     * per stored direction, its index, counts and frame numbers.
     */
    public static void loadAnimations() {
        String path;
        if (MainCanvas.mode == 3) {
            path = "/menuplayer.anim";
        } else {
            path = "/player_large.anim";
        }
        int frameCount = 0;
        int extraCount = 0;
        int pos = 0;
        byte[] data = Resources.readBytes(path, Resources.getSize(path));
        pos += 4;
        int version = data[3] & 0xff;
        boolean singleByteFrames = false;
        boolean hasExtra = true;
        boolean countPerAnim = false;
        if (version >= 2) {
            pos++;
            int flags = data[4] & 0xff;
            if ((flags & 1) != 0) {
                singleByteFrames = true;
            }
            if ((flags & 2) == 0) {
                hasExtra = false;
            }
            if ((flags & 4) != 0) {
                countPerAnim = true;
            }
        }
        int low = data[pos++] & 0xff;
        int high = data[pos++] & 0xff;
        int animCount = high << 8 | low;
        animBytes = new byte[animCount][7];
        animFrames = new short[animCount][8][];
        pos += 2;
        // Two bytes per animation are skipped, plus two before and two after.
        for (int i = 0; i < animCount; i++) {
            pos += 2;
        }
        pos += 2;
        int anim = 0;
        while (anim < animCount) {
            // Bytes 0 to 5 are read in order; slot 6 is kept for the frame count.
            for (int i = 0; i < 7; i++) {
                if (i != 6) {
                    animBytes[anim][i] = data[pos++];
                }
            }
            if (countPerAnim) {
                int countLow = data[pos++] & 0xff;
                int countHigh = data[pos++] & 0xff;
                frameCount = countHigh << 8 | countLow;
                animBytes[anim][6] = (byte) frameCount;
            }
            int direction = 0;
            while (true) {
                // Number of directions is the number of bits set in the direction mask
                int mask = animBytes[anim][0] & 0xff;
                int directions = 0;
                while (mask != 0) {
                    mask &= mask - 1;
                    directions++;
                }
                if (direction >= directions) {
                    anim++;
                    break;
                }
                // Directions are stored in file order, each tagged with its own index from 0 to 7.
                int directionIndex = data[pos++] & 0xff;
                if (!countPerAnim) {
                    int countLow = data[pos++] & 0xff;
                    int countHigh = data[pos++] & 0xff;
                    frameCount = countHigh << 8 | countLow;
                    if (direction == 0) {
                        animBytes[anim][6] = (byte) frameCount;
                    }
                }
                if (hasExtra) {
                    int extraLow = data[pos++] & 0xff;
                    int extraHigh = data[pos++] & 0xff;
                    extraCount = extraHigh << 8 | extraLow;
                }
                animFrames[anim][directionIndex] = new short[frameCount];
                for (int frame = 0; frame < frameCount; frame++) {
                    int frameLow = data[pos++] & 0xff;
                    int frameHigh;
                    if (singleByteFrames) {
                        frameHigh = 0;
                    } else {
                        frameHigh = data[pos++] & 0xff;
                    }
                    animFrames[anim][directionIndex][frame] = (short) (frameHigh << 8 | frameLow);
                }
                if (hasExtra) {
                    for (int i = 0; i < extraCount; i++) {
                        pos++;
                    }
                }
                direction++;
            }
        }
        // Positive start values are turned into end minus start.
        for (int i = 0; i < animCount; i++) {
            if (animBytes[i][3] > 0) {
                animBytes[i][3] = (byte) (animBytes[i][4] - animBytes[i][3]);
            }
        }
    }

    /** Sprite frame of a player, falling back to the nearest stored direction */
    private static int currentFrame(int[] player) {
        int anim = player[63];
        // Heading 0 to 255 is rounded to the nearest of eight 32-step directions: 250 maps to 0
        // and 20 maps to 1.
        int direction = (player[22] + 16 & 0xff) >> 5;
        if (player[62] < 0) {
            player[62] = 0;
        }
        // player[62] counts ticks; dividing by ticks per frame gives the frame.
        int frame = player[62] / animFrameTicks(player[63]);
        short spriteFrame = -1;
        int spread = 0;
        // Search outward, at +spread then -spread, for the nearest direction that was stored.
        do {
            try {
                if (animFrames[anim][direction + spread & 7] != null) {
                    spriteFrame = animFrames[anim][direction + spread & 7][frame];
                } else if (animFrames[anim][direction - spread & 7] != null) {
                    spriteFrame = animFrames[anim][direction - spread & 7][frame];
                } else {
                    spread++;
                }
            } catch (Exception e) {
            }
        } while (spriteFrame == -1);
        return spriteFrame;
    }

    /** Advances a player's animation tick, looping or holding on the last frame */
    public static void advanceAnimation(int[] player) {
        int anim = player[63];
        // Past the last frame, looping animations (byte 2 equal to 1) restart, and others hold on
        // their last tick. Example: 2 ticks per frame and 5 frames hold at tick 9.
        if (++player[62] / animFrameTicks(anim) >= animFrameCount(anim)) {
            if (animBytes[anim][2] == 1) {
                player[62] = 0;
                return;
            }
            player[62] = animFrameCount(anim) * animFrameTicks(anim) - 1;
        }
    }

    public static int animLength(int anim) {
        return animEnd(anim) - animStart(anim);
    }

    /**
     * Timing bytes count 12 fps frames; the multiplier is 2 at 24 fps and 1 at 12 fps.
     */
    public static int animStart(int anim) {
        return animBytes[anim][3] * (MainCanvas.frameRate / 12);
    }

    public static int animFrameTicks(int anim) {
        return animBytes[anim][5] * (MainCanvas.frameRate / 12);
    }

    public static int animFrameCount(int anim) {
        return animBytes[anim][6];
    }

    public static int animEnd(int anim) {
        return animBytes[anim][4] * (MainCanvas.frameRate / 12);
    }

    /**
     * Builds a 93-byte kit palette. Slot 6 holds six shades, slot 7 is taken from
     * bootColors, the others are three darkened shades of the given colour.
     */
    public static byte[] createPaletteImage(int[] colors) {
        int colorIndex = 0;
        int pos = 3;
        byte[] palette = new byte[93];
        // Bytes 0 to 2 stay zero, then 30 entries of 3 bytes fill to 93: parts 0 to 5 and 8 get
        // three shades, part 6 six, and part 7 three from bootColors. Part i reads colors[i].
        for (int part = 0; part < 9; part++) {
            int shades = 3;
            if (part == 6) {
                shades = 6;
            }
            for (int shade = 0; shade < shades; shade++) {
                for (int channel = 0; channel < 3; channel++) {
                    int value;
                    if (part != 7) {
                        int base = colors[colorIndex] >> (2 - channel << 3) & 0xff;
                        if (part == 6) {
                            // Part 6 steps by 25 for channels above 80 and by 15 otherwise, so
                            // dark channels fall more slowly.
                            if (base > 80) {
                                value = base - shade * 25;
                            } else {
                                value = base - shade * 15;
                            }
                        } else {
                            // Shade s subtracts (50 - 10s) * s per channel, which is 0, 40 and 60,
                            // floored at 0. Example: 200 gives 200, 160 and 140.
                            value = base - (50 - shade * 10) * shade;
                        }
                        if (value < 0) {
                            value = 0;
                        }
                    } else {
                        // colors[7] picks one of the four boots sets.
                        value = bootColors[colors[colorIndex] * 9 + shade * 3 + channel];
                    }
                    if (pos < 93) {
                        palette[pos + channel] = (byte) value;
                    }
                }
                pos += 3;
            }
            colorIndex++;
        }
        return palette;
    }

    /** createPaletteImage needs only the static bootColors, so there is nothing to prepare. */
    public static void prepareKitColors() {
    }

    /** Recolours the PNG palette (starting at byte 41) with the kit colours and decodes the image */
    private static Image createPitchImage(byte[] png, int length, int[] colors, boolean unused) {
        int colorIndex = 0;
        int pos = 0;
        // Four colours by four shades give 48 bytes, with the same darkening as
        // buildManagerPalette.
        for (int color = 0; color < 4; color++) {
            for (int shade = 0; shade < 4; shade++) {
                for (int channel = 0; channel < 3; channel++) {
                    int value = colors[colorIndex] >> (2 - channel << 3) & 0xff;
                    int darkened;
                    if ((darkened = value - (45 - shade * 3) * shade * 1000 / 1200) < 0) {
                        darkened = 0;
                    }
                    // Byte 41 is where palette data begins when the palette chunk directly follows
                    // the 8-byte signature and the 25-byte header chunk.
                    png[pos + 41 + channel] = (byte) darkened;
                }
                pos += 3;
            }
            colorIndex++;
        }
        // PNG chunks carry a CRC over their data, so Sprite.crc is run from the palette offset
        // after the bytes change, before decoding.
        Sprite.crc(png, 41);
        return Image.createImage(png, 0, length);
    }

    /**
     * Forgets the last message so the next showMessageBox call is shown even if it repeats.
     */
    public static void resetCommentaryKey() {
        lastBoxTextId = -1;
        lastBoxVariant = -1;
    }

    /**
     * Shows text in the message box, ignoring a repeat of the last text id and variant. With state
     * 0 and the box hidden (or game mode 4), the box restarts its slide from the right edge at row
     * screenHeight - 49 and will flip to the given icon; otherwise only the text and timer change.
     * A positive textId resolves and lays out the text, and kind 0 is limited to one line.
     */
    public static void showMessageBox(int state, int duration, int icon, int textId, int textVariant, int kind, int lines) {
        if (lastBoxTextId == textId && lastBoxVariant == textVariant) {
            return;
        }
        lastBoxTextId = textId;
        lastBoxVariant = textVariant;
        if ((boxState == 5 || ActionQueue.gameMode == 4) && state == 0) {
            boxState = state;
            boxX = screenWidth + boxIconSize / 2;
            boxY = screenHeight - 36 - 13;
            boxIconIdx = icon;
            boxIconCur = 0;
            boxFill = 100;
            boxDir = -1;
        }
        if (textId > 0) {
            int lineCount = lines;
            boxKind = kind;
            if (kind == 0) {
                lineCount = 1;
            }
            boxLine = lineCount;
            boxTextLength = (boxText = ActionQueue.resolveText(boxText, textId, textVariant)).length();
            for (int i = 0; i < 8; i++) {
                boxScrollState[i] = 0;
            }
            // The text area starts past the icon, at 2 * 18 + 2 px, and is 32 rows high.
            ActionQueue.addText(boxScrollState, 2, (halfIconSize << 1) + 2, boxY + 2, screenWidth - (halfIconSize << 1) - 4,
                    32, boxText, boxKind, 2, 48);
        }
        boxTimer = duration;
    }

    /**
     * Hides the box at once, without the slide out.
     */
    public static void hideMessageBox() {
        boxState = 5;
    }

    /**
     * Chooses a commentary line for an event and fills ActionQueue.textCache with the names and
     * numbers the line may quote; goal events also set the manager pose. Events 10 and 11 are
     * remapped first, and the goal kind is consumed. matchTypes 2 and 4 get no commentary, and
     * enabled false still fills the cache but leaves no line.
     */
    public static void triggerCommentary(boolean enabled, int event) {
        short homeGoals = FieldState.counters[0][6];
        short awayGoals = FieldState.counters[1][6];
        int goalDiff = 0;
        if (GameState.matchType != 3) {
            goalDiff = FieldState.counters[GameState.userSide()][6] - FieldState.counters[GameState.opponentSide()][6];
        }
        int ratingDiff = 0;
        int rankDiff = 0;
        if (ActionQueue.gameMode == 1) {
            rankDiff = ActionQueue.userRank - ActionQueue.opponentRank;
            ratingDiff = ActionQueue.userPoints - ActionQueue.opponentPoints;
        }
        int first = -1;
        int range = -1;
        commentaryTimer = commentaryDuration;
        commentaryEvent = event;
        boolean early = false;
        if (commentaryEvent == 11 || commentaryEvent == 10) {
            int minute = GameState.periodStartMinutes[GameState.period] + GameState.clockMinutes;
            // With one goal in total, scored before minute 10 or after 80, events 10 and 11 become
            // 12 and 13; otherwise a set goalKind picks an event from 18 to 28.
            if (homeGoals + awayGoals == 1 && (minute < 10 || minute > 80)) {
                if (commentaryEvent == 10) {
                    commentaryEvent = 12;
                } else {
                    commentaryEvent = 13;
                }
                if (minute < 10) {
                    early = true;
                }
            } else if (GameState.goalKind > 0) {
                switch (GameState.goalKind) {
                    case 1:
                        commentaryEvent = 19;
                        break;
                    case 2:
                        commentaryEvent = 20;
                        break;
                    case 3:
                        commentaryEvent = 18;
                        break;
                    case 4:
                        commentaryEvent = 23;
                        break;
                    case 5:
                        commentaryEvent = 21;
                        break;
                    case 6:
                        commentaryEvent = 28;
                        break;
                    case 7:
                        commentaryEvent = 24;
                        break;
                    case 8:
                        commentaryEvent = 22;
                        break;
                    case 9:
                        commentaryEvent = 26;
                        break;
                    case 10:
                        commentaryEvent = 27;
                        break;
                    default:
                        break;
                }
                GameState.goalKind = 0;
            }
        }
        commentaryTextId = -1;
        if (GameState.matchType != 4 && GameState.matchType != 2) {
            commentaryEnabled = enabled;
            int current = commentaryEvent;
            switch (current) {
                case 0:
                    if (ActionQueue.gameMode == 5) {
                        ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()].duplicate();
                        ActionQueue.textCache[0][1] = ActionQueue.currentText.duplicate();
                        break;
                    }
                    ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()].duplicate();
                    ActionQueue.textCache[0][2] = ActionQueue.altNameTexts[GameState.opponentSide()].duplicate();
                    ActionQueue.setNumberText(0, 1, MathUtil.abs(rankDiff));
                    break;
                case 1:
                    ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()].duplicate();
                    ActionQueue.textCache[0][1] = ActionQueue.altNameTexts[GameState.opponentSide()].duplicate();
                    ActionQueue.textCache[0][2] = new TextBuffer(String.valueOf(FieldState.counters[GameState.userSide()][6]));
                    ActionQueue.textCache[0][3] = new TextBuffer(String.valueOf(FieldState.counters[GameState.opponentSide()][6]));
                    break;
                case 2:
                    ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()].duplicate();
                    ActionQueue.textCache[0][1] = ActionQueue.altNameTexts[GameState.opponentSide()].duplicate();
                    ActionQueue.textCache[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(goalDiff)));
                    break;
                case 3:
                    if (ActionQueue.gameMode == 5) {
                        ActionQueue.scratchText.setLength(0);
                        ActionQueue.scratchText.appendInt(homeGoals);
                        ActionQueue.scratchText.appendString("-");
                        ActionQueue.scratchText.appendInt(awayGoals);
                        ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()].duplicate();
                        ActionQueue.textCache[0][1] = ActionQueue.currentText.duplicate();
                        ActionQueue.textCache[0][2] = ActionQueue.scratchText.duplicate();
                        break;
                    }
                    ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()].duplicate();
                    ActionQueue.textCache[0][1] = ActionQueue.altNameTexts[GameState.opponentSide()].duplicate();
                    ActionQueue.textCache[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(goalDiff)));
                    break;
                case 5:
                    ActionQueue.textCache[0][0] = ActionQueue.getPlayerName(GameState.highlightPlayer);
                    break;
                case 8:
                    ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()].duplicate();
                    ActionQueue.textCache[0][1] = ActionQueue.altNameTexts[GameState.opponentSide()].duplicate();
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29: {
                    int[] goalScorer;
                    // Events 11 and 13, and a missing scorer, use FieldState.findNearestPlayer()
                    // instead.
                    if ((goalScorer = FieldState.scorer) == null || current == 11 || current == 13) {
                        goalScorer = FieldState.findNearestPlayer();
                    }
                    ActionQueue.textCache[0][0] = ActionQueue.getPlayerName(goalScorer);
                    ActionQueue.textCache[0][1] = new TextBuffer(String.valueOf(FieldState.counters[GameState.userSide()][6])
                            + "-" + String.valueOf(FieldState.counters[GameState.opponentSide()][6]));
                    ActionQueue.textCache[0][2] = ActionQueue.altNameTexts[goalScorer[12]].duplicate();
                    ActionQueue.textCache[0][3] = ActionQueue.altNameTexts[goalScorer[12] ^ 1].duplicate();
                    ActionQueue.textCache[0][4] = new TextBuffer(String.valueOf(MathUtil.abs(goalDiff)));
                    break;
                }
                default:
                    break;
            }
            if (!commentaryEnabled) {
                commentaryLine = -1;
                return;
            }
            commentaryLine = -1;
            if (commentaryEvent >= 0) {
                // Each case picks a range of lines [first, first + range) to choose from at random
                switch (commentaryEvent) {
                    case 0:
                        commentaryTextId = 511;
                        switch (ActionQueue.gameMode) {
                            case 1:
                                if (ratingDiff >= 15) {
                                    first = 2;
                                    range = 2;
                                    break;
                                }
                                if (ratingDiff <= -15) {
                                    first = 4;
                                    range = 1;
                                    break;
                                }
                                if (ratingDiff >= 8) {
                                    first = 9;
                                    range = 1;
                                    break;
                                }
                                if (ratingDiff <= -8) {
                                    first = 8;
                                    range = 1;
                                    break;
                                }
                                if (ratingDiff >= -2 && ratingDiff <= 2) {
                                    first = 5;
                                    range = 2;
                                    break;
                                }
                                if (ratingDiff >= -7 && ratingDiff <= 7) {
                                    first = 7;
                                    range = 1;
                                }
                                break;
                            case 2:
                            case 4:
                                first = 0;
                                range = 2;
                                break;
                            case 5:
                                if (ActionQueue.stageIndex == 2) {
                                    commentaryTextId = 672;
                                    first = 7;
                                    range = 2;
                                    break;
                                }
                                if (ActionQueue.stageIndex == 4) {
                                    commentaryTextId = 672;
                                    first = 6;
                                    range = 1;
                                    break;
                                }
                                commentaryTextId = 672;
                                first = 0;
                                range = 6;
                                break;
                            default:
                                break;
                        }
                        commentaryLine = first + (MathUtil.nextRandom() & 0xff) % range;
                        first = -1;
                        break;
                    case 1:
                        commentaryTextId = 524;
                        range = 1;
                        MathUtil.nextRandom();
                        commentaryLine = 0;
                        first = -1;
                        break;
                    case 2:
                        commentaryTextId = 525;
                        if (goalDiff <= -2) {
                            first = 5;
                            range = 4;
                            break;
                        }
                        if (goalDiff == -1) {
                            first = 0;
                            range = 5;
                            break;
                        }
                        if (goalDiff == 1) {
                            first = 14;
                            range = 6;
                            break;
                        }
                        if (goalDiff >= 2) {
                            first = 9;
                            range = 5;
                            break;
                        }
                        if (goalDiff == 0) {
                            if (FieldState.counters[0][6] <= 1) {
                                first = 20;
                                range = 5;
                            } else {
                                first = 25;
                                range = 4;
                            }
                        }
                        break;
                    case 3:
                        if (ActionQueue.gameMode == 5) {
                            commentaryTextId = 672;
                            if (goalDiff < 0) {
                                if (ActionQueue.stageIndex == 2) {
                                    first = 21;
                                    range = 3;
                                    break;
                                }
                                first = 9;
                                range = 3;
                                break;
                            }
                            if (goalDiff > 0) {
                                if (ActionQueue.stageIndex == 4) {
                                    first = 15;
                                    range = 2;
                                } else if (ActionQueue.stageIndex == 2) {
                                    first = 17;
                                    range = 4;
                                } else {
                                    first = 12;
                                    range = 3;
                                }
                            }
                            break;
                        }
                        commentaryTextId = 556;
                        if (goalDiff < -2) {
                            first = 21;
                            range = 2;
                            break;
                        }
                        if (goalDiff == -2) {
                            first = 20;
                            range = 1;
                            break;
                        }
                        if (goalDiff == -1) {
                            first = 19;
                            range = 1;
                            break;
                        }
                        if (goalDiff == 1) {
                            first = 0;
                            range = 4;
                            break;
                        }
                        if (goalDiff == 2) {
                            first = 4;
                            range = 3;
                            break;
                        }
                        if (goalDiff > 2) {
                            first = 7;
                            range = 3;
                            break;
                        }
                        if (goalDiff == 0) {
                            if (FieldState.counters[0][6] == 0) {
                                first = 10;
                                range = 4;
                            } else if (FieldState.counters[0][6] == 1) {
                                first = 14;
                                range = 3;
                            } else {
                                first = 17;
                                range = 2;
                            }
                        }
                        break;
                    case 4:
                        commentaryTextId = 579;
                        first = 0;
                        range = 1;
                        break;
                    case 5:
                        commentaryTextId = 585;
                        range = 2;
                        commentaryLine = (MathUtil.nextRandom() & 0xff) % 2;
                        first = -1;
                        break;
                    case 6:
                        commentaryTextId = 580;
                        first = 0;
                        range = 1;
                        break;
                    case 7:
                        commentaryTextId = 583;
                        first = 0;
                        range = 2;
                        break;
                    case 8:
                        commentaryTextId = 581;
                        if (FieldState.counters[GameState.userSide()][15] < FieldState.counters[GameState.opponentSide()][15]) {
                            first = 1;
                            range = 1;
                            break;
                        }
                        first = 0;
                        range = 1;
                        break;
                    case 10:
                        commentaryTextId = 639;
                        if (goalDiff < -2) {
                            managerPose = 5;
                            first = 20;
                            range = 2;
                            break;
                        }
                        if (goalDiff == -2) {
                            managerPose = 5;
                            first = 20;
                            range = 2;
                            break;
                        }
                        if (goalDiff == -1) {
                            managerPose = 4;
                            first = 10;
                            range = 1;
                            break;
                        }
                        if (goalDiff == 0) {
                            managerPose = 3;
                            first = 0;
                            range = 4;
                            break;
                        }
                        if (goalDiff == 1) {
                            managerPose = 2;
                            first = 6;
                            range = 2;
                            break;
                        }
                        if (goalDiff == 2) {
                            managerPose = 2;
                            first = 15;
                            range = 1;
                            break;
                        }
                        if (goalDiff > 2) {
                            managerPose = 2;
                            first = 2;
                            range = 17;
                        }
                        break;
                    case 11:
                        commentaryTextId = 639;
                        if (goalDiff < -2) {
                            managerPose = 5;
                            first = 14;
                            range = 1;
                            break;
                        }
                        if (goalDiff == -2) {
                            managerPose = 5;
                            first = 14;
                            range = 1;
                            break;
                        }
                        if (goalDiff == -1) {
                            managerPose = 4;
                            first = 11;
                            range = 1;
                            break;
                        }
                        if (goalDiff == 0) {
                            managerPose = 3;
                            first = 4;
                            range = 2;
                            break;
                        }
                        if (goalDiff == 1) {
                            managerPose = 2;
                            first = 8;
                            range = 2;
                            break;
                        }
                        if (goalDiff == 2) {
                            managerPose = 2;
                            first = 16;
                            range = 1;
                            break;
                        }
                        if (goalDiff > 2) {
                            managerPose = 2;
                            first = 1;
                            range = 19;
                        }
                        break;
                    case 12:
                        commentaryTextId = 662;
                        managerPose = 2;
                        if (!early) {
                            if (goalDiff < 0) {
                                first = 5;
                                range = 2;
                                break;
                            }
                            if (goalDiff == 0) {
                                first = 7;
                                range = 2;
                                break;
                            }
                            first = 3;
                            range = 2;
                            break;
                        }
                        first = 0;
                        range = 1;
                        break;
                    case 13:
                        commentaryTextId = 662;
                        managerPose = 3;
                        if (early) {
                            first = 1;
                            range = 2;
                            break;
                        }
                        first = 9;
                        range = 1;
                        break;
                    case 16:
                        commentaryTextId = 587;
                        first = 8;
                        range = 3;
                        break;
                    case 17:
                        commentaryTextId = 587;
                        first = 19;
                        range = 5;
                        break;
                    case 18:
                        commentaryTextId = 587;
                        first = 12;
                        range = 3;
                        break;
                    case 19:
                        commentaryTextId = 587;
                        first = 41;
                        range = 3;
                        break;
                    case 20:
                        commentaryTextId = 587;
                        first = 44;
                        range = 2;
                        break;
                    case 24:
                        commentaryTextId = 587;
                        first = 32;
                        range = 3;
                        break;
                    case 25:
                        commentaryTextId = 587;
                        first = 46;
                        range = 2;
                        break;
                    case 26:
                        commentaryTextId = 587;
                        first = 35;
                        range = 6;
                        break;
                    case 27:
                        commentaryTextId = 587;
                        first = 0;
                        range = 5;
                        break;
                    case 28:
                        commentaryTextId = 587;
                        first = 15;
                        range = 4;
                        break;
                    case 29:
                        commentaryTextId = 587;
                        first = 11;
                        range = 1;
                        break;
                    default:
                        break;
                }
                // Events that set no first keep commentaryLine at -1, so nothing is shown.
                if (first >= 0) {
                    commentaryLine = first + (MathUtil.nextRandom() & 0xff) % range;
                }
            }
            return;
        }
        commentaryEnabled = false;
    }

    /**
     * HUD assets per stage: stage 0 the pointers, offside icon, clock and score buffers, card and
     * bar images and their rows; stage 1 the penalty icons, box icons and box text; stage 2 the
     * skill bar. Exceptions are swallowed, leaving the rest of that stage unset.
     */
    private static void loadStageAssets(int stage) {
        try {
            switch (stage) {
                case 0: {
                    byte[] pointerPal;
                    int colorBytes = (pointerPal = Resources.readAll("/pointers_newpal.bin"))[4] & 0xff
                            | (pointerPal[5] & 0xff) << 8;
                    // The palettes follow the 8-byte header, one every colorBytes bytes.
                    int paletteCount = (pointerPal.length - 8) / colorBytes;
                    pointerSprite = Sprite.load("/pointers_new.spr", pointerPal, 8, colorBytes / 3, paletteCount, true);
                    offsideSprite = Sprite.load("/offside.png");
                    pointerCoords = new short[8];
                    pointerBlink = new boolean[4];
                    scoreIconY = 9;
                    scoreTextY = 9 - 1;
                    (clockText = new TextBuffer(6, 1)).appendString(" 00:00");
                    scoreText = new TextBuffer(2, 1);
                    cardsSprite = Sprite.load("/mcards.spr");
                    playerBarImage = Sprite.load("/plr_bar.png");
                    if (ActionQueue.gameMode != 4) {
                        scoreIcon = Sprite.load("/score.png");
                        playerNameIcon = Sprite.load("/plrname.png");
                    } else {
                        scoreIcon = Sprite.load("/score_bt.png");
                        playerNameIcon = Sprite.load("/plrname_bt.png");
                    }
                    // The name bar rests 14 px above the bottom; its text shares the bar's row and
                    // the stamina bar sits 12 px lower.
                    nameTextY = nameBarY = screenHeight - playerNameIcon.frameHeight(0) - 14;
                    playerBarY = nameBarY + 12;
                    commentaryDuration = 120;
                    if (MainCanvas.frameRate == 12) {
                        commentaryDuration /= 2;
                    }
                    shirtIconW = 48;
                    if (MainCanvas.frameRate == 12) {
                        shirtIconW /= 2;
                    }
                    break;
                }
                case 1:
                    penaltiesSprite = Sprite.load("/penalties.spr");
                    boxIcons = new Image[4];
                    for (int i = 0; i < 4; i++) {
                        boxIcons[i] = Resources.loadImage("/box_icon" + i + ".png");
                    }
                    boxText = new TextBuffer();
                    boxScrollState = new int[8];
                    // The slide takes 10 ticks at 24 fps and 5 at 12 fps.
                    boxSlideFrames = 10 * MainCanvas.frameRate / 24;
                    boxIconStep = screenWidth / boxSlideFrames;
                    boxState = 5;
                    lastBoxTextId = -1;
                    break;
                case 2:
                    skillBarSprite = Sprite.load("/skill_bar.spr");
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the manager pose for a touchline event and, for types 8 and 9, shows text line
     * managerEventVariant from text 698 or 722 for 120 or 30 ticks, halved at 12 fps. The ball
     * owner is decoded from ball[10] as team = bit 0 and index = value >> 1, and its name goes
     * into textCache slot 1 except for type 5.
     */
    public static void showManagerMessage(int type) {
        int variant = -1;
        ActionQueue.textCache[0][0] = ActionQueue.altNameTexts[GameState.userSide()];
        int owner = FieldState.ball[10];
        int[] player = FieldState.players[owner & 1][owner >> 1];
        if (type != 5) {
            ActionQueue.textCache[0][1] = ActionQueue.getPlayerName(player);
        }
        int duration = 120;
        switch (type) {
            case 5:
                managerPose = 2;
                break;
            case 6:
                managerPose = 0;
                break;
            case 7:
                managerPose = 1;
                break;
            case 8:
                managerPose = 0;
                variant = managerEventVariant;
                break;
            case 9:
                managerPose = 2;
                variant = managerEventVariant;
                duration = 30;
                break;
            default:
                break;
        }
        if (variant >= 0) {
            if (type == 8) {
                managerTextId = 698;
            } else {
                managerTextId = 722;
            }
            managerTextIndex = variant;
            if (MainCanvas.frameRate == 12) {
                duration /= 2;
            }
            showMessageBox(0, duration, 3, managerTextId, managerTextIndex, 1, 1);
        }
    }

    /**
     * Draws the depth-sorted entities and records them for replays.
     * The first pass only runs during kick-off, the second pass at all other times.
     */
    private static void drawEntities(Graphics graphics, boolean kickOffPass) {
        // Each call clears the pointer positions first, so only the pass that draws leaves them
        // set for render.
        for (int i = 0; i < 8; i++) {
            pointerCoords[i] = -999;
        }
        if (entityPos == null) {
            return;
        }
        // The kickoff pass acts only in phase 1 subPhase 1, and the other pass only outside it.
        if (kickOffPass && (GameState.phase == 1 && GameState.subPhase != 1 || GameState.phase != 1)
                || !kickOffPass && GameState.phase == 1 && GameState.subPhase == 1) {
            return;
        }
        // During a replay nothing is drawn or recorded here; drawReplayFrame draws the recorded
        // commands instead.
        if (!replayActive) {
            for (int slot = 0; slot < drawOrderSize; slot++) {
                byte entity;
                if ((entity = drawOrder[slot]) >= 0) {
                    int type = entityInfo[entity][0];
                    if (type != 0 && type != 13) {
                        if (type == 2) {
                            graphics.setClip(0, 0, 176, viewClipH);
                            // The landing spot is shown for a free ball above height 192 whose
                            // predicted landing lies within the bounds, outside phase 5.
                            if (!FieldState.isBallHeld() && GameState.phase != 5 && FieldState.ball[2] > 192
                                    && GameState.landingX > -768 && GameState.landingX < 25390
                                    && GameState.landingY > -768 && GameState.landingY < 32783) {
                                projectToScreen(GameState.landingX, GameState.landingY, 0);
                                projectedPos[0] -= cameraX;
                                projectedPos[1] -= cameraY;
                                projectedPos[0] -= ballShadowImage.getWidth() >> 1;
                                projectedPos[1] -= ballShadowImage.getHeight() >> 1;
                                Sprite.drawRegion(graphics, ballShadowImage, projectedPos[0], projectedPos[1],
                                        ballShadowImage.getWidth(), ballShadowImage.getHeight(), 0, 0, 0);
                            }
                            // With ball flag 0x2000 set, the ball and its shadow are neither drawn
                            // nor recorded.
                            if ((FieldState.ball[6] & 0x2000) == 0) {
                                if (recording && MainCanvas.mode != 7) {
                                    replayRecord[replayWritePos] = (short) (type << 9);
                                    replayRecord[replayWritePos + 1] = (short) entityPos[entityInfo[entity][3]][0];
                                    replayRecord[replayWritePos + 2] = (short) entityPos[entityInfo[entity][3]][1];
                                    // Owner packing: the height band (below 512, 1280, 2048, or
                                    // above) goes in bits 7 and 8, the owner's field 10 in bits 1
                                    // to 6 and the team in bit 0.
                                    int ownerIndex = FieldState.players[FieldState.ball[10] & 1][FieldState.ball[10] >> 1][10];
                                    int ownerTeam = FieldState.ball[10] & 1;
                                    int height;
                                    if (FieldState.ball[2] < 512) {
                                        height = 0;
                                    } else if (FieldState.ball[2] < 1280) {
                                        height = 1;
                                    } else if (FieldState.ball[2] < 2048) {
                                        height = 2;
                                    } else {
                                        height = 3;
                                    }
                                    replayRecord[replayWritePos + 3] = (short) (height << 7 | ownerIndex << 1 | ownerTeam);
                                    replayWritePos = (replayWritePos + 4) % replayBufferSize;
                                }
                                graphics.setColor(2774289);
                                graphics.fillArc(entityPos[entityInfo[entity][3]][0] - 2,
                                        entityPos[entityInfo[entity][3]][1] - 2, 3, 2, 0, 360);
                                projectToScreen(FieldState.ball[0], FieldState.ball[1], FieldState.ball[2]);
                                projectedPos[0] -= cameraX;
                                projectedPos[1] -= cameraY;
                                projectedPos[0] -= 2;
                                projectedPos[1] -= 2;
                                int direction;
                                // Ball direction comes from the holder's heading while flags 4 and
                                // 8 are clear, otherwise from the velocity through atan2, as (h +
                                // 32 & 0xff) >> 5; ballFrame = direction * 4 + ball[9] / 2.
                                if (!GameState.isRestart()) {
                                    if ((FieldState.ball[6] & 0xc) == 0) {
                                        int owner = FieldState.ball[10];
                                        int[] holder = FieldState.players[owner & 1][owner >> 1];
                                        direction = (holder[22] + 32 & 0xff) >> 5;
                                    } else {
                                        direction = (32 + MathUtil.atan2(FieldState.ball[3], FieldState.ball[4]) & 0xff) >> 5;
                                    }
                                } else if (FieldState.ball[3] == 0 && FieldState.ball[4] == 0) {
                                    direction = 0;
                                } else {
                                    direction = (32 + MathUtil.atan2(FieldState.ball[3], FieldState.ball[4]) & 0xff) >> 5;
                                }
                                int ballFrame = (direction << 2) + (FieldState.ball[9] >> 1);
                                if (recording && MainCanvas.mode != 7) {
                                    replayRecord[replayWritePos] = (short) (type << 9);
                                    replayRecord[replayWritePos + 1] = (short) projectedPos[0];
                                    replayRecord[replayWritePos + 2] = (short) projectedPos[1];
                                    replayRecord[replayWritePos + 3] = (short) ballFrame;
                                    replayWritePos = (replayWritePos + 4) % replayBufferSize;
                                }
                                // The ball sprite is a 5 by 5 region placed 2 px up and left of
                                // the projected centre.
                                Sprite.drawRegion(graphics, ballImage, projectedPos[0], projectedPos[1], 5, 5, 0, 0, 0);
                            }
                        } else if (type != 4 && type != 5 && type != 6 && type != 7) {
                            if (type >= 8 && type <= 11) {
                                drawNet(graphics, type - 8);
                                if (recording && MainCanvas.mode != 7) {
                                    replayRecord[replayWritePos] = (short) (type << 9);
                                    replayWritePos = (replayWritePos + 4) % replayBufferSize;
                                }
                            } else if (type >= 14 && type <= 17) {
                                drawCornerFlag(graphics, type - 14);
                                if (recording && MainCanvas.mode != 7) {
                                    replayRecord[replayWritePos] = (short) (type << 9);
                                    replayWritePos = (replayWritePos + 4) % replayBufferSize;
                                }
                            } else if (type == 18) {
                                if (recording && MainCanvas.mode != 7) {
                                    replayRecord[replayWritePos] = 9216;
                                    replayRecord[replayWritePos + 1] = (short) entityInfo[entity][1];
                                    replayWritePos = (replayWritePos + 4) % replayBufferSize;
                                }
                            } else if (type == 19) {
                                drawReferee(graphics, entityPos[entityInfo[entity][3]][0], entityPos[entityInfo[entity][3]][1],
                                        eventTimeline[eventIndex]);
                                if (recording && MainCanvas.mode != 7) {
                                    replayRecord[replayWritePos] = 9728;
                                    replayRecord[replayWritePos + 1] = (short) entityPos[entityInfo[entity][3]][0];
                                    replayRecord[replayWritePos + 2] = (short) entityPos[entityInfo[entity][3]][1];
                                    replayRecord[replayWritePos + 3] = (short) eventTimeline[eventIndex];
                                    replayWritePos = (replayWritePos + 4) % replayBufferSize;
                                }
                            } else if (type == 20) {
                                drawCone(graphics, entityInfo[entity][1]);
                                if (recording && MainCanvas.mode != 7) {
                                    replayRecord[replayWritePos] = 10240;
                                    replayRecord[replayWritePos + 1] = (short) entityInfo[entity][1];
                                    replayWritePos = (replayWritePos + 4) % replayBufferSize;
                                }
                            }
                        } else {
                            // Pointers are drawn later over the HUD
                            pointerCoords[type - 4 << 1] = (short) entityPos[entityInfo[entity][3]][0];
                            pointerCoords[(type - 4 << 1) + 1] = (short) entityPos[entityInfo[entity][3]][1];
                        }
                    } else {
                        int[] player;
                        if (type == 0) {
                            player = FieldState.players[entityInfo[entity][1]][entityInfo[entity][2]];
                        } else {
                            player = FieldState.substitute;
                        }
                        int frame = currentFrame(player);
                        // look: boots from player[53] bits 5 and 6, team from the team index, the
                        // group from the animation's byte 1, hair from bits 3 and 4, skin from
                        // bits 1 and 2, and bit 0, as drawPlayer unpacks them.
                        int look = (player[53] >> 5 & 3) << 9 | (entityInfo[entity][1] & 1) << 8
                                | (animBytes[player[63]][1] & 3) << 6 | (player[53] >> 3 & 3) << 3
                                | (player[53] >> 1 & 3) << 1 | player[53] & 1;
                        graphics.setClip(0, 0, 176, viewClipH);
                        boolean withBall = (player[6] & 0x100) != 0;
                        drawPlayer(graphics, entityPos[entityInfo[entity][3]][0], entityPos[entityInfo[entity][3]][1],
                                frame, look, withBall);
                        if (recording && MainCanvas.mode != 7) {
                            // Player index 0 is tagged with type 12 (0x1800 = 12 << 9), and other
                            // players with type 0.
                            if (entityInfo[entity][2] == 0) {
                                replayRecord[replayWritePos] = (short) (0x1800 | look & 0x1ff);
                            } else {
                                replayRecord[replayWritePos] = (short) (0 | look & 0x1ff);
                            }
                            replayRecord[replayWritePos + 1] = (short) entityPos[entityInfo[entity][3]][0];
                            replayRecord[replayWritePos + 2] = (short) entityPos[entityInfo[entity][3]][1];
                            // Word 3 holds frame << 2, the has-ball flag in bit 1 and the flip
                            // flag in bit 0.
                            replayRecord[replayWritePos + 3] = (short) (frame << 2 | ((player[6] & 0x100) != 0 ? 1 : 0) << 1
                                    | (entityFlipped[entityInfo[entity][1]][entityInfo[entity][2]] ? 1 : 0));
                            replayWritePos = (replayWritePos + 4) % replayBufferSize;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a text in the box with icon 3 for messageDuration ticks.
     */
    public static void showMessage(int textId, int textVariant) {
        showMessageBox(0, messageDuration, 3, textId, textVariant, 1, 1);
    }

    /** Draws the predicted ball path for the user's pass or shot as a row of dots */
    private static void drawTrajectory(Graphics graphics, boolean shadow) {
        // Drawn only while the user's side aims in phases 6, 8 and 9 during subPhases 13, 17, 26
        // and 27; any exception ends the drawing for this frame.
        if ((GameState.phase == 9 || GameState.phase == 8 || GameState.phase == 6)
                && GameState.activeTeam == GameState.userSide()
                && (GameState.subPhase == 26 || GameState.subPhase == 27 || GameState.subPhase == 13
                || GameState.subPhase == 17)) {
            try {
                if (GameState.aimMode == 1) {
                    int[] ball = FieldState.ball;
                    int[] receiver = GameState.getReceiver();
                    if (ball != null && receiver != null) {
                        int heading = MathUtil.angleBetween(ball, receiver);
                        int distanceSq = MathUtil.distSq(ball, receiver);
                        int x = Integer.MIN_VALUE;
                        int y = Integer.MIN_VALUE;
                        int z = Integer.MIN_VALUE;
                        int travelled = 1;
                        // Sampling overwrites ballTrail, so it starts as a copy of the live ball.
                        for (int i = 0; i < 9; i++) {
                            ballTrail[i] = FieldState.ball[i];
                        }
                        int dotSize;
                        // The shadow pass draws smaller dots on the ground (z = 0); the second
                        // pass draws full-size dots at height.
                        if (shadow) {
                            graphics.setColor(4233540);
                            dotSize = 5;
                        } else {
                            graphics.setColor(24830);
                            dotSize = 7;
                        }
                        graphics.setClip(0, 0, 176, 220);
                        switch (GameState.kickType) {
                            case 0:
                            case 1:
                            case 2: {
                                int distance;
                                // Kick types 0 to 2 draw a lofted path sampled at max(10, distance
                                // / steps) points.
                                int steps = FieldState.stepCount(distance = MathUtil.sqrt(distanceSq), 4);
                                int dots = MathUtil.max(10, distance / steps);
                                FieldState.preparePass(ball, receiver, GameState.kickType);
                                Trajectory.init(ballTrail, 0, dots, ballTrail[0], ballTrail[1], ballTrail[2], receiver[0],
                                        receiver[1], 486, FieldState.gravity, FieldState.drag);
                                for (int i = 1; i < dots; i++) {
                                    Trajectory.sample(ballTrail, 0, i);
                                    int dotX = ballTrail[0];
                                    int dotY = ballTrail[1];
                                    int dotZ = ballTrail[2];
                                    if (shadow) {
                                        dotZ = 0;
                                    }
                                    projectToScreen(dotX, dotY, dotZ);
                                    graphics.fillArc(projectedPos[0] - cameraX - 2, projectedPos[1] - cameraY - 2, dotSize,
                                            dotSize, 0, 360);
                                }
                                return;
                            }
                            // Kick type 3 draws ground dots every 640 units along the heading
                            // until they pass the receiver's distance.
                            case 3:
                                do {
                                    if (shadow) {
                                        z = 0;
                                    }
                                    projectToScreen(x, y, z);
                                    graphics.fillArc(projectedPos[0] - cameraX - 2, projectedPos[1] - cameraY - 2, 7, 7, 0, 360);
                                    travelled += 640;
                                    x = ball[0] + (MathUtil.cos(heading) * travelled >> 16);
                                    y = ball[1] + (MathUtil.sin(heading) * travelled >> 16);
                                    z = 0;
                                } while (MathUtil.distSqToPoint(ball, x, y) < distanceSq);
                                break;
                            default:
                                return;
                        }
                    }
                } else if (GameState.aimMode == 0) {
                    // Aim mode 0 draws a shot path from the ball to GameState.markPos, sampled the
                    // same way and including the end point.
                    int[] kicker = GameState.actionPlayer;
                    int distance = MathUtil.dist(GameState.markPos, FieldState.ball);
                    int dots = MathUtil.max(10, distance / FieldState.flightSteps(kicker, distance, false));
                    FieldState.prepareShot(FieldState.ball, GameState.markPos, GameState.kickType);
                    Trajectory.init(ballTrail, 0, dots, FieldState.ball[0], FieldState.ball[1], FieldState.ball[2],
                            GameState.markPos[0], GameState.markPos[1], GameState.markPos[2], FieldState.gravity,
                            FieldState.drag);
                    int dotSize;
                    if (shadow) {
                        graphics.setColor(4233540);
                        dotSize = 5;
                    } else {
                        graphics.setColor(24830);
                        dotSize = 7;
                    }
                    for (int i = 1; i <= dots; i++) {
                        Trajectory.sample(ballTrail, 0, i);
                        int dotX = ballTrail[0];
                        int dotY = ballTrail[1];
                        int dotZ = ballTrail[2];
                        if (shadow) {
                            dotZ = 0;
                            dotSize = 5;
                        }
                        projectToScreen(dotX, dotY, dotZ);
                        graphics.fillArc(projectedPos[0] - cameraX - 2, projectedPos[1] - cameraY - 2, dotSize, dotSize, 0, 360);
                    }
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Starts fading in (true) or out and takes the first 16-step at once.
     */
    public static void setFade(boolean in) {
        fadeIn = in;
        updateFade();
    }

    /**
     * Steps fadeLevel by 16 toward 0 when fading in, or toward 255 when fading out, clamped, and
     * sets fadeState. From 255 it takes 16 calls to clear: 239, 223 and so on to 15, then 0.
     */
    private static void updateFade() {
        if (fadeIn) {
            fadeLevel = MathUtil.max(fadeLevel -= 16, 0);
        } else {
            fadeLevel = MathUtil.min(fadeLevel += 16, 255);
        }
        if (fadeLevel == 0) {
            fadeState = 2;
            return;
        }
        if (fadeLevel == 255) {
            fadeState = 1;
            return;
        }
        fadeState = 0;
    }

    /** Covers the screen with a grid of black squares sized by the fade level */
    private static void drawFade(Graphics graphics, boolean topLayer) {
        // Drawn under the HUD in phases 16 and 7 and on top otherwise, but never in phase 13 or
        // mode 7.
        if ((!topLayer && (GameState.phase == 16 || GameState.phase == 7)
                || topLayer && GameState.phase != 16 && GameState.phase != 7) && GameState.phase != 13
                && MainCanvas.mode != 7) {
            if (fadeLevel == 0) {
                fadeState = 2;
                return;
            }
            int squareW = (fadeLevel << 8) / 255 * 20 >> 8;
            int squareH = (fadeLevel << 8) / 255 * 20 >> 8;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            for (int y = 0; y < 220; y += 20) {
                for (int x = 0; x < 176; x += 20) {
                    graphics.fillRect(x + (20 - squareW >> 1), y + (20 - squareH >> 1), squareW, squareH);
                }
            }
            if (fadeLevel == 255) {
                fadeState = 1;
                return;
            }
            fadeState = 0;
        }
    }

    public static void startEvents(int unusedA, int unusedB, int[] timeline) {
        refX = GameState.featuredPlayer[0] - 1280;
        refY = GameState.featuredPlayer[1];
        eventCount = timeline.length;
        eventIndex = 0;
        eventTimer = eventInterval;
        eventsDone = false;
        refereePalette = 0;
        cardPalette = 0;
        eventTimeline = timeline;
    }

    private static void drawReferee(Graphics graphics, int x, int y, int frame) {
        int drawX = x - (refereeSprite.frameWidth(0) >> 1);
        int drawY = y - refereeSprite.frameHeight(0);
        refereeSprite.draw(graphics, drawX, drawY, frame, refereePalette, 20, 0);
        drawX--;
        drawY -= 2;
        cardSprite.draw(graphics, drawX, drawY, frame, cardPalette, 20, 0);
    }
}
