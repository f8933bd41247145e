/**
 * Chooses actions for a team's players. think runs for a player array p and branches on mode to
 * steer, dribble or ask shouldShoot and shouldPass for a choice. Those two methods leave the
 * choice in the decision field, which think resets to 0 and then hands to runAiState. runAiState
 * turns it into commands, an aimed kick, a FieldState.passMode change or one of the public request
 * flags. onFinish handles set pieces and restarts for the active team, keyed on GameState.phase
 * and subPhase. One timer field is loaded by setBehaviour, counted down both by think and by every
 * onFinish call, and reused by onFinish for fade timing in phase 6.
 */
public final class PitchAiController extends Bot
{

    /**
     * Does nothing; mode only changes through setBehaviour and the constructor.
     */
    public final void setMode(int mode) { }

    /**
     * Choice read by runAiState: 1 and 3 queue commands 2 then 3, 2 queues command 0, 4 starts an
     * aimed kick, 5 requests a shot with passMode 1, and 6 and 7 raise the skill and burst
     * requests; 0 does nothing.
     */
    private int decision;
    private int mode;
    /**
     * Shared countdown: setBehaviour and mode 7 load it, think decrements it in modes 1, 2, 5 and
     * 7, and onFinish decrements it on every call, so each call of either method lowers it.
     */
    private int timer;
    /**
     * These flags are raised here and never cleared in this class: through in phase 9, skill for
     * choice 6, burst for choice 7, and sprint whenever think runs mode 2.
     */
    public boolean throughRequested;
    public boolean skillRequested;
    public boolean burstRequested;
    public boolean sprintRequested;

    
    public PitchAiController(int team)
    {
        super(team);
        decision = 0;
        mode = 0;
        timer = 0;
    }

    public final boolean isReady()
    {
        return false;
    }

    //
    // Carries out a decision for the player: queues actions, starts an aimed kick or raises a request flag.
    //
    private void runAiState(int p[], int choice)
    {
        // Choices 1 and 3 behave alike. Any value outside 1..7, including the 0 that think resets
        // decision to, matches no case and does nothing.
        switch (choice)
        {
        case 1:
        case 3:
            applyCommand(2, p);
            applyCommand(3, p);
            break;

        case 2:
            applyCommand(0, p);
            break;

        case 4:
            shotRequested = true;
            // When the kicker's side is disabled, only passMode is set to 2 and no aimed kick is
            // started; shotRequested stays set.
            if (GameState.isDisabled(FieldState.attackDirection(p[12])))
            {
                FieldState.passMode = 2;
                break;
            }
            target = p;
            this.state.start(target, 2, 3000, 1, target[38]);
            computeAimBounds();
            // The wanted status is 2 by default and 1 for 10 of the 100 roll values 0..99, so
            // about one aimed kick in ten is set up to report status 1.
            int wantedStatus = 2;
            if (MathUtil.nextRandomPositive() % 100 < 10)
                wantedStatus = 1;
            // Rerolls the kick state until it reports the wanted status; close to goal the good zones
            // can cover every position, so a miss (status 1) is given up after 100 rolls.
            int rolls = 0;
            do
            {
                this.state.position = MathUtil.nextRandomPositive() % 100;
                this.state.state = 0;
            } while (GameState.bots[playerId].state.getStatus() != wantedStatus && ++rolls < 100);
            // The kick state is cancelled once its position is chosen, and passMode is cleared to
            // 0.
            this.state.cancel();
            FieldState.passMode = 0;
            break;

        case 5:
            shotRequested = true;
            // Unlike choice 4, no aimed kick is set up here. shouldShoot picks this choice when
            // the opposing slot-0 player stands more than 1300 units deep.
            FieldState.passMode = 1;
            break;

        case 6:
            skillRequested = true;
            break;

        case 7:
            burstRequested = true;
            break;
        }
    }

    //
    // Per-frame handling of set pieces and restarts while this bot's team is the active one.
    //
    public final void onFinish()
    {
        // timer is lowered before the phase and team checks, so it counts down on every call, even
        // while this bot's team is not active.
        timer--;
        // Each block below tests a different phase value (5, 8, 9, 17 or 14, and 6), so at most
        // one of them runs per call.
        if (GameState.phase == 7 || GameState.phase == 16 || GameState.phase == 2 || playerId != GameState.activeTeam)
            return;
        if (GameState.phase == 5 && GameState.subPhase == 45 && GameState.actionPlayer != null && GameState.actionPlayer[28] == 12)
        {
            if (GameState.actionPlayer[32] == -1 && GameState.actionPlayer[33] == -1)
            {
                // Adds 0..63 from the low six bits of a random value to the current 8-bit heading.
                // Left of centre the result is clamped to 128..255, otherwise to 0..128. For
                // example, a heading of 100 plus 40 gives 140 on the left and 128 on the right.
                int heading = GameState.actionPlayer[21] + (MathUtil.nextRandom() & 0x3f);
                // This masks the stored value before it is replaced; the clamped heading written
                // below is what gets applied.
                GameState.actionPlayer[21] &= 0xff;
                if (GameState.actionPlayer[0] < FieldState.CENTRE_X)
                    GameState.actionPlayer[21] = MathUtil.min(MathUtil.max(heading, 128), 255);
                else
                    GameState.actionPlayer[21] = MathUtil.min(MathUtil.max(heading, 0), 128);
                FieldState.applyHeading(GameState.actionPlayer);
            } else
            {
                // One-bit coin flip. On tails, when actionPlayer[33] is set, commands 2 and 3 are
                // queued as for choices 1 and 3. Otherwise, including whenever [33] is -1, command
                // 0 is queued as for choice 2.
                boolean heads = false;
                if ((MathUtil.nextRandom() & 1) == 0)
                    heads = true;
                if (!heads && GameState.actionPlayer[33] != -1)
                {
                    applyCommand(2, GameState.actionPlayer);
                    applyCommand(3, GameState.actionPlayer);
                } else
                {
                    applyCommand(0, GameState.actionPlayer);
                }
            }
        }
        // The tests are evaluated left to right, so phaseTimer only drops while every earlier test
        // holds. Once it reaches 64 the block repeats on every later qualifying call, since the
        // decrement keeps it at or below 64.
        if (GameState.phase == 8 && GameState.subPhase == 13 && GameState.actionPlayer != null && GameState.activeTeam == playerId && GameState.actionPlayer[28] == 12 && --GameState.phaseTimer <= 64)
        {
            // offsetX keeps the roll's sign but is pushed at least 1280 from zero. A roll of 300
            // becomes 1280, -2000 stays -2000 and 0 becomes -1280, so the mark lands 1280..2559
            // units to one side of CENTRE_X.
            int offsetX = MathUtil.nextRandom() % 2560;
            if (offsetX > 0)
                offsetX = MathUtil.max(offsetX, 1280);
            else
                offsetX = MathUtil.min(offsetX, -1280);
            GameState.steerPending = true;
            GameState.markPos[0] = FieldState.CENTRE_X + offsetX;
            // The mark's y is LENGTH or 0, depending on the attack direction of playerId.
            GameState.markPos[1] = FieldState.attackDirection(playerId) != 0 ? FieldState.LENGTH : 0;
            // The kick height is in 312..1079 when nextRandom returns a non-negative value.
            GameState.markPos[2] = 312 + MathUtil.nextRandom() % 768;
            shotRequested = true;
            // passMode 3 is set only by the set-piece shots in onFinish. Choice 5 uses 1, and
            // choice 4 uses 2 when the kicker's side is disabled.
            FieldState.passMode = 3;
        }
        if (GameState.phase == 9 && GameState.actionPlayer != null && GameState.actionPlayer[28] == 12)
        {
            if (GameState.aimMode == 0)
            {
                // Before the timer expires, markPos[1] is rewritten every frame. With the
                // non-zero kind, the receiver id is written to actionPlayer[32] instead.
                GameState.markPos[1] = FieldState.attackDirection(playerId) != 1 ? 8195740 : 100;
            } else
            {
                // The search with argument 4 is tried first; argument 0 is used only when it
                // returns null.
                int receiver[] = GameState.nearestPlayer(GameState.actionPlayer, playerId, 4);
                if (receiver == null)
                    receiver = GameState.nearestPlayer(GameState.actionPlayer, playerId, 0);
                GameState.actionPlayer[32] = receiver[9];
            }
            // phaseTimer drops only on phase 9 calls whose kick-taker is in state 12. At zero,
            // both branches call setState(9, 28, -1, -1); aimMode 0 first sets up a shot with the
            // same offset and height rolls as the phase 8 kick.
            if (--GameState.phaseTimer <= 0)
            {
                if (GameState.aimMode == 0)
                {
                    int offsetX = MathUtil.nextRandom() % 2560;
                    if (offsetX > 0)
                        offsetX = MathUtil.max(offsetX, 1280);
                    else
                        offsetX = MathUtil.min(offsetX, -1280);
                    GameState.steerPending = true;
                    GameState.markPos[0] = FieldState.CENTRE_X + offsetX;
                    GameState.markPos[1] = FieldState.attackDirection(playerId) != 1 ? 8195740 : 100;
                    GameState.markPos[2] = 312 + MathUtil.nextRandom() % 768;
                    shotRequested = true;
                    FieldState.passMode = 3;
                    GameState.setState(9, 28, -1, -1);
                } else
                {
                    // With a non-zero aimMode no mark or shot is set. Only flagPass and
                    // throughRequested are raised, after actionPlayer[32] has been filled above.
                    flagPass = true;
                    throughRequested = true;
                    GameState.setState(9, 28, -1, -1);
                }
            }
        }
        // phaseTimer is decremented before the null check, so it still runs down while actionPlayer
        // is null.
        if ((GameState.phase == 17 && GameState.subPhase == 40 || GameState.phase == 14) && --GameState.phaseTimer <= 0 && GameState.actionPlayer != null)
        {
            // Only match types 1 and 2 act, and only when actionPlayer[33] is not -1. Type 1 in
            // phase 14 resets match events first. Any other matchType does nothing here.
            if (GameState.matchType == 1)
            {
                if (GameState.actionPlayer[33] != -1)
                {
                    if (GameState.phase == 14)
                        MatchEvents.resetEvents();
                    flagPass = true;
                    restartRequested = true;
                }
            } else
            if (GameState.matchType == 2 && GameState.actionPlayer[33] != -1)
            {
                flagPass = true;
                restartRequested = true;
            }
        }
        if (GameState.phase == 6 && (GameState.subPhase == 17 || GameState.subPhase == 16 || GameState.subPhase == 18) && GameState.actionPlayer != null && GameState.actionPlayer[28] == 12 && GameState.markPos != null)
        {
            // X is 12311 plus a random multiple of 256 (nextRandom() % 20 << 8), clamped to 3840..20782.
            // For example, a roll of 5 gives 12311 + 1280 = 13591.
            GameState.markPos[0] = (MathUtil.nextRandom() % 20 << 8) + FieldState.CENTRE_X;
            GameState.markPos[0] = MathUtil.max(GameState.markPos[0], 3840);
            GameState.markPos[0] = MathUtil.min(GameState.markPos[0], 20782);
            if (FieldState.ball[1] < FieldState.CENTRE_Y)
            {
                // Y goes near the end the ball is in: 3089 plus a multiple of 256, so a roll of 3
                // gives 3089 + 768 = 3857, clamped to 512..6400. The other end starts from 28926
                // and is clamped to 25615..31503.
                GameState.markPos[1] = (MathUtil.nextRandom() % 10 << 8) + 3089;
                GameState.markPos[1] = MathUtil.min(GameState.markPos[1], 6400);
                GameState.markPos[1] = MathUtil.max(GameState.markPos[1], 512);
            } else
            {
                GameState.markPos[1] = (MathUtil.nextRandom() % 10 << 8) + 28926;
                GameState.markPos[1] = MathUtil.min(GameState.markPos[1], 31503);
                GameState.markPos[1] = MathUtil.max(GameState.markPos[1], 25615);
            }
            // A null receiver is passed on to cacheTarget unchecked. Only the pass request and
            // nextTarget need a receiver.
            int receiver[] = GameState.nearestPlayer(GameState.markPos, playerId, 0);
            FieldState.cacheTarget(GameState.actionPlayer, receiver);
            if (receiver != null)
            {
                GameState.nextTarget = receiver[9];
                flagPass = true;
            }
            // timer is shared with think, so a leftover value outside -100..100 is replaced with
            // eventInterval before it serves as the fade countdown here.
            if (timer > 100 || timer < -100)
                timer = MatchView.eventInterval;
            // Once timer reaches 0, fadeState 2 moves the set piece to subPhase 18 unless it is
            // already in 18 or 19, and fadeState 1 starts the fade. This repeats on later calls
            // until timer falls below -100 and is reset to eventInterval.
            if (timer <= 0)
                if (MatchView.fadeState == 2)
                {
                    if (GameState.subPhase != 18 && GameState.subPhase != 19)
                        GameState.setState(6, 18, -1, -1);
                } else
                if (MatchView.fadeState == 1)
                    MatchView.setFade(true);
        }
    }

    //
    // Decides whether the player has held the ball too long and should get rid of it.
    // The chosen decision is stored in decision.
    //
    private boolean shouldPass(int p[], int ballDepth)
    {
        // dx and dy measure the player from the point in slots 25 and 26; think also uses slot 25
        // as its default steering x.
        int dx = p[0] - p[25];
        int dy = p[1] - p[26];
        int distSq = dx * dx + dy * dy;
        boolean heldTooLong = false;
        // For a kicker side that isUserTeam reports true, a chaser plus pressure, or a ball deeper
        // than 30471, returns choice 3 at once, before any hold limit is checked.
        if (GameState.isUserTeam(FieldState.attackDirection(p[12])))
        {
            if (FieldState.findChaser(p) != null)
                if (isUnderPressure(p) || ballDepth > 30471)
                {
                    decision = 3;
                    return true;
                }
        }
        // Returns true without setting decision. think then passes 0 to runAiState, so nothing
        // happens on that call.
        if (p[28] == 10 && p[31] % 100 < 20)
            return true;
        switch (p[55])
        {
        default:
            // Not held too long when any of these holds: within 5120 units (0x1900000 is 5120
            // squared) and under closeHoldLimit or not the selected player; under closeHoldLimit
            // and not displaced the wrong way (dy below 0 with attack direction 1, or above 0 with
            // direction 0); or under pressureLimit.
            if (distSq <= 0x1900000 && (p[56] <= GameState.closeHoldLimit || p != FieldState.getSelected()) || (dy >= 0 || FieldState.attackDirection(playerId) != 1) && (dy <= 0 || FieldState.attackDirection(playerId) != 0) && p[56] <= GameState.closeHoldLimit || p[56] <= GameState.pressureLimit)
                break;
            heldTooLong = true;
            break;

        case 11:
        case 13:
        case 15:
        case 16:
        case 17:
            // These p[55] values use a 3840-unit radius (0xe10000 is 3840 squared) with
            // closeHoldLimit. The direction test uses forwardHoldLimit, and maxHoldLimit is the
            // last bound.
            if (distSq <= 0xe10000 && p[56] <= GameState.closeHoldLimit || (dy >= 0 || FieldState.attackDirection(playerId) != 1) && (dy <= 0 || FieldState.attackDirection(playerId) != 0) && p[56] <= GameState.forwardHoldLimit || p[56] <= GameState.maxHoldLimit)
                break;
            heldTooLong = true;
            break;

        case 2:
        case 3:
        case 4:
            // These p[55] values ignore position and only compare p[56] with backHoldLimit.
            if (p[56] > GameState.backHoldLimit)
                heldTooLong = true;
            break;
        }
        // Even when held too long, the player keeps the ball unless a defender or a chaser is
        // found.
        if (heldTooLong && (FieldState.findDefender(p) != null || FieldState.findChaser(p) != null))
        {
            if (FieldState.findChaser(p) != null)
            {
                if (GameState.isUserTeam(FieldState.attackDirection(p[12])))
                {
                    decision = 3;
                    return true;
                }
                // Against a chaser, a non-user side defaults to choice 2. For the listed p[55]
                // values, facing within 21 of the horizontal line toward CENTRE_X, plus a chaser
                // whose slot 9 is non-zero, gives a 25 in 100 chance of choice 1 instead.
                decision = 2;
                switch (p[55])
                {
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                    int angle = MathUtil.atan2Points(p[0], p[1], FieldState.CENTRE_X, p[1]);
                    boolean facingAngle = false;
                    if (MathUtil.angleDiff(angle, p[22]) < 21)
                        facingAngle = true;
                    if (facingAngle)
                    {
                        int chaser[] = FieldState.findChaser(p);
                        if (chaser != null && chaser[9] != 0 && MathUtil.nextRandomPositive() % 100 < 25)
                            decision = 1;
                    }
                    break;

                case 2:
                case 3:
                case 4:
                case 11:
                case 13:
                case 15:
                case 16:
                case 17:
                default:
                    break;
                }
            } else
            {
                decision = 2;
            }
            return true;
        } else
        {
            return false;
        }
    }

    //
    // Decides on a kick when the ball is within the player's range.
    // The chosen decision is stored in decision.
    //
    private boolean shouldShoot(int p[], int ballDepth)
    {
        // Range is 6400 when p[39] is below 60, 8960 when below 70, and 10240 otherwise. A kick is
        // weighed only when ballDepth is under both the range and 5120.
        int range = 10240;
        if (p[39] < 60)
            range = 6400;
        else
        if (p[39] < 70)
            range = 8960;
        if (ballDepth < range && ballDepth < 5120)
        {
            // In the 4122..5119 band, the opposing slot-0 player's depth is measured from the
            // attacking end. Beyond 1300 units, state 27 or 28, or a 10 in 100 roll, picks choice
            // 5.
            if (ballDepth > 4121 && ballDepth < 5401)
            {
                int keeper[] = FieldState.players[GameState.activeTeam ^ 1][0];
                int keeperDepth = 0;
                if (FieldState.attackDirection(GameState.activeTeam) == 1)
                    keeperDepth = keeper[1];
                else
                    keeperDepth = FieldState.LENGTH - keeper[1];
                if (keeperDepth > 1300 && (keeper[28] == 27 || keeper[28] == 28 || MathUtil.abs(MathUtil.nextRandom() % 100) < 10))
                {
                    decision = 5;
                    return true;
                }
            }
            // Under pressure, 10 roll values in 100 still go on when the player is not ahead.
            // Ahead means within 5670 of CENTRE_X and past the opposing slot-0 player's y in its
            // attack direction.
            int roll = MathUtil.abs(MathUtil.nextRandom() % 100);
            if (isUnderPressure(p))
            {
                int opponentKeeper[] = FieldState.players[p[12] ^ 1][0];
                boolean ahead = false;
                if (p[0] - FieldState.CENTRE_X < 5670 && p[0] - FieldState.CENTRE_X > -5670)
                    if (FieldState.attackDirection(opponentKeeper[12]) == 0)
                    {
                        if (p[1] < opponentKeeper[1])
                            ahead = true;
                    } else
                    if (p[1] > opponentKeeper[1])
                        ahead = true;
                if (!ahead && roll >= 10)
                    return false;
            }
            // Choice 4 is returned only for a playerId whose attack direction isUserTeam reports
            // false; choice 5 above has no such test.
            if (!GameState.isUserTeam(FieldState.attackDirection(playerId)))
            {
                decision = 4;
                return true;
            }
        }
        return false;
    }

    //
    // Switches the bot to a behaviour mode and sets the timer that belongs to it.
    //
    public final void setBehaviour(int p[], int mode)
    {
        this.mode = mode;
        // Modes 1, 2, 5 and 7 load timer. Any other mode, such as 0, 6 or 12, keeps the current
        // timer value.
        switch (mode)
        {
        case 1:
            timer = GameState.delayShort;
            break;

        case 2:
            // p[42] acts as a whole-number multiplier: 0 gives delayBase, 1 gives delaySpan, and 2
            // gives 2 * delaySpan - delayBase.
            timer = GameState.delayBase + (GameState.delaySpan - GameState.delayBase) * p[42];
            break;

        case 5:
            timer = GameState.delayLong;
            break;

        case 7:
            timer = GameState.delayMid;
            break;
        }
    }

    public final void setActive(boolean active)
    {
    }

    //
    // Chooses and runs the player's behaviour for the current mode.
    //
    public final void think(int p[])
    {
        // ballDepth is the ball's y for attack direction 1 and LENGTH minus it otherwise. The same
        // value feeds shouldShoot and shouldPass.
        int ballDepth = FieldState.attackDirection(p[12]) == 1 ? FieldState.ball[1] : FieldState.LENGTH - FieldState.ball[1];
        // Reset on every call, so a choice from an earlier call is never replayed.
        decision = 0;
        switch (mode)
        {
        case 1:
        case 2:
            if (mode == 2)
                sprintRequested = true;
            if (isUnderPressure(p) && findOpponent(p) != null)
            {
                // The countdown below still runs after this switch, so mode 7 starts at delayMid -
                // 1. If delayMid is 1 or less, the bot goes straight to mode 0.
                setBehaviour(p, 7);
            } else
            {
                int startDir = p[22];
                int targetX = p[25];
                // The cos result is scaled by 512/256, so the point sits about 2 units of the cosine
                // scale ahead along p[14].
                int targetY = p[1] + (512 * MathUtil.cos(p[14]) >> 8);
                // The default target keeps p[25] as x. The listed p[55] values may instead aim for
                // edge x 512 or 24110, picked by which side of CENTRE_X p[25] lies on.
                switch (p[55])
                {
                case 7:
                case 8:
                case 2:
                case 4:
                case 9:
                    if (p[0] > 6155 && p[0] < 18466)
                    {
                        // Between x 6155 and 18466, when p[14] is within 32 of p[22] or of its
                        // opposite, the target is the edge x at the player's own y. Otherwise the
                        // target is a point along p[22] at twice the sin and cos scale.
                        if (MathUtil.angleDiff(p[14], p[22]) < 32 || MathUtil.angleDiff(p[14] + 128 & 0xff, p[22]) < 32)
                        {
                            targetX = p[25] <= FieldState.CENTRE_X ? 512 : 24110;
                            targetY = p[1];
                        } else
                        {
                            targetX = p[0] + (MathUtil.cos(startDir) << 9 >> 8);
                            targetY = p[1] + (MathUtil.sin(startDir) << 9 >> 8);
                        }
                    }
                    break;

                case 15:
                case 17:
                    targetX = p[25];
                    if (p[0] < 8207 || p[0] > 16414)
                        targetX = p[25] <= FieldState.CENTRE_X ? 512 : 24110;
                    break;

                case 6:
                case 10:
                case 11:
                case 13:
                    targetX = p[25] <= FieldState.CENTRE_X ? 512 : 24110;
                    break;
                }
                // A 15-unit step along dir is tested against 0..WIDTH. Leaving that range turns
                // dir by 32, an eighth of the 256-step circle: +32 when p[14] is 0 and the step
                // goes below 0, or when p[14] is 128 and it passes WIDTH; -32 in every other case.
                int dir = MathUtil.atan2(targetX - p[0], targetY - p[1]);
                int nextX = p[0] + (MathUtil.cos(dir) * 15 >> 8);
                if (nextX < 0 || nextX > FieldState.WIDTH)
                {
                    if (p[14] != 0 || nextX >= 0)
                    {
                        if (p[14] == 128 && nextX > FieldState.WIDTH)
                            dir = dir + 32 & 0xff;
                        else
                            dir = dir - 32 & 0xff;
                    } else
                    {
                        dir = dir + 32 & 0xff;
                    }
                }
                // nextX is recomputed from the possibly turned dir before the y test. That test
                // uses CENTRE_X to pick the turn: +32 when p[14] is 0 and nextX is left of centre,
                // or 128 and right of it. The & 0xff wraps, so 10 - 32 gives 234.
                nextX = p[0] + (MathUtil.cos(dir) * 15 >> 8);
                int nextY = p[1] + (MathUtil.sin(dir) * 15 >> 8);
                if (nextY < 0 || nextY > FieldState.LENGTH)
                {
                    if (p[14] != 0 || nextX >= FieldState.CENTRE_X)
                    {
                        if (p[14] == 128 && nextX > FieldState.CENTRE_X)
                            dir = dir + 32 & 0xff;
                        else
                            dir = dir - 32 & 0xff;
                    } else
                    {
                        dir = dir + 32 & 0xff;
                    }
                }
                FieldState.setSteer(dir);
            }
            if (--timer <= 0)
                setBehaviour(p, 0);
            break;

        case 0:
            if (p[28] == 10)
            {
                // Choice 4 is run directly here, so a choice 5 left by shouldShoot is replaced by
                // the aimed kick.
                if (shouldShoot(p, ballDepth))
                    runAiState(p, 4);
                else
                if (shouldPass(p, ballDepth))
                    runAiState(p, decision);
            } else
            if (p[28] == 9)
            {
                // In state 9 the decision from shouldShoot is used as is, so choice 5 can run
                // here.
                if (shouldShoot(p, ballDepth))
                    runAiState(p, decision);
                else
                if (isUnderPressure(p) && GameState.isUserTeam(p[12] ^ 1) && MathUtil.angleDiff(p[22], p[14]) < 32)
                {
                    decision = 6;
                    runAiState(p, decision);
                } else
                if (shouldPass(p, ballDepth))
                    runAiState(p, decision);
                else
                if (isUnderPressure(p) && p[28] == 138 && p[56] > GameState.pressureLimit)
                {
                    p[56] = 0;
                    switch (p[55])
                    {
                    case 17:
                    case 13:
                    case 12:
                    case 11:
                    case 15:
                    case 16:
                        if (MathUtil.nextRandomPositive() % 3 == 1)
                            decision = 2;
                        else
                            decision = 7;
                        break;

                    default:
                        decision = 2;
                        break;
                    }
                    setBehaviour(p, 12);
                } else
                {
                    // A 1 in 25 roll sets flagTurn on GameState.bots[activeTeam].
                    if (MathUtil.nextRandomPositive() % 25 == 1)
                        GameState.bots[GameState.activeTeam].flagTurn = true;
                    boolean tackle = false;
                    if (GameState.matchType != 2)
                        switch (p[55])
                        {
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 15:
                        case 16:
                        case 17:
                            // Needs a side that isUserTeam reports false and p[79] over 10000.
                            // With tackleChance 30 and tackleBonus 20, a p[31] of 145 gives 45,
                            // inside the bonus band, so tackle is set and p[31] becomes 99. After
                            // that the first two bands pass only if a threshold exceeds 99,
                            // leaving the 10 in 100 roll.
                            if (!GameState.isUserTeam(FieldState.attackDirection(p[12])) && p[79] > 10000)
                                if (p[31] % 100 < GameState.tackleChance)
                                {
                                    if (!isUnderPressure(p))
                                        tackle = true;
                                } else
                                if (p[31] % 100 < GameState.tackleChance + GameState.tackleBonus)
                                {
                                    if (!isUnderPressure(p))
                                    {
                                        tackle = true;
                                        p[31] = 99;
                                    }
                                } else
                                if (MathUtil.nextRandomPositive() % 100 < 10 && !isUnderPressure(p))
                                {
                                    tackle = true;
                                    p[31] = 99;
                                }
                            break;
                        }
                    // tackle picks mode 2, with sprint and a timer from p[42]; otherwise mode 1
                    // with delayShort.
                    if (tackle)
                        setBehaviour(p, 2);
                    else
                        setBehaviour(p, 1);
                }
            } else
            if (p[28] == 138)
                setBehaviour(p, 6);
            break;

        case 3:
            break;

        case 4:
            if (isUnderPressure(p))
            {
                // p is replaced by the nearest opponent, and steering copies that opponent's slot
                // 35.
                p = findOpponent(p);
                FieldState.setSteer(p[35]);
            } else
            {
                setBehaviour(p, 0);
            }
            break;

        case 5:
            if (--timer <= 0)
                setBehaviour(p, 0);
            break;

        case 6:
            // Turns the player toward findTarget's result on every call and steers that way. A
            // shot is checked each call; once p[56] exceeds staleLimit, mode 12 raises a burst and
            // falls back to mode 1.
            int nearest[] = FieldState.findTarget(p);
            if (nearest != null)
            {
                p[22] = MathUtil.angleBetween(p, nearest);
                FieldState.setSteer(p[22]);
                if (shouldShoot(p, ballDepth))
                    runAiState(p, 4);
                else
                if (p[56] > GameState.staleLimit)
                    setBehaviour(p, 12);
            } else
            {
                setBehaviour(p, 0);
            }
            break;

        case 7:
            if (isUnderPressure(p))
            {
                int opponent[] = findOpponent(p);
                int facing = p[22];
                // diff is the wrapped turn from facing to the opposite of the opponent's slot 35.
                // ball[11] is set 14 steps against diff's sign: facing 10 with a positive diff
                // gives (10 - 14) & 0xff = 252.
                int diff = MathUtil.wrappedDelta(facing, opponent[35] + 128 & 0xff);
                int turnSign = diff > 0 ? 1 : -1;
                FieldState.ball[11] = (facing + turnSign * -1 * 14) & 0xff;
                // Refilled while pressure lasts, so mode 7 ends only after pressure has stopped
                // and timer has run down, with any onFinish decrements included.
                timer = GameState.delayMid;
            } else
            if (--timer <= 0)
                setBehaviour(p, 0);
            // The shot check runs on every mode 7 call, whether under pressure or not.
            if (shouldShoot(p, ballDepth))
                runAiState(p, decision);
            break;

        case 12:
            // Mode 12 lasts one call: a burst request, then mode 1.
            runAiState(p, 7);
            setBehaviour(p, 1);
            break;

        // Mode 3 and any mode without a case do nothing.
        default:
            return;
        }
    }

    private static int[] findOpponent(int p[])
    {
        // Searches the team opposite GameState.activeTeam with argument 4, whichever team p
        // belongs to.
        return GameState.nearestPlayer(p, GameState.activeTeam ^ 1, 4);
    }

    //
    // True when the holder's nearest opponent is closer than a bound that grows with the player's depth up the pitch,
    // and the opponent found for the player is not in state 14 or 72.
    //
    public static boolean isUnderPressure(int player[])
    {
        int opponent[] = findOpponent(player);
        // gap is read from GameState.opponentDistance, not computed from the opponent's position.
        int gap = GameState.opponentDistance;
        int depth = player[1];
        if (FieldState.attackDirection(player[12]) == 1)
            depth = FieldState.LENGTH - depth;
        // The bound is 1280 plus depth as a 0..256 fraction of LENGTH, times 5120/256. Depth 0
        // gives 1280, half of LENGTH gives 3840 and all of LENGTH gives 6400. The division
        // truncates first, so the bound moves in steps of 20.
        if (gap < 1280 + ((depth << 8) / FieldState.LENGTH * 5120 >> 8) && opponent[28] != 14 && opponent[28] != 72)
            return true;
        else
            return false;
    }
}
