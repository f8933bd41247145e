/*
 * Holds the shared static state for squad ordering, per-side piece tables, scrolling text,
 * promotion logs and unit stat counters, and the methods that read and update it. Piece lookups
 * turn progress[1] and a side into an index, call readInt with it, and read that side's slot count
 * from dataTable at the offset it returns. Swap records are stored per team by addEntry and
 * applied at once by swapSlots, which updates the entity grid, slotOrder and the squad arrays
 * together. initCounters must run before addEntry or hasPendingChanges, and initTextBuffers before
 * appendPromotion. addText lays out a scrollState array that drawText then advances on each frame.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ActionQueue {
    private static int[]            pairState = new int[2];
    /**
     * Indices used here: 0 and 1 identify the current slot and table group, 2 the side, 3 the slot
     * count, 4 the round, 5 to 22 an identity order, 201 the position within the round, and 205
     * and 206 a saved selection.
     */
    private static int[]            progress;
    private static Graphics         graphics;
    private static Random           random;
    public static int               lastLayerIndex;
    public static int               menuState;
    private static byte[]           fontMap;
    private static int              fontMapOffset;
    private static byte[]           auxBytes;
    private static int[][]          cellTable = new int[8][4];
    public static int[]             sideValues = new int[2];
    private static Sprite[]         fontSprites;
    private static TextBuffer       spareText;
    private static int[]            slotValues = new int[7];
    private static int[]            gainedPoints = new int[6];
    private static int[]            bestGain = new int[6];
    private static int[]            statBonus = new int[6];
    public static int[]             squadValues = new int[18];
    public static boolean           active2 = false;
    /**
     * lineBreaks and lineCount are read by addText mode 2 and by drawText when drawing lines.
     */
    private static short[]          lineBreaks;
    private static int              lineCount;
    public static int[]             playerData;
    public static int[]             selection;
    private static boolean          dirty3;
    private static int              returnState;
    private static int[]            recentValues = new int[10];
    private static int[]            rowValues = new int[8];
    private static boolean          active = false;
    private static Image            image;
    /**
     * currentFont and currentPalette cache the last font and palette set on a font sprite, so
     * setPalette runs only when one of them changes.
     */
    public static int               currentFont = -1;
    private static int              currentPalette = -1;
    public static TextBuffer        labelText = new TextBuffer(500, 0);
    public static TextBuffer[][]    texts;
    public static int[]             unitStats;
    public static TextBuffer        tempText = new TextBuffer();
    private static byte[]           dataTable;
    private static int[][]          matchTable;
    private static int[][]          resultTable;
    public static boolean           readCommand;
    public static int               gameMode;
    public static boolean           clampOffsets = false;
    public static boolean[]         entryComplete = new boolean[13];
    public static TextBuffer[][]    unitNames;
    public static int[]             squadExtra;
    /**
     * Each int packs a piece: the low 4 bits hold the kind and the bits from 4 up hold the color,
     * for up to 24 slots per side.
     */
    private static int[][]          pieces = new int[2][24];
    private static TextBuffer       scratchText = new TextBuffer();
    private static byte[]           savedBytes;
    private static int[][]          extraTable;
    /**
     * One row per side maps a display slot (0 to 17) to a unit index; rows start as identity and
     * swapSlots exchanges pairs of entries.
     */
    public static int[][]           slotOrder;
    /**
     * Six ints per team hold three swap entries: the primary at 2*entry and the secondary at
     * 2*entry+1, with -1 meaning unset.
     */
    private static int[][]          swapPairs;
    public static int[]             swapCount;
    public static int[]             swapBase;
    private static TextBuffer[]     promotionLog;
    private static TextBuffer[]     lastPromotion;
    private static int[][]          promotionData;
    private static boolean[]        promotionDirty;
    private static Image            tileImage;
    private static Image            altTileImage;

    private static int findSlot(final int kind, final int color) {
        // The index passed to readInt is ((progress[1]/2)*2 + side)*4 + 1, because + binds tighter
        // than <<; with progress[1]=5 and side 1 it is (4+1)*4+1 = 21.
        final int offset = readInt(((ActionQueue.progress[1] / 2 << 1) + ActionQueue.progress[2] << 2) + 1);
        final byte count = ActionQueue.dataTable[offset];
        // Returns the first slot whose kind and color both match, or -1 when none of the first
        // count slots match.
        for (int slot = 0; slot < count; ++slot) {
            if ((ActionQueue.pieces[ActionQueue.progress[2]][slot] & 0xF) == kind && ActionQueue.pieces[ActionQueue.progress[2]][slot] >> 4 == color) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Works like findSlot, but the side comes from the argument instead of progress[2], so the
     * other side's table can be searched.
     */
    private static int findSlotFor(final int kind, final int color, final int side) {
        final int offset = readInt(((ActionQueue.progress[1] / 2 << 1) + side << 2) + 1);
        final byte count = ActionQueue.dataTable[offset];
        for (int slot = 0; slot < count; ++slot) {
            if ((ActionQueue.pieces[side][slot] & 0xF) == kind && ActionQueue.pieces[side][slot] >> 4 == color) {
                return slot;
            }
        }
        return -1;
    }

    private static void listPromotions() {
        final int offset = readInt(((ActionQueue.progress[1] / 2 << 1) + ActionQueue.progress[2] << 2) + 1);
        final byte count = ActionQueue.dataTable[offset];
        final int side = ActionQueue.progress[2];
        for (int slot = 0; slot < count; ++slot) {
            final int kind = ActionQueue.pieces[side][slot] & 0xF;
            // The name address is the color times 4, plus the value readInt gives for kind*4+1,
            // plus 1; readInt is applied to that address and the result is passed to readNameInto
            // along with the slot.
            readNameInto(0, readInt((ActionQueue.pieces[side][slot] >> 4 << 2) + readInt((kind << 2) + 1) + 1), slot);
            new StringBuffer().append("Promotions: ").append(slot).append(": ").append(ActionQueue.texts[0][slot].toString()).toString();
        }
    }

    public static TextBuffer getBoardCell(final int[] unit) {
        // unit[12] selects the team row and unit[11] the unit index; the caller gets the result of
        // duplicate(), not the stored buffer.
        return ActionQueue.unitNames[unit[12]][unit[11]].duplicate();
    }

    public static TextBuffer getSlotCell(final int slot, final boolean first) {
        // Unlike getBoardCell, this goes through slotOrder, so swaps done by swapSlots change
        // which name a display slot shows; the returned buffer is the stored one, not a copy.
        final int[] order = first ? ActionQueue.slotOrder[0] : ActionQueue.slotOrder[1];
        final int team = first ? GameState.playerTeam() : GameState.opponentTeam();
        return ActionQueue.unitNames[team][order[slot]];
    }

    public static TextBuffer getText(final int id) {
        return TextRenderer.getString(id + 52, null);
    }

    /**
     * Restores the identity order 0 to 17 on both sides, undoing every exchange that swapSlots has
     * made.
     */
    private static void resetOrderTables() {
        for (int side = 0; side < 2; ++side) {
            for (int slot = 0; slot < 18; ++slot) {
                ActionQueue.slotOrder[side][slot] = slot;
            }
        }
    }

    private static void handleAction() {
        // A match starts only when a command has been read, cornerPath exists and none of the bits
        // 0x700000 in cornerPath[6] are set; otherwise the squad is copied and the menu moves on.
        if (isReady() && (FieldState.cornerPath[6] & 0x700000) == 0) {
            startMatch(302, 0, 37, 29, 0, 0, -1, 0, 293);
            return;
        }
        copySquadData(true);
        // With clampOffsets set, the current selection is stored where the game mode keeps it
        // (progress in mode 1, savedBytes in mode 5), and the menu step 2 runs instead of a state
        // change.
        if (ActionQueue.clampOffsets) {
            switch (ActionQueue.gameMode) {
                case 1: {
                    ActionQueue.progress[205] = ActionQueue.selection[1];
                    ActionQueue.progress[206] = ActionQueue.selection[2];
                    break;
                }
                case 5: {
                    ActionQueue.savedBytes[2] = (byte) ActionQueue.selection[1];
                    ActionQueue.savedBytes[3] = (byte) ActionQueue.selection[2];
                    break;
                }
                default:
                    break;
            }
            FieldState.counters[GameState.playerTeam()][4] = (short) ActionQueue.playerData[202];
            runState(ActionQueue.menuState, 2);
            return;
        }
        // Without clampOffsets, the next state depends on the mode: 2 goes to 21, 5 to 34, 1 to
        // 18, and any other mode to returnState.
        if (ActionQueue.gameMode == 2) {
            advanceState(21);
            return;
        }
        if (ActionQueue.gameMode == 5) {
            advanceState(34);
            return;
        }
        if (ActionQueue.gameMode == 1) {
            advanceState(18);
            return;
        }
        advanceState(ActionQueue.returnState);
    }

    /**
     * Exchanges only the element at index, leaving the rest of both arrays unchanged.
     */
    public static void swap(final int[] first, final int[] second, final int index) {
        final int value = first[index];
        first[index] = second[index];
        second[index] = value;
    }

    public static void initCounters() {
        // swapBase and swapCount both start at zero, so hasPendingChanges reports false until
        // addEntry has run for a team.
        ActionQueue.swapBase = new int[2];
        ActionQueue.swapCount = new int[2];
        ActionQueue.swapPairs = new int[2][6];
        for (int team = 0; team < 2; ++team) {
            for (int entry = 0; entry < 6; ++entry) {
                ActionQueue.swapPairs[team][entry] = -1;
            }
        }
    }

    /**
     * True when any team has applied swaps beyond its base count; both teams are always checked
     * and neither is skipped.
     */
    public static boolean hasPendingChanges() {
        boolean changed = false;
        for (int team = 0; team < 2; ++team) {
            if (ActionQueue.swapBase[team] != ActionQueue.swapCount[team]) {
                changed = true;
            }
        }
        return changed;
    }

    private static boolean isReady() {
        return ActionQueue.readCommand && FieldState.cornerPath != null;
    }

    private static void swapSlots(final int side, final boolean flag) {
        // Side 0 is the player's team and side 1 the opponent's; swap records are indexed by team,
        // slotOrder by side.
        final int isFirst = (side == 0) ? 1 : 0;
        final int team = (isFirst != 0) ? GameState.playerTeam() : GameState.opponentTeam();
        // Applies the entry at index swapCount[team], the one addEntry has just written, and then
        // moves the count past it.
        final int secondary = getSecondary(team, ActionQueue.swapCount[team]);
        final int primary = getPrimary(team, ActionQueue.swapCount[team]);
        final int[] first = FieldState.entityGrid[team][secondary];
        final int[] second = FieldState.entityGrid[team][primary];
        // The secondary unit gets flag 0x200000 and the primary 0x100000 in element 6, and element
        // 10 is then exchanged between them.
        first[6] |= 0x200000;
        second[6] |= 0x100000;
        swap(first, second, 10);
        final int order = ActionQueue.slotOrder[side][secondary];
        ActionQueue.slotOrder[side][secondary] = ActionQueue.slotOrder[side][primary];
        ActionQueue.slotOrder[side][primary] = order;
        // Only the player's side also swaps squadValues and squadExtra, keyed by each unit's
        // element 11, so those tables follow the units.
        if (isFirst != 0) {
            final int value = ActionQueue.squadValues[first[11]];
            ActionQueue.squadValues[first[11]] = ActionQueue.squadValues[second[11]];
            ActionQueue.squadValues[second[11]] = value;
            final int extra = ActionQueue.squadExtra[first[11]];
            ActionQueue.squadExtra[first[11]] = ActionQueue.squadExtra[second[11]];
            ActionQueue.squadExtra[second[11]] = extra;
        }
        ActionQueue.swapCount[team]++;
    }

    private static void setSecondary(final int entry, final int value, final int team) {
        ActionQueue.swapPairs[team][(entry << 1) + 1] = value;
    }

    private static void setPrimary(final int entry, final int value, final int team) {
        ActionQueue.swapPairs[team][entry << 1] = value;
    }

    public static int getSecondary(final int team, final int entry) {
        return ActionQueue.swapPairs[team][(entry << 1) + 1];
    }

    public static int getPrimary(final int team, final int entry) {
        return ActionQueue.swapPairs[team][entry << 1];
    }

    /**
     * Writes the pair at the team's next free entry and applies it at once; with three entries per
     * team in swapPairs, a fourth call for the same team would index past the array and throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void addEntry(final int primary, final int secondary, final int side) {
        final int team = (side == 0) ? GameState.playerTeam() : GameState.opponentTeam();
        setSecondary(ActionQueue.swapCount[team], secondary, team);
        setPrimary(ActionQueue.swapCount[team], primary, team);
        swapSlots(side, false);
    }

    // scrollState: 0 x, 1 y, 2 visible count, 3 first index, 4 mode, 5 speed, 6 delay, 7 finished
    public static void addText(final int[] scrollState, final int mode, final int x, final int y, final int width, final int height, final TextBuffer text, final int font, final int speed, final int delay) {
        // Running total of line heights used by mode 2 to decide how many lines fit.
        int total = 0;
        scrollState[7] = 0;
        scrollState[4] = mode;
        scrollState[5] = speed;
        scrollState[6] = delay;
        // Changing font resets the cached palette to 0, so drawText sets the palette it needs
        // again.
        if (ActionQueue.currentFont != font) {
            ActionQueue.fontSprites[ActionQueue.fontMap[ActionQueue.fontMapOffset + font * 6] & 0xFF].setPalette(0);
            ActionQueue.currentPalette = 0;
            ActionQueue.currentFont = font;
        }
        switch (mode) {
            case 2: {
                // Mode 2 scrolls lines upward: layoutText runs on the whole text first, then as
                // many lines are counted as fit in the height plus a 40 pixel margin.
                layoutText(font, text, 0, text.length(), width, height);
                scrollState[0] = x;
                scrollState[1] = y;
                scrollState[3] = 0;
                if (text.length() == 0) {
                    return;
                }
                // scrollState[2] is not reset here, so it must be zero on entry; with a 12 pixel
                // line height and a height of 40, the loop stops when 12n reaches 80, which gives
                // 7 lines if lineCount allows.
                do {
                    scrollState[2]++;
                } while ((total += lineHeight(font)) < height + 40 && scrollState[2] < ActionQueue.lineCount);
                break;
            }
            case 3: {
                // Mode 3 is a horizontal marquee that starts 20 pixels past the right edge, with
                // the visible character count growing until its width reaches width plus 40 or the
                // whole text is included.
                scrollState[1] = y;
                scrollState[0] = x + width + 20;
                scrollState[3] = 0;
                if (text.length() == 0) {
                    return;
                }
                do {
                    scrollState[2]++;
                    final int textWidth = TextRenderer.textWidth(text, scrollState[3], scrollState[2]);
                    if (textWidth >= width + 40) {
                        return;
                    }
                } while (scrollState[2] < text.length());
                return;
            }
            case 4:
                return;
            default:
                break;
        }
    }

    public static void drawText(final Graphics graphics, final int x, final int y, final int width, final int height, final TextBuffer text, final int font, final int palette, final int[] scrollState, final int speed, final int delay) {
        if (text.length() == 0) {
            return;
        }
        Sprite.setClip(graphics, x, y, width, height);
        if (ActionQueue.currentFont != font) {
            ActionQueue.fontSprites[ActionQueue.fontMap[ActionQueue.fontMapOffset + font * 6] & 0xFF].setPalette(palette);
            ActionQueue.currentPalette = palette;
            ActionQueue.currentFont = font;
        }
        switch (scrollState[4]) {
            case 2: {
                boolean scroll = false;
                // The delay in scrollState[6] counts down first; only then does scrolling start,
                // and only on frames where frameCount is a multiple of the speed, never while
                // GameScreen.state is 7; a speed of zero would throw ArithmeticException.
                if (scrollState[6] <= 0) {
                    if (scrollState[2] > height / lineHeight(font) + 1) {
                        if (MatchView.frameCount % scrollState[5] == 0) {
                            scroll = true;
                        }
                        if (GameScreen.state == 7) {
                            scroll = false;
                        }
                    } else {
                        // When every line fits in the box, nothing scrolls and scrollState[7] is
                        // set to 1 to report that the text is finished.
                        scrollState[7] = 1;
                    }
                } else {
                    scrollState[6]--;
                }
                if (scroll) {
                    // The text moves up one pixel on each scroll frame; once the top line is more
                    // than 20 pixels above y, it is dropped by moving y down one line height and
                    // advancing the first index; the visible count shrinks only when no further
                    // lines remain.
                    if (scrollState[1] < y - 20 && scrollState[3] + scrollState[2] < ActionQueue.lineCount) {
                        scrollState[1] += lineHeight(font);
                        scrollState[3]++;
                    } else if (scrollState[1] < y - 20) {
                        scrollState[1] += lineHeight(font);
                        scrollState[3]++;
                        scrollState[2]--;
                    }
                }
                TextRenderer.beginDraw(graphics);
                // Checked again, this time against the palette as well, so a palette change with
                // the same font still reaches the sprite before drawing.
                if (ActionQueue.currentFont != font || ActionQueue.currentPalette != palette) {
                    ActionQueue.fontSprites[ActionQueue.fontMap[ActionQueue.fontMapOffset + font * 6] & 0xFF].setPalette(palette);
                    ActionQueue.currentPalette = palette;
                    ActionQueue.currentFont = font;
                }
                TextRenderer.drawLines(text, ActionQueue.lineBreaks, scrollState[3] + 1, scrollState[2], scrollState[0], scrollState[1], 20);
                if (scroll) {
                    scrollState[1]--;
                }
                break;
            }
            case 3: {
                // A zero visible count means the marquee has not been laid out, or has run out, so
                // addText sets it up again before drawing.
                if (scrollState[2] == 0) {
                    addText(scrollState, scrollState[4], x, y, width, height, text, font, speed, delay);
                }
                // x moves left one pixel per call; once it is more than 20 pixels past the left
                // edge, the first character is dropped and its width is added back to x, so the
                // rest of the text stays in place.
                if (scrollState[0] < x - 20 && scrollState[3] + scrollState[2] < text.length()) {
                    scrollState[0] += TextRenderer.textWidth(text, scrollState[3], 1);
                    scrollState[3]++;
                } else if (scrollState[0] < x - 20) {
                    scrollState[0] += TextRenderer.textWidth(text, scrollState[3], 1);
                    scrollState[3]++;
                    scrollState[2]--;
                }
                drawTextLine(graphics, scrollState[0], y, font, text, scrollState[3], scrollState[2], palette, 255, 20);
                scrollState[0]--;
                break;
            }
            default:
                break;
        }
        ActionQueue.lastLayerIndex = 1;
    }

    private static void drawTiledRow(final Graphics graphics, final Sprite sprite, final int offset, final int x, final int y, final int extra) {
        final int step = sprite.frameWidth(0);
        sprite.frameHeight(0);
        final int clipY = graphics.getClipY();
        // Clipped to a 120 pixel strip starting at x, from the current clip top down to y 220;
        // frame 0 is repeated every frame width across it.
        Sprite.setClip(graphics, x, clipY, 120, 220 - clipY);
        for (int tileX = x; tileX < x + 120; tileX += step) {
            sprite.drawFrame(graphics, tileX, y, 0, 0, 20, 0);
        }
    }

    private static void drawBevel(final Graphics graphics, final int x1, final int y1, final int x2, final int x3, final int y2) {
        // Draws a line along y1 in the first colour with a line in the second colour one pixel
        // above it; when y2 differs, it goes on down x2 and then across to x3, with the
        // second-colour line one pixel right and below.
        graphics.setColor(7763590);
        graphics.drawLine(x1, y1, x2, y1);
        graphics.setColor(14211302);
        graphics.drawLine(x1, y1 - 1, x2 + 1, y1 - 1);
        if (y1 != y2) {
            graphics.setColor(7763590);
            graphics.drawLine(x2, y1, x2, y2);
            graphics.drawLine(x2, y2, x3, y2);
            graphics.setColor(14211302);
            graphics.drawLine(x2 + 1, y1 - 1, x2 + 1, y2 + 1);
            graphics.drawLine(x2 + 1, y2 + 1, x3, y2 + 1);
        }
    }

    // weighted luminance of an RGB triple
    private static int blend(final int red, final int green, final int blue) {
        // The weights add up to 255, so after the shift a white triple gives 65025 >> 8 = 254, and
        // the result stays within 0 to 254.
        return red * 54 + green * 183 + blue * 18 >> 8;
    }

    private static void darkenColor(final byte[] rgb) {
        // Each channel is multiplied by its weight, scaled by 3/4 and divided by the same weight,
        // so the net effect is about three quarters of each channel; a red of 200 gives 10800,
        // then 8100, then 150.
        final int red = (rgb[0] & 0xFF) * 54;
        final int green = (rgb[1] & 0xFF) * 183;
        final int blue = (rgb[2] & 0xFF) * 18;
        final int darkRed = red * 3 / 4;
        final int darkGreen = green * 3 / 4;
        final int darkBlue = blue * 3 / 4;
        rgb[0] = (byte) (darkRed / 54);
        rgb[1] = (byte) (darkGreen / 183);
        rgb[2] = (byte) (darkBlue / 18);
    }

    public static void resetPairState() {
        ActionQueue.pairState[0] = 0;
        ActionQueue.pairState[1] = 0;
    }

    /**
     * Must run before appendPromotion, which indexes promotionLog and lastPromotion by side;
     * promotionData is allocated here but not filled.
     */
    private static void initTextBuffers() {
        ActionQueue.promotionLog = new TextBuffer[2];
        ActionQueue.lastPromotion = new TextBuffer[2];
        ActionQueue.promotionData = new int[2][8];
        ActionQueue.promotionDirty = new boolean[2];
        for (int side = 0; side < 2; ++side) {
            ActionQueue.promotionLog[side] = new TextBuffer(1024, 0);
            ActionQueue.promotionLog[side].setLength(0);
            ActionQueue.promotionDirty[side] = false;
            ActionQueue.lastPromotion[side] = new TextBuffer(1024, 0);
            ActionQueue.lastPromotion[side].setLength(0);
        }
    }

    public static void appendPromotion() {
        if (FieldState.cache != null) {
            // The side comes from the cached unit's team, element 12, and is flipped in match mode
            // 9.
            int side = FieldState.cache[12];
            if (GameState.matchMode == 9) {
                side ^= 1;
            }
            // A separator is added only when the log already has text, so the first entry has no
            // leading comma.
            if (ActionQueue.promotionLog[side].length() > 0) {
                ActionQueue.promotionLog[side].appendString(",  ");
            }
            ActionQueue.promotionLog[side].appendCompact(getBoardCell(FieldState.cache));
            // Both lastPromotion buffers are replaced on every call and only the acting side's
            // buffer gets the name, so the other side's last entry is cleared.
            for (int i = 0; i < 2; ++i) {
                ActionQueue.lastPromotion[i] = new TextBuffer(500, 0);
                ActionQueue.lastPromotion[i].setLength(0);
                if (i == side) {
                    ActionQueue.lastPromotion[i].appendCompact(getBoardCell(FieldState.cache));
                }
            }
            if (GameState.matchMode == 9) {
                ActionQueue.promotionLog[side].appendString(" (");
                loadText(ActionQueue.tempText, 456, 15);
                ActionQueue.promotionLog[side].appendCompact(ActionQueue.tempText);
                ActionQueue.promotionLog[side].appendString(")");
                ActionQueue.lastPromotion[side].appendString(" (");
                loadText(ActionQueue.tempText, 456, 15);
                ActionQueue.lastPromotion[side].appendCompact(ActionQueue.tempText);
                ActionQueue.lastPromotion[side].appendString(")");
            }
            // Each entry ends with a space and the current clock text, in both the log and the
            // last-entry buffer.
            ActionQueue.promotionLog[side].appendString(" ");
            ActionQueue.promotionLog[side].appendCompact(MatchView.clockText);
            ActionQueue.lastPromotion[side].appendString(" ");
            ActionQueue.lastPromotion[side].appendCompact(MatchView.clockText);
        }
    }

    private static void markAllDirty() {
        for (int side = 0; side < 2; ++side) {
            ActionQueue.promotionDirty[side] = true;
        }
    }

    private static int chooseCountLabel(final int count) {
        int label = 1;
        // Side 0 uses a special label (3) for counts above progress[3]-3 and another (0) for a
        // count of exactly 1; the other side uses label 2 for counts up to 3; every other count
        // gets label 1, built as a number with a suffix.
        if (ActionQueue.progress[2] == 0) {
            if (count > ActionQueue.progress[3] - 3) {
                loadText(ActionQueue.texts[0][20], 201, (ActionQueue.progress[1] / 2 << 1) + 1);
                label = 3;
            }
            else if (count == 1) {
                loadText(ActionQueue.texts[0][20], 201, ActionQueue.progress[1] / 2 << 1);
                label = 0;
            }
        }
        else if (count <= 3) {
            loadText(ActionQueue.texts[0][20], 201, ActionQueue.progress[1] / 2 << 1);
            label = 2;
        }
        if (label == 1) {
            ActionQueue.labelText.setLength(0);
            ActionQueue.labelText.appendInt(count);
            // Subtracts 10 while above 10, so 11 and 21 give 1, 23 gives 3, and 10 and 20 stay 10;
            // values 1 to 3 choose suffix 0 to 2 and anything else chooses suffix 3, while a count
            // of 0 passes -1.
            int lastDigit = count;
            while (lastDigit > 10) {
                lastDigit -= 10;
            }
            if (lastDigit < 4) {
                loadText(ActionQueue.tempText, 225, lastDigit - 1);
                ActionQueue.labelText.appendCompact(ActionQueue.tempText);
            }
            else {
                loadText(ActionQueue.tempText, 225, 3);
                ActionQueue.labelText.appendCompact(ActionQueue.tempText);
            }
            // labelText is reused on every call, so a duplicate is stored in texts[0][20].
            ActionQueue.texts[0][20] = ActionQueue.labelText.duplicate();
        }
        return label;
    }

    public static boolean isCompatible(final int first, final int second, final int rule) {
        // Rule 2 accepts every pair. Rule 0 accepts equal values, or any pair whose first is 0.
        // Rule 1 accepts first 0 always, first 1 or 3 when second is equal or 2, and first 2 when
        // second is not 0; so (1,2,1) is true, (1,3,1) false and (2,0,1) false.
        if (rule == 2) {
            return true;
        }
        if (rule == 0 && first == second) {
            return true;
        }
        switch (first) {
            case 0: {
                return true;
            }
            case 1: {
                if (rule == 1 && (first == second || second == 2)) {
                    return true;
                }
                break;
            }
            case 2: {
                if (rule == 1 && second != 0) {
                    return true;
                }
                break;
            }
            case 3: {
                if (rule == 1 && (first == second || second == 2)) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    private static boolean advanceRound() {
        // The round ends when progress[201] reaches progress[3]-1; a new round starts only while
        // progress[4] is below 3, and after that the match is started instead.
        if (ActionQueue.progress[201] >= ActionQueue.progress[3] - 1) {
            if (ActionQueue.progress[4] + 1 < 4) {
                ActionQueue.progress[4]++;
                prepareRound();
                setupRound(true);
                final int table = (ActionQueue.progress[1] / 2 << 1) + ActionQueue.progress[2];
                final int offset = readInt((table << 2) + 1);
                ActionQueue.progress[3] = ActionQueue.dataTable[offset];
                // arrangeSlots always gets an odd count: 7 stays 7 and 8 becomes 7.
                if ((ActionQueue.progress[3] & 1) != 0) {
                    arrangeSlots(ActionQueue.progress[3]);
                }
                else {
                    arrangeSlots(ActionQueue.progress[3] - 1);
                }
                ActionQueue.progress[201] = 0;
                // Clears progress[25..144] and progress[150..173] and resets progress[5..22] to
                // the identity order 0 to 17 before committing the new round.
                for (int i = 0; i < 120; ++i) {
                    ActionQueue.progress[i + 25] = 0;
                }
                for (int i = 0; i < 24; ++i) {
                    ActionQueue.progress[i + 150] = 0;
                }
                for (int i = 0; i < 18; ++i) {
                    ActionQueue.progress[i + 5] = i;
                }
                commitRound();
                advanceState(18);
                return true;
            }
            ActionQueue.progress[200] = 0;
            commitRound();
            startMatch(112, 0, 37, 29, 10, 0, -1, -1, 291);
            return false;
        }
        advanceState(18);
        return true;
    }

    private static int getPieceKind(final int slot) {
        return ActionQueue.pieces[ActionQueue.progress[2]][slot] & 0xF;
    }

    private static int getPieceColor(final int slot) {
        return ActionQueue.pieces[ActionQueue.progress[2]][slot] >> 4;
    }

    // packed: low byte is the color, next byte the kind
    private static int findPieceIndex(final int packed) {
        // Scans all 24 slots of the current side, whatever the table's count is, and returns the
        // first match or -1.
        for (int slot = 0; slot < 24; ++slot) {
            if (getPieceColor(slot) == (packed & 0xFF) && getPieceKind(slot) == (packed >> 8 & 0xFF)) {
                return slot;
            }
        }
        return -1;
    }

    private static void updatePlayerStats() {
        // playerData[33+i] is a level capped at 100 and playerData[39+i] is progress toward the
        // next level; the gain for each of the six stats is always cleared at the end.
        for (int i = 0; i < 6; ++i) {
            if (ActionQueue.playerData[i + 33] == 100) {
                ActionQueue.playerData[i + 33] = 100;
                ActionQueue.playerData[i + 39] = 100;
            }
            else if (ActionQueue.bestGain[i] < ActionQueue.gainedPoints[i]) {
                ActionQueue.bestGain[i] = ActionQueue.gainedPoints[i];
                if (ActionQueue.playerData[i + 39] + ActionQueue.bestGain[i] >= 100) {
                    ActionQueue.playerData[i + 33] = MathUtil.min(ActionQueue.playerData[i + 33] + 1, 100);
                    ActionQueue.playerData[i + 39] = ActionQueue.bestGain[i] + ActionQueue.playerData[i + 39] - 100;
                }
                else {
                    ActionQueue.playerData[i + 39] += ActionQueue.gainedPoints[i];
                }
            }
            else {
                ActionQueue.playerData[i + 39] += ActionQueue.gainedPoints[i];
            }
            ActionQueue.gainedPoints[i] = 0;
        }
    }

    public static void advanceCounter(final int[] unit) {
        final int index = unit[11];
        // unit[61] counts for every unit, but unitStats is updated only for the player's team.
        unit[61]++;
        if (unit[12] == GameState.playerTeam()) {
            // Bits 0 to 2 of unitStats[index] count steps and bits 3 to 5 hold a level; at 5 steps
            // the counter resets and the level goes up, with 0 treated as 1, so 0 and 1 both
            // become 2 and 2 becomes 3.
            int steps = ActionQueue.unitStats[index] & 7;
            ++steps;
            ActionQueue.unitStats[index] &= ~7;
            if (steps >= 5) {
                int level = (ActionQueue.unitStats[index] & 0x38) >> 3;
                ActionQueue.unitStats[index] &= ~0x38;
                if (level == 0) {
                    ++level;
                }
                ActionQueue.unitStats[index] |= level + 1 << 3;
                steps = 0;
            }
            ActionQueue.unitStats[index] |= steps;
            // Bits 8 to 15 of unitStats[index+20] are a counter increased on every call.
            int games = ActionQueue.unitStats[index + 20] >> 8 & 0xFF;
            ++games;
            ActionQueue.unitStats[index + 20] &= ~0xFF00;
            ActionQueue.unitStats[index + 20] |= games << 8;
            // When unit[61] reaches exactly 2, the level is raised once more in the same way and
            // bits 16 to 23 of unitStats[index+20] are increased.
            if (unit[61] == 2) {
                int level = (ActionQueue.unitStats[index] & 0x38) >> 3;
                ActionQueue.unitStats[index] &= ~0x38;
                if (level == 0) {
                    ++level;
                }
                ActionQueue.unitStats[index] |= level + 1 << 3;
                int bonus = ActionQueue.unitStats[index + 20] >> 16 & 0xFF;
                ++bonus;
                ActionQueue.unitStats[index + 20] &= ~0xFF0000;
                ActionQueue.unitStats[index + 20] |= bonus << 16;
            }
        }
    }

    public static void fillTiles(final Graphics graphics, final int x, final int y, final int width, final int height) {
        Sprite.setClip(graphics, x, y, width, height);
        // Tiles are drawn on a 24 pixel grid up to one tile past the width and height, and the
        // clip trims the overflow; a width of 100 gives columns at 0, 24 and so on up to 120.
        for (int dx = 0; dx <= width + 24; dx += 24) {
            for (int dy = 0; dy <= height + 24; dy += 24) {
                if (ActionQueue.menuState == 1) {
                    Sprite.drawImage(graphics, ActionQueue.altTileImage, x + dx, y + dy);
                }
                else {
                    Sprite.drawImage(graphics, ActionQueue.tileImage, x + dx, y + dy);
                }
            }
        }
    }

    private static void randomizeSlots() {
        for (int pick = 0; pick < 3; ++pick) {
            boolean found = false;
            while (!found) {
                // Masking with 0xFF already makes the value non-negative, so the table index is 0
                // to 9 and the slot is below that table's count.
                final int table = MathUtil.abs(MathUtil.nextRandom() & 0xFF) % 10;
                final int offset = readInt((table << 2) + 1);
                final byte count = ActionQueue.dataTable[offset];
                final int slot = MathUtil.abs(MathUtil.nextRandom() & 0xFF) % count;
                // A pick is accepted only when its slot differs from progress[0] and its table
                // differs from progress[1]; nothing stops two picks from matching each other.
                if (slot != ActionQueue.progress[0] && table != ActionQueue.progress[1]) {
                    found = true;
                }
                // Written on every try, so the last write, the accepted pick, is the one kept in
                // playerData[73+2p] and [74+2p].
                ActionQueue.playerData[73 + (pick << 1)] = table;
                ActionQueue.playerData[74 + (pick << 1)] = slot;
            }
        }
    }

    /**
     * Returns the shared buffer itself, so every caller sees and changes the same contents.
     */
    static TextBuffer getScratch() {
        return ActionQueue.scratchText;
    }
}
