import javax.microedition.lcdui.Graphics;

/**
 * The text tables of the current language and the bitmap-font text drawing.
 *
 * /hdr (read whole and passed to loadHeader):
 *   u8 L          language count
 *   u8 fallback   language used when the saved one is not valid
 *   u8 E          entries per language
 *   u8 encoding   of the entries: 1 = one byte per char (128..255 through CharMap), 0 = UTF-16BE
 *   L x E x { LE16 n, n chars }   entry e of language l, read by getText(l, e, out). The code
 *                 reads entry 5 (the title of the loading screen) and 6 (the help text); E >= 7.
 *
 * Text group g of language l, the resource "/text" + l + "_" + g + ".bin" (for example
 * /text0_3.bin), read by loadGroup(g):
 *   u8 encoding   as above
 *   LE16 first    id of the first text
 *   LE16 N        text count (ids first .. first + N - 1; ids are global, groups do not overlap)
 *   N x LE16      length of each text in chars
 *   the N texts back to back
 * Texts are plain strings; "\0".."\Z" are argument slots (TextBuffer.substitute), and the wrap
 * escape (a backslash passed to wrapText) followed by 'n', or a char 10, starts a new line.
 *
 * Fonts: the current font is the Sprite whose setPalette or getImage ran last, drawn in that
 * palette. Char code c is frame c - 32 (frame 0 is the space); a char without a frame is drawn
 * as a space. A char advances by its frame's width, and the line height is the height of frame 0.
 */
final class TextRenderer {
    static Sprite font;                  // current font, set by Sprite.setPalette
    static int fontPalette;
    private static Graphics graphics;
    private static MainCanvas app;

    private static byte[] header;
    private static int[] entryStarts;    // per language and entry: byte offset of the chars
    private static int languageCount;
    private static int fallback;
    private static int entryCount;
    private static int language;

    private static byte[][] groupData = new byte[16][];
    private static int[][] groupStarts = new int[16][];    // byte offsets of the texts, N + 1 of them
    private static int[] groupFirst = new int[16];

    private static final byte[] EMPTY = new byte[0];

    private TextRenderer() {
    }

    public static void bind(MainCanvas canvas) {
        app = canvas;
    }

    public static void loadHeader(byte[] hdr) {
        header = hdr;
        languageCount = hdr[0] & 255;
        fallback = hdr[1] & 255;
        entryCount = hdr[2] & 255;
        int shift = hdr[3] == 0 ? 1 : 0;
        entryStarts = new int[languageCount * entryCount];
        int pos = 4;
        for (int i = 0; i < entryStarts.length; i++) {
            entryStarts[i] = pos;
            pos += 2 + (readLE(hdr, pos) << shift);
        }
    }

    /** Returns lang when it is a valid language, otherwise -1 - the fallback language. */
    public static int checkLanguage(int lang) {
        if (lang >= 0 && lang < languageCount) {
            return lang;
        }
        return -1 - fallback;
    }

    /** Later group loads read lang; the groups already loaded are read again in lang. */
    public static void setLanguage(int lang) {
        language = lang;
        for (int g = 0; g < groupData.length; g++) {
            if (groupData[g] != null) {
                loadGroup(g);
            }
        }
    }

    public static void loadGroup(int group) {
        byte[] data = Resources.readAll("/text" + language + "_" + group + ".bin");
        if (data == null) {
            return;
        }
        int shift = data[0] == 0 ? 1 : 0;
        int count = readLE(data, 3);
        int[] starts = new int[count + 1];
        int pos = 5 + (count << 1);
        for (int i = 0; i < count; i++) {
            starts[i] = pos;
            pos += readLE(data, 5 + (i << 1)) << shift;
        }
        starts[count] = pos;
        groupFirst[group] = readLE(data, 1);
        groupStarts[group] = starts;
        groupData[group] = data;
    }

    /** Points out at entry entry of language lang in /hdr (empty when there is none). */
    public static void getText(int lang, int entry, TextBuffer out) {
        if (lang < 0 || lang >= languageCount || entry >= entryCount) {
            point(out, EMPTY, 0, 0, 1);
            return;
        }
        int pos = entryStarts[lang * entryCount + entry];
        point(out, header, pos + 2, readLE(header, pos), header[3]);
    }

    /**
     * Points out (a new buffer when null) at text id and returns it. The buffer then shares the
     * group's bytes and is not mutable; an id that no loaded group holds gives an empty text.
     */
    public static TextBuffer loadString(int id, TextBuffer out) {
        if (out == null) {
            out = new TextBuffer();
        }
        for (int g = 0; g < groupData.length; g++) {
            if (groupData[g] != null && id >= groupFirst[g] && id < groupFirst[g] + groupStarts[g].length - 1) {
                int[] starts = groupStarts[g];
                int i = id - groupFirst[g];
                int shift = groupData[g][0] == 0 ? 1 : 0;
                point(out, groupData[g], starts[i], (starts[i + 1] - starts[i]) >> shift, groupData[g][0]);
                return out;
            }
        }
        point(out, EMPTY, 0, 0, 1);
        return out;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Draws len chars from start with the current font; anchor as in Graphics (0 = TOP | LEFT). */
    public static void drawString(TextBuffer s, int start, int len, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(s, start, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s, start, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight() >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight();
        }
        for (int i = start; i < start + len; i++) {
            int frame = glyph(s.charAt(i));
            font.draw(graphics, x, y, frame, fontPalette, Graphics.TOP | Graphics.LEFT, 0);
            x += font.frameWidth(frame);
        }
    }

    public static int textWidth(TextBuffer s, int start, int len) {
        int width = 0;
        for (int i = start; i < start + len; i++) {
            width += font.frameWidth(glyph(s.charAt(i)));
        }
        return width;
    }

    /** Line height of the current font. */
    public static int lineHeight() {
        return font.frameHeight(0);
    }

    /**
     * Word-wraps len chars from start to maxWidth pixels. lines[0] = line count; line k (from 0)
     * starts at char lines[1 + 2k] and has lines[2 + 2k] chars (the space or break that ends it
     * not counted). A word wider than maxWidth is cut.
     */
    public static void wrapText(TextBuffer s, int start, int len, short[] lines, int maxWidth, short esc) {
        int end = start + len;
        int count = 0;
        int lineStart = start;
        while (lineStart < end && count < (lines.length - 1) >> 1) {
            int pos = lineStart;
            int width = 0;
            int space = -1;
            int lineEnd = end;
            int next = end;
            while (pos < end) {
                char c = s.charAt(pos);
                if (c == 10 || c == esc && pos + 1 < end && s.charAt(pos + 1) == 'n') {
                    lineEnd = pos;
                    next = c == 10 ? pos + 1 : pos + 2;
                    break;
                }
                int w = font.frameWidth(glyph(c));
                if (width + w > maxWidth && pos > lineStart) {
                    if (space > lineStart) {
                        lineEnd = space;
                        next = space + 1;
                    } else {
                        lineEnd = pos;
                        next = pos;
                    }
                    break;
                }
                if (c == ' ') {
                    space = pos;
                }
                width += w;
                pos++;
            }
            lines[1 + (count << 1)] = (short) lineStart;
            lines[2 + (count << 1)] = (short) (lineEnd - lineStart);
            count++;
            lineStart = next;
        }
        lines[0] = (short) count;
    }

    /** Draws n lines of the wrap table from firstLine (1 = the first), one line height apart. */
    public static void drawWrapped(TextBuffer s, short[] lines, int firstLine, int n, int x, int y, int anchor) {
        int height = lineHeight();
        for (int line = firstLine; line < firstLine + n && line <= lines[0]; line++) {
            if (line >= 1) {
                drawString(s, lines[(line << 1) - 1], lines[line << 1], x, y, anchor);
            }
            y += height;
        }
    }

    private static int glyph(char c) {
        if (c < 32 || c - 32 >= font.frameCount) {
            return 0;
        }
        return c - 32;
    }

    private static void point(TextBuffer out, byte[] data, int offset, int count, int encoding) {
        out.data = data;
        out.offset = offset;
        out.count = (short) count;
        out.encoding = (byte) encoding;
    }

    private static int readLE(byte[] b, int pos) {
        return (b[pos] & 255) | (b[pos + 1] & 255) << 8;
    }
}
