/**
 * One-byte text codes 128..255 against Unicode, as ISO-8859-1: a code is the char of the same
 * value. A char above 255 has no code and is stored as '?'.
 */
final class CharMap {
    private CharMap() {
    }

    static short toUnicode(short b) {
        return b;
    }

    static short fromUnicode(short c) {
        if (c > 255) {
            return 63;
        }
        return c;
    }
}
