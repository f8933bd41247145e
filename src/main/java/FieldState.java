// Pitch state: the players of both sides, the ball, the team counters, and the helpers that read or set them.
public class FieldState {

    // [side][row][field]: rows 0-10 on the pitch (0 the keeper), 11-17 the bench.
    public static int[][][] players = new int[2][18][80];

    // The ball: [0..2] position, [3..5] velocity, [6] flags, [10] owner (side | row << 1), [11] heading.
    public static int[] ball = new int[80];

    // [side][counter]: [0] control bits (2 = human), [4] formation, [6] goals, [15] shoot-out score.
    public static short[][] counters = new short[2][19];

    public static int[] ballHolder;
    public static int[] substitute;
    public static int[] scorer;
    public static int[] cache;
    public static int[] focus;
    public static int focusPlayer = -1;
    public static int[] eventInfo;
    public static int[] ballPath;
    public static int[] lState;
    public static int[] hState;
    public static int passMode;
    public static int behaviorMode;
    public static int[] teamModes = new int[2];
    public static int steerSide = -1;
    public static int gravity;
    public static int drag;
    public static int[] neutralTarget = new int[80];
    public static int currentSlot;
    // The three tactics choices, each stored one higher than its menu index.
    public static int[] lineupSettings = new int[3];

    private static int[] cachedEntity;
    private static int[] cachedEntityTarget;

    // Clears the players, the ball and the team counters for a new fixture; each side's formation ([4]) is kept.
    public static void reset() {
        for (int side = 0; side < 2; side++) {
            for (int row = 0; row < 18; row++) {
                int[] p = players[side][row];
                for (int i = 0; i < p.length; i++) {
                    p[i] = 0;
                }
            }
            for (int i = 0; i < counters[side].length; i++) {
                if (i != 4) {
                    counters[side][i] = 0;
                }
            }
            teamModes[side] = 0;
        }
        for (int i = 0; i < ball.length; i++) {
            ball[i] = 0;
        }
        ballHolder = null;
        substitute = null;
        scorer = null;
        cache = null;
        focus = null;
        eventInfo = null;
        ballPath = null;
        lState = null;
        hState = null;
        cachedEntity = null;
        cachedEntityTarget = null;
        passMode = 0;
        behaviorMode = 0;
        steerSide = -1;
    }

    public static void clearFocus() {
        focusPlayer = -1;
    }

    // Control bits of a team: 2 = human-controlled, 0 = CPU.
    public static int controlMode(int team) {
        return counters[team][0];
    }

    // 1 when the team attacks toward y = 0.
    public static int attackDirection(int team) {
        return team;
    }

    public static boolean isStoppage() {
        return false;
    }

    public static boolean isBallLoose() {
        return false;
    }

    public static boolean isBallHeld() {
        return false;
    }

    public static int[] findNearestPlayer() {
        return null;
    }

    // The team-mate in p[32], or null.
    public static int[] primaryPassTarget(int[] p) {
        if (p == null || p[32] == -1) {
            return null;
        }
        return players[p[12]][p[32]];
    }

    // The team-mate in p[33], or null.
    public static int[] secondaryPassTarget(int[] p) {
        if (p == null || p[33] == -1) {
            return null;
        }
        return players[p[12]][p[33]];
    }

    public static int pickAssist(int[] p, int team) {
        return -1;
    }

    public static void setAnim(int[] p, int kind) {
    }

    // Sets the state code p[28].
    public static void setState(int[] p, int a, int b, int state) {
        p[28] = state;
    }

    // Puts p at (x, y, z); its home position [25]/[26] is left alone.
    public static void placeAt(int[] p, int x, int y, int z) {
        p[0] = x;
        p[1] = y;
        p[2] = z;
        resetMotion(p);
    }

    // Zeroes the velocity [3..5].
    public static void resetMotion(int[] e) {
        e[3] = 0;
        e[4] = 0;
        e[5] = 0;
    }

    // Makes p the controlled player of that side.
    public static void selectUnit(int[] p, int side) {
        GameState.bots[side].setTarget(p);
    }

    // The user side's controlled player.
    public static int[] getSelected() {
        return GameState.bots[GameState.userSide].target;
    }

    public static int[] findTarget(int[] p) {
        return null;
    }

    public static int[] findChaser(int[] p) {
        return null;
    }

    public static int[] findDefender(int[] p) {
        return null;
    }

    public static void pushFrame(int[] p) {
    }

    // The target cached for e, or null.
    public static int[] cachedTarget(int[] e) {
        if (e != cachedEntity) {
            return null;
        }
        return cachedEntityTarget;
    }

    public static void cacheTarget(int[] e, int[] target) {
        cachedEntity = e;
        cachedEntityTarget = target;
    }

    public static boolean isLocked() {
        return false;
    }

    public static boolean hasSkillBar() {
        return false;
    }

    public static int getSkillCount() {
        return 0;
    }

    public static boolean isReady() {
        return false;
    }

    // Sets the heading of the ball and its carrier.
    public static void setSteer(int angle) {
        ball[11] = angle & 255;
    }

    public static int stepCount(int distance, int k) {
        return 0;
    }

    public static int flightSteps(int[] kicker, int distance, boolean b) {
        return 0;
    }

    public static void preparePass(int[] ball, int[] receiver, int kickType) {
    }

    public static void prepareShot(int[] ball, int[] target, int kickType) {
    }
}
