/**
 * Holds one player's controller state: boolean action flags, an input mask, a boosted speed with a
 * projected point, two target lists and a TimedRangeState whose percentage bands and sweeping
 * position this class computes. setTarget and applyCommand raise flags from the controlled player
 * and a kicker's receiver slots [32] and [33], while clearFlagsA and clearFlagsB reset two
 * overlapping flag groups. updateSpeed moves the projected point from an origin toward
 * GameState.actionPlayer. computeAimBounds is meant to be called once per frame: it rebuilds the
 * bands for state.mode, then advances timing and the sweep while state is active, finishing it on
 * timeout or, in mode 3, at the top of the sweep. Subclasses supply setActive, isReady, setMode
 * and onFinish.
 */
public abstract class Bot {

    // flags
    public boolean flagSpin;
    public boolean flagMove;
    public boolean flagFire;
    public boolean flagRetreat;
    public boolean flagHold;
    public boolean flagGuard;
    public boolean flagSnap;
    public boolean haltRequested;
    public boolean flagHelp;
    public boolean flagCharge;
    public boolean flagBlocked;
    public boolean flagDodge;
    public boolean flagAim;
    public boolean flagScan;
    public boolean flagLock;
    public boolean flagPass;
    public boolean flagShoot;
    public boolean flagDrive;
    public boolean flagWait;
    public boolean flagTurn;
    public boolean shotRequested;
    public boolean flagLeft;
    public boolean flagRight;
    public boolean flagKick;
    public boolean flagCross;
    public boolean flagEdge;
    public boolean flagIdle;
    public boolean flagLoose;
    public boolean flagDone;
    public boolean restartRequested;
    public boolean interrupted;
    public boolean pauseRequested;

    public int spinRate;
    public boolean boosting;
    public int speed;
    public int posX;
    public int posY;
    /**
     * Counts calls after boosting stops during which speed holds; each boosting call reloads it
     * from GameState.boostDelay.
     */
    private int boostTimer;
    public boolean enabled;
    public int[] targetsA;
    public int[] targetsB;
    public int[] pathBuf;
    public int[] lastCommanded;
    /**
     * The controlled player, changed only through setTarget; computeAimBounds reads it in modes 0
     * and 3.
     */
    protected int[] target;
    public int rangeMin;
    public int playerId;
    public int inputMask;
    public int lastInputMask;
    public TimedRangeState state;

    public Bot(final int playerId) {
        this.playerId = playerId;
        // Each Bot owns its own TimedRangeState, and computeAimBounds writes into its ranges array
        // in place.
        state = new TimedRangeState();
    }

    public void setInputMask(final int value) {
        inputMask = value;
    }

    abstract void setActive(boolean b);
    abstract boolean isReady();
    abstract void setMode(int mode);
    abstract void onFinish();

    /**
     * Clear state flags group A
     */
    public final void clearFlagsA() {
        // Only this group clears flagRetreat, flagDodge and flagSnap, while flagKick, flagDrive
        // and flagShoot survive it; neither group touches flagHelp, flagLeft, flagRight,
        // flagLoose, flagFire or the halt, restart, pause and interrupted requests.
        flagDone = false;
        flagCross = false;
        flagTurn = false;
        flagWait = false;
        flagRetreat = false;
        flagLock = false;
        flagScan = false;
        flagAim = false;
        flagDodge = false;
        flagCharge = false;
        flagEdge = false;
        flagIdle = false;
        flagBlocked = false;
        shotRequested = false;
        flagPass = false;
        flagSnap = false;
        flagGuard = false;
        flagHold = false;
        flagMove = false;
        flagSpin = false;
    }

    /**
     * Clear state flags group B
     */
    public final void clearFlagsB() {
        // Unlike clearFlagsA, this also resets flagKick, flagDrive and flagShoot, but leaves
        // flagRetreat, flagDodge and flagSnap set.
        flagEdge = false;
        flagDone = false;
        flagIdle = false;
        flagCross = false;
        flagKick = false;
        shotRequested = false;
        flagTurn = false;
        flagWait = false;
        flagDrive = false;
        flagShoot = false;
        flagPass = false;
        flagLock = false;
        flagScan = false;
        flagAim = false;
        flagBlocked = false;
        flagCharge = false;
        flagGuard = false;
        flagHold = false;
        flagMove = false;
        flagSpin = false;
    }

    public final void resetInputMasks() {
        lastInputMask = 0;
        inputMask = 0;
    }

    public final void clearTargets() {
        targetsB = null;
        targetsA = null;
    }

    /**
     * Update speed and the projected position from the current heading
     */
    public final void updateSpeed() {
        int[] origin = GameState.getOrigin();
        int[] aim = GameState.actionPlayer;

        // originMode 0 ignores the computed origin and measures from markPos instead.
        if (GameState.originMode == 0) origin = GameState.markPos;
        // The origin-to-aim distance caps speed, so the projected point never passes the aim
        // point.
        final int max = MathUtil.dist(origin, aim);
        final int heading = MathUtil.angleBetween(origin, aim);

       if (boosting) {
            // Speed climbs while boosting, then holds for boostDelay calls before dropping a step
            // per call. With speedStep 10 and boostDelay 3, one boosting call takes speed from 0
            // to 10, the next three calls keep 10, and the fourth brings it back to 0.
            speed += GameState.speedStep;
            boostTimer = GameState.boostDelay;
        }
        else if (boostTimer > 0) {
            boostTimer--;
        }
        else speed -= GameState.speedStep;

        speed = MathUtil.min(speed, max);
        speed = MathUtil.max(speed, 0);
        // The shift removes the fixed-point scale of the cos and sin results, so a cosine of 65536
        // moves x by exactly speed.
        posX = origin[0] + (MathUtil.cos(heading) * speed >> 16);
        posY = origin[1] + (MathUtil.sin(heading) * speed >> 16);
    }

    /**
     * Sets the controlled player
     */
    public final void setTarget(final int[] target) {
        // Setting the same array again does nothing, so flags survive repeated calls with the
        // current target.
        if (this.target != target) {
            // Releasing to null a target whose [28] is 13 sets that player's state through
            // FieldState.setState before the reference is dropped.
            if (target == null && this.target != null && this.target[28] == 13) {
                FieldState.setState(this.target, 0, 0, 71);
            }

            flagSnap = false;
            // flagSnap is cleared on every change, but switching to neutralTarget keeps the rest
            // of group A.
            if (target != FieldState.neutralTarget) clearFlagsA();
            this.target = target;
        }
    }

    /**
     * Applies a command and sets the matching state flags.
     * @param gesture command kind
     * @param player the player kicking; his receivers [32] and [33] are cleared depending on the chosen action
     */
    public final void applyCommand(final int gesture, final int[] player) {
        // Focus moves to the kicker even when he has no receivers.
        GameState.focus = player;
        // When both receiver slots are -1, only flagIdle or flagBlocked is set. flagDrive keeps its
        // earlier value and decides which slot is cleared below.
        if (player[32] == -1 && player[33] == -1) {
            final int team = FieldState.attackDirection(player[12]);
            if (GameState.isUserTeam(team)) flagIdle = true;
            else flagBlocked = true;
        }
        else {
            switch (gesture) {
                case 0:
                    // With a primary receiver and a targetsA list, gesture 0 becomes a cross;
                    // otherwise it is a pass.
                    if (player[32] != -1 && targetsA != null) {
                        flagKick = true;
                        flagCross = true;
                        flagDrive = false;
                        break;
                    }

                    flagPass = true;
                    flagKick = true;
                    flagDrive = false;
                    break;
                case 1:
                    flagKick = true;
                    flagShoot = true;
                    flagDrive = false;
                    break;
                case 2:
                    if (player[33] != -1) flagDrive = true;
                    break;
                case 3:
                    flagAim = true;
                    flagPass = true;
                    if (targetsB != null) flagCross = true;
                    break;
            }

            // A missing primary receiver forces drive whatever the gesture, so the clear below
            // then hits slot [32], which is already -1.
            if (player[32] == -1) flagDrive = true;
            lastCommanded = player;
        }

        // Each call clears exactly one receiver slot. With [32]=5, [33]=7 and gesture 1, flagDrive
        // becomes false and [33] is set to -1. Flags raised here are never lowered here, so
        // callers reset them with clearFlagsA or clearFlagsB.
        if (flagDrive) player[32] = -1;
        else player[33] = -1;

        // In GameState.phase 2, a pass for the user's active team is converted into a hold, except in the passing drill.
        if (flagPass && GameState.isUserTeam(FieldState.attackDirection(GameState.activeTeam)) && GameState.phase == 2
                && (GameState.matchType != 2 || ActionQueue.choiceIndex != 3)) {
            flagHold = true;
            flagPass = false;
        }
    }

    /**
     * Compute the range bounds for the current state mode and advance its timing
     */
    public final void computeAimBounds() {
        // An inactive state keeps its bands, timing and position unchanged.
        if (!state.isActive()) return;

        int value;
        int[] values = state.ranges;

        if (state.mode == 1) {
            if (GameState.ownerChanged(playerId, state.owner)) {
                state.finish();
            }

            // Horizontal offset of the ball from the centre line, in units of 256.
            value = FieldState.ball[0] > FieldState.CENTRE_X ?
                    (FieldState.ball[0] - FieldState.CENTRE_X >> 8) :
                    (FieldState.CENTRE_X - FieldState.ball[0] >> 8);

            // Distance from the ball to the nearer end of the length.
            final int depthY = FieldState.ball[1] < FieldState.CENTRE_Y ?
                    FieldState.ball[1] :
                    FieldState.LENGTH - FieldState.ball[1];
            final int width = depthY >> 8;

            value = MathUtil.atan2(value, width);
            // A ball right of centre narrows the upper band by a quarter of the angle, and a ball
            // left of centre narrows the lower band.
            final int x = FieldState.ball[0] > FieldState.CENTRE_X ? 0 : value >> 2;
            final int y = FieldState.ball[0] > FieldState.CENTRE_X ? value >> 2 : 0;
            final int dx = MathUtil.abs(FieldState.CENTRE_X - FieldState.ball[0]);
            final int distance = MathUtil.sqrt(depthY * depthY + dx * dx);
            // Extent falls with distance and is kept in 1..46. At distance 0, rating 0 and skill
            // 100: 1000000/3500 is 285, times 350/1000 is 99, halved is 49, and times 45/100 gives
            // 22.
            final int extent = MathUtil.min(
                    MathUtil.max(
                            ((1000000 / (distance + 3500) * 350 / 1000 >> 1) +
                                    (state.rating >> 1)) * 45 / 100 * GameState.skillPercent / 100, 1), 46);
            final int lowExtent = MathUtil.max(extent - x, 0);
            final int highExtent = MathUtil.max(extent - y, 0);
            // Closeness is a percentage that falls linearly to 0 at distance 15360. At 7680,
            // (7680<<8)/15360 is 128, and 128*100>>8 gives 50.
            final int closeness = (MathUtil.max(15360 - distance, 0) << 8) / 15360 * 100 >> 8;
            final int lowHalfWidth = MathUtil.max(lowExtent * closeness / 100, 1);
            final int highHalfWidth = MathUtil.max(highExtent * closeness / 100, 1);

            values[0] = 25 - lowHalfWidth;
            values[1] = 25 + lowHalfWidth;
            values[2] = 1;

            values[3] = 75 - highHalfWidth;
            values[4] = 75 + highHalfWidth;
            values[5] = 1;
        }
        else if (state.mode == 2) {
            // markPos[0] measured from POST_LEFT becomes a percentage clamped to 22..78. An offset
            // of 1363 gives 128, then 50, so the band is centred at 50.
            final int across = (GameState.markPos[0] - FieldState.POST_LEFT << 8) / 2726;
            final int clampedLow = MathUtil.max(across * 100 >> 8, 22);
            final int centre = MathUtil.min(clampedLow, 78);
            // With skill 100 and actionPlayer[38] 80, the width is 35+10=45, giving the band
            // 28..72 because 45/2 is 22.
            final int width = 35 * GameState.skillPercent / 100 + MathUtil.max(GameState.actionPlayer[38] - 50, 0) / 3;

            values[0] = centre - width / 2;
            values[1] = centre + width / 2;
            values[2] = 1;
        }
        else if (state.mode == 0) {
            if (target != null) {
                final int dx = MathUtil.abs(target[0] - FieldState.ball[0]);
                final int dy = MathUtil.abs(target[1] - FieldState.ball[1]);
                // val starts at 100 and loses 100 for every 1024 units between target and ball;
                // with a null target nothing is written, but clamping and timing still run.
                int val = 100 - 100 * MathUtil.sqrt(dx * dx + dy * dy) / 1024;

                val += (state.rating >> 2);
                if (FieldState.ballHolder != null) {
                    final int heading = MathUtil.atan2(target[0] - FieldState.ballHolder[0],
                            target[1] - FieldState.ballHolder[1]);
                    // scale down by how far the holder's facing deviates from the target direction
                    val = (val << 8) / 180
                            * (180 - MathUtil.angleDiff(FieldState.ballHolder[22], heading)) >> 8;
                }

                value = val * 74 / 100;
                // required is kept in 1..75. For 40 the bands are 10..30 (kind 2), 30..70 (kind 1)
                // and 70..90 (kind 2).
                final int required = MathUtil.min(
                        MathUtil.max(value * GameState.skillPercent / 100, 1), 75);

                // The first and last bands flank the central band, each with the same
                // width, giving a 2-1-2 layout.
                values[0] = 50 - required / 2 - required / 2;
                values[1] = 50 - required / 2;
                values[2] = 2;

                values[3] = 50 - required / 2;
                values[4] = 50 + required / 2;
                values[5] = 1;

                values[6] = 50 + required / 2;
                values[7] = 50 + required / 2 + required / 2;
                values[8] = 2;
            }
        }
        else if (state.mode == 3) {
            int[] receiver;
            // Without a receiver in [32] or [33], the method returns before any ranges or timing
            // are updated.
            if ((null == (receiver = FieldState.primaryPassTarget(target))) &&
                    null == (receiver = FieldState.secondaryPassTarget(target))) return;

            // Multiplying by 100 and dividing by 100 leaves receiver[36]<<8 unchanged. For
            // receiver[36] 40, (10240-1280)*60/19200 is 28, so range is 48, kept in 20..80.
            final int range = 20 + ((receiver[36] << 8) * 100 / 100 - 1280) * 60 / 19200;
            final int scaled = MathUtil.max(MathUtil.min(range, 80), 20);
            final int reach = (receiver[36] << 8) * 100 / 100 * GameState.skillPercent / 100;
            // These divide by reach, so a receiver[36] or skillPercent that makes reach zero would
            // throw.
            final int outerBalance = 100 * (reach - 3072) / reach;
            final int innerBalance = 100 * (reach - 1536) / reach;
            int outerLow = TimedRangeState.scaleBalance(scaled, outerBalance);
            final int innerLow = TimedRangeState.scaleBalance(scaled, innerBalance);
            int outerHigh = TimedRangeState.computeAcceleration(scaled, 486, reach);
            int innerHigh = TimedRangeState.computeAcceleration(scaled, 243, reach);

            // Gaps of at least 6 are enforced inner band first, so the outer edges are then pushed
            // out from the widened inner edges.
            if (innerHigh - innerLow < 6) {
                innerHigh = innerLow + 6;
            }

            if (innerLow - outerLow < 6) {
                outerLow = innerLow - 6;
            }

            if (outerHigh - innerHigh < 6) {
                outerHigh = innerHigh + 6;
            }

            // Clamping comes after the gap fixes, so a band at 0 or 100 can end up narrower than
            // 6.
            final int lower1 = MathUtil.max(outerLow, 0);
            final int upper1 = MathUtil.min(outerHigh, 100);
            final int lower2 = MathUtil.max(innerLow, 0);
            final int upper2 = MathUtil.min(innerHigh, 100);

            values[0] = lower1;
            values[1] = lower2;
            values[2] = 2;
            values[3] = lower2;
            values[4] = upper2;
            values[5] = 1;
            values[6] = upper2;
            values[7] = upper1;
            values[8] = 2;
        }

        // Only the first rangeCount*2 entries of ranges are clamped into 0..100.
        for (int i = 0; i < state.rangeCount << 1; i++) {
            state.ranges[i] = MathUtil.max(state.ranges[i], 0);
            state.ranges[i] = MathUtil.min(state.ranges[i], 100);
        }

        if (state.state == 1) {
            // In gameMode 4, time advances by a fixed 5 per call instead of wall-clock time, which
            // makes the timing repeatable.
            if (ActionQueue.gameMode == 4) {
                state.frameTime = 5;
                state.elapsedTime += state.frameTime;
            }
            else {
                // startTime is reset right after measuring, so each call adds only the interval
                // since the previous call.
                state.frameTime = System.currentTimeMillis() -
                        state.startTime;
                state.elapsedTime += state.frameTime;

                state.startTime = System.currentTimeMillis();
            }

            // Once the accumulated time reaches duration, the state finishes and the position is not
            // moved on this call.
            if (state.elapsedTime >= state.duration) {
                state.finish();
                return;
            }

            if (state.rising) {
                // The position sweeps between 0 and 100 in steps of 5 at frameRate 24 and 8
                // otherwise, reversing direction at each end.
                state.position += (MainCanvas.frameRate == 24) ? (5) : (8);
                if (state.position > 100) {
                    state.position = 100;
                    state.rising = !state.rising;
                    // Mode 3 finishes on reaching the top, so it makes a single upward sweep.
                    // Starting from 0 at frameRate 24, this happens on the 21st rising call, when
                    // 105 is cut back to 100.
                    if (state.mode == 3) state.finish();
                }
            }
            else {
                state.position -= (MainCanvas.frameRate == 24) ? (5) : (8);
                if (state.position < 0) {
                    state.position = 0;
                    state.rising = !state.rising;
                }
            }
        }

        // A state waiting in state 4 starts timing once the ball comes within 3840 of the owner's
        // position.
        if (state.state == 4 && state.owner != null &&
                MathUtil.dist(FieldState.ball, state.owner) <= 3840) {
            // startTime is set here so the first timed call measures from the moment the ball came
            // close.
            state.state = 1;
            state.startTime = System.currentTimeMillis();
        }
    }
}
