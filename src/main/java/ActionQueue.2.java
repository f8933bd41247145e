/*
 * Drives a script-defined menu system on a 176x220 screen. handleInput matches a key bit mask
 * against the current screen's input record in scriptData, applies counter, variable, jump and
 * screen-change actions, then moves the cursor and scrolls lists or text pages. paint replays the
 * screen's display record and draws a bottom hint bar. All state is static, so input handling,
 * painting and the text helpers share one cursor, one set of counters and one palette cache.
 * readPos walks input records and dataPos walks display records in the same scriptData bytes.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members, so there is a single menu state for the whole program.
 */
final class ActionQueue {

    /**
     * Row 0 receives the result of computeStatAverages when a filled slot is highlighted on screen
     * 32.
     */
    private static int[][] frameIndices = new int[2][6];
    private static Image backgroundImage; // 背景图片
	/**
	 * paint draws menu states 1 and 2 through this graphics instead of the one it is given, then
	 * draws backgroundImage onto the screen.
	 */
	private static Graphics graphics;
	private static Random random;
	/**
	 * Number of pending repaint passes; paint decrements it once per redraw, so the 4 set by
	 * handleInput yields four passes and 1 yields one.
	 */
	public static int redrawFlag;
	public static int menuState;
	private static StringBuffer textBuffer;
	/**
	 * Shared by two read positions: readScriptByte advances readPos and readDataByte advances
	 * dataPos.
	 */
	private static byte[] scriptData;
    private static int dataPos;
    private static int readPos;
    private static int chunkEnd;
    /**
     * Offset of the display record that paint replays; a negative value skips the record and its
     * hint bar.
     */
    private static int recordStart;
    private static byte[] dataBlockB;
    /**
     * Text ids drawn at the left and right of the bottom bar; when both are zero the bar is not
     * drawn.
     */
    public static int[] hintPair;
	private static Graphics drawGraphics;
    private static Sprite[] imageCache;
    /**
     * Line table filled by TextRenderer.wrapText; index 0 holds the number of wrapped lines, which
     * layoutText copies to frameCounter2.
     */
    private static short[] shortTable;
    private static int frameCounter2;
    /**
     * First visible text line when buffA[7] is negative; it moves in whole pages of frameLimit
     * lines.
     */
    private static int centerX;
    private static int frameLimit;
	public static int[] gameVars;
	/**
	 * Counters changed by script actions 4 and 5 and bounded by flags; fixed indices 143 to 145
	 * and 251 to 254 also carry screen state and arrow visibility.
	 */
	public static int[] activeParams;
    /**
     * Per counter, the low six bits give the number of values and bit 7 selects wrapping instead
     * of clamping.
     */
    private static byte[] flags;
    /**
     * Current item, kept in 0..headerValue-1 by keys 4 and 8, which wrap at each end.
     */
    private static int cursor;
	/**
	 * Number of cursor items on the current screen; zero disables cursor movement and enables the
	 * second adjustScroller call.
	 */
	private static int headerValue;
    /**
     * Offset of the current input record in scriptData; zero or less means the screen has no
     * record.
     */
    private static int hoverIndex;
	/**
	 * Screen that actions 2 and 3 return to, saved by actions 0 and 1 before they switch.
	 */
	private static int defaultScreen;
    public static int cmdState;
    /**
     * Indices 5 to 9 describe a list window: 5 first visible item, 6 its 16-bit position, 7 the
     * highest value index 5 may reach (negative for paged text), 8 the visible span, 9 the offset
     * of the position table in scriptData.
     */
    private static int[] buffA;
    private static int[] buffB;
    private static Image backgroundImage2;
    /**
     * Tile and palette last applied to a font image; -1 forces the next draw to call setPalette.
     */
    public static int curTile ;
    private static int curPalette ;
    public static TextBuffer[][] textCache;
    private static boolean dirty ;
	public static TextBuffer blankText ;
    private static byte[] dataBlob;
    private static byte[][] graphicsRegions;
    private static byte selectedIndex ;
	public static boolean clampOffsets;
    private static boolean adjustFlag;
    private static int frameCounter;
    private static boolean initialized ;
    private static int idleTicks;
    private static byte[] nameBytes;
    private static byte[] saveData;
    /**
     * Filled slots for the current difficulty; the assignment is complete when it equals
     * saveData[4].
     */
    private static int completedCount;
    private static TextBuffer[] cellTexts;
    /**
     * Eight slots per difficulty, each holding activeParams[0] in the high byte and
     * activeParams[1] in the low byte; -1 marks an empty slot.
     */
    private static int[] assigned;
    private static int difficulty;
    /**
     * Slot picked with key 16 on screen 32, kept while the list below it is browsed.
     */
    private static int savedIndex;

	static {
        hintPair = new int[2];
        buffA = new int[10];
        buffB = new int[8];
        // Starting both caches at -1 makes the first drawSprite call always set a palette.
        curTile = -1;
        curPalette = -1;
        dirty = false;
        blankText = new TextBuffer();
        selectedIndex = -1;
        clampOffsets = false;
        initialized = false;
	}

	/**
	 * i is the key bit mask and flag requests four repaint passes. The mask is rewritten in stages
	 * before the script record and cursor code consume it: bit 512 is mapped per screen, bit 16
	 * gains 64 outside text editing, and in keys bit 64 masks bit 32.
	 */
	public static void handleInput(int i, boolean flag) {
        if (flag) {
            redrawFlag = 4;
        }
        // Draws one value per input, so the random sequence depends on how many inputs have
        // arrived.
        random.nextInt();
        if ((i & 512) != 0) {
            // Bit 512 gets a per-screen meaning: in menu state 1 a switch to state 23 or bit 32,
            // and in menu state 3 bit 64, bit 32 or a jump to state 3, depending on
            // Game.screenMode and cmdState.
            if (menuState == 1) {
                if (cmdState == 1 || cmdState == 2 || cmdState == 3)
                    advanceState(23);
                else
                    i |= 32;
            } 
            else if (menuState == 3) {
                if (Game.screenMode == 6) {
                    if (cmdState != 3)
                        i |= 64;
                    else
                        i |= 32;
                } 
                else if (Game.screenMode == 7)
                    if (cmdState == 0 || cmdState == 6 || cmdState == 1)
                        runState(3, 0);
                    else
                        i |= 32;
            }
            i &= 512;
        }
        // Outside text editing, bit 16 also raises bit 64, so script entries in group 6 react to
        // it.
        if ((i & 16) != 0 && !TextInput.isEditing())
            i |= 64;
        TextInput.update();
        // On screens 30 and 33 the typed bytes are copied back on every input and cached as the
        // first text entry, capped at 12 or 16 characters, so each repaint shows the text as
        // typed.
        if (TextInput.isEditing()) {
            switch (menuState) {
            case 1: // '\001'
                switch (cmdState) {
		    		case 30: // '\036'
                        TextInput.getText(nameBytes, 0);
                        textCache[0][0] = readAsciiString(nameBytes, 0, 12);
                        redrawFlag = 1;
		                break;
	
		    		case 33: // '!'
                        TextInput.getText(nameBytes, 0);
                        textCache[0][0] = readAsciiString(nameBytes, 0, 16);
                        redrawFlag = 1;
		                break;
                }
                break;
            }
        }
        int keys = i;
        // When bit 64 is present, bit 32 is removed from keys, so group 6 entries take priority
        // over group 5 for the same press; i keeps both bits.
        if ((i & 0x40) != 0) {
            keys &= ~0x20;
        }
        label0: {
            if (hoverIndex > 0) {
                readPos = hoverIndex;
                int jump = 0;
                int jumpTarget = 0;
                int nextState = -1;
                int handledGroups = 0;
                // The header is a little-endian 32-bit word: its top byte is a command for
                // handleCommand (255 for none), and bits 12-17 and 18-23 are signed cursor steps
                // for key bits 1 and 2.
                int header = scriptData[readPos] & 0xff | (scriptData[readPos + 1] & 0xff) << 8 | (scriptData[readPos + 2] & 0xff) << 16 | (scriptData[readPos + 3] & 0xff) << 24;
                readPos += 4;
                int scrollSpec = header;
                int command = header >>> 24;
                // each entry: opcode (action in the low nibble, key group in bits 4-6) and an argument byte
                for (int remaining = readScriptByte(); remaining > 0; remaining -= 2) {
                    int op = readScriptByte();
                    int arg = readScriptByte();
                    int extra = 0;
                    // Bit 7 adds a counter index and an alternative argument used when that
                    // counter is zero; bytes 0x81 5 3 7 with activeParams[3] == 0 give action 1,
                    // group 0, argument 7.
                    if ((op & 0x80) != 0) {
                        int paramIndex = readScriptByte();
                        extra = readScriptByte();
                        remaining -= 2;
                        if (activeParams[paramIndex] == 0)
                            arg = extra;
                    }
                    int action = op & 0xf;
                    int group = op >> 4 & 7;
                    // Actions 7 to 9 carry an extra gameVars index. It is read before the key test
                    // so skipped entries still consume all their bytes and the next entry stays
                    // aligned.
                    if (action == 7 || action == 9 || action == 8) {
                        extra = readScriptByte();
                        remaining--;
                    }
                    // Group g matches key bit 1 << g; entries of other groups are ignored for this
                    // input.
                    if ((keys & 1 << group) == 0) {
                        continue;
                    }
                    switch (action) {
                    case 6: // '\006'
                        // The jump is carried out after the loop via runState and ends handling of
                        // this input.
                        jump = 1;
                        jumpTarget = arg;
                        transferRecords(true);
                        break;
        
                    case 7: // '\007'
                    case 8:
                    case 9:
                        gameVars[extra] = arg;
                        break;
        
                    // Action 0 transfers records and falls through to 1; both save the current
                    // screen in defaultScreen and schedule a switch to arg. Action 2 likewise
                    // falls through to 3, which returns to defaultScreen.
                    case 0: // '\000'
                        transferRecords(true);
                    case 1: // '\001'
                        defaultScreen = cmdState;
                        nextState = arg;
                        TextInput.close();
                        break;
        
                    case 2: // '\002'
                        transferRecords(true);
                    case 3: // '\003'
                        nextState = defaultScreen;
                        TextInput.close();
                        break;
        
                    // With a count of 5 in flags, value 4 rises to 5, then wraps to 0 when bit 7
                    // is set and otherwise clamps back to 4.
                    case 4: // '\004'
                        ++activeParams[arg];
                        if (activeParams[arg] >= (flags[arg] & 0x3f)) {
                            if ((flags[arg] & 0x80) != 0)
                                activeParams[arg] -= flags[arg] & 0x3f;
                            else
                                activeParams[arg] = (flags[arg] & 0x3f) - 1;
                        }
                        break;
        
                    // Below zero the counter wraps to count minus one when bit 7 is set, otherwise
                    // it stays at 0.
                    case 5: // '\005'
                        activeParams[arg]--;
                        if (activeParams[arg] < 0) {
                            if ((flags[arg] & 0x80) != 0)
                                activeParams[arg] = (flags[arg] & 0x3f) - 1;
                            else
                                activeParams[arg] = 0;
                        }
                        break;
                    }
                    // Every matched group is recorded, even for actions not listed above, and its
                    // bit is cleared from keys after handleCommand, so the cursor code below does
                    // not react to it again.
                    handledGroups |= 1 << group;
                }

                // handleCommand sees keys before the matched groups are removed and may return a
                // changed mask.
                if (command != 255)
                    keys = handleCommand(menuState, cmdState, keys, command);
                keys &= ~handledGroups;
                if (nextState >= 0)
                    advanceState(nextState);
                // A jump replaces the screen and skips cursor movement, list scrolling and status
                // updates for this input.
                if (jump != 0) {
                    runState(menuState, jumpTarget);
                    break label0;
                }
                int prevCursor = cursor;
                // Bits 1 and 2 move the cursor by the signed header steps with no wrap; bits 4 and
                // 8 step by one and wrap around the item count.
                if (headerValue != 0) {
                    if ((keys & 1) != 0)
					    cursor += scrollSpec << 14 >> 26;
                    if ((keys & 2) != 0)
					    cursor += scrollSpec << 8 >> 26;
                    if ((keys & 4) != 0) {
					    if (cursor > 0)
						    cursor--;
                        else
						    cursor = headerValue - 1;
					    idleTicks = 0;
				    }
                    if ((keys & 8) != 0) {
					    if (cursor < headerValue - 1)
						    cursor++;
                        else
						    cursor = 0;
					    idleTicks = 0;
				    }
                    // The screen-specific code below may override newCursor; cursor takes the
                    // result only afterwards.
                    int newCursor = cursor;
                    switch (menuState) {
                    case 1: // '\001'
                        switch (cmdState) {
                        // On screen 0, moving down from item 12 or up from item 2 swaps areas
                        // through activeParams[144] and reloads ratings, and activeParams[143]
                        // records whether the cursor is past item 1.
                        case 0: // '\0'
                            if ((keys & 4) != 0 && prevCursor == 0) {
                                newCursor = 0;
                                activeParams[143] = 0;
                            }
                            if ((keys & 8) != 0 && activeParams[144] == 0 && prevCursor == 12) {
                                activeParams[143] = 1;
                                activeParams[144] = 1;
                                activeParams[145] = 0;
                                newCursor = 2;
                                loadPlayerRatings(false);
                            }
                            if ((keys & 4) != 0 && activeParams[144] == 1 && prevCursor == 2) {
                                activeParams[145] = 1;
                                activeParams[143] = 1;
                                activeParams[144] = 0;
                                newCursor = 12;
                                loadPlayerRatings(false);
                            }
                            if ((keys & 8) != 0 && activeParams[144] == 1 && prevCursor == 8) {
                                activeParams[143] = 1;
                                newCursor = 8;
                            }
                            // Items above 1 and items 0-1 get different hint pairs; clampOffsets
                            // picks which pair the lower items show.
                            if (newCursor > 1) {
                                setLastPair(27, 28);
                                activeParams[143] = 1;
                            } else {
                                if (clampOffsets)
                                    setLastPair(29, 28);
                                else
                                    setLastPair(37, 28);
                                activeParams[143] = 0;
                            }
                            break;
        
                        case 30: // '\036'
                            // The hint pair depends on whether the cursor is on the text field and
                            // whether it is being edited.
                            if (newCursor != 0) {
                                setLastPair(95, 28);
                            } else
                            if (TextInput.isEditing()) {
                                setLastPair(37, 28);
                            } else {
                                setLastPair(94, 28);
                            }
                            break;
        
                        case 33: // '!'
                            if (newCursor != 0) {
                                setLastPair(95, 28);
                            } else
                            if (TextInput.isEditing()) {
                                setLastPair(37, 28);
                            } else {
                                setLastPair(94, 28);
                            }
                            break;
        
                        // Items 0-7 are slots and items from 8 on are a list; down from 7 returns
                        // to 0 instead of entering the list, and up from 0 goes to 7.
                        case 32: // ' '
                            if ((keys & 4) != 0) {
                                if (prevCursor == 8) {
                                    newCursor = 9;
                                } else
                                if (prevCursor == 0) {
                                    newCursor = 7;
                                }
                            } else
                            if ((keys & 8) != 0) {
                                if (prevCursor == 7) {
                                    newCursor = 0;
                                } else
                                if (prevCursor == 9) {
                                    newCursor = 8;
                                }
                            } else
                            if ((keys & 0x10) != 0) {
                                // Key 16 on a slot remembers it and moves to item 8; in the list
                                // it stores the chosen pair in the remembered slot unless
                                // containsPair finds the pair already present.
                                if (prevCursor < 8) {
                                    savedIndex = prevCursor;
                                    newCursor = 8;
                                } else
                                if (!containsPair(activeParams[0], activeParams[1])) {
                                    // Subtraction binds tighter than the shift, so the index is
                                    // (difficulty - 1) * 8 + slot; difficulty 2, slot 3 gives 11.
                                    // The count only rises for a previously empty slot, so
                                    // reassigning a slot leaves it unchanged.
                                    if (assigned[(difficulty - 1 << 3) + savedIndex] == -1) {
                                        completedCount++;
                                        if (completedCount == saveData[4]) {
                                            setLastPair(37, 28);
                                        }
                                    }
                                    assigned[(difficulty - 1 << 3) + savedIndex] = activeParams[0] << 8 | activeParams[1];
                                    textCache[1][10 + savedIndex] = textCache[0][activeParams[1]].duplicate();
                                    cellTexts[(difficulty - 1 << 3) + savedIndex] = textCache[0][activeParams[1]].duplicate();
                                    newCursor = savedIndex;
                                    // Progress text reads filled over total, for example 3/8 when
                                    // saveData[4] is 8.
                                    textCache[1][8] = new TextBuffer((new StringBuffer()).append(completedCount).append("/").append(saveData[4]).toString());
                                    redrawFlag = 1;
                                }
                            } else
                            if ((keys & 0x40) != 0) {
                                // Key 64 finishes only when every slot is filled; otherwise
                                // initEntries resets the entries.
                                if (completedCount != saveData[4]) {
                                    initEntries();
                                    setLastPair(37, 28);
                                } else {
                                    initDeck(assigned, saveData[4]);
                                    advanceState(34);
                                    newCursor = 0;
                                }
                            }
                            // After any key, if the highlighted slot holds a pair, the packed
                            // value is split back into activeParams[0] and [1] (0x0305 gives 3 and
                            // 5) and the preview images and averages are rebuilt.
                            if (newCursor <= 7 && keys != 0 && assigned[(difficulty - 1 << 3) + newCursor] != -1) {
                                int low = assigned[(difficulty - 1 << 3) + newCursor] & 0xff;
                                int high = assigned[(difficulty - 1 << 3) + newCursor] >> 8;
                                activeParams[1] = low;
                                activeParams[0] = high;
                                selectPlayer(0, activeParams[0], false);
                                buildShirtPixels(high, low, -1, -1, false, true, false);
                                imageCache[0] = Sprite.createSprite("/mshirt.png", graphicsRegions[0], 0, 17, 1, false);
                                loadSpriteFile(0, high);
                                frameIndices[0] = computeStatAverages(high, low);
                            }
                            break;
                        }
                        break;
                    }
                    cursor = newCursor;
                    // In list mode the cursor item's 16-bit position is read from the table at
                    // buffA[9], and buffA[5] and buffA[6] are stepped until that position lies
                    // between buffA[6] and buffA[6] + buffA[8].
                    if (buffA[7] > 0) {
                        int target = scriptData[buffA[9] + (cursor << 1)] & 0xff | (scriptData[buffA[9] + (cursor << 1) + 1] & 0xff) << 8;
                        while (target < buffA[6] && buffA[5] > 0) {
                            buffA[5]--;
                            buffA[6] = scriptData[buffA[9] + (buffA[5] << 1)] & 0xff | (scriptData[buffA[9] + (buffA[5] << 1) + 1] & 0xff) << 8;
                        }
                        while (target > buffA[6] + buffA[8] && buffA[5] < buffA[7]) {
                            buffA[5]++;
                            buffA[6] = scriptData[buffA[9] + (buffA[5] << 1)] & 0xff | (scriptData[buffA[9] + (buffA[5] << 1) + 1] & 0xff) << 8;
                        }
                    }
                }
            } else if (menuState == 1 && cmdState == 26)
                keys = handleCommand(menuState, cmdState, keys, -1);
            // In paged text mode centerX moves by frameLimit lines: with 12 lines and 5 per page,
            // down goes 0, 5, 10 and stops because 15 is not below 12, and up from 10 goes 5, 0,
            // with negatives clamped to 0.
            if (buffA[7] < 0) {
                if ((keys & 4) != 0) {
                    if (centerX > 0) {
                        centerX -= frameLimit;
                        InputState.committedFlags = 0;
                    }
                    if (centerX < 0)
                        centerX = 0;
                }
                if ((keys & 8) != 0 && centerX + frameLimit < frameCounter2) {
                    centerX += frameLimit;
                    InputState.committedFlags = 0;
                }
            }
            adjustScroller(keys, 1, 0);
            if (headerValue == 0)
                adjustScroller(keys, 4, 5);
            updateStatusFlags();
        }
        // Any input, even one consumed by the script, schedules one repaint.
        if (i != 0) {
            redrawFlag = 1;
            if (menuState == 1 && cmdState == 0)
            	updateLineupStatus();
        }
    }

	/**
	 * Menu state 3 redraws on every call; other states redraw only while redrawFlag is positive.
	 * Menu states 1 and 2 finish by drawing backgroundImage at the top left, since anchor 20 is
	 * TOP|LEFT.
	 */
	public static void paint(Graphics g) {
        frameCounter = 0;
        if (menuState == 1 || menuState == 2)
            drawGraphics = graphics;
        else
            drawGraphics = g;
        TextRenderer.setGraphics(drawGraphics);
        if(redrawFlag > 0 || menuState == 3){
	        // On screen 16 of menu state 3 the redraw waits for MatchState.phase 13, and in screen
	        // mode 6 it waits for Controller.state 5.
	        if((menuState != 3 || cmdState != 16 || MatchState.phase == 13) && (Controller.state == 5 || Game.screenMode != 6)) {
	            redrawFlag--;
	            if (recordStart >= 0) {
	                dataPos = recordStart;
	                // Record layout: tile, palette, four skipped bytes, hint panel, hint position,
	                // one skipped byte, then three length-prefixed blocks (the first followed by
	                // two more bytes) that are stepped over before copyChunkToBuffer.
	                int tile = readDataByte();
	                int palette = readDataByte();
	                readDataByte();
	                readDataByte();
	                readDataByte();
	                readDataByte();
	                int panel = readDataByte();
	                int position = readDataByte();
	                readDataByte();
	                int skip = readDataByte();
	                dataPos += skip;
	                dataPos += 2;
	                skip = readDataByte();
	                dataPos += skip;
	                skip = readDataByte();
	                dataPos += skip;
	                copyChunkToBuffer();
	                // This return also skips the hint bar drawn below.
	                if (menuState == 3 && cmdState == 0 && Game.screenMode != 7)
	                    return;
	                if (menuState == 3 && cmdState == 2) {
	                    g.setColor(0x000000);
	                    g.fillRect(36, 108, 104, 2);
	                }
	                runScript(0, 0, 0, 0);
	                if (menuState != 3)
	                    drawHud(tile, palette, panel, position);
	            }
	        }
        }
        // Menu state 3 always draws the bar with tile 0, palette 1, no panel (a black strip) and
        // position 2.
        if (menuState == 3) {
            drawHud(0, 1, 255, 2);
        }
        if (menuState == 1 || menuState == 2)
            g.drawImage(backgroundImage, 0, 0, 20);
    }

	/**
	 * Draws a panel element flush with the bottom edge, arrow frames in menu state 1, then
	 * hintPair[0] at the bottom left and hintPair[1] at the bottom right. position holds the side
	 * inset in its low nibble and the rise above the bottom edge in its high nibble: 0x52 gives
	 * inset 2 and baseline 215.
	 */
	private static void drawHud(int tile, int palette, int panel, int position) {
        if (hintPair[0] == 0 && hintPair[1] == 0)
            return;
        // Screen modes 3 and 5 never draw the bar. The pair (29, 29) is drawn only without an
        // overlay outside mode 6, or in mode 6 during phase 1 at step 1 or 11.
        if (Game.screenMode != 3 && Game.screenMode != 5) {
            if (hintPair[0] != 29 || hintPair[1] != 29 || !Game.isOverlayShown() && Game.screenMode != 6 || Game.screenMode == 6 && MatchState.phase == 1 && (MatchState.step == 11 || MatchState.step == 1)) {
                drawGraphics.setClip(0, 0, 176, 220);
                if (panel != 255) {
                    copyChunkToBuffer();
                    // panel indexes a table of 16-bit element offsets at the start of dataBlockB.
                    int op = dataBlockB[panel << 1] & 0xff | (dataBlockB[(panel << 1) + 1] & 0xff) << 8;
                    int height = computeHeight(op);
                    drawElement(op, true, 0, 220 - height, 176, height, 0);
                    if (menuState == 1) {
                        int leftWidth = imageCache[13].getWidth(0);
                        int upWidth = imageCache[13].getWidth(2);
                        int downWidth = imageCache[13].getWidth(3);
                        // activeParams 251 to 254 enable arrow frames 0, 2, 3 and 1 around x 88 at
                        // the bar's mid-height; layoutText maintains 253 and 254 from the text
                        // page position.
                        if (activeParams[251] == 1)
                            imageCache[13].drawFrame(drawGraphics, 88 - leftWidth - upWidth - 1, 220 - (height >> 1), 0, 0, 2, 0);
                        if (activeParams[253] == 1)
                            imageCache[13].drawFrame(drawGraphics, 88 - upWidth, 220 - (height >> 1), 2, 0, 2, 0);
                        if (activeParams[254] == 1)
                            imageCache[13].drawFrame(drawGraphics, 88, 220 - (height >> 1), 3, 0, 2, 0);
                        if (activeParams[252] == 1)
                            imageCache[13].drawFrame(drawGraphics, downWidth + 88 + 1, 220 - (height >> 1), 1, 0, 2, 0);
                    }
                } else {
                    drawGraphics.setColor(0x000000);
                    drawGraphics.fillRect(0, 207, 176, 220);
                }
                drawGraphics.setClip(0, 0, 176, 220);
                // formatTextWidth returns a character count, used here as the number of characters
                // to draw.
                int length = formatTextWidth(blankText, hintPair[0], 0);
                // In mirrored mode both labels sit at x 48 with y 0 or 163 and anchor 17, and
                // drawSprite then rotates those coordinates.
                if (Sprite.mirrored != 0)
                    drawSprite(48, 0, tile, blankText, 0, length, palette, 17);
                else
                    drawSprite(position & 0xf, 220 - (position >> 4), tile, blankText, 0, length, palette, 36);
                length = formatTextWidth(blankText, hintPair[1], 0);
                if (Sprite.mirrored != 0) {
                    drawSprite(48, 163, tile, blankText, 0, length, palette, 17);
                    return;
                }
                drawSprite(176 - (position & 0xf), 220 - (position >> 4), tile, blankText, 0, length, palette, 40);
            }
        } else if (Game.isOverlayShown()) {
            return;
        }
    }

    /**
     * Reads bytes at dataPos up to a zero byte, one char per byte, and leaves dataPos just after
     * the terminator; inserting at index i is the same as appending.
     */
    private static String readString(StringBuffer stringbuffer) {
        stringbuffer.setLength(0);

        char ch;
        for(int i = 0; (ch = (char)readDataByte()) != 0; i++)
            stringbuffer.insert(i, ch);

        return stringbuffer.toString();
    }

	/**
	 * Returns the unsigned byte at readPos and advances it; readDataByte does the same with
	 * dataPos.
	 */
	private static int readScriptByte() {
		int i = scriptData[readPos] & 0xff;
		readPos++;
		return i;
	}

	private static int readDataByte() {
		int i = scriptData[dataPos] & 0xff;
		dataPos++;
		return i;
	}

	/**
	 * Loads text id base + offset into the given buffer and returns its length in characters, not
	 * in pixels.
	 */
	public static int formatTextWidth(TextBuffer string, int base,
			int offset) {
		TextRenderer.loadString(base + offset, string);
		return string.length();
	}

	/**
	 * With bit 15 set, base & 0x7fff picks a textCache row and a copy of entry offset is returned,
	 * so base 0x8001 with offset 10 gives textCache[1][10]. Otherwise text id base + offset is
	 * loaded and passed through substitute with textCache row 0.
	 */
	public static TextBuffer resolveText(TextBuffer string, int base,
			int offset) {
		if ((base & 0x8000) != 0) {
			base &= 0x7fff;
			int i = textCache[base][offset].length();
			string = textCache[base][offset].substring(0, i);
		} else {
			TextRenderer.loadString(base + offset, string);
			string = string.substitute(textCache[0]);
		}
		return string;
	}

	/**
	 * Makes graphics1 the drawing target for this call and for later text drawing.
	 */
	public static void drawText(Graphics graphics1, int x, int y,
			int tile, TextBuffer string, int start, int length, int palette,
			int unused, int anchor) {
		drawGraphics = graphics1;
		TextRenderer.setGraphics(drawGraphics);
		drawSprite(x, y, tile, string, start, length, palette, anchor);
	}

    /**
     * In mirrored mode the point is rotated so (x, y) becomes (y, 220 - x): (10, 30) draws at (30,
     * 210). The font palette is set only when tile or palette differs from the last call.
     */
    private static void drawSprite(int x, int y, int tile,
                                   TextBuffer string, int start, int length, int palette,
                                   int anchor) {
        int drawX;
        int drawY;
        if (Sprite.mirrored != 0) {
            drawX = y;
            drawY = 220 - x;
        } else {
            drawX = x;
            drawY = y;
        }
        if (curTile != tile || curPalette != palette) {
            // Each tile has a six-byte entry at chunkEnd whose first byte selects the image in
            // imageCache.
            imageCache[scriptData[chunkEnd + (tile * 6)] & 0xff].setPalette(palette);
            curPalette = palette;
            curTile = tile;
        }
        TextRenderer.drawString(string, start, length, drawX, drawY, anchor);
    }

    /**
     * Wraps the text into shortTable and derives the page size: startX divided by the line height
     * gives frameLimit, so 100 / 12 gives 8 lines. Returns the total height in pixels and sets
     * activeParams 253 and 254 when lines exist before centerX or after the current page.
     */
    private static int layoutText(int tile, TextBuffer string, int size, int curX,
                                  int endX, int startX) {
        imageCache[scriptData[chunkEnd + (tile * 6)] & 0xff].setPalette(0);
        // Palette 0 was applied directly, so the cache is cleared to make the next drawSprite set
        // its palette again.
        curTile = -1;
        TextRenderer.wrapText(string, 0, curX, shortTable, endX, (short)92);
        int lineHeight = TextRenderer.measure();
        frameLimit = startX / lineHeight;
        frameCounter2 = shortTable[0];
        if (centerX <= 0)
            activeParams[253] = 0;
        else
            activeParams[253] = 1;
        if (centerX + frameLimit >= frameCounter2)
            activeParams[254] = 0;
        else
            activeParams[254] = 1;
        return frameCounter2 * lineHeight;
    }

    private static int measureSprite(int tile) {
        imageCache[scriptData[chunkEnd + (tile * 6)] & 0xff].setPalette(0);
        curTile = -1;
        return TextRenderer.measure();
    }

    public static void drawScrollText(Graphics offsetX, int offsetY, int w, int lineWidth, int tile, TextBuffer string, int paletteBit, int i) {
        TextRenderer.setGraphics(offsetX);
        if (curTile != tile || curPalette != paletteBit) {
            imageCache[scriptData[chunkEnd + tile * 6] & 0xff].setPalette(paletteBit);
            curPalette = paletteBit;
            curTile = tile;
        }
        int lines = frameLimit;
        if (frameCounter2 - offsetY <= lines)
            lines = frameCounter2 - offsetY;
        if (offsetY < 1)
            offsetY = 1;
        if (offsetY != 1)
            offsetY++;
        if (offsetY > frameCounter2) {
            offsetY = 1;
            lines = frameCounter2;
        }
        TextRenderer.drawWrapped(string, shortTable, offsetY, lines, w, lineWidth, i);
    }

    /**
     * Draws a nine-slice frame of up to 3x3 cells, skipping the element's two-byte head. The first
     * pass takes column widths from row 0 and row heights from column 0. The second pass repeats
     * the middle column and row to fill w and h: with x 0, w 95 and widths 10, 20, 10, (95 - 20) /
     * 20 + 1 = 4 tiles at 10, 30, 50 and 70, the last cut to 15.
     */
    private static void drawGrid(int start, int x, int y, int w, int h, int cols, int rows) {
        int cellH = 0;
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        int pos = start + 2;
        int firstPos = pos;

        for(int r = 0; r < rows; ++r) {
            for(int c = 0; c < cols; ++c) {
                if(r == 0) {
                    colWidths[c] = computeWidth(pos);
                }
                if(c == 0) {
                    rowHeights[r] = computeHeight(pos);
                }

                pos += measureOpSize(pos);
            }
        }

        pos = firstPos;
        int cellY = y;

        // the middle row and column are repeated to fill the area
        for(int r = 0; r < rows; ++r) {
            int repeatRow = 1;
            if(r == 1) {
                repeatRow = (h - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
            }

            int rowStart = pos;

            for(; repeatRow > 0; --repeatRow) {
                int cellX = x;
                pos = rowStart;

                for(int c = 0; c < cols; ++c) {
                    int repeatCol = 1;
                    if(c == 1) {
                        repeatCol = (w - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
                    }

                    int cellW = colWidths[c];
                    // Middle-row tiles that would overrun the bottom row are cut short, and every
                    // cell height is capped at buffB[7].
                    if(r == 1 && cellY + rowHeights[r] > y + h - rowHeights[2]) {
                        cellH = MathUtil.min(y + h - rowHeights[2] - cellY, buffB[7]);
                    } else {
                        cellH = MathUtil.min(rowHeights[r], buffB[7]);
                    }

                    for(; repeatCol > 0; --repeatCol) {
                        if(c == 1 && cellX + colWidths[c] >= x + w - colWidths[2]) {
                            cellW = x + w - colWidths[2] - cellX;
                        }

                        drawElement(pos, false, cellX, cellY, cellW, cellH, 0);
                        cellX += colWidths[c];
                    }

                    // The right column is placed exactly at the right edge, whatever the middle
                    // tiles covered.
                    if(c == 1) {
                        cellX = x + w - colWidths[2];
                    }

                    pos += measureOpSize(pos);
                }

                cellY += cellH;
            }

            // The bottom row likewise starts exactly h minus its height below y.
            if(r == 1) {
                cellY = y + h - rowHeights[2];
            }
        }

    }

    /**
     * Types 1 and 3 use image frame widths, types 5, 7, 8 and 12 store the width at pos + 2 and
     * type 16 at pos + 3, and type 6 repeats frame 0 by the count at pos + 3. Types 4 and 10 add
     * three consecutive children and type 11 uses its first child; other types measure 0.
     */
    private static int computeWidth(int pos) {
        int width = 0;
        switch(dataBlockB[pos] & 0xff) {
            case 1:
                width = imageCache[dataBlockB[pos + 2] & 0xff].getWidth(dataBlockB[pos + 3] & 0xff);
                break;

            case 2:
            case 9:
            default:
                break;

            case 3:
                width = imageCache[dataBlockB[pos + 2] & 0xff].getWidth(0);
                break;

            case 4:
            case 10:
                pos += 2;

                for(int k = 0; k < 3; ++k) {
                    width += computeWidth(pos);
                    pos += measureOpSize(pos);
                }
                break;

            case 5:
                width = dataBlockB[pos + 2] & 0xff;
                break;

            case 6:
                width = imageCache[dataBlockB[pos + 2] & 0xff].getWidth(0) * (dataBlockB[pos + 3] & 0xff);
                break;

            case 7:
            case 8:
            case 12:
                width = dataBlockB[pos + 2] & 0xff;
                break;

            case 11:
                pos += 2;
                width += computeWidth(pos);
                break;

            case 16:
                width = dataBlockB[pos + 3] & 0xff;
        }

        return width;
    }

    /**
     * Types 5, 7, 8 and 12 store the height at pos + 3 and type 16 at pos + 5. Type 4 sums the
     * first child of three rows by skipping three elements per row, type 11 sums three consecutive
     * children and type 10 uses its first child, so with computeWidth type 4 acts as a 3x3 grid,
     * type 10 as a row and type 11 as a column.
     */
    private static int computeHeight(int pos) {
        int height = 0;
        switch(dataBlockB[pos] & 0xff) {
            case 1:
                height = imageCache[dataBlockB[pos + 2] & 0xff].getHeight(dataBlockB[pos + 3] & 0xff);
                break;

            case 2:
                height = 0;
                break;

            case 3:
                height = imageCache[dataBlockB[pos + 2] & 0xff].getHeight(0);
                break;

            case 4:
                pos += 2;

                for(int k = 0; k < 3; ++k) {
                    height += computeHeight(pos);

                    for(int j = 0; j < 3; ++j) {
                        pos += measureOpSize(pos);
                    }
                }
                break;

            case 5:
                height = dataBlockB[pos + 3] & 0xff;
                break;

            case 6:
                height = imageCache[dataBlockB[pos + 2] & 0xff].getHeight(0);
                break;

            case 7:
            case 8:
            case 12:
                height = dataBlockB[pos + 3] & 0xff;
                break;

            case 9:
            default:
                height = 0;
                break;

            case 10:
                pos += 2;
                height = computeHeight(pos);
                break;

            case 11:
                pos += 2;

                for(int i = 0; i < 3; ++i) {
                    height += computeHeight(pos);
                    pos += measureOpSize(pos);
                }
                break;

            case 16:
                height = dataBlockB[pos + 5] & 0xff;
        }

        return height;
    }
}
