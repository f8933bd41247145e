import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames cut from one PNG sheet, with one decoded sheet image per palette.
 *
 * A plain PNG resource is a sprite of one frame, the whole image, and its own palette.
 *
 * A .spr resource is laid out as follows (every number little-endian 16-bit):
 *   F                      frame count
 *   F x { x, y, w, h,      the frame's rectangle on the sheet
 *         ox, oy }         signed offset added to the draw position (0, 0 = plain top-left)
 *   P                      palette count (0: the sheet's own PLTE is the only palette)
 *   C                      colours per palette
 *   P x C x {r, g, b}      the palettes, one byte per channel
 *   the sheet              an indexed PNG (colour type 3) up to the end of the file
 * Palette p replaces the first C entries of the sheet's PLTE (the rest, and any tRNS, stay), the
 * chunk CRC is recomputed and the copy is decoded as images[p][0]. Palettes passed to load or
 * create replace the file's own ones in the same way: palette p colour c is the RGB triple at
 * pal[palOff + 3 * (p * colors + c)].
 *
 * draw places a frame at (x + ox, y + oy) by the Graphics anchor of its size (0 = TOP | LEFT).
 * setPalette and getImage also make the sprite the font TextRenderer draws with.
 * orientation: non-zero means a display turned 90 degrees; nothing sets it, so it stays 0 and
 * the static helpers draw plainly.
 */
public final class Sprite {
    public static int orientation;

    public Image[][] images;       // [palette][0]: the whole sheet in that palette
    public int rowCount;           // palettes
    public int columnCount;        // sheets per palette (always 1)
    private short[] frameRects;    // x, y, w, h, ox, oy per frame
    int frameCount;               // read by TextRenderer for the glyph range

    private static int[] crcTable;

    private Sprite() {
    }

    public static Sprite load(String name) {
        return load(name, null, 0, 0, 0, false);
    }

    public static Sprite load(String name, byte[] pal, int palOff, int colors, int palettes, boolean fromFile) {
        return create(name, Resources.readAll(name), pal, palOff, colors, palettes, fromFile);
    }

    /**
     * data holds the .spr or PNG bytes of name (null: the PNG is read with Resources.loadImage).
     * A null pal keeps the palettes of the data itself. fromFile is not needed here.
     */
    public static Sprite create(String name, byte[] data, byte[] pal, int palOff, int colors, int palettes, boolean fromFile) {
        Sprite s = new Sprite();
        s.columnCount = 1;
        if (data == null) {
            Image img = Resources.loadImage(name);
            if (img == null) {
                return null;
            }
            s.frameCount = 1;
            s.frameRects = new short[] {0, 0, (short) img.getWidth(), (short) img.getHeight(), 0, 0};
            s.rowCount = 1;
            s.images = new Image[][] {{img}};
            return s;
        }
        int pos = 0;
        byte[] ownPal = null;
        int ownOff = 0;
        int ownColors = 0;
        int ownCount = 0;
        if ((data[0] & 255) == 0x89 && data[1] == 'P') {
            s.frameCount = 1;
            // width and height from IHDR, big-endian at 16 and 20
            s.frameRects = new short[] {0, 0, (short) readBE(data, 16), (short) readBE(data, 20), 0, 0};
        } else {
            s.frameCount = readLE(data, 0);
            s.frameRects = new short[s.frameCount * 6];
            pos = 2;
            for (int i = 0; i < s.frameRects.length; i++) {
                s.frameRects[i] = (short) readLE(data, pos);
                pos += 2;
            }
            ownCount = readLE(data, pos);
            ownColors = readLE(data, pos + 2);
            pos += 4;
            ownPal = data;
            ownOff = pos;
            pos += ownCount * ownColors * 3;
        }
        int length = data.length - pos;
        byte[] sheet = new byte[length];
        System.arraycopy(data, pos, sheet, 0, length);
        if (pal == null) {
            pal = ownPal;
            palOff = ownOff;
            colors = ownColors;
            palettes = ownCount;
        }
        int plte = findPalette(sheet, length);
        if (pal == null || palettes <= 0 || plte < 0) {
            s.rowCount = 1;
            s.images = new Image[][] {{Image.createImage(sheet, 0, length)}};
            return s;
        }
        // a palette longer than the PLTE fills only the PLTE's entries
        int entries = readBE(sheet, plte - 8) / 3;
        if (entries > colors) {
            entries = colors;
        }
        s.rowCount = palettes;
        s.images = new Image[palettes][1];
        for (int p = 0; p < palettes; p++) {
            byte[] copy = new byte[length];
            System.arraycopy(sheet, 0, copy, 0, length);
            System.arraycopy(pal, palOff + p * colors * 3, copy, plte, entries * 3);
            crc(copy, plte);
            s.images[p][0] = Image.createImage(copy, 0, length);
        }
        return s;
    }

    public void draw(Graphics g, int x, int y, int frame, int palette, int anchor, int transform) {
        if (frame < 0 || frame >= frameCount) {
            return;
        }
        int f = frame * 6;
        int w = frameRects[f + 2];
        int h = frameRects[f + 3];
        int dw = w;
        int dh = h;
        // transforms 4..7 turn the frame a quarter, so its drawn width and height swap
        if ((transform & 4) != 0) {
            dw = h;
            dh = w;
        }
        x += frameRects[f + 4];
        y += frameRects[f + 5];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= dw >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= dw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= dh >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= dh;
        }
        Image sheet = sheet(palette);
        if (sheet != null && w > 0 && h > 0) {
            g.drawRegion(sheet, frameRects[f], frameRects[f + 1], w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int frameWidth(int frame) {
        return frameRects[frame * 6 + 2];
    }

    public int frameHeight(int frame) {
        return frameRects[frame * 6 + 3];
    }

    /** Makes palette current and this sprite the font that TextRenderer draws with. */
    public void setPalette(int palette) {
        TextRenderer.font = this;
        TextRenderer.fontPalette = palette;
    }

    /** The sheet in palette; like setPalette, it makes this sprite the current font. */
    public Image getImage(int palette) {
        setPalette(palette);
        return sheet(palette);
    }

    public void release() {
        images = null;
        frameRects = null;
        frameCount = 0;
        rowCount = 0;
        if (TextRenderer.font == this) {
            TextRenderer.font = null;
        }
    }

    /** A palette the sprite does not have falls back to palette 0. */
    private Image sheet(int palette) {
        if (palette < 0 || palette >= rowCount) {
            palette = 0;
        }
        return images[palette][0];
    }

    /** Offset of the first PLTE data byte in the PNG, or -1 when it has none. */
    public static int findPalette(byte[] png, int len) {
        int pos = 8;
        while (pos + 8 <= len) {
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                return pos + 8;
            }
            pos += readBE(png, pos) + 12;
        }
        return -1;
    }

    /**
     * CRC-32 of the chunk whose data starts at dataStart (type and data, the length taken from the
     * chunk), written big-endian after the data and returned.
     */
    public static int crc(byte[] png, int dataStart) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int end = dataStart + readBE(png, dataStart - 8);
        int c = -1;
        for (int i = dataStart - 4; i < end; i++) {
            c = crcTable[(c ^ png[i]) & 255] ^ (c >>> 8);
        }
        c = ~c;
        png[end] = (byte) (c >>> 24);
        png[end + 1] = (byte) (c >> 16);
        png[end + 2] = (byte) (c >> 8);
        png[end + 3] = (byte) c;
        return c;
    }

    public static void clip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static int getClipTop(Graphics g) {
        return g.getClipY();
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** Darkens the area by half (black at 50% alpha). */
    public static void fillShade(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] shade = new int[w * h];
        for (int i = 0; i < shade.length; i++) {
            shade[i] = 0x80000000;
        }
        g.drawRGB(shade, 0, w, x, y, w, h, true);
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRgb(Graphics g, int[] argb, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(argb, 0, w, x, y, w, h, alpha);
    }

    /** A board along the touchline: top half in colorA, bottom half in colorB. */
    public static void drawBoard(Graphics g, int x, int y, int w, int h, int colorA, int colorB) {
        int color = g.getColor();
        g.setColor(colorA);
        g.fillRect(x, y, w, h >> 1);
        g.setColor(colorB);
        g.fillRect(x, y + (h >> 1), w, h - (h >> 1));
        g.setColor(color);
    }

    /** A board behind the goal line: left half in colorA, right half in colorB. */
    public static void drawSideBoard(Graphics g, int x, int y, int w, int h, int colorA, int colorB) {
        int color = g.getColor();
        g.setColor(colorA);
        g.fillRect(x, y, w >> 1, h);
        g.setColor(colorB);
        g.fillRect(x + (w >> 1), y, w - (w >> 1), h);
        g.setColor(color);
    }

    private static int readLE(byte[] b, int pos) {
        return (short) ((b[pos] & 255) | (b[pos + 1] & 255) << 8);
    }

    private static int readBE(byte[] b, int pos) {
        return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | (b[pos + 3] & 255);
    }
}
