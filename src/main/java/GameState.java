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

    // Clock: frames per second (setupClock), real minutes per half (setMatchLength), game seconds per frame
    // in 8.8 and their running fraction.
    private static int clockFps = 12;
    private static int matchLength = 2;
    private static int clockRate = 45 * 256 / (2 * 12);
    private static int clockFraction;
    // The team that kicked off the match, and the one that kicks off next.
    private static int firstKickOff;
    private static int kickOffTeam;
    // A plain restart waiting in phase 3: its team and spot.
    private static int restartTeam;
    private static int restartX;
    private static int restartY;
    // Phase and sub-phase to go back to from the replay viewer (13).
    private static int returnPhase = 2;
    private static int returnSub = -1;

    // At start-up and at every match set-up.
    public static void init() {
        bots = new Bot[2];
        markPos = new int[3];
        offsideLines = new int[2];
        shootoutScored = new boolean[2][5];
        frameTick = 1;
        userSide = 0;
        activeTeam = 0;
        matchType = 1;
        if (Trajectory.bodies == null) {
            Trajectory.bodies = new int[2][13];
        }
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
        outcome = 0;
        winner = -1;
        clockFraction = 0;
        actionPlayer = null;
        featuredPlayer = null;
        highlightPlayer = null;
        lastToucher = null;
        focus = null;
    }

    // Match loading steps 0-2; step 0 creates the bots, a PlayerSelector for each human team, step 1 sets the
    // AI and meter limits for the frame rate, step 2 lines the teams up and opens the pre-match scene.
    public static void loadStep(int step) {
        switch (step) {
        case 0:
            for (int team = 0; team < 2; team++) {
                if (FieldState.controlMode(team) == 2) {
                    bots[team] = new PlayerSelector(team);
                    bots[team].setMode(0);
                } else {
                    bots[team] = new PitchAiController(team);
                }
            }
            break;

        case 1:
            int fps = MainCanvas.frameRate;
            closeHoldLimit = fps * 2;
            pressureLimit = fps * 3 / 2;
            forwardHoldLimit = fps * 3;
            maxHoldLimit = fps * 5;
            backHoldLimit = fps;
            staleLimit = fps * 2;
            delayShort = fps;
            delayBase = fps;
            delaySpan = fps;
            delayLong = fps * 3;
            delayMid = fps * 3 / 2;
            tackleChance = 20;
            tackleBonus = 10;
            skillPercent = 100;
            speedStep = 64;
            boostDelay = fps / 2;
            originMode = 0;
            break;

        case 2:
            firstKickOff = MathUtil.nextRandomPositive() & 1;
            FieldState.kickOff(firstKickOff);
            setState(1, 11, -1, -1);
            break;

        default:
            break;
        }
    }

    // One frame of the match: the bots read their keys or think, then open play or the running scene.
    public static void update(boolean screenChanged) {
        frameTick++;
        touchFrame = frameTick;
        if (phase == 0) {
            return;
        }
        FieldState.measure();
        if (phase == 2) {
            FieldState.pickReceivers();
        }
        for (int team = 0; team < 2; team++) {
            Bot bot = bots[team];
            if (bot instanceof PlayerSelector) {
                bot.setCounter(team == localPlayer() ? TileFlags.committedFlags : 0);
            }
            bot.onFinish();
        }
        switch (phase) {
        case 2:
            play();
            break;

        case 13:
            // The replay viewer closes with the soft key (PlayerSelector.deferredShot).
            if (bots[userSide] instanceof PlayerSelector && ((PlayerSelector) bots[userSide]).deferredShot) {
                ((PlayerSelector) bots[userSide]).deferredShot = false;
                setState(returnPhase, returnSub, -1, -1);
            }
            break;

        case 1:
        case 3:
        case 4:
        case 15:
            if (--phaseTimer <= 0) {
                nextPhase();
            }
            break;

        default:
            // Set pieces are issue 7: play goes on.
            setState(2, -1, -1, -1);
            break;
        }
    }

    // Open play: the CPU holder thinks, both bots' requests are carried out, then the tackles, the players,
    // the ball, possession, goals and the ball going out, and the clock.
    private static void play() {
        int[] holder = FieldState.ballHolder;
        if (holder != null) {
            holder[56]++;
            counters(holder[12]);
            if (holder[9] == 0) {
                // Keepers clear the ball themselves after a second and a half.
                if (holder[56] > clockFps * 3 / 2) {
                    int row = holder[33] != -1 ? holder[33] : holder[32];
                    if (row != -1) {
                        FieldState.pass(holder, FieldState.players[holder[12]][row], true);
                    }
                }
            } else if (bots[holder[12]] instanceof PitchAiController) {
                int[] opponent = FieldState.nearestOpponent(holder, 65536);
                reachLimit = opponent == null ? 65536 : FieldState.distance(holder, opponent[0], opponent[1]);
                ((PitchAiController) bots[holder[12]]).think(holder);
            }
        }
        consume(0);
        consume(1);
        FieldState.tackles();
        FieldState.movePlayers();
        FieldState.moveBall();
        FieldState.checkPossession();
        // A defending user's control moves to the player best placed for the ball twice a second.
        Bot user = bots[userSide];
        if (user instanceof PlayerSelector && activeTeam != userSide && frameTick % (clockFps / 2) == 0
                && ((PlayerSelector) user).holdCounter <= 0 && (user.target == null || (user.target[6] & 0x8000) == 0)) {
            user.setActive(false);
        }
        int out = FieldState.checkOut();
        if (out == 1) {
            goal();
            return;
        }
        if (out != 0) {
            startRestart(out);
            return;
        }
        tickClock();
    }

    // Possession time, counted in seconds in counter [7].
    private static void counters(int team) {
        if (frameTick % clockFps == 0) {
            FieldState.counters[team][7]++;
        }
    }

    // Carries out a bot's shot or pass request for its team's holder (or a first-time shot by its player at
    // the loose ball), then clears the requests.
    private static void consume(int team) {
        Bot bot = bots[team];
        int[] holder = FieldState.ballHolder;
        boolean shoot = bot.flagSwap || bot.flagShoot;
        boolean pass = bot.flagPass || bot.flagHold || bot.flagCross || bot.flagAim || bot.flagKick;
        if (holder != null && holder[12] == team && holder[9] != 0) {
            if (shoot) {
                FieldState.shoot(holder, bot.flagShoot ? 2 : FieldState.passMode, bot.state);
            } else if (pass) {
                int row = holder[32] != -1 ? holder[32] : holder[33];
                if (row == -1) {
                    row = FieldState.pickAssist(holder, team);
                }
                if (row != -1) {
                    FieldState.pass(holder, FieldState.players[team][row], bot.flagCross || bot.flagAim || bot.flagDrive);
                }
            }
        } else if (holder == null && shoot && bot.target != null && FieldState.ball[2] < 500
                && FieldState.distance(bot.target, FieldState.ball[0], FieldState.ball[1]) < 480) {
            FieldState.shoot(bot.target, 2, null);
        }
        bot.flagSwap = false;
        bot.flagShoot = false;
        bot.flagPass = false;
        bot.flagHold = false;
        bot.flagCross = false;
        bot.flagAim = false;
        bot.flagKick = false;
        bot.flagIdle = false;
        bot.flagBlocked = false;
        if (!bot.state.isActive()) {
            bot.flagDrive = false;
        }
    }

    // The ball is in the goal: the score, the scorer and the celebration (1/8, or 1/9 for an own goal).
    private static void goal() {
        int team = FieldState.goalY(0) == (FieldState.ball[1] < 0 ? 0 : 32015) ? 0 : 1;
        FieldState.counters[team][6]++;
        int[] scorer = lastToucher != null ? lastToucher : FieldState.findNearestPlayer();
        FieldState.scorer = scorer;
        FieldState.cache = scorer;
        focusTeam = scorer[12];
        focusPlayer = scorer[9];
        goalKind = 1;
        FieldState.loseBall();
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[2] = 0;
        kickOffTeam = team ^ 1;
        setState(1, scorer[12] == team ? 8 : 9, -1, -1);
    }

    // The ball went out: phase 3 announces the restart (messageType 5 throw-in, 6 corner, 17 goal kick) and
    // then FieldState.restartAt gives the ball to the restarting team at the spot.
    private static void startRestart(int kind) {
        int[] ball = FieldState.ball;
        int last = lastToucher != null ? lastToucher[12] : activeTeam;
        restartTeam = last ^ 1;
        int end = ball[1] < 0 ? 0 : 32015;
        if (kind == 5) {
            restartX = ball[0] < 0 ? 150 : 24622 - 150;
            restartY = MathUtil.clamp(ball[1], 300, 32015 - 300);
        } else if (kind == 6) {
            restartX = ball[0] < 12311 ? 300 : 24622 - 300;
            restartY = end == 0 ? 300 : 32015 - 300;
        } else {
            restartX = ball[0] < 12311 ? 10948 : 13674;
            restartY = end == 0 ? 1100 : 32015 - 1100;
        }
        FieldState.loseBall();
        FieldState.resetMotion(ball);
        ball[2] = 0;
        FieldState.outOfPlay = true;
        messageType = kind;
        messageVariant = 0;
        messageDetail = 0;
        setState(3, -1, -1, -1);
    }

    // The clock runs in open play; a period ends after its minutes and 1-3 added ones.
    private static void tickClock() {
        clockFraction += clockRate;
        while (clockFraction >= 256) {
            clockFraction -= 256;
            if (++clockSeconds == 60) {
                clockSeconds = 0;
                clockMinutes++;
            }
        }
        if (clockMinutes >= periodMinutes[period] && addedMinutes == 0) {
            addedMinutes = 1 + MathUtil.nextRandomPositive() % 3;
        }
        if (addedMinutes > 0 && clockMinutes >= periodMinutes[period] + addedMinutes) {
            FieldState.loseBall();
            setState(4, -1, -1, -1);
        }
    }

    // The running scene is over: on to the next one, or to play.
    private static void nextPhase() {
        switch (phase) {
        case 1:
            if (subPhase == 11) {
                setState(1, 2, -1, -1);
            } else if (subPhase == 2) {
                setState(1, 4, -1, -1);
            } else if (subPhase == 8 || subPhase == 9) {
                FieldState.kickOff(kickOffTeam);
                setState(1, 4, -1, -1);
            } else {
                setState(2, -1, -1, -1);
            }
            break;

        case 3:
            FieldState.restartAt(restartTeam, restartX, restartY, messageType);
            setState(2, -1, -1, -1);
            break;

        case 4:
            if (period == 0) {
                period = 1;
                clockMinutes = 0;
                clockSeconds = 0;
                addedMinutes = 0;
                FieldState.kickOff(firstKickOff ^ 1);
                setState(1, 2, -1, -1);
            } else {
                setState(15, -1, -1, -1);
            }
            break;

        default:
            // Full time: the result, then both bots halt, which ends the match for MainCanvas (mode 7).
            short[] home = FieldState.counters[0];
            short[] away = FieldState.counters[1];
            winner = home[6] > away[6] ? 0 : home[6] < away[6] ? 1 : -1;
            outcome = 1;
            bots[0].flagRush = true;
            bots[1].flagRush = true;
            break;
        }
    }

    // Switches phase and sub-phase and sets the new scene's length. a and b are where the replay viewer
    // (13) goes back to.
    public static void setState(int newPhase, int newSubPhase, int a, int b) {
        if (newPhase == 13 && a > 0) {
            returnPhase = a;
            returnSub = b;
        }
        phase = newPhase;
        subPhase = newSubPhase;
        switch (newPhase) {
        case 1:
            phaseTimer = newSubPhase == 11 ? clockFps * 4 : newSubPhase == 8 || newSubPhase == 9 ? clockFps * 3 : clockFps * 2;
            break;

        case 3:
            phaseTimer = clockFps * 3 / 2;
            break;

        case 4:
            phaseTimer = clockFps * 3;
            break;

        case 15:
            phaseTimer = clockFps * 4;
            break;

        default:
            break;
        }
    }

    // A player took the ball: his team has it, its bot controls him (a human team's keeper excepted).
    static void gainedBall(int[] p) {
        activeTeam = p[12];
        Bot bot = bots[p[12]];
        if (bot == null) {
            return;
        }
        if (bot instanceof PitchAiController) {
            bot.setTarget(p);
            ((PitchAiController) bot).setBehaviour(p, 0);
        } else if (p[9] != 0) {
            if (bot.target != null && bot.target != p && bot.target[28] == 13) {
                FieldState.setState(bot.target, 0, 0, 0);
            }
            bot.setTarget(p);
        }
        Bot other = bots[p[12] ^ 1];
        if (other instanceof PlayerSelector && other.target != null) {
            other.target[6] &= ~0x8000;
            other.target[17] &= ~0x200;
            other.setActive(false);
        }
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

    // The set-piece taker's chosen receiver.
    public static int[] getReceiver() {
        return FieldState.primaryPassTarget(actionPlayer);
    }

    public static void handleEvent(int slot) {
    }

    // The player of team nearest ref (a player or a point), ref itself excepted; mode 4 leaves out the keeper.
    public static int[] findSpare(int[] ref, int team, int mode) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int row = mode == 4 ? 1 : 0; row < 11; row++) {
            int[] p = FieldState.players[team][row];
            int d = FieldState.distance(p, ref[0], ref[1]);
            if (p != ref && p[52] != 2 && d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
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
        return phase == 3;
    }

    public static void resetSelection() {
    }

    public static boolean isScoringChance(int[] p) {
        return false;
    }

    public static int[] ballOwner() {
        return null;
    }

    // Frames per second of the match clock.
    public static void setupClock(int value) {
        clockFps = value > 0 ? value : 12;
        setMatchLength(matchLength);
    }

    // Real minutes of each half: 45 game minutes take length * 60 * clockFps frames.
    public static void setMatchLength(int length) {
        matchLength = length > 0 ? length : 2;
        clockRate = 45 * 256 / (matchLength * clockFps);
    }

    public static boolean isOnside(int team, int[] p) {
        return true;
    }

    // The ball is at the feet of a player of team.
    public static boolean isOwnedBy(int team, int[] ball) {
        return FieldState.ballHolder != null && FieldState.ballHolder[12] == team;
    }

    // The player who started a shot meter no longer has the ball.
    public static boolean ownerChanged(int team, int[] entries) {
        return entries != FieldState.ballHolder;
    }

    public static boolean isPaused() {
        return false;
    }

    // Length in ms of the tackle meter against a holder whose rating is b.
    public static int clampValue(int a, int b) {
        return MathUtil.max(a, 500 + b * 5);
    }

    public static int[] getOrigin() {
        return markPos;
    }

    public static void setMatchCount(int count) {
        matchCount = count;
    }

    public static void storeProgress() {
    }
}
