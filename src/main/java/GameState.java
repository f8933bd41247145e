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
    // The team-mate who last gave the ball to its holder, or null.
    static int[] assist;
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
    public static int opponentDistance;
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
    static int clockRate = 45 * 256 / (matchLength * clockFps);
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
    // The set piece in hand: whether the free kick may be shot at goal, and a foul's penalty and card still to
    // come.
    private static boolean shotOn;
    private static boolean penaltyDue;
    private static boolean cardDue;
    // The player a pass found offside, whistled if he takes the ball.
    private static int[] offsideReceiver;
    // A drawn match goes to extra time and then penalties (the cup, ActionQueue.gameMode 5).
    public static boolean knockout;
    // Referee frames of a booking: a yellow card, and a red one after the -1 mark.
    private static final int[] YELLOW_CARD = {0, 1, 2, 3};
    private static final int[] RED_CARD = {0, 1, -1, 2, 3};

    // At start-up and at every match set-up.
    public static void init() {
        bots = new Bot[2];
        markPos = new int[3];
        offsideLines = new int[2];
        shootoutScored = new boolean[2][5];
        frameTick = 1;
        userSide = 0;
        activeTeam = 0;
        matchType = nextState == 2 || nextState == 3 ? nextState : 1;
        knockout = ActionQueue.gameMode == 5;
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
        assist = null;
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
            // The set-piece mark moves across the goal with left and right (from the kicker's side) and up
            // and down with up and down; the referee's booking steps half a second apart.
            stepX = new int[] {0, 256, 256, 256, 0, -256, -256, -256};
            stepY = new int[] {-64, -64, 0, 64, 64, 64, 0, -64};
            MatchView.eventInterval = fps / 2;
            break;

        case 2:
            if (ActionQueue.midMatch) {
                // Back from the squad screen in a match (ActionQueue.openMenuFromMatch): play goes on where it stopped.
                break;
            }
            firstKickOff = MathUtil.nextRandomPositive() & 1;
            FieldState.takerSlot = new int[] {userSide, FieldState.lineupSettings[1]};
            FieldState.kickOff(firstKickOff);
            setState(1, 11, -1, -1);
            if (matchType == 2) {
                // Training opens on the drill list (MainCanvas mode 7 with outcome 2, ActionQueue screen 13).
                outcome = 2;
                setState(2, -1, -1, -1);
            }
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
        measureOffside();
        if (phase == 2) {
            FieldState.pickReceivers();
        }
        if (matchType == 2 && ActionQueue.state == 0) {
            // A key still held from the drill list (fire) does not act in the new step.
            TileFlags.frameKeys = 0;
            TileFlags.heldKeys = 0;
        }
        for (int team = 0; team < 2; team++) {
            Bot bot = bots[team];
            if (bot instanceof PlayerSelector) {
                bot.setInputMask(team == localPlayer() ? TileFlags.frameKeys : Session.remoteKeys);
            }
            bot.onFinish();
        }
        switch (phase) {
        case 2:
            play();
            break;

        case 13:
            // The replay viewer closes with the soft key (PlayerSelector.replayCloseRequested).
            if (bots[userSide] instanceof PlayerSelector && ((PlayerSelector) bots[userSide]).replayCloseRequested) {
                ((PlayerSelector) bots[userSide]).replayCloseRequested = false;
                MatchView.startReplay(false, 0, 0);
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

        case 5:
        case 6:
        case 8:
        case 9:
        case 14:
        case 17:
            setPiece();
            break;

        case 7:
        case 16:
            // A highlight runs its time, then the kick-off after the goal's replay (16), or the half-time
            // screen after the first half's clips (7), as phase 4 would show it.
            if (--phaseTimer <= 0) {
                MatchView.startReplay(false, 0, 0);
                if (phase == 16) {
                    FieldState.kickOff(kickOffTeam);
                    setState(1, 4, -1, -1);
                } else {
                    phase = 4;
                    ActionQueue.gameVars[1] = 0;
                    bots[0].haltRequested = true;
                    bots[1].haltRequested = true;
                }
            }
            break;

        case 12:
            // After the foul: the booking, or straight to the free kick or penalty.
            if (--phaseTimer <= 0) {
                if (cardDue) {
                    book(featuredPlayer);
                } else {
                    restartFoul();
                }
            }
            break;

        default:
            // A phase with no step of the engine's own: play goes on.
            setState(2, -1, -1, -1);
            break;
        }
        if (matchType == 2) {
            train();
        }
    }

    // A training frame: no drill chosen opens the drill list; a new step gets the ball to its player and
    // its prompt (texts 2100-2112, 2113 for the free drill), a success "Well done" (message 21).
    private static void train() {
        int choice = ActionQueue.choiceIndex;
        if (choice == -1) {
            MainCanvas.setGameMode(7);
            return;
        }
        if (ActionQueue.state == 0 && choice != 5) {
            int[] p = bots[choice == 1 ? 1 : 0].target;
            if (p != null) {
                FieldState.gainBall(p);
            }
            if (choice == 6) {
                ActionQueue.state = 1;
                MatchView.resetCommentaryKey();
                MatchView.showMessage(2113, 0);
            }
        }
        int step = ActionQueue.updateState();
        if (step >= 0) {
            MatchView.showMessage(ActionQueue.state == 2 ? 456 + 21 : 2100 + step, 0);
        }
    }

    // A drill step failed (the ball out, or the keeper has it) while it waits: it starts again.
    private static void miss() {
        if (ActionQueue.state == 1 && !ActionQueue.isConditionSet()) {
            ActionQueue.abortIfNotStage6();
        }
    }

    // Open play: the CPU holder thinks, both bots' requests are carried out, then the tackles, the players,
    // the ball, possession, goals and the ball going out, and the clock.
    private static void play() {
        int[] holder = FieldState.ballHolder;
        if (holder != null) {
            holder[56]++;
            countPossession(holder[12]);
            if (holder[9] == 0) {
                if (matchType == 2 && holder[12] == 1) {
                    // In training his catch ends the try: the drill's keeper has no one to throw to.
                    miss();
                    return;
                }
                // A keeper with the ball puts it back in play from his hands (phase 14).
                setState(14, -1, -1, -1);
                return;
            } else if (bots[holder[12]] instanceof PitchAiController) {
                int[] opponent = FieldState.nearestOpponent(holder, 65536);
                opponentDistance = opponent == null ? 65536 : FieldState.distance(holder, opponent[0], opponent[1]);
                ((PitchAiController) bots[holder[12]]).think(holder);
            } else if (holder[12] == userSide && proPlayer() != null && holder != proPlayer() && holder[56] > clockFps) {
                // A team-mate of the user's own player gives him the ball after a second.
                FieldState.pass(holder, proPlayer(), false);
            }
        }
        consume(0);
        consume(1);
        FieldState.tackles();
        if (phase != 2) {
            // A foul.
            return;
        }
        FieldState.movePlayers();
        FieldState.moveBall();
        FieldState.checkPossession();
        if (offsideReceiver != null && FieldState.ballHolder != null) {
            if (FieldState.ballHolder == offsideReceiver) {
                offside();
                return;
            }
            offsideReceiver = null;
        }
        // A defending user's control moves to the player best placed for the ball twice a second
        // (on both sides in a link match, where both play).
        for (int side = 0; side < 2; side++) {
            Bot user = bots[side];
            if (user instanceof PlayerSelector && activeTeam != side && frameTick % (clockFps / 2) == 0
                    && ((PlayerSelector) user).holdCounter <= 0 && (user.target == null || (user.target[6] & 0x8000) == 0)) {
                user.setActive(false);
            }
        }
        int out = FieldState.checkOut();
        if (out != 0 && matchType == 2) {
            // In training the ball out ends the try; in the free drill it comes back to the centre spot.
            miss();
            FieldState.loseBall();
            FieldState.resetMotion(FieldState.ball);
            if (ActionQueue.choiceIndex == 6) {
                FieldState.ball[0] = FieldState.CENTRE_X;
                FieldState.ball[1] = FieldState.CENTRE_Y;
                FieldState.ball[2] = 0;
            }
            return;
        }
        if (out == 1) {
            goal();
            return;
        }
        if (out != 0) {
            startRestart(out);
            return;
        }
        if (matchType != 2) {
            tickClock();
        }
    }

    // Possession time, counted in seconds in counter [7] and the holder's [76].
    private static void countPossession(int team) {
        if (frameTick % clockFps == 0) {
            FieldState.counters[team][7]++;
            FieldState.ballHolder[76]++;
        }
    }

    // Carries out a bot's shot or pass request for its team's holder (or a first-time shot by its player at
    // the loose ball), then clears the requests.
    private static void consume(int team) {
        Bot bot = bots[team];
        int[] holder = FieldState.ballHolder;
        boolean shoot = bot.shotRequested || bot.flagShoot;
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
                    checkOffside(FieldState.players[team][row]);
                    FieldState.pass(holder, FieldState.players[team][row], bot.flagCross || bot.flagAim || bot.flagDrive);
                }
            }
            if (shoot || pass) {
                touchType = 1;
                if (matchType == 2 && team == 1 && ActionQueue.state == 1) {
                    // The defending drill: the attacker got his kick away.
                    ActionQueue.abortIfUnfinished();
                }
            }
        } else if (holder == null && shoot && bot.target != null && FieldState.ball[2] < 500
                && FieldState.distance(bot.target, FieldState.ball[0], FieldState.ball[1]) < 480) {
            FieldState.shoot(bot.target, 2, null);
        }
        clearRequests(bot);
    }

    // Clears a bot's kick requests (the drive flag stays while its meter runs).
    private static void clearRequests(Bot bot) {
        bot.shotRequested = false;
        bot.flagShoot = false;
        bot.flagPass = false;
        bot.flagHold = false;
        bot.flagCross = false;
        bot.flagAim = false;
        bot.flagKick = false;
        bot.flagIdle = false;
        bot.flagBlocked = false;
        bot.restartRequested = false;
        if (!bot.state.isActive()) {
            bot.flagDrive = false;
        }
    }

    // The ball is in the goal: the score, the scorer and the celebration (1/8, or 1/9 for an own goal).
    private static void goal() {
        int team = FieldState.goalY(0) == (FieldState.ball[1] < 0 ? 0 : FieldState.LENGTH) ? 0 : 1;
        FieldState.counters[team][6]++;
        int[] scorer = lastToucher != null ? lastToucher : FieldState.findNearestPlayer();
        if (scorer[12] == team) {
            // The match figures: the scorer's goals (69), the assist of the team-mate who gave him the ball (77, side 18).
            scorer[69]++;
            if (assist != null) {
                assist[77]++;
                FieldState.counters[team][18]++;
            }
        }
        FieldState.scorer = scorer;
        FieldState.scorerForLog = scorer;
        focusTeam = scorer[12];
        focusPlayer = scorer[9];
        goalKind = 1;
        FieldState.loseBall();
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[2] = 0;
        kickOffTeam = team ^ 1;
        setState(1, scorer[12] == team ? 8 : 9, -1, -1);
        if (MainCanvas.mode == 6) {
            // The goal clip (marker 32764) and its commentary: event 10 for the user's goal, 11 for the other side's.
            if (!ActionQueue.lowMemory) {
                MatchView.markReplayEvent(32764);
            }
            MatchView.triggerCommentary(true, team == userSide ? 10 : 11);
            // The scorer joins his side's log on the result screen.
            ActionQueue.appendScorer();
            ActionQueue.markScorersDirty();
        }
    }

    // Highlights from the replay buffer, which MatchView records only while the match is on screen, memory not low: 16
    // the goal just scored (its clip cut now if still pending), 7 the clips stored in the first half, at the break.
    private static boolean highlight(int kind) {
        if (ActionQueue.lowMemory || MainCanvas.mode != 6 || matchType != 1 || kind == 7 && MatchView.replaySlotCount == 0) {
            return false;
        }
        setState(kind, -1, -1, -1);
        phaseTimer = clockFps * 6 * (kind == 16 ? 1 : MatchView.replaySlotCount);
        MatchView.startReplay(true, kind == 16 ? 1 : 2, 3);
        return true;
    }

    // The ball went out: phase 3 announces the restart (messageType 5 throw-in, 6 corner, 17 goal kick) to the
    // side that did not touch it last, then its set piece starts at the spot.
    private static void startRestart(int kind) {
        int[] ball = FieldState.ball;
        int last = lastToucher != null ? lastToucher[12] : activeTeam;
        restartTeam = last ^ 1;
        int end = ball[1] < 0 ? 0 : FieldState.LENGTH;
        if (kind == 5) {
            restartX = ball[0] < 0 ? 150 : FieldState.WIDTH - 150;
            restartY = MathUtil.clamp(ball[1], 300, FieldState.LENGTH - 300);
        } else if (kind == 6) {
            restartX = ball[0] < FieldState.CENTRE_X ? 300 : FieldState.WIDTH - 300;
            restartY = end == 0 ? 300 : FieldState.LENGTH - 300;
        } else {
            restartX = ball[0] < FieldState.CENTRE_X ? FieldState.POST_LEFT : FieldState.POST_RIGHT;
            restartY = end == 0 ? 1100 : FieldState.LENGTH - 1100;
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
            if (subPhase == 11 && matchType == 3) {
                startShootout();
            } else if (subPhase == 11) {
                setState(1, 2, -1, -1);
            } else if (subPhase == 5) {
                // After the booking a second yellow card sends the player off.
                if (featuredPlayer[61] >= 2) {
                    sendOff(featuredPlayer);
                }
                restartFoul();
            } else if (subPhase == 2) {
                setState(1, 4, -1, -1);
            } else if ((subPhase == 8 || subPhase == 9) && highlight(16)) {
                // The goal's replay first (phase 16); its end kicks off.
            } else if (subPhase == 8 || subPhase == 9) {
                FieldState.kickOff(kickOffTeam);
                setState(1, 4, -1, -1);
            } else {
                setState(2, -1, -1, -1);
            }
            break;

        case 3:
            if (messageType == 5) {
                setState(5, 45, -1, -1);
            } else if (messageType == 6) {
                setState(6, 16, -1, -1);
            } else if (messageType == 9) {
                setState(9, 25, -1, -1);
            } else {
                setState(17, 40, -1, -1);
            }
            break;

        case 4:
            // Half time: both bots halt for the half-time screen (MainCanvas mode 7, menu screen 6; gameVars[1] 0,
            // not the end of the match), and runState(3, 0) goes on from here.
            if (period == 0 && phaseTimer == 0 && highlight(7)) {
                break;
            }
            if (period == 0 && phaseTimer == 0) {
                ActionQueue.gameVars[1] = 0;
                bots[0].haltRequested = true;
                bots[1].haltRequested = true;
                break;
            }
            // The break: players get back a quarter of the stamina they lost. A drawn knockout match goes to
            // extra time (periods 2 and 3) and then penalties (period 4).
            for (int team = 0; team < 2; team++) {
                for (int row = 0; row < 18; row++) {
                    int[] p = FieldState.players[team][row];
                    p[79] += 25600 - p[79] >> 2;
                }
            }
            boolean draw = FieldState.counters[0][6] == FieldState.counters[1][6];
            if (period == 0 || period == 2 || period == 1 && draw && knockout) {
                period++;
                clockMinutes = 0;
                clockSeconds = 0;
                addedMinutes = 0;
                FieldState.kickOff(firstKickOff ^ (period & 1));
                setState(1, 2, -1, -1);
            } else if (period == 3 && draw) {
                startShootout();
            } else {
                setState(15, -1, -1, -1);
            }
            break;

        default:
            // Full time: the result, then both bots halt, which ends the match for MainCanvas (mode 7).
            short[] home = FieldState.counters[0];
            short[] away = FieldState.counters[1];
            winner = home[6] > away[6] ? 0 : home[6] < away[6] ? 1 : -1;
            if (period == 4) {
                winner = home[15] > away[15] ? 0 : 1;
            }
            outcome = 1;
            // The end of the match for the menu (screen 6 then shows the result, prepareNextMatch counts it).
            ActionQueue.gameVars[1] = 1;
            bots[0].haltRequested = true;
            bots[1].haltRequested = true;
            break;
        }
    }

    // Switches phase and sub-phase and sets the new scene's length. backPhase and backSub are where the replay
    // viewer (13) goes back to.
    public static void setState(int newPhase, int newSubPhase, int backPhase, int backSub) {
        if (newPhase == 13 && backPhase > 0) {
            returnPhase = backPhase;
            returnSub = backSub;
        }
        phase = newPhase;
        subPhase = newSubPhase;
        if (newPhase != 2 && newPhase != 13) {
            offsideReceiver = null;
        }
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

        case 12:
            phaseTimer = clockFps * 2;
            break;

        case 13:
            // The replay viewer (the match menu's Replay) plays the last seconds recorded.
            MatchView.startReplay(true, 0, 0);
            break;

        case 5:
        case 6:
        case 8:
        case 9:
        case 14:
        case 17:
            setUp(newPhase, newSubPhase);
            break;

        default:
            break;
        }
    }

    // Entry of a set-piece step. 45 (throw-in), 16 (corner), 25 (free kick), 12 (penalty), 40 (goal kick) and
    // phase 14 (a keeper's ball) put the taker on the spot with the ball, his receivers in [32]/[33] and the
    // others in their places; the other steps only set their time.
    private static void setUp(int newPhase, int sub) {
        int team = restartTeam;
        int x = restartX;
        int y = restartY;
        int[] taker;
        int goal = FieldState.goalY(team);
        if (newPhase == 14) {
            taker = FieldState.ballHolder;
            if (taker == null) {
                setState(2, -1, -1, -1);
                return;
            }
            actionPlayer = taker;
            FieldState.setState(taker, 0, 0, 12);
            keeperReceivers(taker);
            phaseTimer = clockFps * 3 / 2;
            return;
        }
        switch (sub) {
        case 45:
            taker = nearest(team, x, y);
            placeTaker(taker, x, y, x < FieldState.CENTRE_X ? 0 : 128);
            clearArea(team ^ 1, x, y, 640);
            phaseTimer = clockFps * 3 / 2;
            break;

        case 16:
            taker = chosenTaker(team);
            placeTaker(taker, x, y, MathUtil.atan2(FieldState.CENTRE_X - x, FieldState.yAtDepth(team ^ 1, 3355) - y));
            fillBox(team);
            markPos[0] = FieldState.CENTRE_X;
            markPos[1] = FieldState.yAtDepth(team ^ 1, 2200);
            markPos[2] = 0;
            taker[32] = nearestPlayer(markPos, team, 4)[9];
            aimMode = 1;
            phaseTimer = clockFps * 2;
            break;

        case 18:
            phaseTimer = clockFps;
            break;

        case 25:
            if (matchType == 2) {
                // A training free kick: the drill's unit at the spot it set.
                team = 0;
                restartTeam = 0;
                x = targetX;
                y = targetY;
                goal = FieldState.goalY(0);
                taker = controlledUnit != null ? controlledUnit : nearest(0, x, y);
            } else {
                taker = chosenTaker(team);
            }
            placeTaker(taker, x, y, MathUtil.atan2(FieldState.CENTRE_X - x, goal - y));
            // Within 9600 of the goal a free kick may be shot, unless it is indirect (offside, variant 6).
            shotOn = messageVariant != 6 && FieldState.distance(taker, FieldState.CENTRE_X, goal) < 9600;
            aimMode = shotOn ? 0 : 1;
            markPos[0] = FieldState.CENTRE_X;
            markPos[1] = goal;
            markPos[2] = 300;
            clearArea(team ^ 1, x, y, 2800);
            if (shotOn) {
                wall(team ^ 1, x, y, goal);
            }
            taker[32] = nearestPlayer(taker, team, 4)[9];
            phaseTimer = clockFps * 2;
            break;

        case 12:
            if (period == 4) {
                team = shootoutRound & 1;
                restartTeam = team;
                goal = FieldState.goalY(team);
                taker = shooter(team);
            } else {
                taker = chosenTaker(team);
            }
            placeTaker(taker, FieldState.CENTRE_X, FieldState.yAtDepth(team ^ 1, 3355), goal == 0 ? 192 : 64);
            int[] keeper = FieldState.players[team ^ 1][0];
            FieldState.placeAt(keeper, FieldState.CENTRE_X, FieldState.yAtDepth(team ^ 1, 100), 0);
            keeper[22] = goal == 0 ? 64 : 192;
            if (period == 4) {
                // The others wait by the halfway line.
                for (int t = 0; t < 2; t++) {
                    for (int row = 0; row < 11; row++) {
                        int[] p = FieldState.players[t][row];
                        if (p != taker && p != keeper && p[52] != 2) {
                            FieldState.placeAt(p, 4000 + row * 1500, FieldState.CENTRE_Y + (t == 0 ? -600 : 600), 0);
                        }
                    }
                }
            } else {
                clearBox(team ^ 1, -1);
            }
            markPos[0] = FieldState.CENTRE_X;
            markPos[1] = goal;
            markPos[2] = 300;
            phaseTimer = clockFps * 2;
            break;

        case 13:
            // The CPU shoots once PitchAiController has run this down to 64.
            phaseTimer = bots[activeTeam] instanceof PitchAiController ? 64 + clockFps * 2 : 0;
            break;

        case 15:
            phaseTimer = clockFps * 4;
            break;

        case 40:
            taker = FieldState.players[team][0];
            placeTaker(taker, x, y, goal == 0 ? 192 : 64);
            keeperReceivers(taker);
            clearBox(team, team ^ 1);
            phaseTimer = clockFps * 2;
            break;

        default:
            break;
        }
    }

    // Puts the taker on the spot (x, y) facing heading, with the ball in front of him: he is actionPlayer, ready
    // (state 12), with no receiver yet; a taker replaced goes back to his place.
    private static void placeTaker(int[] taker, int x, int y, int heading) {
        int[] old = actionPlayer;
        if (old != null && old != taker) {
            FieldState.placeAt(old, old[25], old[26], 0);
        }
        FieldState.loseBall();
        FieldState.outOfPlay = false;
        FieldState.placeAt(taker, x - (MathUtil.cos(heading) * 160 >> 16), y - (MathUtil.sin(heading) * 160 >> 16), 0);
        taker[22] = heading & 255;
        taker[23] = 0;
        FieldState.gainBall(taker);
        FieldState.setSteer(taker[22]);
        FieldState.dribble();
        FieldState.setState(taker, 0, 0, 12);
        taker[32] = -1;
        taker[33] = -1;
        actionPlayer = taker;
        FieldState.cacheTarget(null, null);
        FieldState.takerSlot = new int[] {taker[12], taker[9]};
    }

    // A keeper's receivers: [32] the nearest team-mate (a short pass), [33] the one furthest up the pitch.
    private static void keeperReceivers(int[] k) {
        k[32] = nearestPlayer(k, k[12], 4)[9];
        k[33] = FieldState.pickForward(k, k[32]);
        if (k[33] == -1) {
            k[33] = k[32];
        }
    }

    // The team's set-piece taker: for the user's side the row chosen on the set-piece screen (lineupSettings[1],
    // 1-10), else the best kicker ([38]) on the pitch. A link match, whose games do not share that choice, takes the best.
    private static int[] chosenTaker(int team) {
        int row = FieldState.lineupSettings[1];
        if (team == userSide && ActionQueue.gameMode != 4 && bots[team] instanceof PlayerSelector && row > 0 && row < 11
                && FieldState.players[team][row][52] != 2) {
            return FieldState.players[team][row];
        }
        int[] best = null;
        for (row = 1; row < 11; row++) {
            int[] p = FieldState.players[team][row];
            if (p[52] != 2 && (best == null || p[38] > best[38])) {
                best = p;
            }
        }
        return best;
    }

    // The team's outfield player nearest (x, y).
    private static int[] nearest(int team, int x, int y) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int row = 1; row < 11; row++) {
            int[] p = FieldState.players[team][row];
            int d = FieldState.distance(p, x, y);
            if (p[52] != 2 && d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    // The taker of team's next shoot-out kick: its players from row 10 down, the keeper last, round and round.
    private static int[] shooter(int team) {
        int count = 0;
        for (int row = 0; row < 11; row++) {
            if (FieldState.players[team][row][52] != 2) {
                count++;
            }
        }
        int k = (shootoutRound >> 1) % count;
        for (int row = 10; row >= 0; row--) {
            int[] p = FieldState.players[team][row];
            if (p[52] != 2 && k-- == 0) {
                return p;
            }
        }
        return FieldState.players[team][0];
    }

    // Pushes team's outfield players within r of (x, y) out to r.
    private static void clearArea(int team, int x, int y, int r) {
        for (int row = 1; row < 11; row++) {
            int[] p = FieldState.players[team][row];
            int d = FieldState.distance(p, x, y);
            if (p[52] != 2 && d < r) {
                int a = d == 0 ? 64 : MathUtil.atan2(p[0] - x, p[1] - y);
                FieldState.placeAt(p, MathUtil.clamp(x + (MathUtil.cos(a) * r >> 16), 256, FieldState.WIDTH - 256),
                        MathUtil.clamp(y + (MathUtil.sin(a) * r >> 16), 256, FieldState.LENGTH - 256), 0);
            }
        }
    }

    // The penalty box of team (the one in front of its goal).
    static boolean inBox(int team, int x, int y) {
        return FieldState.depthOf(team, y) < 5400 && MathUtil.abs(x - FieldState.CENTRE_X) < 6300;
    }

    // Moves the players of onlyTeam (of both when -1) out of boxTeam's box, the taker and that box's keeper
    // excepted.
    private static void clearBox(int boxTeam, int onlyTeam) {
        for (int team = 0; team < 2; team++) {
            for (int row = 0; row < 11; row++) {
                int[] p = FieldState.players[team][row];
                if ((onlyTeam == -1 || team == onlyTeam) && p != actionPlayer && (team != boxTeam || row != 0)
                        && inBox(boxTeam, p[0], p[1])) {
                    FieldState.placeAt(p, p[0], FieldState.yAtDepth(boxTeam, 5800), 0);
                }
            }
        }
    }

    // A corner: the team's four most forward players go into the box, each with a defender beside him.
    private static void fillBox(int team) {
        int i = 0;
        for (int row = 10; row > 0 && i < 4; row--) {
            int[] p = FieldState.players[team][row];
            int[] d = FieldState.players[team ^ 1][11 - row];
            if (p != actionPlayer && p[52] != 2) {
                int x = FieldState.CENTRE_X - 2400 + i * 1600;
                int depth = 1500 + (i & 1) * 1800;
                FieldState.placeAt(p, x, FieldState.yAtDepth(team ^ 1, depth), 0);
                if (d[52] != 2) {
                    FieldState.placeAt(d, x + 250, FieldState.yAtDepth(team ^ 1, depth - 300), 0);
                }
                i++;
            }
        }
    }

    // Three of team's players stand in a wall 2800 from the ball on the line to the goal.
    private static void wall(int team, int x, int y, int goal) {
        int a = MathUtil.atan2(FieldState.CENTRE_X - x, goal - y);
        int cx = x + (MathUtil.cos(a) * 2800 >> 16);
        int cy = y + (MathUtil.sin(a) * 2800 >> 16);
        int i = -1;
        for (int row = 1; row < 11 && i < 2; row++) {
            int[] p = FieldState.players[team][row];
            if (p[52] != 2) {
                FieldState.placeAt(p, cx + (MathUtil.cos(a + 64) * 300 * i >> 16), cy + (MathUtil.sin(a + 64) * 300 * i >> 16), 0);
                i++;
            }
        }
    }

    // One frame of a set piece: the step's time and the kick, asked for by the bot of the side taking it.
    private static void setPiece() {
        Bot bot = bots[activeTeam];
        int[] taker = actionPlayer;
        boolean human = bot instanceof PlayerSelector;
        boolean metered = human && (bot.flagAim || bot.shotRequested);
        int[] mate;
        int err;
        if (taker == null) {
            setState(2, -1, -1, -1);
            return;
        }
        switch (phase) {
        case 5:
            if (!human && taker[32] == -1 && taker[33] == -1) {
                // The CPU looks around, then picks its receivers; PitchAiController throws.
                if (--phaseTimer <= 0) {
                    taker[32] = nearestPlayer(taker, activeTeam, 4)[9];
                    taker[33] = FieldState.pickForward(taker, taker[32]);
                }
            } else if (bot.flagPass || bot.flagKick) {
                mate = FieldState.primaryPassTarget(taker);
                if (mate == null) {
                    mate = FieldState.secondaryPassTarget(taker);
                }
                if (mate == null) {
                    mate = FieldState.cachedTarget(taker);
                }
                if (mate == null) {
                    mate = nearestPlayer(taker, activeTeam, 4);
                }
                err = aimError(bot, taker, metered, 600);
                kickTo(taker, mate, mate[0] + rand(err), mate[1] + rand(err), 0);
                endSetPiece();
                return;
            }
            break;

        case 6:
            if (subPhase == 16 || subPhase == 17) {
                if (human ? subPhase == 16 && --phaseTimer <= 0 : --phaseTimer < -clockFps * 3) {
                    setState(6, human && subPhase == 16 ? 17 : 18, -1, -1);
                }
            } else if (subPhase == 18 && (human ? bot.flagPass : bot.flagPass && --phaseTimer <= 0)) {
                // The user crosses to his receiver, the CPU to its mark in the box.
                mate = human ? FieldState.primaryPassTarget(taker) : FieldState.cachedTarget(taker);
                if (mate == null) {
                    mate = nearestPlayer(markPos, activeTeam, 4);
                }
                err = aimError(bot, taker, metered, 1800);
                kickTo(taker, mate, (human ? mate[0] : markPos[0]) + rand(err), (human ? mate[1] : markPos[1]) + rand(err),
                        human ? kickType : 0);
                endSetPiece();
                return;
            }
            break;

        case 8:
            if (subPhase == 12) {
                if (--phaseTimer <= 0) {
                    setState(8, 13, -1, -1);
                }
            } else if (subPhase == 15) {
                shootoutFlight();
            } else if (bot.shotRequested) {
                shootAtMark(taker, aimError(bot, taker, metered, 1400));
                endSetPiece();
                return;
            }
            break;

        case 9:
            if (subPhase == 25) {
                if (human && --phaseTimer <= 0) {
                    setState(9, aimMode == 1 ? 26 : 27, -1, -1);
                }
            } else if (subPhase != 28) {
                // PlayerSelector moves 26 and 27 on to 28.
            } else if (bot.shotRequested) {
                shootAtMark(taker, aimError(bot, taker, metered, 1400));
                endSetPiece();
                return;
            } else if (bot.flagPass) {
                mate = FieldState.primaryPassTarget(taker);
                if (mate == null) {
                    mate = nearestPlayer(taker, activeTeam, 4);
                }
                err = aimError(bot, taker, metered, 1200);
                checkOffside(mate);
                kickTo(taker, mate, mate[0] + rand(err), mate[1] + rand(err),
                        human ? kickType : FieldState.distance(taker, mate[0], mate[1]) > 6000 ? 0 : 3);
                endSetPiece();
                return;
            }
            break;

        default:
            // 14 and 17/40: a tap passes short to [32], a hold (and the CPU) kicks long to [33].
            if (bot.flagPass) {
                boolean far = bot.restartRequested;
                mate = far ? FieldState.secondaryPassTarget(taker) : FieldState.primaryPassTarget(taker);
                if (mate == null) {
                    mate = nearestPlayer(taker, activeTeam, 4);
                }
                err = aimError(bot, taker, false, far ? 1500 : 300);
                kickTo(taker, mate, mate[0] + rand(err), mate[1] + rand(err), far ? 1 : 3);
                endSetPiece();
                return;
            }
            break;
        }
        clearRequests(bots[0]);
        clearRequests(bots[1]);
    }

    // The kick is taken: play goes on (a shoot-out kick is followed to its end in 8/15).
    private static void endSetPiece() {
        clearRequests(bots[0]);
        clearRequests(bots[1]);
        if (period == 4) {
            setState(8, 15, -1, -1);
        } else {
            actionPlayer = null;
            setState(2, -1, -1, -1);
        }
    }

    // Aim error of a set-piece kick, up to far: an eighth from the meter's good zone (status 2), a third from its
    // outer zone (3), all of it off the zones; a kick without the meter goes by the taker's kick rating [38].
    private static int aimError(Bot bot, int[] taker, boolean metered, int far) {
        int status = bot.state.getStatus();
        if (!metered) {
            status = MathUtil.nextRandomPositive() % 100 < taker[38] ? 2 : 3;
        }
        return status == 2 ? far >> 3 : status == 3 ? far / 3 : far;
    }

    // A random offset in -e..e.
    private static int rand(int e) {
        return e > 0 ? MathUtil.nextRandom() % e : 0;
    }

    // The taker kicks (or throws) the ball to (x, y) for mate: kind 0-2 lofted, higher with each, 3 along the
    // ground.
    private static void kickTo(int[] taker, int[] mate, int x, int y, int kind) {
        x = MathUtil.clamp(x, 256, FieldState.WIDTH - 256);
        y = MathUtil.clamp(y, 256, FieldState.LENGTH - 256);
        int d = FieldState.distance(taker, x, y);
        int steps = MathUtil.max(d / FieldState.stepCount(d, 4), 3);
        FieldState.preparePass(FieldState.ball, mate, kind);
        FieldState.kick(taker, x, y, 0, steps, FieldState.gravity, FieldState.drag, kind == 3 ? 0x104 : 4);
        FieldState.receiver = mate;
    }

    // The taker shoots at markPos, kept inside the posts and under the bar, err units off. The keeper guesses:
    // a third of the goal at random, for a free kick two times in three the shot's line.
    private static void shootAtMark(int[] taker, int err) {
        markPos[0] = MathUtil.clamp(markPos[0], FieldState.POST_LEFT + 200, FieldState.POST_RIGHT - 200) + rand(err);
        markPos[2] = MathUtil.max(MathUtil.clamp(markPos[2], 0, 624) + rand(err >> 2), 0);
        FieldState.shoot(taker, 3, null);
        int guess = FieldState.CENTRE_X + (MathUtil.nextRandomPositive() % 3 - 1) * 1000;
        FieldState.keeperGuess = phase == 9 && MathUtil.nextRandomPositive() % 3 != 0 ? markPos[0] : guess;
    }

    // A tackle that won the ball from behind the holder (more than 96 steps off his heading) is a foul: a free
    // kick to the holder's side where it happened, a penalty in the tackler's box. A sliding tackle, or one in
    // four others, is booked.
    static boolean foul(int[] tackler, int[] holder) {
        if (matchType == 2 || phase != 2
                || MathUtil.angleDiff(FieldState.ball[11], MathUtil.angleBetween(holder, tackler)) <= 96) {
            return false;
        }
        // The match figures: the tackler's side's fouls (10).
        FieldState.counters[tackler[12]][10]++;
        restartTeam = holder[12];
        restartX = MathUtil.clamp(holder[0], 300, FieldState.WIDTH - 300);
        restartY = MathUtil.clamp(holder[1], 300, FieldState.LENGTH - 300);
        penaltyDue = inBox(tackler[12], restartX, restartY);
        cardDue = tackler[28] == 59 || MathUtil.nextRandomPositive() % 4 == 0;
        featuredPlayer = tackler;
        FieldState.loseBall();
        FieldState.resetMotion(FieldState.ball);
        FieldState.outOfPlay = true;
        messageType = 9;
        messageVariant = 0;
        messageDetail = 0;
        setState(12, -1, -1, -1);
        return true;
    }

    // The referee books p (1/5: he shows the card, which blinks on p's name): yellow, red at the second.
    private static void book(int[] p) {
        cardDue = false;
        ActionQueue.advanceCounter(p);
        p[52] = 1;
        MatchView.startEvents(0, 0, p[61] >= 2 ? RED_CARD : YELLOW_CARD);
        setState(1, 5, -1, -1);
    }

    // A player sent off leaves the pitch for the rest of the match ([52] 2: not drawn, not in play); a side keeps
    // seven players at least.
    private static void sendOff(int[] p) {
        int left = 0;
        for (int row = 0; row < 11; row++) {
            if (FieldState.players[p[12]][row][52] != 2) {
                left++;
            }
        }
        if (left <= 7) {
            return;
        }
        p[52] = 2;
        FieldState.setState(p, 0, 0, 0);
        FieldState.placeAt(p, -2000, p[1], 0);
        if (bots[p[12]].target == p) {
            bots[p[12]].setTarget(null);
        }
    }

    // The foul's restart: the penalty, or phase 3 announcing the free kick.
    private static void restartFoul() {
        if (penaltyDue) {
            penaltyDue = false;
            setState(8, 12, -1, -1);
        } else {
            setState(3, -1, -1, -1);
        }
    }

    // A pass to mate: he is caught if he stands offside now and then takes the ball.
    private static void checkOffside(int[] mate) {
        offsideReceiver = matchType != 2 && !isOnside(mate[12], mate) ? mate : null;
    }

    // The player caught offside took the pass: an indirect free kick (message variant 6) to the other side where
    // he stands.
    private static void offside() {
        int[] p = offsideReceiver;
        offsideReceiver = null;
        restartTeam = p[12] ^ 1;
        restartX = MathUtil.clamp(p[0], 300, FieldState.WIDTH - 300);
        restartY = MathUtil.clamp(p[1], 300, FieldState.LENGTH - 300);
        FieldState.loseBall();
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[2] = 0;
        FieldState.outOfPlay = true;
        messageType = 9;
        messageVariant = 6;
        messageDetail = 0;
        setState(3, -1, -1, -1);
    }

    // Each team's offside line ([t] for team t's defence): the y of its second-last player from its goal line,
    // never past halfway.
    private static void measureOffside() {
        for (int t = 0; t < 2; t++) {
            int first = FieldState.LENGTH;
            int second = FieldState.LENGTH;
            for (int row = 0; row < 11; row++) {
                int[] p = FieldState.players[t][row];
                int d = FieldState.depthOf(t, p[1]);
                if (p[52] == 2) {
                    continue;
                }
                if (d < first) {
                    second = first;
                    first = d;
                } else if (d < second) {
                    second = d;
                }
            }
            offsideLines[t] = FieldState.yAtDepth(t, MathUtil.min(second, FieldState.CENTRE_Y));
        }
    }

    // Penalties decide a drawn knockout match, or a shoot-out match (type 3): period 4, team 0 kicks first.
    static void startShootout() {
        period = 4;
        shootoutRound = 0;
        for (int t = 0; t < 2; t++) {
            FieldState.counters[t][15] = 0;
            for (int k = 0; k < 5; k++) {
                shootoutScored[t][k] = false;
            }
        }
        setState(8, 12, -1, -1);
    }

    // A shoot-out kick in flight: a goal scores; a save, the ball out, or four seconds, is a miss.
    private static void shootoutFlight() {
        FieldState.movePlayers();
        FieldState.moveBall();
        FieldState.checkPossession();
        int out = FieldState.checkOut();
        if (out != 0 || FieldState.ballHolder != null || --phaseTimer <= 0) {
            shootoutResult(out == 1);
        }
    }

    // A shoot-out kick is in: its dot in the row (which starts again every ten kicks) and the score, then the
    // next kick, or full time once one side cannot be caught: five kicks each, then sudden death by pairs.
    static void shootoutResult(boolean scored) {
        int team = shootoutRound & 1;
        if (shootoutRound % 10 == 0 && shootoutRound > 0) {
            shootoutScored = new boolean[2][5];
        }
        shootoutScored[team][(shootoutRound >> 1) % 5] = scored;
        if (scored) {
            FieldState.counters[team][15]++;
            // A shoot-out match (type 3) has no shoot-out score text: its score bar and result show the kicks.
            if (matchType == 3) {
                FieldState.counters[team][6]++;
            }
        }
        shootoutRound++;
        int home = FieldState.counters[0][15];
        int away = FieldState.counters[1][15];
        boolean over;
        if (shootoutRound <= 10) {
            over = home > away + 5 - (shootoutRound >> 1) || away > home + 5 - (shootoutRound + 1 >> 1);
        } else {
            over = (shootoutRound & 1) == 0 && home != away;
        }
        FieldState.loseBall();
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[2] = 0;
        setState(over ? 15 : 8, over ? -1 : 12, -1, -1);
    }

    // A player took the ball: his team has it, its bot controls him (a human team's keeper excepted).
    static void gainedBall(int[] p) {
        activeTeam = p[12];
        // touchType: 2 the ball at a player's feet, 1 kicked (ActionQueue.handleEvent reads it in training).
        touchType = 2;
        if (matchType == 2 && ActionQueue.choiceIndex == 1 && p[12] == 0 && ActionQueue.state == 1) {
            // The defending drill: the user's player won the ball.
            ActionQueue.conditionFlags[ActionQueue.stageBase + ActionQueue.subStage] = true;
        }
        Bot bot = bots[p[12]];
        if (bot == null) {
            return;
        }
        if (bot instanceof PitchAiController) {
            bot.setTarget(p);
            ((PitchAiController) bot).setBehaviour(p, 0);
        } else if (p[9] != 0) {
            if (proPlayer() != null) {
                // Be a Pro: the user plays his own player alone, whoever has the ball.
                p = proPlayer();
            }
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

    // The user's own player in a Be a Pro career (ActionQueue.proSlot, his slot), else null.
    static int[] proPlayer() {
        return ActionQueue.gameMode == 1 && ActionQueue.subMode == 2 && matchType != 2
                ? FieldState.players[userSide][ActionQueue.proSlot] : null;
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

    // The user's free kick may be shot at goal (the set-piece screen offers the shot).
    public static boolean isHumanTurn() {
        return phase == 9 && activeTeam == userSide && shotOn;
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

    // Picks the set-piece receiver in direction slot (0-7, slot * 32 on the 256-step circle) from the taker: the
    // nearest team-mate within 48 steps of it past the one chosen now, or the nearest there.
    public static void pickReceiverToward(int slot) {
        int[] taker = actionPlayer;
        if (taker == null) {
            return;
        }
        int[] now = FieldState.primaryPassTarget(taker);
        int from = now != null && MathUtil.angleDiff(slot << 5, MathUtil.angleBetween(taker, now)) < 48
                ? FieldState.distance(taker, now[0], now[1]) : -1;
        int best = -1;
        int first = -1;
        int bestDist = Integer.MAX_VALUE;
        int firstDist = Integer.MAX_VALUE;
        for (int row = 1; row < 11; row++) {
            int[] p = FieldState.players[taker[12]][row];
            int d = FieldState.distance(taker, p[0], p[1]);
            if (p != taker && p[52] != 2 && MathUtil.angleDiff(slot << 5, MathUtil.angleBetween(taker, p)) < 48) {
                if (d < firstDist) {
                    first = row;
                    firstDist = d;
                }
                if (d > from && p != now && d < bestDist) {
                    best = row;
                    bestDist = d;
                }
            }
        }
        if (best == -1) {
            best = first;
        }
        if (best != -1) {
            taker[32] = best;
            taker[33] = -1;
        }
    }

    // The player of team nearest ref (a player or a point), ref itself excepted; mode 4 leaves out the keeper.
    public static int[] nearestPlayer(int[] ref, int team, int mode) {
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

    // Back from the kick step: the taker's meter and requests are dropped.
    public static void clearPending() {
        bots[activeTeam].state.cancel();
        clearRequests(bots[activeTeam]);
    }

    // The taker has no receiver, or one too near for the pass meter (it needs him 768 away): he just kicks.
    public static boolean isBlocked(int[] p) {
        int[] mate = FieldState.primaryPassTarget(p);
        return mate == null || mate[36] < 3;
    }

    // A receiver the taker can reach.
    public static boolean isInRange(int[] p) {
        return p != null && actionPlayer != null && FieldState.distance(actionPlayer, p[0], p[1]) < 12800;
    }

    public static boolean isRestart() {
        return phase == 3;
    }

    // The taker changed: his receiver choice starts again.
    public static void resetSelection() {
        if (actionPlayer != null) {
            actionPlayer[32] = -1;
            actionPlayer[33] = -1;
        }
        FieldState.cacheTarget(null, null);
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

    // p of team is onside: no nearer the goal he attacks than both the ball and the other side's offside line.
    public static boolean isOnside(int team, int[] p) {
        int other = team ^ 1;
        int depth = FieldState.depthOf(other, p[1]);
        return depth >= FieldState.depthOf(other, offsideLines[other]) || depth >= FieldState.depthOf(other, FieldState.ball[1]);
    }

    // The ball is at the feet of a player of team in its own half (PlayerSelector: a tap of 0 there does not shoot).
    public static boolean isOwnedBy(int team, int[] ball) {
        return FieldState.ballHolder != null && FieldState.ballHolder[12] == team
                && FieldState.depthOf(team, ball[1]) < FieldState.CENTRE_Y;
    }

    // The player who started a shot meter no longer has the ball.
    public static boolean ownerChanged(int team, int[] owner) {
        return owner != FieldState.ballHolder;
    }

    public static boolean isPaused() {
        return false;
    }

    // Length in ms of the tackle meter against a holder whose rating is rating, at least minimum.
    public static int tackleMeterLength(int minimum, int rating) {
        return MathUtil.max(minimum, 500 + rating * 5);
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
