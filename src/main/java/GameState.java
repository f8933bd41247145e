// Match engine state: phase and sub-phase, sides and bots, set pieces, clock, messages and the values the bots read.
public class GameState {

    public static int phase;
    public static int subPhase;
    public static int phaseTimer;
    public static int restartDelay;
    public static int restartStep;
    public static int frameTick = 1;
    public static int touchFrame;

    public static int userSide;
    public static int activeTeam;
    // One controller per team: PlayerSelector for a human team, PitchAiController for a CPU team.
    public static Bot[] bots = new Bot[2];
    private static int[][] teamInfo = new int[2][12];

    public static int[] actionPlayer;
    public static int[] markPos = new int[3];
    public static int[] stepX = new int[8];
    public static int[] stepY = new int[8];
    public static int aimMode;
    public static int kickType;
    public static int nextTarget;
    public static boolean steerPending;
    public static boolean teamChanged;
    public static int selectedTeam;

    public static int targetX;
    public static int targetY;
    public static int[] controlledUnit;
    public static int[] attackerUnit;
    public static int[] markerUnit;
    public static int aimStep;
    public static int touchType;

    public static int[] featuredPlayer;
    public static int[] highlightPlayer;
    public static int[] lastToucher;
    public static int focusTeam;
    public static int focusPlayer;
    public static int[] focus;

    // 0, 1 halves, 2, 3 extra time, 4 shoot-out.
    public static int period;
    public static int clockMinutes;
    public static int clockSeconds;
    public static int[] periodStartMinutes = {0, 45, 90, 105, 120};
    public static int[] periodMinutes = {45, 45, 15, 15, 0};
    public static int addedMinutes;
    public static int clockLimit;
    public static int shootoutRound;
    public static boolean[][] shootoutScored = new boolean[2][5];

    public static int messageType;
    public static int messageVariant;
    public static int messageDetail;
    public static int goalKind;
    public static int landingX;
    public static int landingY;
    public static int[] offsideLines = new int[2];

    public static int closeHoldLimit;
    public static int pressureLimit;
    public static int forwardHoldLimit;
    public static int maxHoldLimit;
    public static int backHoldLimit;
    public static int staleLimit;
    public static int reachLimit;
    public static int delayShort;
    public static int delayBase;
    public static int delaySpan;
    public static int delayLong;
    public static int delayMid;
    public static int tackleChance;
    public static int tackleBonus;
    public static int skillPercent;
    public static int speedStep;
    public static int boostDelay;
    public static int originMode;
    public static int numBalls;
    public static Object snapshot;

    // 1 match, 2 training, 3 shoot-out only.
    public static int matchType;
    public static int outcome;
    public static int winner;
    public static int seed;
    public static int matchCount;
    public static int nextState;

    public static int[] headerLineState = new int[8];
    public static TextBuffer headerText = new TextBuffer();
    public static int textVariant;

    // At start-up and at every match set-up.
    public static void init() {
        bots = new Bot[2];
        markPos = new int[3];
        offsideLines = new int[2];
        shootoutScored = new boolean[2][5];
        frameTick = 1;
        userSide = 0;
        activeTeam = 0;
        reset(0);
    }

    // Clears the match.
    public static void reset(int mode) {
        phase = 0;
        subPhase = 0;
        phaseTimer = 0;
        period = 0;
        clockMinutes = 0;
        clockSeconds = 0;
        addedMinutes = 0;
        shootoutRound = 0;
        goalKind = 0;
        actionPlayer = null;
        featuredPlayer = null;
        highlightPlayer = null;
        lastToucher = null;
        focus = null;
    }

    // Match loading steps 0-2; step 0 creates the bots, a PlayerSelector for each human team.
    public static void loadStep(int step) {
        switch (step) {
        case 0:
            for (int team = 0; team < 2; team++) {
                if (FieldState.controlMode(team) == 2) {
                    bots[team] = new PlayerSelector(team);
                } else {
                    bots[team] = new PitchAiController(team);
                }
            }
            break;

        default:
            break;
        }
    }

    public static void update(boolean screenChanged) {
        frameTick++;
    }

    public static void setState(int newPhase, int newSubPhase, int a, int b) {
        phase = newPhase;
        subPhase = newSubPhase;
    }

    public static void setUserSide(int side) {
        userSide = side;
    }

    public static int userSide() {
        return userSide;
    }

    public static int opponentSide() {
        return userSide ^ 1;
    }

    public static boolean isUserTeam(int team) {
        return FieldState.controlMode(team) == 2;
    }

    public static boolean isDisabled(int side) {
        return false;
    }

    public static int localPlayer() {
        return userSide;
    }

    public static int remotePlayer() {
        return userSide ^ 1;
    }

    public static boolean isHumanTurn() {
        return false;
    }

    public static void switchTeam(int value) {
    }

    // info: [0] first team, [1] formation, [2] variant, [3] side, [5..9] colours, [10] condition.
    public static void setTeamInfo(int side, int[] info) {
        for (int i = 0; i < 12; i++) {
            teamInfo[side][i] = info[i];
        }
        FieldState.counters[side][4] = (short) info[1];
    }

    public static int[] getReceiver() {
        return null;
    }

    public static void handleEvent(int slot) {
    }

    public static int[] findSpare(int[] ref, int team, int mode) {
        return null;
    }

    public static void clearPending() {
    }

    public static boolean isBlocked(int[] p) {
        return false;
    }

    public static boolean isInRange(int[] p) {
        return false;
    }

    public static boolean isRestart() {
        return false;
    }

    public static void resetSelection() {
    }

    public static boolean isScoringChance(int[] p) {
        return false;
    }

    public static int[] ballOwner() {
        return null;
    }

    public static void setupClock(int value) {
    }

    public static void setMatchLength(int length) {
    }

    public static boolean isOnside(int team, int[] p) {
        return true;
    }

    public static boolean isOwnedBy(int team, int[] ball) {
        return false;
    }

    public static boolean ownerChanged(int team, int[] entries) {
        return false;
    }

    public static boolean isPaused() {
        return false;
    }

    public static int clampValue(int a, int b) {
        return 0;
    }

    public static int[] getOrigin() {
        return null;
    }

    public static void setMatchCount(int count) {
        matchCount = count;
    }

    public static void storeProgress() {
    }
}
