/**
 * Turns the bitmask of held inputs into tap, double-tap, hold and release events for eleven slots,
 * acts on them against the shared match state, and chooses and steers the player this side
 * controls. setMode must run first, because it assigns the slot bits and allocates the per-slot
 * press records that onFinish reads. Each onFinish call either handles a rising 0x40 or 0x20 edge
 * and returns, or compares inputMask with lastInputMask slot by slot and feeds the resulting
 * events to applyAction. applyAction branches on GameState.phase and subPhase to change that
 * state, start or finish meters through state, pick a player with setActive and aim it with
 * steerTowardBall. Outcomes are left in public flags such as pendingPass, sceneSkipped and
 * holdPending, which this class sets but does not read.
 */
public class PlayerSelector extends Bot {

    /**
     * Static, so whichever instance last ran setMode decides the value for every instance; it
     * equals MainCanvas.frameRate / 3.
     */
    private static int holdCooldown;  // value reloaded into holdCounter

    /**
     * Indexed by slot: 0 to 7 are the direction slots in applyAction, and 8, 9 and 10 use bits 16,
     * 128 and 256 in every mapping. It stays null until setMode is given a mapping of 0, 1 or 2.
     */
    private int[] slotBits;                 // input bit assigned to each slot, set per mapping

    /**
     * Fields 0 and 1 hold the frame numbers of the last two presses, with 0 meaning empty. Field 3
     * is 0 or 1 and picks which of them the next press writes. Field 2 counts the calls the slot
     * has stayed held since its press.
     */
    private int[][] slotPresses;            // per-slot input tracking: [firstPress, secondPress, holdTicks, pressIndex]

    /**
     * Decremented on every onFinish call that gets past the 0x40 and 0x20 edge checks, and
     * reloaded in applyAction by direction events in match state 2; nothing here stops it from
     * going below zero.
     */
    public int holdCounter;                   // counts down each tick, reloaded from holdCooldown

    /**
     * Set when bit 0x40 rises in match state 13 while MainCanvas.mode is not 7; this class sets it
     * but never clears it.
     */
    public boolean replayCloseRequested;
    /**
     * Set on a rising 0x20 edge in match state 1 with subPhase 11, 2 or 1.
     */
    public boolean pendingPass;
    /**
     * Set on a rising 0x20 edge by the side in possession in states 9, 6 or 8 when none of the
     * excluded sub-phases, match types or modes applies.
     */
    public boolean pendingDribble;
    /**
     * Set by slot 8 taps, double taps and holds in the qualifying states, together with zeroing
     * GameState.phaseTimer unless subPhase is 2.
     */
    public boolean sceneSkipped;
    /**
     * Set by a slot 8 tap or double tap that gives no order. setActive then passes over the
     * current selection unless it is called with ballMode true, and clears the flag. While it is
     * set, isReady skips its test on target[30] and on states 32, 138 and 139.
     */
    public boolean selectionLocked;
    // A tap picked the assisted receiver of a pass in flight; a hold started the pass meter on the set-piece
    // taker; the last tackle came from the tackle meter (cleared by a tap's standing tackle).
    public boolean assistPicked;
    public boolean takerMeterStarted;
    public boolean meterTackle;
    /**
     * Set after a slot 8 release under state.mode 3 has applied command 3.
     */
    public boolean commandReleased;
    /**
     * Set by slot 9 in place of shotRequested when GameState.isOwnedBy credits this side with the
     * ball, and by a slot 9 hold in state 2 that does not start a meter.
     */
    public boolean holdPending;
    /**
     * Set on each slot 10 hold firing outside match state 2, and cleared by the slot 10 release.
     */
    public boolean dribbleFlag;
    /**
     * strafeFlag and lowerSteerFlag are set only by steerTowardBall for a player in state 139, and
     * nothing in this class clears them.
     */
    public boolean strafeFlag;
    public boolean lowerSteerFlag;
    /**
     * reverseFlag and backSteerFlag are set and cleared by steerTowardBall for players in states
     * 9, 138 and 10, depending on how far the wanted angle lies from ball[11].
     */
    public boolean reverseFlag;
    public boolean backSteerFlag;
    /**
     * Set by a slot 8 hold when the other side has the ball in state 2 and a player is selected.
     * onFinish clears it when that player reaches the ball holder and the tackle meter starts, and
     * any slot 8 release also clears it. While it is set, direction taps and holds do not steer.
     */
    public boolean awaitingBallRelease;

    /**
     * Picks one of three bit layouts and rebuilds the press records, so any press or hold in
     * progress is forgotten. It must run before onFinish or isSlotActive, which both read these
     * arrays.
     */
    public final void setMode(int mapping) {
        // bit layout of the eleven slots for each mapping
        switch (mapping) {
        case 0:
            // In mapping 0, slot 1 fires from bit 8192 alone, or from bits 2 and 8 together
            // through the pairing rules in isSlotActive.
            slotBits = (new int[] {8, 8192, 2, 2048, 4, 1024, 1, 4096, 16, 128, 256});
            break;

        // Any other mapping value keeps the slotBits of the previous call, but the press records
        // below are still rebuilt.
        default:
            break;

        case 1:
            slotBits = (new int[] {8, 4096, 1, 1024, 4, 2048, 2, 8192, 16, 128, 256});
            break;

        case 2:
            slotBits = (new int[] {4, 2048, 2, 8192, 8, 4096, 1, 1024, 16, 128, 256});
            break;
        }
        // Every field of a new int array starts at 0, so each slot begins with no press frame and
        // no hold count.
        slotPresses = new int[11][4];
        for (int i = 0; i < 11; i++) {
            resetSlot(i);
        }
        // Integer division, so a frameRate of 10 reloads holdCounter with 3, and a frameRate under 3
        // reloads it with 0.
        holdCooldown = MainCanvas.frameRate / 3;
        // Drops any wait for the ball holder that was left over from before the mapping change.
        awaitingBallRelease = false;
    }

    /**
     * Only passes team on to Bot; setMode still has to run before the first onFinish, because
     * slotBits and slotPresses are null until then.
     */
    public PlayerSelector(int team) {
        super(team);
    }

    /**
     * onFinish reads this mask and compares it with lastInputMask to find the presses and releases
     * of the current step.
     */
    public final void setInputMask(int mask) {
        inputMask = mask;
    }

    /**
     * Runs one step of input handling. A rising 0x40 or 0x20 edge is handled alone and returns
     * early, so on that call no slot events fire, holdCounter is not decremented and lastInputMask
     * is not copied from inputMask. Otherwise each slot is turned into events, lastInputMask is
     * updated, the aim bounds are refreshed and a pending tackle wait is checked.
     */
    @Override
    public void onFinish() {
        // Read once so that every slot in this call is timed against the same frame number.
        int currentFrame = GameState.frameTick;

        // Bit 0x40 acts on its rising edge, ahead of the per-slot handling below.
        if ((inputMask & 0x40) != 0 && (lastInputMask & 0x40) == 0) {
            // In match state 13 the edge only zeroes gameVars[1] and requests that the replay
            // close.
            if (GameState.phase == 13 && MainCanvas.mode != 7) {
                ActionQueue.gameVars[1] = 0;
                replayCloseRequested = true;
                // Zeroing inputMask and marking 0x40 in lastInputMask stop the same press from
                // counting as a rising edge on the next call. Otherwise lastInputMask is only
                // reassigned after the slot loop, and this return skips that loop.
                inputMask = 0;
                lastInputMask |= 0x40;
                return;
            }
            // In match states 7 and 16, and in 13 when MainCanvas.mode is 7, the edge is used up but
            // nothing is queued and inputMask is left as it is.
            if (GameState.phase != 13 && GameState.phase != 7 && GameState.phase != 16) {
                // Outside states 7, 13 and 16 the edge zeroes gameVars[1], sets haltRequested and
                // queues ActionQueue.defaultLevel as the next screen.
                ActionQueue.gameVars[1] = 0;
                haltRequested = true;
                ActionQueue.pendingScreen = ActionQueue.defaultLevel;
                inputMask = 0;
                lastInputMask |= 0x40;
            }
            return;
        }

        // Bit 0x20 acts on its rising edge as well.
        if ((inputMask & 0x20) != 0 && (lastInputMask & 0x20) == 0) {
            // Clearing inputMask and marking 0x20 as seen keep this press from rising again on the
            // next call, as with 0x40 above.
            inputMask = 0;
            lastInputMask |= 0x20;
            if (GameState.phase == 1 && (GameState.subPhase == 11 || GameState.subPhase == 2 || GameState.subPhase == 1)) {
                pendingPass = true;
            }
            // Only the side whose turn it is, in states 9, 6 and 8, can step back here. These
            // steps undo the slot 8 and 9 moves from 26 or 27 to 28, from 17 to 18 and from 13 to
            // 14.
            if ((GameState.phase == 9 || GameState.phase == 6 || GameState.phase == 8)
                    && GameState.activeTeam == playerId) {
                // Stepping back from 28 lands on 26 when GameState.aimMode is 1, and on 27
                // otherwise.
                if (GameState.subPhase == 28) {
                    // Each step back happens only while no meter is running; if one is running,
                    // the edge is used up and nothing changes.
                    if (!state.isActive()) {
                        GameState.clearPending();
                        GameState.setState(9, GameState.aimMode == 1 ? 26 : 27, -1, -1);
                        return;
                    }
                } else if (GameState.subPhase == 18) {
                    if (!state.isActive()) {
                        GameState.clearPending();
                        GameState.setState(6, 17, -1, -1);
                        return;
                    }
                } else if (GameState.subPhase == 14) {
                    if (!state.isActive()) {
                        GameState.clearPending();
                        GameState.setState(8, 13, -1, -1);
                        return;
                    }
                } else if (GameState.subPhase == 19 || GameState.subPhase == 29
                        || GameState.subPhase == 30 || GameState.subPhase == 15) {
                    // no action for these events
                } else if (GameState.matchType == 3
                        || GameState.matchType == 1 && GameState.period == 4
                        || GameState.aimMode != 0 && GameState.isBlocked(GameState.actionPlayer)
                        || ActionQueue.gameMode == 4) {
                    // no action in these modes
                } else {
                    // Any other sub-phase in these states requests a dribble after zeroing
                    // gameVars[1].
                    ActionQueue.gameVars[1] = 0;
                    pendingDribble = true;
                }
            }
            return;
        }

        // Main input processing: iterate over all action slots
        holdCounter--;
        // Each slot is tested against both the current and the previous mask. Active now but not
        // before is a press, held in both is a hold tick, and active before but not now is a
        // release.
        for (int slot = 0; slot < 11; slot++) {
            boolean active = isSlotActive(slot, inputMask);
            boolean wasActive = isSlotActive(slot, lastInputMask);

            if (active) {
                if (!wasActive) {
                    // Button just pressed
                    slotPresses[slot][slotPresses[slot][3]] = currentFrame;
                    slotPresses[slot][2] = 0;
                    // XOR with 1 flips field 3, so the first press writes field 0 and the second
                    // writes field 1.
                    slotPresses[slot][3] ^= 1;

                    // Double-tap detection: two rapid presses within 5 frames
                    int last = slotPresses[slot][0];
                    int prev = slotPresses[slot][1];
                    if (last != 0 && prev != 0 && MathUtil.abs(last - prev) < 5) {
                        // A double tap is followed at once by a release event, and the slot is
                        // cleared so that the first press cannot also time out as a tap.
                        applyAction(slot, 1);
                        applyAction(slot, 3);
                        resetSlot(slot);
                    }
                } else {
                    // Button held — trigger hold action after threshold frames
                    int holdThreshold = slot < 8 ? 3 : 5;
                    slotPresses[slot][2]++;
                    // Example for a direction slot pressed at frame 100 and held, if frameTick
                    // rises by one per call: the count reaches 3 at frame 103, the same call on
                    // which the tap timeout would fire. The hold is checked first, and resetSlot
                    // clears field 0, so only the hold is seen. Slots 8 to 10 behave the same way
                    // at 5.
                    if (slotPresses[slot][2] == holdThreshold) {
                        applyAction(slot, 2);
                        // resetSlot does not clear field 2; for direction slots and slot 10 it is
                        // zeroed here so the hold fires again every 3 or 5 held ticks, while slots
                        // 8 and 9 keep counting and fire only once.
                        resetSlot(slot);
                        if (slot != 8 && slot != 9) {
                            slotPresses[slot][2] = 0;
                        }
                    }
                }
            } else if (wasActive) {
                // Button released
                applyAction(slot, 3);
            }

            // Timeout: a press not followed by a second one in time counts as a tap
            int start = slotPresses[slot][0];
            // Only the first press frame is timed; a slot whose field 0 is 0 is skipped.
            int timeout = slot < 8 ? 3 : 5;
            // Example with a slot 9 press at frame 200 and a quick release: at frame 205 the gap
            // reaches 5, so a tap and then a release event fire and the slot is cleared. The
            // release seen earlier, when the button came up, had already sent its own release
            // event.
            if (start != 0 && MathUtil.abs(currentFrame - start) >= timeout) {
                applyAction(slot, 0);
                applyAction(slot, 3);
                resetSlot(slot);
            }
        }

        // Record the frame while slot 8 or 9 is held by the team in possession
        if ((isSlotActive(8, inputMask) || isSlotActive(9, inputMask))
                && playerId == GameState.activeTeam && target != null) {
            target[34] = GameState.touchFrame;
        }

        // Saved after the loop so that the next call measures its presses and releases against
        // this call's mask.
        lastInputMask = inputMask;

        if (state.isActive()) {
            // Recomputed on every call while a meter runs, after the slot events that may have
            // started or stopped it.
            computeAimBounds();
        }

        // While waiting, issue an order once the selected player is close to the ball holder
        if (awaitingBallRelease && target != null && GameState.activeTeam != playerId) {
            // ball[10] packs the holder's team in bit 0 and player index in the higher bits; a
            // value of 5 picks players[1][2].
            int[] holder = FieldState.players[FieldState.ball[10] & 1][FieldState.ball[10] >> 1];
            // This compares the squared distance: 6553600 is 2560 squared.
            if (MathUtil.distSq(target, holder) < 6553600) {
                // The wait is cleared before the meter starts, so this fires once per slot 8 hold.
                awaitingBallRelease = false;
                // The meter length comes from GameState.tackleMeterLength using the holder's field
                // 42, and target[46] is passed as the last argument; computeAimBounds then runs
                // for the new meter.
                state.start(target, 3,
                        GameState.tackleMeterLength(0, holder[42]), 0, target[46]);
                computeAimBounds();
            }
        }

        // Drop the selection when the player is in state 71
        if (target != null && target[28] == 71) {
            target = null;
        }
    }

    // -------------------------------------------------------------------------
    // Key slot helpers
    // -------------------------------------------------------------------------

    private void resetSlot(int slot) {
        // 0 marks an empty press frame, so a press recorded while frameTick is 0 never pairs into
        // a double tap and never times out.
        slotPresses[slot][0] = 0;  // first press frame
        slotPresses[slot][1] = 0;  // second press frame
        slotPresses[slot][3] = 0;  // index of the next press slot
    }

    /**
     * Tests one slot against a mask: the slot's own bit must be set, and the fixed pairing rules
     * below can then switch the result.
     */
    private boolean isSlotActive(int slot, int mask) {
        int bit = slotBits[slot];
        boolean active = (mask & bit) == bit;

        // Holding two neighbouring even slots, such as 0 and 2, makes the odd slot between them
        // active and turns both even slots off, so the combined press reads as that odd slot
        // alone. Slots 8 to 10 depend only on their own bit.
        switch (slot) {
        case 0: // not active while slot 6 or slot 2 is held
        case 4:
            if ((mask & (slotBits[6] | slotBits[2])) != 0) active = false;
            break;

        case 1: // also active when slots 2 and 0 are held together
            if ((mask & slotBits[2]) != 0 && (mask & slotBits[0]) != 0) active = true;
            break;

        case 2: // not active while slot 4 or slot 0 is held
        case 6:
            if ((mask & (slotBits[4] | slotBits[0])) != 0) active = false;
            break;

        case 3: // also active when slots 2 and 4 are held together
            if ((mask & slotBits[2]) != 0 && (mask & slotBits[4]) != 0) active = true;
            break;

        case 5: // also active when slots 6 and 4 are held together
            if ((mask & slotBits[6]) != 0 && (mask & slotBits[4]) != 0) active = true;
            break;

        case 7: // also active when slots 6 and 0 are held together
            if ((mask & slotBits[6]) != 0 && (mask & slotBits[0]) != 0) active = true;
            break;
        }
        return active;
    }

    /**
     * Acts on one event for a slot: action 0 is a tap, 1 a double tap, 2 a hold and 3 a release.
     * The result depends on the slot, GameState.phase and subPhase, which side has the ball, and
     * the meter in state. In match type 2 the same event is also passed to ActionQueue.handleEvent
     * afterwards.
     */
    protected final void applyAction(int slot, int action) {
        // Read once, before any change this call makes, and used by the slot 9 branches.
        boolean paused = GameState.isPaused();

        switch (slot) {

        // Slots 0-7: directions
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            // In match state 2, a direction tap or double tap while target[23] is nonzero,
            // or any direction hold, reloads holdCounter with holdCooldown.
            if (target != null && action != 3 && GameState.phase == 2
                    && (target[23] != 0 || action == 2)) {
                holdCounter = holdCooldown;
            }

            switch (action) {
            case 0: // Tap
                // In sub-phases 9/26, 6/17 and 5/45, the side in possession hands the slot to
                // GameState.pickReceiverToward; taps, double taps and holds all do this.
                if (((GameState.phase == 9 && GameState.subPhase == 26)
                        || (GameState.phase == 6 && GameState.subPhase == 17)
                        || (GameState.phase == 5 && GameState.subPhase == 45))
                        && GameState.activeTeam == playerId) {
                    GameState.pickReceiverToward(slot);
                } else if (((GameState.phase == 9 && GameState.subPhase == 27)
                        || (GameState.phase == 8 && GameState.subPhase == 13))
                        && GameState.activeTeam == playerId) {
                    // In 9/27 and 8/13 the slot moves markPos. The x step is mirrored when
                    // markPos[1] is at or past FieldState.CENTRE_Y, so the same slot shifts the
                    // mark the other way on that half.
                    if (GameState.markPos[1] < FieldState.CENTRE_Y) {
                        // A tap moves half a step, and >> 1 rounds down, so a stepX of 10 moves 5
                        // and a stepX of -5 moves -3.
                        GameState.markPos[0] -= GameState.stepX[slot] >> 1;
                    } else {
                        GameState.markPos[0] += GameState.stepX[slot] >> 1;
                    }
                    GameState.markPos[2] += GameState.stepY[slot] >> 1;
                    // x is then kept between POST_LEFT and POST_RIGHT, and markPos[2] between 0
                    // and 624, whatever the step size.
                    GameState.markPos[0] = MathUtil.max(GameState.markPos[0], FieldState.POST_LEFT);
                    GameState.markPos[0] = MathUtil.min(GameState.markPos[0], FieldState.POST_RIGHT);
                    GameState.markPos[2] = MathUtil.max(GameState.markPos[2], 0);
                    GameState.markPos[2] = MathUtil.min(GameState.markPos[2], 624);
                }
                // Steering needs a selected player, no pending wait for the ball holder, and
                // either no meter running or a meter whose mode is not 0.
                if (target != null && !awaitingBallRelease
                        && (!state.isActive() || state.mode != 0)) {
                    // Slot 3 gives 96 and slot 7 gives 224.
                    int direction = slot << 5; // guide command encodes direction as slot*32
                    steerTowardBall(direction, action);
                }
                switch (slot) {
                // Slots 0 and 4 also feed the replay controls.
                case 0:  MatchView.replayFwdHeld = true;  break;
                case 4:  MatchView.replayBackHeld = true; break;
                default: break;
                }
                break;

            case 1: // Double tap
                // Same receiver pick as the tap; a double tap never steers.
                if (((GameState.phase == 9 && GameState.subPhase == 26)
                        || (GameState.phase == 6 && GameState.subPhase == 17)
                        || (GameState.phase == 5 && GameState.subPhase == 45))
                        && GameState.activeTeam == playerId) {
                    GameState.pickReceiverToward(slot);
                }
                if (((GameState.phase == 8 && GameState.subPhase == 13)
                        || (GameState.phase == 9 && GameState.subPhase == 27))
                        && GameState.activeTeam == playerId) {
                    // A double tap moves the mark a full step, twice as far as a tap or hold, with
                    // the same mirroring and clamps.
                    if (GameState.markPos[1] < FieldState.CENTRE_Y) {
                        GameState.markPos[0] -= GameState.stepX[slot];
                    } else {
                        GameState.markPos[0] += GameState.stepX[slot];
                    }
                    GameState.markPos[2] += GameState.stepY[slot];
                    GameState.markPos[0] = MathUtil.max(GameState.markPos[0], FieldState.POST_LEFT);
                    GameState.markPos[0] = MathUtil.min(GameState.markPos[0], FieldState.POST_RIGHT);
                    GameState.markPos[2] = MathUtil.max(GameState.markPos[2], 0);
                    GameState.markPos[2] = MathUtil.min(GameState.markPos[2], 624);
                }
                switch (slot) {
                case 0:  MatchView.replayFwdHeld = true;  break;
                case 4:  MatchView.replayBackHeld = true; break;
                default: break;
                }
                break;

            case 2: // Hold
                // flagEdge is set by holding slot 10 and cleared by any direction release,
                // so while slot 10 is held a direction hold does not steer.
                if (target != null && !flagEdge
                        && !awaitingBallRelease && (!state.isActive() || state.mode != 0)) {
                    int direction = slot << 5;
                    steerTowardBall(direction, action);
                }
                // A hold moves the mark half a step, like a tap. Direction holds refire every 3
                // held calls, so the mark keeps moving while the slot stays held.
                if (((GameState.phase == 9 && GameState.subPhase == 27)
                        || (GameState.phase == 8 && GameState.subPhase == 13))
                        && GameState.activeTeam == playerId) {
                    if (GameState.markPos[1] < FieldState.CENTRE_Y) {
                        GameState.markPos[0] -= GameState.stepX[slot] >> 1;
                    } else {
                        GameState.markPos[0] += GameState.stepX[slot] >> 1;
                    }
                    GameState.markPos[2] += GameState.stepY[slot] >> 1;
                    GameState.markPos[0] = MathUtil.max(GameState.markPos[0], FieldState.POST_LEFT);
                    GameState.markPos[0] = MathUtil.min(GameState.markPos[0], FieldState.POST_RIGHT);
                    GameState.markPos[2] = MathUtil.max(GameState.markPos[2], 0);
                    GameState.markPos[2] = MathUtil.min(GameState.markPos[2], 624);
                }
                if (((GameState.phase == 9 && GameState.subPhase == 26)
                        || (GameState.phase == 6 && GameState.subPhase == 17)
                        || (GameState.phase == 5 && GameState.subPhase == 45))
                        && GameState.activeTeam == playerId) {
                    GameState.pickReceiverToward(slot);
                }
                switch (slot) {
                // A tap or double tap sets replayFwdHeld and replayBackHeld, but a hold sets
                // replayNextHeld and replayRewindHeld, and release clears only those two.
                case 0:  MatchView.replayNextHeld = true; break;
                case 4:  MatchView.replayRewindHeld = true; break;
                default: break;
                }
                break;

            case 3: // Release
                switch (slot) {
                case 0: MatchView.replayNextHeld = false; break;
                case 4: MatchView.replayRewindHeld = false; break;
                default: break;
                }
                flagEdge = false;
                break;

            default: break;
            }
            break;

        // Slot 8
        case 8:
            // Slot 8 handles scene skips, passing and set-piece steps for the side in possession,
            // and the tackle wait and tackle meter for the side without the ball.
            switch (action) {
            case 0: // Tap
                // A tap skips a scene only while MatchView.fadeState is 2 and the state is one of
                // those listed.
                if ((MatchView.fadeState == 2)
                        && (GameState.phase == 12 || GameState.phase == 3
                            || GameState.phase == 9 || GameState.phase == 17
                            || GameState.phase == 6
                            || (GameState.phase == 8 && GameState.subPhase == 12)
                            || (GameState.phase == 1 && (GameState.subPhase == 11
                                || GameState.subPhase == 1 || GameState.subPhase == 2
                                || GameState.subPhase == 3 || GameState.subPhase == 4
                                || GameState.subPhase == 8 || GameState.subPhase == 9))
                            || GameState.phase == 18)) {
                    // phaseTimer is kept when subPhase is 2 and zeroed for every other
                    // qualifying event.
                    if (GameState.subPhase != 2) GameState.phaseTimer = 0;
                    sceneSkipped = true;
                }
                // In player states 153, 192, 163, 164 and 165 the tap only sets flagPass and
                // skips the command logic below.
                if (target != null
                        && (target[28] == 153 || target[28] == 192
                            || target[28] == 163 || target[28] == 164
                            || target[28] == 165)) {
                    // For a player in one of these five states, setting flagPass is all this slot
                    // does.
                    flagPass = true;
                } else if (GameState.isPaused() && GameState.phase == 2
                        || GameState.activeTeam != playerId
                        || (GameState.phase == 2 && target == null)) {
                    // Paused in state 2, the other side in possession, or no selected player in
                    // state 2: the tap gives no order and marks the selection as locked for the
                    // next setActive.
                    selectionLocked = true;
                } else if (GameState.matchType != 2 || ActionQueue.choiceIndex != 2) {
                    // Reached unless match type is 2 and ActionQueue.choiceIndex is 2 together.
                    if (GameState.phase == 2) {
                        // Command 0 is applied only while bit 0x10 of ball[6] is clear. When bit 4
                        // is set, a receiver is first picked into target[32], and assistPicked
                        // records this.
                        if (target != null && (FieldState.ball[6] & 0x10) == 0) {
                            if ((FieldState.ball[6] & 4) != 0) {
                                target[32] = FieldState.pickAssist(target, playerId);
                                assistPicked = true;
                            }
                            applyCommand(0, target);
                            if (flagPass || flagKick) {
                                // Whichever of flagPass and flagKick is set after applyCommand
                                // picks the animation, and flagPass wins with 3 over 2.
                                FieldState.setAnim(target, flagPass ? 3 : 2);
                            }
                        }
                    } else if (GameState.phase == 5 && GameState.subPhase == 45) {
                        // The receiver is found and cached only on the first tap; later taps
                        // reuse the cached one.
                        if (FieldState.cachedTarget(GameState.actionPlayer) == null) {
                            FieldState.cacheTarget(GameState.actionPlayer, GameState.nearestPlayer(GameState.actionPlayer, playerId, 0));
                        }
                        flagPass = true;
                    } else if ((GameState.phase == 17 && GameState.subPhase == 40)
                            || GameState.phase == 14) {
                        if (GameState.actionPlayer != null && GameState.actionPlayer[28] == 12
                                && GameState.actionPlayer[32] != -1) {
                            // With a taker in state 12 whose field 32 is not -1, the tap sets
                            // field 33 to -1 and resets match events before flagging the pass.
                            GameState.actionPlayer[33] = -1;
                            MatchEvents.resetEvents();
                            flagPass = true;
                        }
                    } else if (GameState.phase == 9 || GameState.phase == 6) {
                        if (GameState.subPhase == 26 || GameState.subPhase == 27
                                || GameState.subPhase == 17) {
                            if (GameState.subPhase == 26 || GameState.subPhase == 27) {
                                // From 26 or 27 the tap moves state 9 to 28, and from 17 it moves
                                // state 6 to 18; the 0x20 edge in onFinish moves them back.
                                GameState.setState(9, 28, -1, -1);
                            } else {
                                GameState.setState(6, 18, -1, -1);
                            }
                        } else if ((GameState.subPhase == 28 || GameState.subPhase == 18)
                                && GameState.isBlocked(GameState.actionPlayer)) {
                            // Once in 28 or 18, a tap only flags a pass, and only when the taker
                            // is blocked.
                            flagPass = true;
                        }
                    } else if (GameState.phase == 8 && GameState.actionPlayer != null
                            && GameState.actionPlayer[28] == 12 && GameState.subPhase == 13) {
                        // A slot 8 hold and a slot 9 tap take the same step from 8/13 to 8/14.
                        GameState.setState(8, 14, 2, -1);
                    }
                }
                break;

            case 1: // Double tap
                // && binds tighter than ||, so only states 12, 3, 9 and 17 need fadeState 2 here.
                // Unlike the tap, the state-1 sub-phases, state 18, 6/16 and 8/12 skip the scene
                // whatever fadeState is.
                if ((MatchView.fadeState == 2)
                        && (GameState.phase == 12 || GameState.phase == 3
                            || GameState.phase == 9 || GameState.phase == 17)
                        || (GameState.phase == 1 && (GameState.subPhase == 11
                            || GameState.subPhase == 1 || GameState.subPhase == 2
                            || GameState.subPhase == 3 || GameState.subPhase == 4
                            || GameState.subPhase == 8 || GameState.subPhase == 9))
                        || GameState.phase == 18
                        || GameState.phase == 6 && GameState.subPhase == 16
                        || GameState.phase == 8 && GameState.subPhase == 12) {
                    if (GameState.subPhase != 2) GameState.phaseTimer = 0;
                    sceneSkipped = true;
                }
                if (target != null) {
                    // A double tap sends command 1 only for the side in possession in state 2 with
                    // bit 0x10 of ball[6] clear; flagShoot then wins with animation 3 over
                    // flagKick's 2.
                    if (target[28] == 153 || target[28] == 192
                            || target[28] == 163 || target[28] == 164
                            || target[28] == 165) {
                        flagPass = true;
                    } else if (GameState.activeTeam != playerId) {
                        selectionLocked = true;
                    } else if (GameState.phase == 2
                            && (FieldState.ball[6] & 0x10) == 0) {
                        applyCommand(1, target);
                        if (flagShoot || flagKick) {
                            FieldState.setAnim(target, flagShoot ? 3 : 2);
                        }
                    }
                }
                break;

            case 2: // Hold
                // Same scene-skip test as the double tap.
                if ((MatchView.fadeState == 2)
                        && (GameState.phase == 12 || GameState.phase == 3
                            || GameState.phase == 9 || GameState.phase == 17)
                        || (GameState.phase == 1 && (GameState.subPhase == 11
                            || GameState.subPhase == 1 || GameState.subPhase == 2
                            || GameState.subPhase == 3 || GameState.subPhase == 4
                            || GameState.subPhase == 8 || GameState.subPhase == 9))
                        || GameState.phase == 18
                        || GameState.phase == 6 && GameState.subPhase == 16
                        || GameState.phase == 8 && GameState.subPhase == 12) {
                    if (GameState.subPhase != 2) GameState.phaseTimer = 0;
                    sceneSkipped = true;
                }
                if (target != null
                        && (target[28] == 153 || target[28] == 192
                            || target[28] == 163 || target[28] == 164
                            || target[28] == 165)) {
                    flagPass = true;
                } else if (GameState.activeTeam == playerId) {
                    // State 8 with no taker, or with a taker in state 12, is handled only here;
                    // with a taker and sub-phase 13 it steps to 8/14.
                    if (GameState.phase == 8
                            && (GameState.actionPlayer == null || GameState.actionPlayer[28] == 12)) {
                        if (GameState.actionPlayer != null && GameState.subPhase == 13) {
                            GameState.setState(8, 14, 2, -1);
                        }
                    } else if (GameState.phase != 5) {
                        // Never reached in state 5.
                        if ((GameState.phase == 17 && GameState.subPhase == 40)
                                || GameState.phase == 14) {
                            // Unlike the tap, this tests field 33 rather than field 32, and it
                            // also sets restartRequested.
                            if (GameState.actionPlayer != null && GameState.actionPlayer[28] == 12
                                    && GameState.actionPlayer[33] != -1) {
                                MatchEvents.resetEvents();
                                flagPass = true;
                                restartRequested = true;
                            }
                        } else if ((GameState.phase == 6 && GameState.subPhase == 18)
                                || (GameState.phase == 9 && GameState.subPhase == 28)) {
                            // In 6/18 and 9/28 the hold acts only with aimMode 1 and an unblocked
                            // taker. It applies command 2 to the taker and starts a meter of
                            // length 9999999 on it, which a later slot 8 release handles.
                            if (GameState.aimMode == 1
                                    && !GameState.isBlocked(GameState.actionPlayer)
                                    && GameState.actionPlayer != null) {
                                // flagDrive is cleared first, so that afterwards it reflects only
                                // what applyCommand set.
                                flagDrive = false;
                                applyCommand(2, GameState.actionPlayer);
                                takerMeterStarted = true;
                                state.start(GameState.actionPlayer, 3, 9999999, 3, 0);
                                computeAimBounds();
                            }
                        } else if (GameState.phase != 6 && GameState.phase != 9) {
                            // Reached in states other than 5, 6 and 9 that the tests above did not
                            // take; the selected player gets command 2 only while bit 0x10 of
                            // ball[6] is clear.
                            if (target != null && (FieldState.ball[6] & 0x10) == 0) {
                                flagDrive = false;
                                applyCommand(2, target);
                                // If applyCommand leaves flagDrive false and target[32]
                                // is 0, or a throw is pending, the focus is cleared and no order
                                // is issued.
                                if (flagIdle || (!flagDrive && target[32] == 0)) {
                                    GameState.focus = null;
                                } else {
                                    // Otherwise a meter starts on the selected player with the
                                    // same arguments as the set-piece meter above.
                                    state.start(target, 3, 9999999, 3, 0);
                                    computeAimBounds();
                                }
                            }
                        } else if (GameState.subPhase == 26 || GameState.subPhase == 27
                                || GameState.subPhase == 17) {
                            if (GameState.subPhase == 26 || GameState.subPhase == 27) {
                                GameState.setState(9, 28, -1, -1);
                            } else {
                                GameState.setState(6, 18, -1, -1);
                            }
                        }
                    }
                }
                // For the side without the ball in state 2, a hold picks a player with
                // setActive(true), which ignores the selection lock, and then waits for that
                // player to reach the ball holder.
                if (GameState.activeTeam != playerId && GameState.phase == 2) {
                    setActive(true);
                    if (target != null) {
                        // The marker bits are only added while target[23] is under 256.
                        if (target[23] < 256) {
                            target[6] |= 0x8000;
                            target[17] |= 0x200;
                        }
                        awaitingBallRelease = true;
                    }
                }
                break;

            case 3: // Release
                // A release acts only while a meter is running; with no selected player the meter
                // is finished rather than cancelled.
                if (state.isActive()) {
                    if (target != null) {
                        // state.mode 0 and 3 are the only release cases acted on; any other value
                        // leaves the held state as it is.
                        if (state.mode == 0) {
                            // Mode 0 turns into a tackle only while the other side has the ball,
                            // and meterTackle marks it as coming from the meter.
                            if (GameState.activeTeam != playerId) {
                                state.cancel();
                                // A target[36] of 2 or less enters state 59 with the 0x20
                                // flag set; anything higher enters state 91.
                                if (target[36] <= 2) {
                                    meterTackle = true;
                                    FieldState.setState(target, 0, 0, 59);
                                    target[6] |= 0x20;
                                } else {
                                    meterTackle = true;
                                    FieldState.setState(target, 0, 0, 91);
                                }
                            }
                        } else if (state.mode == 3) {
                            state.cancel();
                            if ((GameState.phase == 6 && GameState.subPhase == 18)
                                    || (GameState.phase == 9 && GameState.subPhase == 28)) {
                                // During the states-6/18 and 9/28 set pieces the command goes to
                                // actionPlayer, not the selected player.
                                applyCommand(3, GameState.actionPlayer);
                            } else {
                                applyCommand(3, target);
                            }
                            // The animation is set on the selected player even when the command
                            // went to actionPlayer.
                            if (flagPass || flagKick) {
                                FieldState.setAnim(target, flagPass ? 3 : 2);
                            }
                            commandReleased = true;
                        }
                    } else {
                        state.finish();
                    }
                }
                // Any slot 8 release ends the wait for the ball holder, whether or not the tackle
                // meter has started.
                if (awaitingBallRelease) {
                    awaitingBallRelease = false;
                }
                break;

            default: break;
            }
            break;

        // Slot 9
        case 9:
            // Slot 9 handles shots and the standing tackle; for the side without the ball its tap,
            // double tap and hold act only while the game is not paused.
            switch (action) {
            case 0: // Tap
                // On a tap by the side in possession, a taker in state 12 in 8/13 steps to 8/14,
                // as slot 8 does.
                if (GameState.phase == 8 && GameState.actionPlayer != null
                        && GameState.actionPlayer[28] == 12 && GameState.activeTeam == playerId) {
                    if (GameState.subPhase == 13) {
                        GameState.setState(8, 14, 2, -1);
                    }
                } else if (target != null && GameState.phase != 13) {
                    if (GameState.activeTeam != playerId && !paused) {
                        // A tap by the side without the ball starts the standing tackle, state 91,
                        // in state 2 and clears meterTackle, unless the player is already in state
                        // 91.
                        if (GameState.phase == 2 && target[28] != 91) {
                            meterTackle = false;
                            FieldState.setState(target, 0, 0, 91);
                        }
                    } else if ((FieldState.ball[6] & 8) != 0) {
                        // With bit 8 of ball[6] set, the tap requests a shot in passMode 2 before
                        // any ownership test.
                        shotRequested = true;
                        FieldState.passMode = 2;
                    } else if (GameState.matchType != 2 || ActionQueue.choiceIndex != 5) {
                        // Match type 2 with choiceIndex 5 stops the tap. Otherwise, if
                        // GameState.isOwnedBy does not credit this side with the ball, a shot is
                        // requested in passMode 2 with animation 0; if it does, holdPending is set
                        // with animation 1.
                        if (!GameState.isOwnedBy(playerId, FieldState.ball)) {
                            shotRequested = true;
                            FieldState.passMode = 2;
                            FieldState.setAnim(target, 0);
                        } else {
                            holdPending = true;
                            FieldState.setAnim(target, 1);
                        }
                    }
                }
                break;

            case 1: // Double tap
                // Like the tap, but the tackle leaves meterTackle as it was. With bit 8 set,
                // ownership chooses between a shot and holdPending; without it, a shot needs state
                // 2 and uses passMode 1.
                if (target != null) {
                    if (GameState.activeTeam != playerId && !paused) {
                        if (GameState.phase == 2 && target != null
                                && target[28] != 91) {
                            FieldState.setState(target, 0, 0, 91);
                        }
                    } else if ((FieldState.ball[6] & 8) != 0) {
                        if (!GameState.isOwnedBy(playerId, FieldState.ball)) {
                            shotRequested = true;
                        } else {
                            holdPending = true;
                        }
                    } else if (!GameState.isOwnedBy(playerId, FieldState.ball)) {
                        if (GameState.phase == 2) {
                            shotRequested = true;
                            FieldState.passMode = 1;
                            FieldState.setAnim(target, 0);
                        }
                    } else {
                        holdPending = true;
                    }
                }
                break;

            case 2: // Hold
                // A hold by the side without the ball does nothing while the game is not paused.
                if (GameState.activeTeam != playerId && !paused) {
                    break;
                }
                // In match type 3, or in type 1 during period 4, the selection is dropped, so a
                // hold in state 2 then only clears target again.
                if (GameState.matchType == 3
                        || GameState.matchType == 1 && GameState.period == 4) {
                    target = null;
                }
                if (GameState.phase == 2) {
                    if (target != null) {
                        // When FieldState.isLocked() is true, a shot is requested straight away
                        // and no meter starts.
                        if (FieldState.isLocked()) {
                            shotRequested = true;
                            break;
                        }
                        // Ownership is checked for the active side, or for the other side when
                        // FieldState.attackDirection gives 0 for the active side.
                        int checkTeam = GameState.activeTeam;
                        if (FieldState.attackDirection(GameState.activeTeam) == 0) {
                            checkTeam = GameState.activeTeam ^ 1;
                        }
                        // A meter of length 3000 starts in passMode 0 only when that side does not
                        // own the ball and the match type is 1 or 2, and target[38] is passed as
                        // its last argument.
                        if (!GameState.isOwnedBy(checkTeam, FieldState.ball)
                                && (GameState.matchType == 1 || GameState.matchType == 2)) {
                            FieldState.passMode = 0;
                            state.start(target, 2, 3000, 1, target[38]);
                            computeAimBounds();
                        } else {
                            holdPending = true;
                            FieldState.setAnim(target, 1);
                        }
                    } else {
                        target = null;
                    }
                } else if (GameState.actionPlayer != null && GameState.activeTeam == playerId) {
                    // Outside state 2 the hold works on actionPlayer for the side in possession:
                    // 8/14 with a taker in state 12 gives a meter of length 9999999, and 9/28 with
                    // aimMode 0 gives one of length 3000, both in passMode 3.
                    if (GameState.phase == 8 && GameState.actionPlayer[28] == 12) {
                        if (GameState.subPhase == 14) {
                            FieldState.passMode = 3;
                            state.start(GameState.actionPlayer, 1, 9999999, 2, 0);
                            computeAimBounds();
                        }
                    } else if (GameState.phase == 9 && GameState.subPhase == 28
                            && GameState.actionPlayer[28] == 12
                            && GameState.aimMode == 0) {
                        FieldState.passMode = 3;
                        state.start(GameState.actionPlayer, 1, 3000, 2, 0);
                        computeAimBounds();
                    }
                }
                break;

            case 3: // Release
                // A release acts only on a running meter: it cancels the meter and, for the side
                // in possession or while paused, requests the shot.
                if (state.isActive()) {
                    state.cancel();
                    if (GameState.activeTeam == playerId || paused) {
                        shotRequested = true;
                        // This call is made even when target is null.
                        FieldState.setAnim(target, 0);
                    }
                }
                break;

            default: break;
            }
            break;

        // Slot 10
        case 10:
            // Slot 10 reacts only to hold and release; its taps and double taps do nothing.
            switch (action) {
            case 2: // Hold
                if (GameState.phase == 2) {
                    // flagEdge stays set across refires and keeps direction holds from steering
                    // until slot 10 or a direction slot is released.
                    flagEdge = true;
                    if (target != null && (target[17] & 0x200) == 0) {
                        // target[78] goes up once per hold firing, which happens every 5
                        // held ticks on slot 10, but not while bit 0x200 of target[17] is
                        // set.
                        target[78]++;
                    }
                } else {
                    dribbleFlag = true;
                }
                break;

            case 3: // Release
                flagEdge = false;
                dribbleFlag = false;
                break;

            default: break;
            }
            break;

        default: break;
        }

        // In play mode 2 the action is also forwarded to the action queue
        if (GameState.matchType == 2) {
            // Forwarded after the local handling, for every slot and action, including those that
            // nothing above acts on.
            ActionQueue.handleEvent(slot, action, this);
        }
    }

    /**
     * Chooses which of players 1 to 10 of this side becomes target, by measuring each one's
     * distance and direction from the ball, sorting them into zones and taking the best by a fixed
     * priority; index 0 is never considered. With ballMode true, the current selection can be
     * chosen again even while selectionLocked is set.
     */
    public final void setActive(boolean ballMode) {
        int[] ahead = {1000, -1}; // closest player in the ball's path (distance < 25, angle < 32)
        int[] close = {1000, -1}; // closest player in the tight zone (distance < 12)
        int[] near = {1000, -1}; // closest player in the wider zone (distance < 25)
        int[] nearest = {1000, -1}; // closest player overall

        int ballDir;
        // With a live trajectory the ball heading comes from ball[3] and ball[4] through atan2;
        // otherwise it comes from ball[11].
        if (Trajectory.isLive()) {
            ballDir = MathUtil.atan2(FieldState.ball[3], FieldState.ball[4]);
        } else {
            ballDir = FieldState.ball[11];
        }

        for (int k = 1; k < 11; k++) {
            int[] other;
            // && binds tighter than ||, so the first group skips a player whose field 30 is above
            // 0 unless its state is 93, 0, 71, 139 or 69. States 38, 191 and 190, field 52 equal
            // to 2, or being the locked current selection each skip a player on their own.
            if ((other = FieldState.players[playerId][k])[30] > 0
                    && other[28] != 93 && other[28] != 0 && other[28] != 71 && other[28] != 139
                    && other[28] != 69 || other[28] == 38 || other[28] == 191 || other[28] == 190
                    || other[52] == 2
                    || (selectionLocked && target != null
                        && k == target[9] && !ballMode)) {
                // This player is passed over.
            } else {
                int dist;
                int dir;
                if (Trajectory.isLive()) {
                    int[] entity;
                    // The live trajectory position is used only when bodies[0][7] is more than 40
                    // percent of bodies[0][8]; otherwise the player's stored fields 36 and 35 are
                    // used.
                    if ((entity = Trajectory.bodies[0])[7] * 100 / entity[8] > 40) {
                        // The subtraction happens before >> 8, so the full gap is taken first and
                        // then divided by 256.
                        int dx = Trajectory.getX(0) - other[0] >> 8;
                        int dy = Trajectory.getY(0) - other[1] >> 8;
                        dist = MathUtil.sqrt(dx * dx + dy * dy);
                        dir = MathUtil.atan2(dx, dy);
                    } else {
                        dist = other[36];
                        // Field 35 plus 128, wrapped into 0 to 255 by & 0xff; 200 gives 72.
                        dir = other[35] + 128 & 0xff;
                    }
                } else {
                    dist = other[36];
                    dir = other[35] + 128 & 0xff;
                }

                int angle = MathUtil.angleDiff(dir, ballDir);

                // A player goes into only one of the zones ahead, close and near, the first one it
                // fits, but is always tested for nearest.
                if (dist < ahead[0] && dist < 25 && angle < 32) {
                    ahead[0] = dist;
                    ahead[1] = k;
                } else if (dist < 12 && dist < close[0]) {
                    close[0] = dist;
                    close[1] = k;
                } else if (dist < 25 && dist < near[0]) {
                    near[0] = dist;
                    near[1] = k;
                }
                if (dist < nearest[0]) {
                    nearest[0] = dist;
                    nearest[1] = k;
                }
            }
        }

        // Priority: anyone under 5 away, then the zone ahead, then the tight zone, then the wider
        // zone, then the closest overall. If no one qualifies, the selection is kept.
        if (nearest[1] > 0 && nearest[0] < 5) {
            // Example: a nearest player at distance 4 beats everyone in the zones, but with the
            // nearest at 7 and a player ahead at 20, the one ahead is taken. Ties keep the lower
            // index, because only a strictly smaller distance replaces an entry, and distances of
            // 1000 or more never register.
            target = FieldState.players[playerId][nearest[1]];
        } else if (ahead[1] > 0) {
            target = FieldState.players[playerId][ahead[1]];
        } else if (close[1] > 0) {
            target = FieldState.players[playerId][close[1]];
        } else if (near[1] > 0) {
            target = FieldState.players[playerId][near[1]];
        } else if (nearest[1] > 0) {
            target = FieldState.players[playerId][nearest[1]];
        }

        // In a Be a Pro career the user's own player is the only one he controls.
        if (GameState.proPlayer() != null && playerId == GameState.userSide()) {
            target = GameState.proPlayer();
        }
        // The chosen player is put into state 13 unless already in 13, 139 or 10; if no one
        // qualifies and there was no previous target, nothing changes.
        if (target != null && target[28] != 13
                && target[28] != 139 && target[28] != 10) {
            FieldState.setState(target, 0, 0, 13);
        }

        // The lock lasts for one call of setActive.
        selectionLocked = false;
    }

    /**
     * Returns false while a meter runs, when the skill bar shows no skills left, or when the
     * selected player is in one of the listed states or, unless selectionLocked is set, has field
     * 30 at or below 0. Otherwise it returns true, including when no player is selected.
     */
    public final boolean isReady() {
        if (state.isActive()) {
            return false;
        }
        // In match type 2 a selected player in state 91 also blocks.
        if (GameState.matchType == 2 && target != null && target[28] == 91) {
            return false;
        }
        if (target != null && (target[28] == 9 || target[28] == 138
                || target[28] == 139 || target[28] == 32 || target[28] == 140)) {
            return false;
        }
        if (FieldState.hasSkillBar() && FieldState.getSkillCount() == 0) {
            return false;
        }
        if (target != null && (target[28] == 153 || target[28] == 10
                || target[28] == 163 || target[28] == 165 || target[28] == 164
                || target[28] == 70 || target[28] == 170 || target[28] == 169
                || target[28] == 192 || target[28] == 184)) {
            return false;
        }
        if (!selectionLocked && target != null && (target[30] <= 0
                || target[28] == 32 || target[28] == 138 || target[28] == 139)) {
            return false;
        }
        return true;
    }

    /**
     * Applies a direction to the selected player. For states other than 9, 138 and 10 it sets the
     * player's fields 17 and 21 or the state-139 flags. For 9, 138 and 10 it steers through
     * FieldState.setSteer or FieldState.steerSide and sets reverseFlag and backSteerFlag. mode is
     * the calling action: 0 for a tap, 2 for a hold.
     */
    public final void steerTowardBall(int angle, int mode) {
        int[] player;
        // target must not be null here; callers check it first.
        if ((player = target)[28] != 9 && player[28] != 138 && player[28] != 10) {
            // In state 13, a direction within 16 steps of field 35 while field 36 is under 15 is
            // replaced: it points beside the holder when a holder in state 9 is closer, and
            // otherwise straight along field 35.
            if (player[28] == 13) {
                int[] holder = FieldState.ballHolder;

                int offset;
                int absOffset;
                if ((absOffset = MathUtil.abs(offset = MathUtil.wrappedDelta(player[35], angle))) < 16
                        && player[36] < 15) {
                    // Bit 0x20 of ball[6] must be set, and the holder, in state 9, must be nearer
                    // than this player by field 36.
                    if ((FieldState.ball[6] & 0x20) != 0 && holder[28] == 9 && holder[36] < player[36]) {
                        int holderSide;
                        int dx;
                        int dy;
                        // The point lies 16 steps off the holder's heading, on the side chosen by
                        // where that heading falls relative to field 35.
                        if ((holderSide = MathUtil.wrappedDelta(player[35], holder[22])) > 0) {
                            // << 1 and >> 8 apply left to right, so cos and sin are doubled and
                            // then divided by 256 before being added to the holder's position.
                            dx = holder[0] + (MathUtil.cos(holder[22] + 16) << 1 >> 8) - player[0];
                            dy = holder[1] + (MathUtil.sin(holder[22] + 16) << 1 >> 8) - player[1];
                        } else {
                            dx = holder[0] + (MathUtil.cos(holder[22] - 16) << 1 >> 8) - player[0];
                            dy = holder[1] + (MathUtil.sin(holder[22] - 16) << 1 >> 8) - player[1];
                        }
                        angle = MathUtil.atan2(dx, dy);
                    } else {
                        angle = player[35];
                    }
                    // Field 17 becomes 264 with a live trajectory, 260 without one, and 4352 when
                    // the direction was not replaced.
                    if (Trajectory.isLive()) {
                        player[17] = 264;
                    } else {
                        player[17] = 260;
                    }
                } else {
                    player[17] = 4352;
                }
                // Field 21 takes the direction, whether it was replaced or not.
                player[21] = angle;

            } else if (player[28] == 139) {
                // For state 139, field 57 indexes the player on the side in possession that this
                // player marks.
                int[] marked = FieldState.players[GameState.activeTeam][player[57]];
                int aim = MathUtil.angleBetween(player, marked);
                int distSquared = MathUtil.distSq(player, marked);
                // The limit 262144 is 512 squared, so this compares a distance of 512.
                if (MathUtil.distSq(player, marked) < 262144
                        && MathUtil.inRange(angle, aim - 49 & 0xff, aim + 49 & 0xff)) {
                    strafeFlag = true;
                } else {
                    // 188498 is also a squared distance, just over 434 squared; inside it, the
                    // marked player's heading in field 22 becomes the aim.
                    if (distSquared < 188498) {
                        aim = marked[22];
                    }
                    // A direction more than 71 steps from that aim sets lowerSteerFlag.
                    if (MathUtil.angleDiff(angle, aim) > 71) {
                        lowerSteerFlag = true;
                    }
                }

            } else if (player[28] == 12) {

            } else if (player[28] == 10) {
                int offset;
                int absOffset;
                if ((absOffset = MathUtil.abs(offset = MathUtil.wrappedDelta(player[35], angle))) < 64) {
                    player[22] = angle;
                } else {
                    player[22] = player[35] + (offset > 0 ? 64 : -64);
                }
                player[21] = player[22];
                FieldState.ball[11] = angle;
            }

        } else {
            int[] presser;
            // For state 138, findTarget supplies the player to steer around; if it returns null,
            // the direction is used unchanged.
            if (player[28] == 138 && (presser = FieldState.findTarget(player)) != null) {
                int aim = MathUtil.angleBetween(player, presser);
                if (MathUtil.distSq(player, presser) < 262144) {
                    // When close, the aim swings 64 steps off the player's own heading toward the
                    // presser's side.
                    aim = player[22]
                        + ((MathUtil.wrappedDelta(player[22], aim) > 0 ? 1 : -1) << 6);
                }
                // & applies after the ±49, so the arc wraps: with aim 20 the edges are 227 and 69.
                int lower = aim - 49 & 0xff;
                int upper = aim + 49 & 0xff;
                // inside the blocked arc: use whichever edge is closer to the current direction
                if (MathUtil.inRange(angle, lower, upper)) {
                    int facing = FieldState.ball[11];
                    angle = MathUtil.angleDiff(lower, facing) < MathUtil.angleDiff(upper, facing)
                        ? lower : upper;
                }
            }

            int offset;
            int angleFromDir;
            int near;
            // near is 1 when the direction is within 96 steps of ball[11] either way, and any near
            // direction clears reverseFlag.
            if ((near = (angleFromDir = MathUtil.abs(offset = MathUtil.wrappedDelta(FieldState.ball[11], angle))) < 96
                        ?
                        1 : 0) != 0) {
                reverseFlag = false;
            }
            // A hold can only start a reverse, and only when field 63 is neither 48 nor 75 and
            // field 56 is above 5.
            if (mode == 2) {
                if (near == 0 && player[63] != 48 && player[63] != 75 && player[56] > 5) {
                    FieldState.steerSide = -1;
                    backSteerFlag = false;
                    reverseFlag = true;
                }
            } else if (near == 0) {
                // A tap far from the heading clears both flags and steerSide. It then either keeps
                // the current heading with backSteerFlag when field 23 is nonzero, or sets
                // reverseFlag when field 63 is neither 48 nor 75.
                reverseFlag = false;
                backSteerFlag = false;
                FieldState.steerSide = -1;
                if (player[23] != 0) {
                    backSteerFlag = true;
                    angle = FieldState.ball[11];
                } else if (player[63] != 48 && player[63] != 75) {
                    reverseFlag = true;
                }
            }
            // A near direction for a player in state 10 only sets steerSide; every other case goes
            // through setSteer.
            if (near == 0 || player[28] != 10) {
                if (near != 0 && player[23] > 0) {
                    int turn;
                    // Near and with field 23 above 0, the turn per call is capped at 19 steps: a
                    // turn of 40 becomes ball[11] plus or minus 19, following the sign of the
                    // delta.
                    if (MathUtil.abs(turn = MathUtil.wrappedDelta(
                                FieldState.ball[11], angle)) <= 19) {
                        FieldState.setSteer(angle);
                    } else if (turn > 0) {
                        FieldState.setSteer(FieldState.ball[11] + 19);
                    } else {
                        FieldState.setSteer(FieldState.ball[11] - 19);
                    }
                } else {
                    FieldState.setSteer(angle);
                }
            } else {
                FieldState.steerSide = angle;
            }
        }
    }
}
