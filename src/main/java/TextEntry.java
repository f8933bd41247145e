/**
 * Provides multi-tap text entry into a fixed 13-character buffer, where begin seeds the buffer and
 * onKey turns key codes into characters. A digit key first writes a preview letter at the cursor
 * without advancing. Repeating the same key cycles that letter, while a different key, a timeout
 * in checkTimeout or finishEntry commits it and moves the cursor on. A '-' marks the cursor cell,
 * and delete steps back over it. All state is static, so only one entry can be active at a time,
 * and state -1 means inactive.
 */
final class TextEntry {
    private static int state = -1;
    /**
     * Each entry lists the characters cycled by one digit key, ending at '$', which wraps back to
     * index 0.
     */
    private static String[] keyMap = {" $", ".@-1$", "abc2$", "def3$", "ghi4$",
            "jkl5$", "mno6$", "pqrs7$", "tuv8$", "wxyz9$"};
    private static char[] buffer;
    private static int cursor;
    private static int lastKey;
    /**
     * Digit whose preview letter sits at the cursor but is not yet committed, or -1 when no letter
     * is pending.
     */
    private static int pendingKey;
    private static int tapIndex;
    private static int lastKeyTime;
    private static boolean upperCase = true;

    public static boolean isActive() {
        return state != -1;
    }

    public static void finishEntry() {
        if (state == -1) {
            return;
        }

        if (pendingKey >= 0) {
            cursor = MathUtil.min(cursor + 1, buffer.length - 1);
            pendingKey = -1;
            tapIndex = 0;
            lastKey = -1;
        }
        state = -1;
    }

    public static void begin(int maxLines, int maxChars,
            byte[] seedText, int textLen) {
        int i;
        state = 0;
        int size = 12;
        // The extra cell past 12 keeps the cursor's maximum at 12 and leaves room for the marker.
        buffer = new char[size + 1];

        if (seedText == null) {
            cursor = 0;
        }
        else {
            for (i = 0; i < textLen && i < size; ++i) {
                buffer[i] = (char)seedText[i];
            }

            // The cursor follows the last copied character, so a longer seed stops it at 12.
            cursor = i;
        }

        if (cursor <= size) {
            buffer[cursor] = '-';
        }

        lastKey = -1;
        pendingKey = -1;
        tapIndex = 0;
    }

    public static void checkTimeout() {
        if (isActive() == false) {
            return;
        }

        // Both times are truncated to int the same way, so the difference stays small across an
        // overflow.
        int timeDiff = (int)System.currentTimeMillis() - lastKeyTime;

        if (pendingKey >= 0 && timeDiff > 1000) {
            // Commits the previewed letter after 1000 ms without a key press. Committing resets
            // pendingKey, so later calls do nothing until another digit is pressed.
            insertChar(keyMap[pendingKey].charAt(tapIndex), true);
            buffer[cursor] = '-';
        }
    }

    public static int getCursor() {
        return cursor;
    }

    public static int copyBuffer(byte[] dest, int at) {
        int i;
        // All 13 cells are copied from index 0, whatever at is, so dest must hold at least 13
        // bytes.
        for (i = 0; i < buffer.length; ++i) {
            dest[i] = (byte)buffer[i];
        }

        return cursor;
    }

    public static int onKey(int keyCode, int keyState) {
        if (state == -1) {
            return keyState;
        }

        // ASCII '0' to '9'; these keys are consumed and 0 is returned in place of the key
        // state.
        if (keyCode >= 48 && keyCode <= 57) {
            lastKeyTime = (int)System.currentTimeMillis();

            if (state == 1) {
                insertChar((char)keyCode, true);
            }
            else {
                // For example, pressing key 2 three times previews A, then B, then C at the same
                // cell. A fourth press gives 2, and a fifth reaches '$' and wraps back to A.
                if (lastKey != keyCode) {
                    if (pendingKey >= 0) {
                        insertChar(keyMap[pendingKey].charAt(tapIndex),
                                true);
                    }

                    pendingKey = keyCode - 48;
                    tapIndex = 0;
                }
                else {
                    ++tapIndex;

                    if (keyMap[pendingKey].charAt(tapIndex) == '$') {
                        tapIndex = 0;
                    }
                }

                insertChar(keyMap[pendingKey].charAt(tapIndex), false);
                lastKey = keyCode;
            }

            keyState = 0;
        }
        else {
            // Codes -5 and -11 map to key flag 64, and -8 maps to 512, which acts as delete.
            if (keyCode == -5) {
                keyCode = -6;
                keyState = 64;
            }

            if (keyCode == 42) {
                // A letter still pending from multi-tap is committed before the '-'.
                if (pendingKey >= 0) {
                    insertChar(keyMap[pendingKey].charAt(tapIndex), true);
                }
                insertChar('-', true);
                keyState = 0;
            }

            if (keyCode == -8) {
                keyState = 512;
            }

            if (keyCode == -11) {
                keyState = 64;
            }

            if (keyState == 512 && cursor > 0) {
                if (cursor > 0) {
                    // If the cell holds a preview letter, only that preview is erased. Otherwise
                    // the cursor steps back, so "AB-" at cursor 2 becomes "A-" at cursor 1, and
                    // the next cell is cleared.
                    if (buffer[cursor] == 0 || buffer[cursor] == '-') {
                        --cursor;
                    }

                    buffer[cursor] = '-';
                    buffer[cursor + 1] = 0;
                    lastKey = -1;
                    pendingKey = -1;
                    tapIndex = 0;
                }

                keyState = 0;
            }
            else if (keyState == 1 && cursor == 0) {
                buffer[cursor] = '-';
                lastKey = -1;
                pendingKey = -1;
                tapIndex = 0;
                keyState = 0;
            }
        }

        return keyState;
    }

    private static void insertChar(char c, boolean advanceCursor) {
        // At the last index nothing is written, which keeps the cursor at most 12.
        if (cursor >= buffer.length - 1) {
            return;
        }

        if (upperCase == true && c >= 97 && c <= 122) {
            // Lowercase ASCII letters are uppercased by clearing bit 5, so 'a' becomes 'A'.
            c = (char)(c & -33);
        }

        buffer[cursor] = c;

        if (advanceCursor) {
            cursor = MathUtil.min(cursor + 1, buffer.length - 1);
            pendingKey = -1;
            tapIndex = 0;
            lastKey = -1;
        }
    }
}
