/*
 * Drives a series of staged play scenarios, and also builds squad data, shirt images and a
 * recoloured font image from a packed byte blob. resetStage and enterStage lay out units and the
 * ball for the current choiceIndex and subStage. handleEvent turns gameplay events into
 * conditionFlags entries, and updateState is polled to move the state and timer machine from
 * prompt, to waiting, to success, then to a fade and the next step or a retry. beginRetry and the
 * abort methods send the machine into the retry state, which lays out the same sub-step again once
 * the fade out completes. The data helpers read dataBlob through readInt and keep their results in
 * the shared static arrays activeParams, imageCache, textCache and promotionTable.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ActionQueue {
    /**
     * Each entry is toggled between 0 and 4 by toggleFlash.
     */
    private static int[] flashState = new int[2];
    private static int[] itemCounts = new int[6];
    private static int[] playerState;
    private static Graphics graphics;
    private static Random rand;
    private static StringBuffer textBuffer;
    private static byte[] scriptData;
    private static int chunkEnd;
    private static byte[] dataBlockB;
    public static int[] hintPair = new int[2];
    private static Sprite[] imageCache;
    public static int[] formValues = new int[18];
    public static int[] gameVars;
    public static int[] activeParams;
    public static TextBuffer[][] textCache;
    private static byte[] dataBlob;
    private static byte[][] graphicsRegions;
    /**
     * choiceIndex becomes -1 after the last sub-step of a stage, and resetStage checks for that
     * value.
     */
    private static byte selectedIndex = -1;
    public static boolean clampOffsets = false;
    protected static int choiceIndex;
    protected static int subStage;
    /**
     * Counted in ticks; updateState decrements it only while MainCanvas.playState is 2.
     */
    public static int timer;
    /**
     * 0 means the step index is still to be reported, 1 waiting for the condition, 2 condition
     * met, 4 fading to the next sub-step, 5 fading to a retry.
     */
    public static int state;
    protected static int stageBase;
    /**
     * One flag per sub-step, read at stageBase + subStage: choice 0 uses 0–1, choice 1 uses 2–3,
     * choice 2 uses 4–6, choice 3 uses 7–8, choice 4 uses 9–10 and choice 5 uses 11–12.
     */
    public static boolean[] conditionFlags = new boolean[13];
    /**
     * Sub-steps for choices 0–5; the stageBase values set in enterStage (0, 2, 4, 7, 9, 11) are
     * running sums of this table, so stageBase + subStage stays within the 13 flags. Choice 6 has
     * no entry, and updateState returns before it would index this table.
     */
    private static final int[] stepCounts = {2, 2, 3, 2, 2, 2};
    public static int[] fatigueLevels;
    /**
     * Each entry holds a squad index in the low 4 bits and a player index above them, as built by
     * buildSlotOrder; row 0 is the even squad of a pair, row 1 the odd one.
     */
    private static int[][] promotionTable = new int[2][24];
    private static byte[] byteBuffer = new byte[24];
    private static TextBuffer[] buttonTexts;
    private static Image backgroundImage22;

    /**
     * Restarts stage choice from scratch: it clears the bot, timers, box, flags and ball hold,
     * sets element 52 to 2 on every unit, then sets it to 0 only on the units this choice uses,
     * before enterStage places them. subStage survives a retry (state 5), so the same step
     * repeats; otherwise the stage starts at step 0.
     */
    private static void resetStage(int choice) {
        // Read before choiceIndex is overwritten: -1 means the previous stage ran to its end, so
        // Config state 6 is set and advanceState(16) runs after the new layout.
        int wasEnded = (choiceIndex == -1) ? 1 : 0;
        MainCanvas.bots[0].target = null;
        MainCanvas.bots[0].clearFlagsA();
        MainCanvas.actionTimer = 0;
        MainCanvas.restartDelay = 0;
        MainCanvas.restartStep = 0;
        MatchView.hideBox();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 18; j++) {
                int[] unit = FieldState.units[i][j];
                unit[52] = 2;
                unit[28] = 0;
            }
        }
        clearConditions();
        if (BallControl.isHeld()) {
            BallControl.release(FieldState.ball, 0);
        }
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[6] = 0;
        // Each choice releases the same units that enterStage positions for it; for example,
        // choice 1 releases home units 2 and 3 and away unit 9.
        switch (choice) {
            case 0:
            case 4:
                for (int i = 0; i < 18; i++) {
                    FieldState.setAction(FieldState.units[0][i], 0, 0, 0);
                    int[] unit2 = FieldState.units[0][i];
                    unit2[52] = 0;
                }
                break;
            case 1:
                int[] unit3 = FieldState.units[0][2];
                unit3[52] = 0;
                int[] unit4 = FieldState.units[0][3];
                unit4[52] = 0;
                int[] unit5 = FieldState.units[1][9];
                unit5[52] = 0;
                break;
            case 2:
                int[] unit6 = FieldState.units[0][9];
                unit6[52] = 0;
                break;
            case 3:
                // Home units 1 to 11; unit 0 keeps the value 2.
                for (int i = 0; i < 11; i++) {
                    FieldState.setAction(FieldState.units[0][i + 1], 0, 0, 0);
                    int[] unit7 = FieldState.units[0][i + 1];
                    unit7[52] = 0;
                }
                break;
            case 5:
                for (int i = 0; i < 11; i++) {
                    int[] unit8 = FieldState.units[0][i];
                    unit8[52] = 0;
                    FieldState.setAction(FieldState.units[0][i], 0, 0, 0);
                }
                int[] unit9 = FieldState.units[1][0];
                unit9[52] = 0;
                FieldState.setAction(FieldState.units[1][0], 0, 0, 0);
                break;
            case 6:
                for (int i = 0; i < 18; i++) {
                    FieldState.setAction(FieldState.units[0][i], 0, 0, 0);
                    int[] unit10 = FieldState.units[0][i];
                    unit10[52] = 0;
                }
                int[] unit11 = FieldState.units[1][0];
                unit11[52] = 0;
                break;
        }
        choiceIndex = choice;
        if (state != 5) {
            subStage = 0;
        }
        state = 0;
        // A fresh 20-second wait for the first step.
        timer = Config.ticksPerSecond * 20;
        MainCanvas.setPhase(2, -1, -1, -1);
        enterStage();
        MatchView.setFade(true);
        if (wasEnded != 0) {
            Config.setState(6);
            advanceState(16);
        }
    }

    /**
     * Puts the first 11 home units back at the positions held in their elements 25 and 26, resets
     * the ball, then applies the layout for choiceIndex and sets stageBase. It is called both from
     * resetStage and from updateState between sub-steps, so it reads subStage but never changes
     * it.
     */
    private static void enterStage() {
        MainCanvas.bots[0].target = null;
        MainCanvas.bots[0].clearFlagsA();
        FieldState.focus = null;
        for (int i = 0; i < 11; i++) {
            int[] unit = FieldState.units[0][i];
            FieldState.placeAt(unit, unit[25], unit[26], 0);
            unit[28] = 0;
        }
        FieldState.resetMotion(FieldState.ball);
        FieldState.ball[6] = 0;
        switch (choiceIndex) {
            case 0:
                Formation.resetPositions();
                FieldState.selectUnit(FieldState.units[0][7], 0);
                stageBase = 0;
                break;
            case 1:
                FieldState.placeAt(FieldState.units[0][3], 14359, 8003, 0);
                FieldState.placeAt(FieldState.units[0][2], 14359, 16007, 0);
                FieldState.setAction(FieldState.units[0][2], 0, 0, 13);
                FieldState.placeAt(FieldState.units[1][9], 12311, 21127, 0);
                FieldState.selectUnit(FieldState.units[1][9], 1);
                FieldState.setAction(FieldState.units[1][9], 0, 0, 9);
                stageBase = 2;
                state = 0;
                MatchView.hideBox();
                break;
            case 2:
                MainCanvas.setPhase(2, -1, -1, -1);
                FieldState.placeAt(FieldState.units[0][9], 12311, 27126, 0);
                FieldState.ball[11] = 0;
                FieldState.units[0][9][22] = 0;
                FieldState.setAction(FieldState.units[0][9], 0, 0, 13);
                FieldState.selectUnit(FieldState.units[0][9], 0);
                FieldState.units[0][9][22] = 0;
                FieldState.placeAt(FieldState.units[1][0], 12311, 31247, 0);
                FieldState.units[0][9][32] = -1;
                FieldState.units[0][9][33] = -1;
                stageBase = 4;
                break;
            case 3:
                FieldState.setAction(FieldState.units[0][2], 0, 0, 13);
                FieldState.selectUnit(FieldState.units[0][2], 0);
                stageBase = 7;
                break;
            case 4:
                FieldState.setAction(FieldState.units[0][7], 0, 0, 13);
                FieldState.selectUnit(FieldState.units[0][7], 0);
                stageBase = 9;
                break;
            case 5:
                stageBase = 11;
                FieldState.placeAt(FieldState.units[1][0], 12311, 32015, 0);
                FieldState.setAction(FieldState.units[1][0], 0, 0, 0);
                MainCanvas.actionTimer = 0;
                FieldState.teamModes[1] = 5;
                MainCanvas.controlledUnit = FieldState.units[0][5];
                MainCanvas.aimStep = 0;
                MainCanvas.attackerUnit = FieldState.units[0][5];
                MainCanvas.markerUnit = FieldState.units[1][5];
                // Sub-step 0 places unit 5 and the ball near one end (y 6723 and 8003); sub-step 1
                // places them at y 22732 and 24012 and also sets element 52 to 2 on home units 7
                // and 8 (i + 5 for i 2 and 3).
                switch (subStage) {
                    case 0:
                        FieldState.placeAt(FieldState.units[0][5], 12311, 6723, 0);
                        FieldState.ball[0] = 12311;
                        MainCanvas.targetX = 12311;
                        FieldState.ball[1] = 8003;
                        MainCanvas.targetY = 8003;
                        break;
                    case 1:
                        FieldState.placeAt(FieldState.units[0][5], 12311, 22732, 0);
                        FieldState.ball[0] = 12311;
                        MainCanvas.targetX = 12311;
                        FieldState.ball[1] = 24012;
                        MainCanvas.targetY = 24012;
                        for (int i = 2; i < 4; i++) {
                            FieldState.units[0][i + 5][52] = 2;
                        }
                        break;
                }
                MainCanvas.setPhase(9, 25, -1, -1);
                break;
            // Choice 6 sets no stageBase, because updateState returns -1 for it before any flag is
            // read.
            case 6:
                FieldState.placeAt(FieldState.units[0][9], 14359, 16007, 0);
                FieldState.selectUnit(FieldState.units[0][9], 0);
                break;
        }
    }

    /**
     * Zeroing the timer in state 5 makes the next updateState call take its timeout branch, where
     * it waits for MatchView.fadeState to reach 1 after the fade out started here, then calls
     * resetStage with the same choiceIndex and subStage.
     */
    public static void beginRetry() {
        timer = 0;
        state = 5;
        MatchView.matchPhase = 3;
        MatchView.setFade(false);
    }

    /**
     * With the timer at zero, the fade branch of updateState runs on the next poll; phase 2 is
     * moved to phase 3, the same phase that beginRetry sets.
     */
    public static void resetPendingTimer() {
        timer = 0;
        if (MatchView.matchPhase == 2) {
            MatchView.matchPhase = 3;
        }
    }

    /**
     * Maps an event type and kind for a bot to condition flags or a retry. Flags are set without
     * regard to the running stage, but isConditionSet only reads the current stageBase + subStage,
     * and every step change clears all of them.
     */
    public static void handleEvent(int type, int kind, Bot bot) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Types 0–7 have no break, so after this check they fall through into the kind 3
                // handling of type 8.
                if (kind == 2 && bot.target != null && !bot.flagEdge) {
                    if (!bot.state.isActive() || bot.state.mode != 0) {
                        conditionFlags[0] = true;
                    }
                }
            case 8:
                switch (kind) {
                    case 3:
                        if (bot.flagPass && bot.flagAim) {
                            if (bot.state.mode == 3) {
                                if (MainCanvas.playState == 9) {
                                    if (bot.state.getStatus() == 2) {
                                        conditionFlags[11] = true;
                                    } else {
                                        beginRetry();
                                    }
                                }
                                // Flag 8 is set even after beginRetry; state 5 keeps updateState
                                // from treating it as success, and resetStage clears it.
                                conditionFlags[8] = true;
                                return;
                            }
                        } else if (bot.flagHold && bot.flagAim) {
                            // Only choice 4 judges this case: status 2 or 3 sets flag 9, and any
                            // other status restarts the step.
                            if (choiceIndex == 4) {
                                if (bot.state.getStatus() != 2 && bot.state.getStatus() != 3) {
                                    beginRetry();
                                    return;
                                } else {
                                    conditionFlags[9] = true;
                                    return;
                                }
                            }
                        } else if (bot.flagPass && !bot.flagAim) {
                            if (MainCanvas.touchType == 2) {
                                conditionFlags[7] = true;
                            }

                            // Flag 11 can also come from here, when playState is 9, the last
                            // action was 28 and the ball owner has a scoring chance.
                            if (MainCanvas.playState == 9
                                    && MainCanvas.lastAction == 28
                                    && MainCanvas.isScoringChance(MainCanvas.ballOwner())) {
                                conditionFlags[11] = true;
                            }
                        }
                        break;
                }
                return;
            case 9:
                switch (kind) {
                    case 3:
                        if (bot.flagSwap) {
                            // behaviorMode 2 sets flag 5 and mode 1 sets flag 6; in modes 0 and 3,
                            // status 2 sets both 12 and 4, covering two stages at once.
                            if (FieldState.behaviorMode != 0 && FieldState.behaviorMode != 3) {
                                if (FieldState.behaviorMode == 2) {
                                    conditionFlags[5] = true;
                                } else if (FieldState.behaviorMode == 1) {
                                    conditionFlags[6] = true;
                                }
                            } else if (bot.state.getStatus() == 2) {
                                conditionFlags[12] = true;
                                conditionFlags[4] = true;
                            }
                            if (FieldState.isReady()) {
                                conditionFlags[10] = true;
                                // The timer is set straight to two seconds here, whatever time is
                                // left.
                                timer = Config.ticksPerSecond * 2;
                            }
                        }
                        break;
                }
                return;
            case 10:
                // The target must be moving (element 3 or 4 nonzero), its element 28 must be 9,
                // touchType must be 2 and the second sub-step must be running; flag 1 is that step
                // of choice 0.
                if (kind == 2 && bot.target != null) {
                    if (bot.target[3] != 0 || bot.target[4] != 0) {
                        if (bot.target[28] == 9
                                && MainCanvas.touchType == 2
                                && subStage == 1) {
                            conditionFlags[1] = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Restarts the step in every stage except 6, which has no success condition.
     */
    public static void abortIfNotStage6() {
        if (choiceIndex != 6) {
            beginRetry();
        }
    }

    /**
     * Only choice 1 restarts here, and only while the current step's flag is still clear.
     */
    public static void abortIfUnfinished() {
        if (choiceIndex == 1) {
            if (!isConditionSet()) {
                beginRetry();
            }
        }
    }

    public static boolean isConditionSet() {
        return conditionFlags[stageBase + subStage];
    }

    /**
     * Advances the stage machine by one poll and returns stageBase + subStage when the step index
     * is to be reported (on success or when a step starts), otherwise -1. Success is checked
     * before the state 0 and timeout branches, so a flag set during the wait wins over an expiring
     * timer.
     */
    public static int updateState() {
        if (choiceIndex == 6) {
            return -1;
        }
        if (MainCanvas.playState == 2) {
            timer--;
            if (choiceIndex == 1) {
                // Choice 1 also fails a waiting step when, with no action timer and no success,
                // the selected unit has had element 28 at 9 while its element 56 reaches three
                // seconds of ticks.
                if (state == 1
                        && MainCanvas.actionTimer == 0
                        && !conditionFlags[stageBase + subStage]) {
                    if (FieldState.getSelected()[28] == 9) {
                        if (FieldState.getSelected()[56] >= Config.ticksPerSecond * 3) {
                            beginRetry();
                        }
                    }
                }
            }
        }
        // States 2 and 5 are excluded, so success is reported once and never during a retry. The
        // clamp makes the success pause last at most 2 s (15 s left becomes 2 s), and an overrun
        // timer gets 4 s; a timer between 0 and 2 s is kept.
        if (isConditionSet() && state != 2 && state != 5) {
            state = 2;
            if (timer > 2 * Config.ticksPerSecond) {
                timer = 2 * Config.ticksPerSecond;
            }
            if (timer < 0) {
                timer = 4 * Config.ticksPerSecond;
            }
            return stageBase + subStage;
        }
        // A fresh step is reported once, then the machine waits in state 1.
        if (state == 0) {
            MatchView.resetBoxState();
            state = 1;
            return stageBase + subStage;
        }
        if (timer <= 0) {
            if (state == 2) {
                clearConditions();
                // Example: choice 2 has 3 steps, so when its third step completes subStage becomes
                // 3, choiceIndex becomes -1 and Config state 7 is set.
                if (++subStage >= stepCounts[choiceIndex]) {
                    choiceIndex = -1;
                    Config.setState(7);
                } else if (choiceIndex == 3 || choiceIndex == 0) {
                    state = 0;
                    timer = Config.ticksPerSecond * 20;
                } else {
                    resetPendingTimer();
                    state = 4;
                    MatchView.setFade(false);
                }
            } else if (state == 4 || state == 5) {
                if (state == 4) {
                    // Both checks run in the same call: fadeState 1 lays out the step and starts
                    // the fade in, and fadeState 2 returns to state 0 with a new 20-second timer.
                    if (MatchView.fadeState == 1) {
                        enterStage();
                        MatchView.setFade(true);
                    }
                    if (MatchView.fadeState == 2) {
                        state = 0;
                        timer = Config.ticksPerSecond * 20;
                    }
                } else if (state == 5) {
                    if (MatchView.fadeState == 1) {
                        resetStage(choiceIndex);
                        MatchView.setFade(true);
                    }
                    if (MatchView.fadeState == 2) {
                        state = 0;
                        timer = Config.ticksPerSecond * 20;
                    }
                }
            } else if (choiceIndex == 5) {
                state = 4;
                MatchView.setFade(false);
            } else {
                state = 0;
                timer = Config.ticksPerSecond * 20;
            }
        }
        return -1;
    }

    private static void clearConditions() {
        for (int i = 0; i < 13; i++) {
            conditionFlags[i] = false;
        }
    }

    /**
     * Returns six averages over players 1–10 of squad slot of team: [0] from rating 5, [1] rating
     * 1 over forwards only, [2] rating 9, [3] rating 8 over defenders only, [4] rating 7 and [5]
     * rating 2. k, the high nibble of byte 27 of the squad record, selects the formation used for
     * the role checks.
     */
    private static int[] computeStatAverages(int team, int slot) {
        // Example: team 2 reads the index at offset 9, and slot 3 then reads the one at idx + 13.
        int idx = readInt((team << 2) + 1);
        int ptr = readInt(idx + (slot << 2) + 1);
        int val = dataBlob[ptr + 27];
        int k = (val >> 4) & 0xF;
        int ptr2 = ptr + 30;
        int[] fields = new int[12];
        int[] counts = new int[6];
        int[] sums = new int[6];
        for (int j = 1; j < 11; j++) {
            int pos = ptr2;
            // skip the variable-length records of the preceding players
            for (int i = 0; i < j; i++) {
                int l;
                // A record's length is the low nibble of its first byte (0 meaning 16), plus that
                // byte, plus 6 more; a nibble of 5 skips 12 bytes.
                if ((l = dataBlob[pos] & 0xF) == 0) {
                    l = 16;
                }
                l++;
                pos += l + 6;
            }
            int l3;
            if ((l3 = dataBlob[pos] & 0xF) == 0) {
                l3 = 16;
            }
            l3++;
            // Steps over player j's first byte and name bytes to reach the packed ratings.
            pos += l3;
            // ten 3-bit ratings packed into one int
            int packed = readInt(pos);
            int shift = 0;
            for (int i = 0; i < 10; i++) {
                fields[i] = (packed >> shift) & 7;
                // (v*7 + 4) / 7 equals v for v from 0 to 7, so v maps to (v + 3) × 10: 0 gives 30,
                // 5 gives 80, 7 gives 100; the clamp to 10–100 never changes these.
                fields[i] = (fields[i] * 7 + 4) / 7 + 3;
                fields[i] *= 10;
                fields[i] = MathUtil.max(fields[i], 10);
                fields[i] = MathUtil.min(fields[i], 100);
                // Rating 5 is scaled to 210% (80 becomes 168) and rating 6 to 40% (80 becomes 32).
                if (i == 5) {
                    fields[i] = (fields[i] * 210) / 100;
                } else if (i == 6) {
                    fields[i] = (fields[i] * 40) / 100;
                }
                shift += 3;
            }
            // Defenders and forwards feed only their own role average; every player feeds the
            // other four.
            if (Formation.isDefender(k, j)) {
                sums[3] += fields[8];
                counts[3]++;
            } else if (Formation.isForward(k, j)) {
                sums[1] += fields[1];
                counts[1]++;
            }
            sums[4] += fields[7];
            counts[4]++;
            sums[0] += fields[5];
            counts[0]++;
            sums[2] += fields[9];
            counts[2]++;
            sums[5] += fields[2];
            counts[5]++;
        }
        for (int j = 0; j < 6; j++) {
            sums[j] /= counts[j];
        }
        // Halving after the 210% scaling leaves sums[0] near 105% of the raw value: 80 becomes
        // 168, then 84.
        sums[0] >>= 1;
        return sums;
    }

    /**
     * Fills textCache[0][0..38] with empty buffers, which needs at least 39 slots, then formats
     * slots 24–38 with ids 410–425: 414 and 415 are skipped, and slots 26 and 27 both get 412.
     */
    private static void initSprites() {
        for (int i = 0; i < 39; i++) {
            textCache[0][i] = new TextBuffer("");
        }
        formatTextWidth(textCache[0][24], 410, 0);
        formatTextWidth(textCache[0][25], 411, 0);
        formatTextWidth(textCache[0][26], 412, 0);
        formatTextWidth(textCache[0][27], 412, 0);
        formatTextWidth(textCache[0][28], 413, 0);
        formatTextWidth(textCache[0][29], 416, 0);
        formatTextWidth(textCache[0][30], 417, 0);
        formatTextWidth(textCache[0][31], 418, 0);
        formatTextWidth(textCache[0][32], 419, 0);
        formatTextWidth(textCache[0][33], 420, 0);
        formatTextWidth(textCache[0][34], 421, 0);
        formatTextWidth(textCache[0][35], 422, 0);
        formatTextWidth(textCache[0][36], 423, 0);
        formatTextWidth(textCache[0][37], 424, 0);
        formatTextWidth(textCache[0][38], 425, 0);
    }

    /**
     * Each call rebuilds the shirt pixels from activeParams 0–3 and reloads both shirt sprites
     * from graphicsRegions[0] and [1], even though only one slot's flash value changed.
     */
    private static void toggleFlash(int slot) {
        if (flashState[slot] != 0) {
            flashState[slot] = 0;
        } else {
            flashState[slot] = 4;
        }
        buildShirtPixels(
                activeParams[0],
                activeParams[1],
                activeParams[2],
                activeParams[3],
                true,
                true,
                false);
        imageCache[0] = Sprite.load("/mshirt.png", graphicsRegions[0], 0, 17, 1, false);
        imageCache[1] = Sprite.load("/mshirt.png", graphicsRegions[1], 0, 17, 1, false);
    }

    /**
     * Recolours the palette of the big font PNG with a team colour and stores the decoded image as
     * frame [2][0] of the imageCache entry selected by scriptData[chunkEnd].
     */
    private static void buildBigFontImage() {
        imageCache[(scriptData[chunkEnd] & 255)].frames[2][0] = null;
        int l = 0;
        int i1 = 20;
        int fontLen = Resources.lookupValue("/bigfont.png");
        byte[] rgb = new byte[3];
        byte[] fontData = Resources.readAll("/bigfont.png");
        // Locates the team record through gameVars 241 and 242, using two index lookups.
        int idx4 = readInt((gameVars[241] << 2) + readInt((gameVars[242] << 2) + 1) + 1);
        int k = dataBlob[idx4 + 20];
        k = k >> 6 & 3;
        byte b0 = dataBlob[(dataBlob[0] << 2) + 1 + 3 + ((dataBlob[idx4 + 20] & 0x3f) << 2)];
        byte b1 = dataBlob[(dataBlob[0] << 2) + 1 + 3 + ((dataBlob[idx4 + 21] & 0x3f) << 2)];
        // k holds the top two bits of byte 20. When k is 1, a first table entry of 1, or of 0
        // while the second is not 1, switches the source to the second colour at byte 21.
        if (k == 1) {
            if (b0 == 0) {
                if (b1 != 1) {
                    b0 = b1;
                    i1 = 21;
                }
            } else if (b0 == 1) {
                b0 = b1;
                i1 = 21;
            }
        }
        k = readInt((dataBlob[0] << 2) + 1 + ((dataBlob[idx4 + i1] & 0x3f) << 2));
        k = k & 0xffffff;
        for (int i5 = 0; i5 < 3; i5++) {
            // The shift -((i5 - 2) << 3) gives 16, 8 and 0, so rgb holds red, green and blue;
            // table entry 8 adds 40 to each channel, which wraps past 255 in byte arithmetic.
            rgb[i5] = (byte) (k >> -(i5 - 2 << 3));
            if (b0 == 8) {
                rgb[i5] += 40;
            }
        }
        k = blend(rgb[0] & 255, rgb[1] & 255, rgb[2] & 255);
        // A blend result above 190 marks a light colour, and l then turns on the darkening and
        // inversion below.
        if (k > 190) {
            l = 1;
        }
        for (int i5 = 0; i5 < 3; i5++) {
            // Lifts each channel about 40% of the way to 255: red 100 gives (155 << 8) / 128 =
            // 310, then 310 × 52 >> 8 = 62, so red becomes 162.
            byte b5 = (byte) ((MathUtil.min((255 - (rgb[i5] & 255) << 8) / 128 * 52 >> 8, 255)));
            rgb[i5] += b5;
        }
        // recolour the PNG palette entries, then rewrite the palette chunk's CRC
        int pos = Sprite.findPalette(fontData, fontLen);
        // fontData[pos - 5] is the low byte of the PNG chunk length that precedes the 4-byte chunk
        // type, so i6 is the palette entry count (length / 3).
        int i6 = (fontData[pos - 5] & 255) / 3;
        if (l != 0) {
            darkenColor(rgb);
        }
        int i7;
        for (i7 = 0; i7 < i6 - 1; i7++) {
            // Entries whose first byte is at most 128 take the colour, and brighter ones are
            // stretched from the colour upward. With a channel of 162, k = 186, so an entry of 255
            // becomes ((127 × 186) >> 8) + 162 = 254.
            if ((fontData[pos] & 255) <= 128) {
                for (int i8 = 0; i8 < 3; i8++) {
                    fontData[pos + i8] = rgb[i8];
                }
            } else {
                for (int i9 = 0; i9 < 3; i9++) {
                    k = (255 - (rgb[i9] & 255) << 8) / 128;
                    fontData[pos + i9] = (byte) (((fontData[pos + i9] & 255) - 128) * k >> 8);
                    fontData[pos + i9] += rgb[i9];
                    if (l != 0) {
                        fontData[pos + i9] = (byte) (255 - (fontData[pos + i9] & 255));
                    }
                }
            }
            pos += 3;
        }
        // The last palette entry is never recoloured, only inverted for light colours.
        if (l != 0) {
            for (i7 = 0; i7 < 3; i7++) {
                fontData[pos + i7] = (byte) (255 - (fontData[pos + i7] & 255));
            }
        }
        // Offset 41 is where palette data starts when the 8-byte PNG signature and the 25-byte
        // IHDR chunk precede the PLTE length and type; the CRC is written big-endian right after
        // the i6 × 3 palette bytes.
        l = Sprite.crc(fontData, 41);
        fontData[41 + i6 * 3] = (byte) (l >>> 24);
        fontData[41 + i6 * 3 + 1] = (byte) (l >> 16);
        fontData[41 + i6 * 3 + 2] = (byte) (l >> 8);
        fontData[41 + i6 * 3 + 3] = (byte) l;
        imageCache[(scriptData[chunkEnd] & 255)].frames[2][0] =
                Image.createImage(fontData, 0, fontLen);
    }

    /**
     * Each of the 18 values gets a magnitude from nextRandom() % 6 and a random sign. With
     * clampOffsets, the difference in counter 6 between the human and opponent teams is added and
     * the result is clamped to −5..5: 3 with a gap of 4 gives 5, and −2 with a gap of −6 gives −5.
     */
    public static void randomizeOffsets() {
        for (int i = 0; i < 18; i++) {
            int value = MathUtil.nextRandom() % 6;
            if ((MathUtil.nextRandom() & 1) == 0) {
                value = -value;
            }
            if (clampOffsets) {
                int gap =
                        FieldState.counters[MainCanvas.humanTeam()][6]
                                - FieldState.counters[MainCanvas.opponentTeam()][6];
                value =
                        MathUtil.max(
                                MathUtil.min(value + gap, 5), -5);
            }
            formValues[i] = value;
        }
    }

    /**
     * Returns the average of activeParams[index + 33] and a role block: +44 for forwards, +66 for
     * defenders, +55 for midfielders, and +55 alone for any other slot. As a side effect it writes
     * the role's fixed colour into activeParams[157], which callers can read after the call.
     */
    private static int pickTileColor(int index, int side) {
        int color = 0;
        if (activeParams[144] == 0) {
            if (Formation.isForward(side, index)) {
                color = (activeParams[index + 33] + activeParams[index + 44]) / 2;
                activeParams[157] = 15478582;
            } else if (Formation.isDefender(side, index)) {
                color = (activeParams[index + 33] + activeParams[index + 66]) / 2;
                activeParams[157] = 1094478;
            } else if (Formation.isMidfielder(side, index)) {
                color = (activeParams[index + 33] + activeParams[index + 55]) / 2;
                activeParams[157] = 2663930;
            } else {
                color = activeParams[index + 55];
                activeParams[157] = 12355349;
            }
        } else {
            // With activeParams[144] set, the role comes from the slot code at index + 146: 0 as
            // the last case above, 1–5 defender, 6–10 and 14 midfielder, 11–13 and 15–17 forward.
            // Any other code returns 0 and leaves 157 unchanged.
            switch (activeParams[index + 146]) {
                case 0:
                    color = activeParams[index + 55];
                    activeParams[157] = 12355349;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    color = (activeParams[index + 33] + activeParams[index + 66]) / 2;
                    activeParams[157] = 1094478;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 14:
                    color = (activeParams[index + 33] + activeParams[index + 55]) / 2;
                    activeParams[157] = 2663930;
                    break;
                case 11:
                case 12:
                case 13:
                case 15:
                case 16:
                case 17:
                    color = (activeParams[index + 33] + activeParams[index + 44]) / 2;
                    activeParams[157] = 15478582;
                    break;
            }
        }
        return color;
    }

    /**
     * Copies element 79 of each of the human team's 18 units; fatigueLevels must already hold at
     * least 18 entries.
     */
    public static void captureUnitLevels() {
        int team = MainCanvas.humanTeam();
        for (int i = 0; i < 18; i++) {
            fatigueLevels[i] = FieldState.units[team][i][79];
        }
    }

    /**
     * Fills rows 0 and 1 with the entries of squads group × 2 and group × 2 + 1; for example,
     * group 3, k 1, j 5 gives (5 << 4) | 7 = 87.
     */
    private static void buildSlotOrder(int group) {
        for (int k = 0; k < 2; k++) {
            int idx = readInt(((group << 1) + k << 2) + 1);
            byte len = dataBlob[idx];
            for (int j = 0; j < len; j++) {
                promotionTable[k][j] = (j << 4) | ((group << 1) + k);
            }
        }
    }

    /**
     * Exchanges three players between the paired squads in promotionTable. When playerState[2] is
     * 1, three distinct home entries rated under 40 swap with the away slots listed first in
     * byteBuffer; otherwise three distinct away entries rated 55 or more swap with the home slots
     * listed last in byteBuffer.
     */
    private static void shuffleSlots() {
        int[] src = new int[3];
        int[] dst = new int[3];
        int j = findSlot(playerState[1], playerState[0]);
        // Rounding down to an even index gives the pair: playerState[1] of 5 selects squad 4 as
        // home and 5 as away.
        int marks = playerState[1] / 2 << 1;
        int idxHome = readInt((marks << 2) + 1);
        int lenHome = dataBlob[idxHome];
        marks = (playerState[1] / 2 << 1) + 1;
        int idxAway = readInt((marks << 2) + 1);
        int lenAway = dataBlob[idxAway];
        // Slot 20 is restored at the end, because loadPlayerNames refills textCache[0] during the
        // sort.
        TextBuffer saved = textCache[0][20].duplicate();
        int k = 0;
        if (playerState[2] == 1) {
            for (int i = 0; i < 3; i++) {
                boolean found2 = true;
                while (found2) {
                    // Draws an index from the low 8 bits modulo the squad length, and keeps
                    // drawing until an entry passes the rating test and is not already chosen.
                    k = (MathUtil.nextRandom() & 255) % lenHome;
                    if (getRelativeRating(
                                    promotionTable[0][k] & 15, promotionTable[0][k] >> 4, 0)
                            < 40) {
                        found2 = false;
                        for (int j2 = 0; j2 < 3; j2++) {
                            if (k == src[j2]) {
                                found2 = true;
                            }
                        }
                    }
                }
                src[i] = k;
                dst[i] = byteBuffer[i];
            }
        } else {
            for (int i = 0; i < 3; i++) {
                boolean found2 = true;
                while (found2) {
                    k = (MathUtil.nextRandom() & 255) % lenAway;
                    if (getRelativeRating(
                                    promotionTable[1][k] & 15, promotionTable[1][k] >> 4, 1)
                            >= 55) {
                        found2 = false;
                        for (int j2 = 0; j2 < 3; j2++) {
                            if (k == dst[j2]) {
                                found2 = true;
                            }
                        }
                    }
                }
                dst[i] = k;
                src[i] = byteBuffer[lenHome - 1 - i];
            }
        }
        for (int i = 0; i < 3; i++) {
            int off = promotionTable[0][src[i]];
            promotionTable[0][src[i]] = promotionTable[1][dst[i]];
            promotionTable[1][dst[i]] = off;
            // j is the slot returned by findSlot; when it moves to the other squad, playerState[2]
            // flips side and playerState[3] takes that squad's length.
            if (j == src[i] && playerState[2] == 0) {
                playerState[2] = 1;
                playerState[3] = lenAway;
            } else if (j == dst[i] && playerState[2] == 1) {
                playerState[2] = 0;
                playerState[3] = lenHome;
            }
        }
        // re-sort both squads by name, keeping the slot table in step
        for (int i = 0; i < 2; i++) {
            marks = (playerState[1] / 2 << 1) + i;
            idxHome = readInt((marks << 2) + 1);
            lenHome = dataBlob[idxHome];
            loadPlayerNames(0, i, true);
            boolean done;
            // Passes repeat until one makes no swap; textCache[1][0] is the temporary for swapping
            // the duplicated name buffers.
            do {
                done = true;
                for (int j3 = 0; j3 < lenHome - 1; j3++) {
                    if (textCache[0][j3].compareTo(textCache[0][j3 + 1]) > 0) {
                        textCache[1][0] = textCache[0][j3].duplicate();
                        textCache[0][j3] = textCache[0][j3 + 1].duplicate();
                        textCache[0][j3 + 1] = textCache[1][0].duplicate();
                        int swap = promotionTable[i][j3];
                        promotionTable[i][j3] = promotionTable[i][j3 + 1];
                        promotionTable[i][j3 + 1] = swap;
                        done = false;
                    }
                }
            } while (!done);
        }
        textCache[0][20] = saved.duplicate();
    }
}
