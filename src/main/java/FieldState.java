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
    // The scorer whose name goes into his side's scorer log (ActionQueue.appendScorer).
    public static int[] scorerForLog;
    public static int[] focus;
    public static int focusPlayer = -1;
    public static int[] eventInfo;
    // The two players of one side that in-match screen 10 shows by shirt number and name; the engine sets neither.
    public static int[] shownFirst;
    public static int[] shownSecond;
    // {side, row} of the set-piece taker.
    public static int[] takerSlot;
    public static int passMode;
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

    // Pitch units: touchlines at x 0 and 24622, goal lines at y 0 and 32015, the goal mouth between the posts
    // under the bar.
    static final int WIDTH = 24622;
    static final int LENGTH = 32015;
    static final int CENTRE_X = 12311;
    static final int CENTRE_Y = 16007;
    static final int POST_LEFT = 10948;
    static final int POST_RIGHT = 13674;
    static final int BAR = 700;
    // Animation ids written to player [63]. Player [24] counts the frames in the current state and [27] the
    // frames before the next tackle try.
    static final int ANIM_STAND = 0;
    static final int ANIM_RUN = 1;
    static final int ANIM_KICK = 2;

    // The player a pass is meant for, the last kicker and the frames before he may touch the ball again.
    static int[] receiver;
    static int[] lastKicker;
    static int kickCooldown;
    static boolean outOfPlay;
    // Where a keeper guesses a set-piece shot is going (GameState), or -1 to read its flight.
    static int keeperGuess = -1;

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
        scorerForLog = null;
        focus = null;
        eventInfo = null;
        shownFirst = null;
        shownSecond = null;
        takerSlot = null;
        cachedEntity = null;
        cachedEntityTarget = null;
        receiver = null;
        lastKicker = null;
        outOfPlay = false;
        passMode = 0;
        steerSide = -1;
    }

    public static void clearFocus() {
        focusPlayer = -1;
    }

    // Control bits of a team: 2 = human-controlled, 0 = CPU.
    public static int controlMode(int team) {
        return counters[team][0];
    }

    // 1 when the team attacks toward y = 0. The ends are not changed at half time.
    public static int attackDirection(int team) {
        return team;
    }

    // The goal line a team attacks.
    static int goalY(int team) {
        return attackDirection(team) == 1 ? 0 : LENGTH;
    }

    // Distance of y from a team's own goal line, and back.
    static int depthOf(int team, int y) {
        return attackDirection(team) == 1 ? LENGTH - y : y;
    }

    static int yAtDepth(int team, int depth) {
        return attackDirection(team) == 1 ? LENGTH - depth : depth;
    }

    // Distance from p to (x, y), without overflow for points off the pitch.
    static int distance(int[] p, int x, int y) {
        int dx = x - p[0] >> 2;
        int dy = y - p[1] >> 2;
        return MathUtil.sqrt(dx * dx + dy * dy) << 2;
    }

    static int fps() {
        return MainCanvas.frameRate > 0 ? MainCanvas.frameRate : 12;
    }

    // Gravity in units << 8 per frame squared (9.8 m/s2 at about 305 units a metre), and the drag per frame
    // in the air and rolling, out of 256.
    static int gravityNow() {
        return 2989 * 256 / (fps() * fps());
    }

    static int airDrag() {
        return fps() > 12 ? 254 : 252;
    }

    // Rain (MatchView.weatherLevel 1) leaves the grass wet: the ball skids on further.
    static int rollDrag() {
        return (fps() > 12 ? 250 : 244) + (MatchView.weatherLevel > 0 ? 3 : 0);
    }

    // The ball is out of play, waiting for its restart.
    public static boolean isStoppage() {
        return outOfPlay;
    }

    public static boolean isBallLoose() {
        return ballHolder == null;
    }

    public static boolean isBallHeld() {
        return ballHolder != null;
    }

    // The player of either side nearest the ball, or null.
    public static int[] findNearestPlayer() {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int team = 0; team < 2; team++) {
            for (int row = 0; row < 11; row++) {
                int[] p = players[team][row];
                int d = distance(p, ball[0], ball[1]);
                if (p[52] != 2 && d < bestDist) {
                    best = p;
                    bestDist = d;
                }
            }
        }
        return best;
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

    // Row of the best team-mate for p to pass to: the nearest one in front of him, else the nearest; -1 if none.
    public static int pickAssist(int[] p, int team) {
        int best = -1;
        int bestScore = Integer.MAX_VALUE;
        int heading = p == ballHolder ? ball[11] : p[22];
        for (int row = 1; row < 11; row++) {
            int[] mate = players[team][row];
            if (mate != p && mate[52] != 2) {
                int d = distance(p, mate[0], mate[1]);
                if (d > 640) {
                    // A team-mate behind the kicker counts as twice as far away.
                    if (MathUtil.angleDiff(heading, MathUtil.angleBetween(p, mate)) > 64) {
                        d <<= 1;
                    }
                    if (d < bestScore) {
                        best = row;
                        bestScore = d;
                    }
                }
            }
        }
        return best;
    }

    // Row of the team-mate furthest up the pitch ahead of p, other than not, or -1.
    static int pickForward(int[] p, int not) {
        int best = -1;
        int bestDepth = depthOf(p[12], p[1]) + 1280;
        for (int row = 1; row < 11; row++) {
            int[] mate = players[p[12]][row];
            int depth = depthOf(p[12], mate[1]);
            if (mate != p && row != not && mate[52] != 2 && depth > bestDepth
                    && distance(p, mate[0], mate[1]) < 16000) {
                best = row;
                bestDepth = depth;
            }
        }
        return best;
    }

    // Starts the kick animation; kind 1 (keeping the ball) starts none. p may be null.
    public static void setAnim(int[] p, int kind) {
        if (p != null && kind != 1) {
            p[63] = ANIM_KICK;
            p[62] = 0;
        }
    }

    // Sets the state code p[28] and restarts its frame count [24].
    public static void setState(int[] p, int a, int b, int state) {
        p[28] = state;
        p[24] = 0;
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

    // The nearest opponent of p within range, or null.
    static int[] nearestOpponent(int[] p, int range) {
        int[] best = null;
        int bestDist = range;
        for (int row = 0; row < 11; row++) {
            int[] o = players[p[12] ^ 1][row];
            int d = distance(p, o[0], o[1]);
            if (o[52] != 2 && d < bestDist) {
                best = o;
                bestDist = d;
            }
        }
        return best;
    }

    // The opponent pressing p, to steer away from, or null.
    public static int[] findTarget(int[] p) {
        return nearestOpponent(p, 2560);
    }

    public static int[] findChaser(int[] p) {
        return nearestOpponent(p, 2560);
    }

    // The nearest opponent between p and the goal he attacks, within 5120, or null.
    public static int[] findDefender(int[] p) {
        int[] best = null;
        int bestDist = 5120;
        for (int row = 0; row < 11; row++) {
            int[] o = players[p[12] ^ 1][row];
            int d = distance(p, o[0], o[1]);
            if (o[52] != 2 && d < bestDist && depthOf(p[12], o[1]) > depthOf(p[12], p[1])
                    && MathUtil.abs(o[0] - p[0]) < 2560) {
                best = o;
                bestDist = d;
            }
        }
        return best;
    }

    // Turns p to its wanted heading [21].
    public static void applyHeading(int[] p) {
        p[22] = p[21] & 255;
        if (p == ballHolder) {
            setSteer(p[22]);
        }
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

    // A shot is taken from the ball at a player's feet outside his own half (the long pass drill's second step).
    public static boolean isReady() {
        return ballHolder != null && !GameState.isOwnedBy(ballHolder[12], ball);
    }

    // Sets the heading of the ball and its carrier.
    public static void setSteer(int angle) {
        ball[11] = angle & 255;
    }

    // Distance a pass over distance covers per frame; longer passes are struck harder.
    public static int stepCount(int distance, int k) {
        return (220 + distance / 30) * 12 / fps();
    }

    // Distance a shot by kicker covers per frame; chip for a chip.
    public static int flightSteps(int[] kicker, int distance, boolean chip) {
        if (chip) {
            return (300 + distance / 40) * 12 / fps();
        }
        return (520 + kicker[38] * 3) * 12 / fps();
    }

    // Gravity and drag of a pass: kind 3 rolls along the ground, 0-2 are lofted, higher with each kind.
    public static void preparePass(int[] ball, int[] receiver, int kickType) {
        if (kickType == 3) {
            gravity = 0;
            drag = rollDrag();
        } else {
            gravity = gravityNow() * (2 + kickType) / 2;
            drag = airDrag();
        }
    }

    // Gravity and drag of a shot: kind 2 is a chip, the others are struck.
    public static void prepareShot(int[] ball, int[] target, int kickType) {
        gravity = gravityNow();
        drag = kickType == 2 ? airDrag() : 255;
    }

    // Player p measures the ball: [35] the angle to it, [36] the distance >> 8, at least 1 (the pass meter
    // divides by it).
    static void measure() {
        for (int team = 0; team < 2; team++) {
            for (int row = 0; row < 11; row++) {
                int[] p = players[team][row];
                p[35] = MathUtil.atan2(ball[0] - p[0], ball[1] - p[1]);
                p[36] = MathUtil.max(distance(p, ball[0], ball[1]) >> 8, 1);
            }
        }
    }

    // The holder's pass options: [32] the best team-mate, [33] the one furthest up the pitch.
    static void pickReceivers() {
        int[] h = ballHolder;
        if (h != null) {
            h[32] = pickAssist(h, h[12]);
            h[33] = pickForward(h, h[32]);
        }
    }

    // Sets every home position [25]/[26] of a team from its formation, pushed up the pitch by push.
    static void setHomes(int team, int push) {
        int f = MathUtil.clamp(counters[team][4], 0, MatchEvents.formationLines.length - 1);
        int lines = MatchEvents.formationLines[f][0];
        int shift = ballHolder == null && push == 0 ? 0 : ball[0] - CENTRE_X >> 2;
        players[team][0][25] = CENTRE_X;
        players[team][0][26] = yAtDepth(team, 600);
        int row = 1;
        for (int line = 1; line <= lines; line++) {
            int count = MatchEvents.formationLines[f][line];
            int depth = MathUtil.clamp(3600 + (line - 1) * 10400 / MathUtil.max(lines - 1, 1) + push, 1500, LENGTH - 2500);
            for (int i = 1; i <= count && row < 11; i++) {
                int[] p = players[team][row++];
                p[25] = MathUtil.clamp(i * WIDTH / (count + 1) + shift, 1024, WIDTH - 1024);
                p[26] = yAtDepth(team, depth);
            }
        }
    }

    // Puts both teams in their halves and the ball on the centre spot, at the feet of team's most advanced
    // player.
    static void kickOff(int team) {
        loseBall();
        resetMotion(ball);
        ball[0] = CENTRE_X;
        ball[1] = CENTRE_Y;
        ball[2] = 0;
        ball[6] = 0;
        outOfPlay = false;
        receiver = null;
        lastKicker = null;
        Trajectory.bodies[0][8] = 0;
        int[] taker = null;
        for (int t = 0; t < 2; t++) {
            setHomes(t, 0);
            for (int row = 0; row < 11; row++) {
                int[] p = players[t][row];
                placeAt(p, p[25], p[26], 0);
                p[22] = attackDirection(t) == 1 ? 192 : 64;
                p[23] = 0;
                p[63] = ANIM_STAND;
                if (p[28] != 13) {
                    setState(p, 0, 0, 0);
                }
                if (t == team && p[52] != 2 && row > 0 && (taker == null || p[50] > taker[50])) {
                    taker = p;
                }
            }
        }
        if (taker != null) {
            placeAt(taker, CENTRE_X, yAtDepth(team, CENTRE_Y - 200), 0);
            gainBall(taker);
        }
    }

    // Gives the ball to p at his feet.
    static void gainBall(int[] p) {
        loseBall();
        ballHolder = p;
        ball[10] = p[12] | p[9] << 1;
        ball[6] = 0x20;
        if (p[9] == 0) {
            // A keeper takes the ball inside his goal line and turns to face up the pitch.
            p[1] = MathUtil.clamp(p[1], 128, LENGTH - 128);
            p[22] = attackDirection(p[12]) == 1 ? 192 : 64;
        }
        ball[11] = p[9] == 0 || GameState.isUserTeam(p[12]) ? p[22] : MathUtil.atan2(CENTRE_X - p[0], goalY(p[12]) - p[1]);
        resetMotion(ball);
        ball[2] = 0;
        Trajectory.bodies[0][8] = 0;
        receiver = null;
        // A team-mate's ball makes him the one who set up a goal scored from it (GameState.goal).
        GameState.assist = GameState.lastToucher != null && GameState.lastToucher[12] == p[12] && GameState.lastToucher != p
                ? GameState.lastToucher : null;
        p[6] |= 0x100;
        p[56] = 0;
        p[31] = MathUtil.nextRandomPositive() % 100;
        setState(p, 0, 0, 9);
        GameState.lastToucher = p;
        GameState.gainedBall(p);
        dribble();
    }

    // Takes the ball from its holder, if any.
    static void loseBall() {
        int[] h = ballHolder;
        if (h != null) {
            h[6] &= ~0x100;
            ballHolder = null;
            ball[6] &= ~0x20;
            Bot bot = GameState.bots[h[12]];
            setState(h, 0, 0, bot != null && bot.target == h && h[9] != 0 ? 13 : 0);
        }
    }

    // The ball runs at its holder's feet, ahead of him along its heading; a keeper has it in his hands.
    static void dribble() {
        int[] h = ballHolder;
        int ahead = h[9] == 0 ? 0 : 160;
        ball[0] = h[0] + (MathUtil.cos(ball[11]) * ahead >> 16);
        ball[1] = h[1] + (MathUtil.sin(ball[11]) * ahead >> 16);
        ball[2] = 0;
        ball[3] = h[3] << 8;
        ball[4] = h[4] << 8;
        ball[5] = 0;
    }

    // Strikes the ball from kicker p so that it reaches (x, y, z) after steps frames, then flies on.
    static void kick(int[] p, int x, int y, int z, int steps, int gravity, int drag, int flags) {
        loseBall();
        lastKicker = p;
        kickCooldown = fps() / 3;
        keeperGuess = -1;
        GameState.lastToucher = p;
        ball[10] = p[12] | p[9] << 1;
        Trajectory.init(ball, 0, steps, ball[0], ball[1], ball[2], x, y, z, gravity, drag);
        ball[6] = flags;
        ball[12] = gravity;
        ball[13] = drag;
        int[] flight = Trajectory.bodies[0];
        flight[0] = x;
        flight[1] = y;
        flight[2] = z;
        flight[7] = 0;
        flight[8] = steps;
        setAnim(p, 2);
    }

    // Passes from p to mate, along the ground or lofted, to where mate will be when the ball arrives.
    static void pass(int[] p, int[] mate, boolean lofted) {
        int d = distance(p, mate[0], mate[1]);
        int kind = lofted ? (d > 9000 ? 1 : 0) : 3;
        int steps = MathUtil.max(d / stepCount(d, 4), 3);
        int x = MathUtil.clamp(mate[0] + mate[3] * steps / 2, 256, WIDTH - 256);
        int y = MathUtil.clamp(mate[1] + mate[4] * steps / 2, 256, LENGTH - 256);
        // The match figures: the player's passes (65) and his side's (16).
        p[65]++;
        counters[p[12]][16]++;
        preparePass(ball, mate, kind);
        kick(p, x, y, 0, steps, gravity, drag, lofted ? 4 : 0x104);
        receiver = mate;
    }

    // Shoots from p at the goal he attacks. mode: 0 aimed with the meter (its position 0..100 runs across
    // the goal, the posts near 14 and 86), 1 chip, 2 plain, 3 at GameState.markPos.
    static void shoot(int[] p, int mode, TimedRangeState meter) {
        int y = goalY(p[12]);
        int x;
        int z;
        if (mode == 3) {
            x = GameState.markPos[0];
            z = GameState.markPos[2];
        } else if (mode == 0 && meter != null && meter.mode == 1) {
            x = CENTRE_X + (meter.position - 50) * 1900 / 50;
            z = 100 + MathUtil.nextRandomPositive() % 400;
        } else {
            x = CENTRE_X + MathUtil.nextRandom() % 1000;
            z = mode == 1 ? 500 : 100 + MathUtil.nextRandomPositive() % 400;
        }
        // The match figures: the player's shots (67) and his side's (8), those aimed between the posts (9).
        p[67]++;
        counters[p[12]][8]++;
        if (x > POST_LEFT && x < POST_RIGHT && z < BAR) {
            counters[p[12]][9]++;
        }
        int d = distance(p, x, y);
        int steps = MathUtil.max(d / flightSteps(p, d, mode == 1), 2);
        prepareShot(ball, null, mode == 1 ? 2 : 0);
        kick(p, x, y, z, steps, gravity, drag, 0xC);
    }

    // One frame of the ball: at the holder's feet, or flying and bouncing, or rolling.
    static void moveBall() {
        if (ballHolder != null) {
            dribble();
            return;
        }
        if (kickCooldown > 0) {
            kickCooldown--;
        }
        int[] flight = Trajectory.bodies[0];
        if (flight[7] < flight[8]) {
            flight[7]++;
        }
        if (ball[2] > 0 || ball[5] > 0) {
            Trajectory.step(ball, 0, ball[12], ball[13]);
            if (ball[2] <= 0) {
                // A bounce keeps half the fall speed; a small one leaves the ball rolling.
                ball[2] = 0;
                ball[5] = -ball[5] >> 1;
                if (ball[5] < ball[12] * 4) {
                    ball[5] = 0;
                }
                ball[13] = rollDrag();
                ball[6] &= ~0x8;
            }
        } else {
            Trajectory.step(ball, 0, 0, rollDrag());
            if (MathUtil.abs(ball[3]) + MathUtil.abs(ball[4]) < 512) {
                ball[3] = 0;
                ball[4] = 0;
                ball[6] &= ~0xC;
            }
        }
    }

    // A player near enough to the loose ball takes it: keepers with their hands, higher and further.
    static void checkPossession() {
        if (ballHolder != null || outOfPlay) {
            return;
        }
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int team = 0; team < 2; team++) {
            for (int row = 0; row < 11; row++) {
                int[] p = players[team][row];
                boolean keeper = row == 0 && depthOf(team, ball[1]) < 5400;
                int d = distance(p, ball[0], ball[1]);
                if (p[52] != 2 && (p != lastKicker || kickCooldown == 0) && d < (keeper ? 480 : 320)
                        && ball[2] < (keeper ? 900 : 420) && d < bestDist) {
                    best = p;
                    bestDist = d;
                }
            }
        }
        if (best != null) {
            gainBall(best);
        }
    }

    // A defender next to the holder tries a tackle: the user's players in states 91 (standing) and 59
    // (sliding) with a longer reach, the others by the engine's tackle chance.
    static void tackles() {
        int[] h = ballHolder;
        if (h == null) {
            return;
        }
        Bot bot = GameState.bots[h[12] ^ 1];
        for (int row = 1; row < 11; row++) {
            int[] p = players[h[12] ^ 1][row];
            if (p[27] > 0) {
                p[27]--;
            } else if (p[52] != 2) {
                int reach = 300;
                int chance = GameState.tackleChance;
                if (p[28] == 91) {
                    reach = 420;
                    chance = 60;
                } else if (p[28] == 59) {
                    reach = 640;
                    chance = 70;
                } else if (bot != null && bot.target == p && GameState.isUserTeam(p[12])) {
                    continue;
                }
                if (distance(p, h[0], h[1]) < reach) {
                    p[27] = fps();
                    if (MathUtil.nextRandomPositive() % 100 < chance + (p[46] - h[42]) / 4) {
                        h[27] = fps();
                        // From behind it is a foul (GameState.foul), and the ball stays dead.
                        if (!GameState.foul(p, h)) {
                            // The match figures: the player's tackles (70) and his side's (17).
                            p[70]++;
                            counters[p[12]][17]++;
                            gainBall(p);
                        }
                        return;
                    }
                }
            }
        }
    }

    // Where a keeper stands: on the line from his goal to the ball, or across to meet a shot.
    static void keeperSpot(int[] k, int[] spot) {
        int team = k[12];
        int y = yAtDepth(team, 0);
        int[] flight = Trajectory.bodies[0];
        if (Trajectory.isLive() && (ball[6] & 8) != 0 && flight[1] == y) {
            spot[0] = MathUtil.clamp(keeperGuess != -1 ? keeperGuess : flight[0], POST_LEFT - 400, POST_RIGHT + 400);
            spot[1] = yAtDepth(team, 300);
            return;
        }
        int d = MathUtil.min(distance(ball, CENTRE_X, y) >> 2, 900);
        int a = MathUtil.atan2(ball[0] - CENTRE_X, ball[1] - y);
        spot[0] = MathUtil.clamp(CENTRE_X + (MathUtil.cos(a) * d >> 16), POST_LEFT - 300, POST_RIGHT + 300);
        spot[1] = y + (MathUtil.sin(a) * d >> 16);
    }

    // One frame of every player on the pitch: the holder runs on his heading, the user's player follows the
    // keys, a tackler lunges, the receiver meets the pass, each team's nearest player chases a ball it does
    // not have, keepers guard their goal and the rest keep their formation places.
    static void movePlayers() {
        int[] spot = new int[2];
        int[] flight = Trajectory.bodies[0];
        for (int team = 0; team < 2; team++) {
            Bot bot = GameState.bots[team];
            int[] ctrl = bot.target;
            int hold = bot instanceof PlayerSelector ? ((PlayerSelector) bot).holdCounter : 0;
            boolean human = GameState.isUserTeam(team);
            setHomes(team, depthOf(team, ball[1]) - CENTRE_Y >> 1);
            int[] chaser = null;
            if (ballHolder == null || ballHolder[12] != team) {
                int bestDist = Integer.MAX_VALUE;
                for (int row = 1; row < 11; row++) {
                    int[] p = players[team][row];
                    int d = distance(p, ball[0], ball[1]);
                    if (p[52] != 2 && (p != ctrl || !human) && d < bestDist) {
                        chaser = p;
                        bestDist = d;
                    }
                }
            }
            for (int row = 0; row < 11; row++) {
                int[] p = players[team][row];
                if (p[52] == 2) {
                    continue;
                }
                p[24]++;
                if (p[28] == 71 || p[28] == 13 && p != ctrl) {
                    p[28] = 0;
                }
                // Run speed from the speed rating [49], down to three quarters when tired.
                int run = p[49] * 10 / fps() * (76800 + p[79]) / 102400;
                int x = p[25];
                int y = p[26];
                int speed = run * 2 / 3;
                if (p == ballHolder) {
                    speed = row == 0 || human && p == ctrl && hold <= 0 ? 0 : run * 85 / 100;
                    // A CPU carrier near a touchline, or heading for his own goal near it, turns toward the
                    // goal he attacks.
                    int back = attackDirection(team) == 1 ? MathUtil.sin(ball[11]) : -MathUtil.sin(ball[11]);
                    if (!human && (p[0] < 1536 && MathUtil.cos(ball[11]) < 0 || p[0] > WIDTH - 1536 && MathUtil.cos(ball[11]) > 0
                            || back > 0 && depthOf(team, p[1]) < 8000)) {
                        setSteer(MathUtil.atan2(CENTRE_X - p[0], goalY(team) - p[1]));
                    }
                    x = p[0] + (MathUtil.cos(ball[11]) >> 4);
                    y = p[1] + (MathUtil.sin(ball[11]) >> 4);
                } else if (p[28] == 91 || p[28] == 59) {
                    if (p[24] > fps() / 2) {
                        setState(p, 0, 0, p == ctrl ? 13 : 0);
                    }
                    x = ball[0];
                    y = ball[1];
                    speed = run * 5 / 4;
                } else if (human && p == ctrl && (p[6] & 0x8000) != 0 && ballHolder != null && ballHolder[12] != team) {
                    x = ballHolder[0];
                    y = ballHolder[1];
                    speed = run;
                } else if (human && p == ctrl && hold > 0) {
                    x = p[0] + (MathUtil.cos(p[21]) >> 4);
                    y = p[1] + (MathUtil.sin(p[21]) >> 4);
                    speed = run;
                } else if (p == receiver && Trajectory.isLive()) {
                    x = flight[0];
                    y = flight[1];
                    speed = run;
                } else if (human && p == ctrl) {
                    speed = 0;
                } else if (row == 0) {
                    keeperSpot(p, spot);
                    x = spot[0];
                    y = spot[1];
                    speed = run * 5 / 4;
                } else if (p == chaser) {
                    x = ball[0] + (ball[3] >> 6);
                    y = ball[1] + (ball[4] >> 6);
                    speed = run;
                }
                moveTo(p, x, y, speed);
                // Stamina [79] runs down at speed and comes back at rest, by game time (GameState.clockRate is
                // game seconds per frame in 8.8): a player running half the match ends it near two thirds.
                p[79] = MathUtil.clamp(p[79] + ((p[23] > run / 2 ? -5 : 2) * GameState.clockRate >> 8), 5000, 25600);
            }
        }
    }

    // Turns p toward (x, y), eases his speed [23] toward speed and moves him along his facing [22].
    static void moveTo(int[] p, int x, int y, int speed) {
        int d = distance(p, x, y);
        if (d < 64) {
            speed = 0;
        }
        speed = MathUtil.min(speed, d);
        if (speed > 0) {
            p[21] = MathUtil.atan2(x - p[0], y - p[1]);
            int turn = MathUtil.wrappedDelta(p[22], p[21]);
            p[22] = p[22] + MathUtil.clamp(turn, -64, 64) & 255;
        }
        int step = MathUtil.max(p[49] / 6, 8);
        p[23] = MathUtil.clamp(speed, p[23] - step, p[23] + step);
        p[3] = MathUtil.cos(p[22]) * p[23] >> 16;
        p[4] = MathUtil.sin(p[22]) * p[23] >> 16;
        p[0] = MathUtil.clamp(p[0] + p[3], -400, WIDTH + 400);
        p[1] = MathUtil.clamp(p[1] + p[4], -400, LENGTH + 400);
        if (p[63] != ANIM_KICK || p[62] > fps() / 2) {
            int anim = p[23] > 0 ? ANIM_RUN : ANIM_STAND;
            if (p[63] != anim) {
                p[63] = anim;
                p[62] = 0;
            }
        }
    }

    // Where the ball left the pitch: 0 still in, 1 goal, 5 throw-in, 6 corner, 17 goal kick.
    static int checkOut() {
        if (ball[1] < 0 || ball[1] > LENGTH) {
            if (ball[0] > POST_LEFT && ball[0] < POST_RIGHT && ball[2] < BAR) {
                return 1;
            }
            int defender = goalY(0) == (ball[1] < 0 ? 0 : LENGTH) ? 1 : 0;
            return GameState.lastToucher != null && GameState.lastToucher[12] == defender ? 6 : 17;
        }
        if (ball[0] < 0 || ball[0] > WIDTH) {
            return 5;
        }
        return 0;
    }
}
