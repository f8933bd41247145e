/**
 * Plays one scripted tutorial lesson per level: update() advances a frame-driven phase machine
 * and, while a lesson runs, calls runScript(), which interprets a byte script loaded from the
 * "/tutorial" resource. Phase 0 loads the script, finds the lesson's start and shows the lesson
 * number; phase 1 pauses; phase 3 runs the script and the match simulation each frame; phase 2
 * holds a prompt while waiting steps keep polling; phase 4 counts down to the next screen. All
 * state is static and shared with Map, Level, Hud, Effects and SoundManager, and waiting steps
 * succeed by testing event flags that Level sets and clearFlags() resets.
 */
public final class TutorialRunner {

    private static byte[] script;
    /**
     * Frames left before the script resumes; runScript decrements it on every call, so it goes
     * negative when no wait is pending.
     */
    private static int waitCount;
    /**
     * Byte offset of the next instruction; waiting steps move it back so the same instruction runs
     * again next frame.
     */
    public static int scriptPos;
    /**
     * Operand scratch values for the instruction being decoded.
     */
    private static int tempValue;
    private static int tempIndex;
    private static int tempCount;
    private static int tempShift;
    /**
     * Side whose units the unit opcodes address, chosen by opcode 3.
     */
    private static int currentSide;
    /**
     * 0 starts a lesson, 1 is the opening pause, 2 shows the prompt, 3 runs the lesson, 4 is the
     * closing countdown.
     */
    public static int phase;
    /**
     * Last opcode read; phase 2 resumes the script only while it is one of the waiting opcodes 4,
     * 7 or 15.
     */
    public static int opcode;
    public static int phaseTimer;
    /**
     * Unit index under direct control in phase 3; -1 turns control off.
     */
    private static int targetId;
    public static boolean simulationOn;
    private static boolean promptShown;
    /**
     * Set when a waiting step is satisfied, which lets phase 2 return to phase 3.
     */
    private static boolean waitMet;
    public static int level;
    public static int subState;
    /**
     * Shared by waiting opcodes 7 and 15 to time hints.
     */
    private static int idleCounter;

    static {
        // Phase 0 resets subState and idleCounter again but not simulationOn or level, so those
        // carry over from one lesson to the next.
        simulationOn = true;
        level = 1;
        subState = 0;
        idleCounter = 0;
    }

    public static void update() {
        switch(phase) {
            default:
                break;

            case 0:
                GameState.mode = 5;
                // Drops the old script and asks for collection before it is loaded again below, so
                // the resource is read afresh at each lesson start.
                script = null;
                System.gc();
                promptShown = false;
                waitMet = false;
                subState = 0;
                idleCounter = 0;

                // Lesson L starts after the lengths of lessons 0 to L-1, so level is used as a
                // count of entries to add.
                int scriptIndex = level;
                GameState.mode = 5;
                Level.frameCounter = 0;

                if(script == null) {
                    script = ResourceLoader.loadBytes("/tutorial");
                }

                scriptPos = 0;

                // Sum the little-endian lengths of all preceding lessons to find this lesson's start
                while(--scriptIndex >= 0) {
                    // Reads the 4-byte little-endian length at offset index*4; bytes 10, 1, 0, 0
                    // give 10 + 256 = 266.
                    int value = ((script[scriptIndex << 2] & 255) | ((script[(scriptIndex << 2) + 1] & 255) << 8) | ((script[(scriptIndex << 2) + 2] & 255) << 16) | ((script[(scriptIndex << 2) + 3] & 255) << 24));
                    scriptPos += value;
                }

                // Lesson offsets are counted from the end of a 52-byte header, which holds the
                // length entries read above.
                scriptPos += 52;
                phase = 1;
                Effects.state = 0;
                phaseTimer = 30;

                // Shows level + 1 as decimal text; level 11 gives 12, written as the characters
                // '1' and '2'.
                if((level + 1) < 10) {
                    Hud.numberText.setLength(1);
                    Hud.numberText.setCharAt(0, (char)(((char)(level + 1)) + 48));
                } else {
                    Hud.numberText.setLength(2);
                    Hud.numberText.setCharAt(0, (char)(((char)(level + 1) / 10) + 48));
                    Hud.numberText.setCharAt(1, (char)(((char)(level + 1) % 10) + 48));
                }

                Hud.texts[0][0] = Hud.numberText.toText();
                return;

            case 1:
                // phaseTimer starts at 30, so the pause lasts 31 frames before it drops below
                // zero.
                if(--phaseTimer < 0) {
                    phase = 3;
                    phaseTimer = 0;
                    return;
                }
                break;

            case 2:
                if(waitMet) {
                    phase = 3;
                    phaseTimer = 0;
                    return;
                }

                // Keeps a pending wait polling while the prompt is shown; other opcodes leave the
                // script paused.
                if(opcode != 4 && opcode != 7 && opcode != 15) {
                    return;
                } else {
                    runScript();
                    return;
                }

            // Runs the script every frame. Once opcode 9 clears simulationOn, the match simulation
            // below freezes.
            case 3:
                Level.controlMode = 2;
                runScript();

                if(!simulationOn) {
                    return;
                }

                if(targetId >= 0 && level == 0) {
                    // Only the lesson at level 0 hands a unit to the player; the low four key bits
                    // drive it.
                    Level.controlUnit(Map.units[currentSide][targetId], SoundManager.keyState & 15);
                }

                Map.update();
                Level.updateUnits();
                Level.updateCamera();
                return;

            case 4:
                // Entered with phaseTimer 50 from opcode 21, so the countdown lasts 51 frames.
                if(--phaseTimer < 0) {
                    if(level >= 12) {
                        ScreenManager.nextScreen = 11;
                        ScreenManager.setScreen(3);
                        return;
                    }

                    phase = 7;
                    ScreenManager.setScreen(7);
                    return;
                }
                break;
        }

    }

    /**
     * Executes instructions until one sets a positive wait count or a waiting or ending step
     * returns; it returns at once while a wait count set earlier is still counting down.
     */
    private static void runScript() {
        // With waitCount 48, the next 47 calls return here and the 48th runs instructions again.
        if(--waitCount > 0) {
            return;
        }

        do {
            // Bytes are signed, so operands above 127 read as negative except where masked with
            // 255; a byte with no case consumes only itself and does nothing.
            switch(opcode = script[scriptPos++]) {
                case 0:
                    for(int side = 0; side < 2; side++) {
                        for(int col = 0; col < 11; col++) {
                            for(int row = 0; row < 55; row++) {
                                // Clears every unit field on both sides except 6, 11, 12 and 13,
                                // then sets field 13 to the unit's own index.
                                if(row != 12 && row != 11 && row != 6 && row != 13) {
                                    Map.units[side][col][row] = 0;
                                }
                            }

                            Map.units[side][col][13] = col;
                        }
                    }

                    for(int i = 0; i < 18; i++) {
                        if(i != 12 && i != 11) {
                            Map.values[i] = 0;
                        }
                    }

                    clearFlags();
                    Map.focusUnit = null;
                    Level.firstMarkedUnit = null;
                    Level.secondMarkedUnit = null;
                    Effects.state = 3;
                    // Turns off direct unit control until opcode 13 picks a unit again.
                    targetId = -1;
                    Level.actionCount = 0;
                    break;

                case 1:
                    tempValue = script[scriptPos++];
                    tempIndex = script[scriptPos++];
                    tempCount = script[scriptPos++];
                    tempShift = script[scriptPos++];
                    // Operands are unit, field, value and shift; 5, 2, 3, 4 stores 3 << 4 = 48
                    // into field 2 of unit 5.
                    Map.units[currentSide][tempValue][tempIndex] = tempCount << tempShift;
                    break;

                case 2:
                    tempValue = script[scriptPos++];
                    tempIndex = script[scriptPos++];
                    tempCount = script[scriptPos++];
                    // Stores b << c in values[a]; operands 14, 3, 1 store 6 in values[14].
                    Map.values[tempValue] = tempIndex << tempCount;
                    break;

                case 3:
                    currentSide = script[scriptPos++];
                    break;

                case 4:
                    // promptShown is reset only in phase 0, so the prompt appears once per
                    // lesson.
                    if(!promptShown) {
                        promptShown = true;
                        phase = 2;
                        phaseTimer = 50;
                        Hud.promptArgs[2] = 331;
                        Hud.promptArgs[3] = level;
                        Hud.showPrompt(5);
                    }

                    // Key code 120 accepts any of the low four key bits and 119 accepts bit 128;
                    // any other code must equal the whole key state.
                    tempValue = script[scriptPos++];

                    // Wait until the expected key is pressed; otherwise rewind and retry next frame
                    if(SoundManager.keyState == tempValue || (tempValue == 120 && (SoundManager.keyState & 15) != 0) || (tempValue == 119 && (SoundManager.keyState & 128) != 0)) {
                        // waitMet stays set until the next waiting step runs.
                        waitMet = true;
                        phase = 3;
                        phaseTimer = 0;
                        break;
                    }

                    // Steps back over the operand and the opcode so this instruction runs again on
                    // the next call.
                    scriptPos -= 2;
                    return;

                case 5:
                    tempValue = script[scriptPos++];

                    // The first unit placed on side 0 becomes the focus unit.
                    if(currentSide == 0 && Map.focusUnit == null) {
                        Map.sideStates[currentSide][0] = 2;
                        Map.focusUnit = Map.units[currentSide][tempValue];
                    }

                    // Places the unit with its side's state array, which the first placement on
                    // side 0 set to 2 above.
                    Map.placeUnit(Map.units[currentSide][tempValue], Map.sideStates[currentSide], currentSide);
                    break;

                case 6:
                    tempValue = script[scriptPos++];
                    tempIndex = script[scriptPos++];

                    // Operand 9 only resets play and writes no unit fields; operands other than 0,
                    // 1, 9 and 14 write the fields but perform no action.
                    if(tempIndex == 9) {
                        Level.resetPlay();
                        break;
                    } else {

                        // Packs side in the low bit and unit index above it. For example, 7 gives
                        // side 1, unit 3. Field 25 uses the same packing.
                        int index = Map.values[14];
                        Map.units[index & 1][index >> 1][25] = (tempValue << 1) | currentSide;
                        Map.units[index & 1][index >> 1][0] = Map.values[0];
                        Map.units[index & 1][index >> 1][1] = Map.values[1];

                        if(tempIndex == 0) {
                            Level.performAction(1);
                            break;
                        } else if(tempIndex == 1) {
                            Level.performAction(2);
                            break;
                        } else if(tempIndex == 14) {
                            Level.performAction(3);
                            Map.setUnitMode(Map.focusUnit, 3);
                            break;
                        }
                    }
                    break;

                case 7:
                    tempValue = script[scriptPos++];
                    // Each wait starts unmet, so an earlier step's success does not end it.
                    waitMet = false;

                    // The hint set at the 100th poll is replaced at the 150th, when the counter
                    // restarts, so the cycle repeats every 150 polls.
                    if(++idleCounter == 100) {
                        Hud.hintTimer = 0;
                        Hud.hintArgs[0] = 380;
                        Hud.hintArgs[1] = level;
                    } else if(idleCounter >= 150) {
                        Hud.hintTimer = 0;
                        idleCounter = 0;
                        Hud.hintArgs[0] = 331;
                        Hud.hintArgs[1] = level;
                    }

                    if(tempValue == 5 && (SoundManager.keyState & 15) != 0) {
                        clearFlags();
                        waitMet = true;
                    }

                    if(tempValue == 14 && Level.switchRequested) {
                        clearFlags();
                        Level.switchDone = true;
                        waitMet = true;
                    }

                    if(tempValue == 6 && Level.shotTaken) {
                        clearFlags();
                        // Sets the flag again after clearFlags so this one event stays recorded
                        // while the others are cleared.
                        Level.shotTaken = true;
                        waitMet = true;
                    }

                    if(tempValue == 0) {
                        if(Level.passMade) {
                            clearFlags();
                            waitMet = true;
                            Level.passMade = true;
                        }
                    } else if(tempValue == 9 && Level.passMade) {
                        clearFlags();
                        waitMet = true;
                    }

                    // Waits of type 2, 3 and 13 succeed on orderGiven, which opcode 8 sets, so an
                    // order issued by the script can satisfy them.
                    if((tempValue == 2 || tempValue == 3) && Level.orderGiven) {
                        clearFlags();
                        subState = 8;

                        if(tempValue == 3) {
                            Level.crossMade = true;
                        }

                        waitMet = true;
                    }

                    if(tempValue == 13 && Level.orderGiven && Map.stage == 1) {
                        subState = 10;
                        clearFlags();
                        waitMet = true;
                    }

                    if(tempValue == 4 && Level.tackleMade) {
                        clearFlags();
                        waitMet = true;
                    }

                    if(waitMet) {
                        break;
                    }

                    // Same rewind as opcode 4: the wait is tested again on the next call, and the
                    // prompt is shown only on the first failed poll of the lesson.
                    scriptPos -= 2;

                    if(!promptShown) {
                        promptShown = true;
                        phase = 2;
                        phaseTimer = 50;
                        Hud.promptArgs[2] = 331;
                        Hud.promptArgs[3] = level;
                        Hud.showPrompt(5);
                    }

                    return;

                case 8:
                    tempValue = script[scriptPos++];
                    tempIndex = script[scriptPos++];

                    int index = Map.values[14];
                    // Uses the same packing as opcode 6: values[14] picks the unit and field 25
                    // gets the operand with the current side in its low bit.
                    Map.units[index & 1][index >> 1][25] = (tempValue << 1) | currentSide;

                    // Operand 3 leaves the unit's fields 0 and 1 unchanged.
                    if(tempIndex != 3) {
                        Map.units[index & 1][index >> 1][0] = Map.values[0];
                        Map.units[index & 1][index >> 1][1] = Map.values[1];
                    }

                    Level.orderGiven = true;
                    break;

                case 9:
                    tempValue = script[scriptPos++];

                    // Operand 1 resumes the simulation; any other value freezes it and shows the
                    // prompt.
                    if(tempValue == 1) {
                        simulationOn = true;
                    } else {
                        simulationOn = false;
                        phase = 2;
                        phaseTimer = 50;
                        Hud.promptArgs[2] = 331;
                        Hud.promptArgs[3] = level;
                        Hud.showPrompt(5);
                    }
                    break;

                case 10:
                    tempValue = script[scriptPos++];
                    Map.orderUnit(Map.units[currentSide][tempValue], currentSide, 0, 0, 91);
                    break;

                case 11:
                    tempValue = script[scriptPos++];
                    tempIndex = script[scriptPos++];

                    if(tempIndex == 0) {
                        Level.firstMarkedUnit = Map.units[currentSide][tempValue];
                        break;
                    } else if(tempIndex == 1) {
                        Level.secondMarkedUnit = Map.units[currentSide][tempValue];
                        break;
                    }
                    break;

                case 12:
                    tempValue = script[scriptPos++];
                    Map.orderUnit(Map.units[currentSide][tempValue], currentSide, 0, 0, 85);
                    break;

                case 13:
                    tempValue = script[scriptPos++];
                    targetId = tempValue;
                    break;

                case 14:
                    // Masked to 0..255 so unit indices and order codes above 127 are read as
                    // unsigned.
                    tempValue = script[scriptPos++] & 255;
                    tempIndex = script[scriptPos++] & 255;

                    // Like opcode 5, the first unit ordered on side 0 becomes the focus unit.
                    if(currentSide == 0 && Map.focusUnit == null) {
                        Map.sideStates[currentSide][0] = 2;
                        Map.focusUnit = Map.units[currentSide][tempValue];
                    }

                    Map.orderUnit(Map.units[currentSide][tempValue], currentSide, 0, 0, tempIndex);
                    break;

                case 15:
                    if(++idleCounter == 100) {
                        Hud.hintTimer = 0;
                        Hud.hintArgs[0] = 380;
                        Hud.hintArgs[1] = level;
                    } else if(idleCounter >= 150) {
                        Hud.hintTimer = 0;
                        idleCounter = 0;
                        Hud.hintArgs[0] = 331;
                        Hud.hintArgs[1] = level;
                    }

                    tempValue = script[scriptPos++];
                    // Each wait starts unmet, so an earlier step's success does not end it.
                    waitMet = false;

                    // Each check starts its effect only while no effect is in state 1, so an
                    // effect that is running is not restarted.
                    if(tempValue == 7 && Level.runActive && Effects.state != 1) {
                        Effects.start(1, 5000, 0, 100);
                    }

                    if(tempValue == 8 && Level.chargeActive && Effects.state != 1) {
                        Effects.start(2, 5000, 1, 50);
                    }

                    if((tempValue == 1 || tempValue == 10) && Level.runActive && Effects.state != 1) {
                        Effects.start(1, 5000, 3, 50);
                    }

                    if(Effects.state == 1) {
                        Level.trackEffect();
                    } else if(Effects.state == 0 && Effects.getResult() == 2) {
                        subState = 9;
                        clearFlags();
                        waitMet = true;

                        if(tempValue == 10) {
                            Level.longPass = true;
                        }
                    }

                    if(waitMet) {
                        break;
                    }

                    scriptPos -= 2;

                    if(!promptShown) {
                        promptShown = true;
                        phase = 2;
                        phaseTimer = 50;
                        Hud.promptArgs[2] = 331;
                        Hud.promptArgs[3] = level;
                        Hud.showPrompt(5);
                    }

                    return;

                case 20:
                    tempValue = script[scriptPos++];
                    tempIndex = script[scriptPos++];
                    // Pause length is value << shift frames; 3, 4 gives 48.
                    waitCount = tempValue << tempIndex;
                    break;

                case 21:
                    // Only level 14 with subState 10, set by a type-13 wait, takes the countdown
                    // to the final screen; every other ending goes to phase 6, which has no case
                    // in update, so update does nothing further.
                    if(level == 14 && subState == 10) {
                        phase = 4;
                        phaseTimer = 50;
                    } else {
                        phase = 6;
                        ScreenManager.setScreen(7);
                    }
                    return;
            }

            // A pending wait count ends this call; otherwise the next instruction runs within the
            // same call.
            if(waitCount <= 0) {
                continue;
            }
            break;
        } while(true);

    }

    /**
     * Resets every event flag that the waiting opcodes test, so each wait reacts only to events
     * after the last success or script reset.
     */
    private static void clearFlags() {
        Level.playerMoved = false;
        Level.shotTaken = false;
        Level.passMade = false;
        Level.passReceived = false;
        Level.tackleMade = false;
        Level.switchDone = false;
        Level.ballLost = false;
        Level.ballWon = false;
        Level.orderGiven = false;
        Level.chargeActive = false;
        Level.longPass = false;
        Level.runActive = false;
        Level.markActive = false;
        Level.switchDone = false;
        Level.headerMade = false;
        Level.switchRequested = false;
    }
}
