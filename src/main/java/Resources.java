/*
 * Reads jar resources for a MIDlet, using flen.txt, a text of "name size" lines, both for sizes
 * and for the list of .cat packs. init must run first: it loads flen.txt and, through buildIndex,
 * reads each pack's table of name hashes and sizes. Readers open a resource directly from the jar
 * and fall back to a pack, where hashName finds the entry and openPacked skips the stream to its
 * data. Sizes come from getSize, so byte, short and int readers depend on flen.txt or the pack
 * index. Failures are swallowed and show up as null, -1 or false; small RecordStore helpers keep
 * one record per store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class Resources {
    private static MIDlet midlet;         // its class loads the jar resources
    private static String[] resourceNames;      // names of the .cat resource packs
    private static int[][] resourceIndex;            // per pack: name hash and size pairs
    private static byte[] scratch;                 // temporary conversion buffer
    private static String indexText = "";   // flen.txt, size index for resources
    
    /**
     * Must run before any other method, since every lookup goes through midlet and the index built
     * here; a missing flen.txt leaves indexText empty.
     */
    public static void init(final MIDlet app) {
        Resources.midlet = app;
        Resources.scratch = new byte[6];
        try {
            int length = 0;
            int capacity = 256;
            final InputStream stream = Resources.midlet.getClass().getResourceAsStream("/flen.txt");
            final StringBuffer sb = new StringBuffer(256);
            int read;
            while ((read = stream.read()) >= 0) {
                if (length > capacity) {
                    sb.ensureCapacity(capacity += 64);
                }
                // Each byte becomes one char, so flen.txt is read without any charset decoding.
                sb.append((char)read);
                ++length;
            }
            Resources.indexText = sb.toString();
            stream.close();
        }
        catch (Exception ex) {}
        System.gc();
        // Needs indexText already filled, because the pack list is taken from its lines.
        buildIndex();
    }
    
    // Looks the size up in the "name size" lines of flen.txt, then in the pack index.
    public static int getSize(final String name) {
        int lineStart = 0;
        do {
            final int space;
            // Compares the line's name, ignoring case, with the start of name.
            if ((space = Resources.indexText.indexOf(' ', lineStart)) > 0 && name.regionMatches(true, 0, Resources.indexText, lineStart, space - lineStart)) {
                // Lines must end in a two-char break, because the value stops one char before
                // '\n'; the last line may end at the end of the text.
                final int end = Resources.indexText.indexOf('\n', space + 1);
                return Integer.parseInt(Resources.indexText.substring(space + 1, end < 0 ? Resources.indexText.length() : end - 1));
            }
        } while ((lineStart = Resources.indexText.indexOf('\n', lineStart) + 1) > 0);
        final int location;
        if ((location = hashName(name)) >= 0) {
            // location holds the pack in its high half and the even slot of the hash in its low
            // half, so +1 is that entry's size. Example 0x00010004 reads resourceIndex[1][5].
            return Resources.resourceIndex[location >> 16][(location & 0xFFFF) + 1];
        }
        return -1;
    }
    
    /**
     * Tries the name as a jar image first; only on an exception does it build the image from bytes
     * found via getSize and readBytes, returning null when neither works.
     */
    public static Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
            System.gc();
        }
        catch (Exception ex) {
            final int size;
            if ((size = getSize(name)) > 0) {
                final byte[] bytes;
                if ((bytes = readBytes(name, size)) != null) {
                    image = Image.createImage(bytes, 0, size);
                    System.gc();
                }
            }
        }
        return image;
    }
    
    public static byte[] readBytes(final String name, final int length) {
        byte[] bytes = null;
        final InputStream stream;
        if ((stream = openResource(name)) != null) {
            // The array is sized by the caller, so a shorter stream leaves the tail bytes zero.
            bytes = new byte[length];
            readFully(stream, bytes, 0, length);
            closeQuietly(stream);
        }
        return bytes;
    }
    
    public static byte[] readAll(final String name) {
        byte[] bytes = null;
        final int size;
        // An unknown size (-1) or zero size gives null without opening anything.
        if ((size = getSize(name)) > 0) {
            bytes = readBytes(name, size);
        }
        return bytes;
    }
    
    /**
     * Reads getSize(name)/2 values from two bytes each; an odd last byte is not read. Example
     * bytes 0x12, 0x34 give 0x1234 when bigEndian and 0x3412 otherwise.
     */
    public static short[] readShorts(final String name, final boolean bigEndian) {
        short[] values = null;
        final InputStream stream;
        if ((stream = openResource(name)) != null) {
            final int size;
            values = new short[(size = getSize(name)) >> 1];
            for (int n = 0; n < size >> 1; ++n) {
                readFully(stream, Resources.scratch, 0, 2);
                if (bigEndian) {
                    values[n] = (short)((Resources.scratch[1] & 0xFF) | (Resources.scratch[0] & 0xFF) << 8);
                }
                else {
                    values[n] = (short)((Resources.scratch[0] & 0xFF) | (Resources.scratch[1] & 0xFF) << 8);
                }
            }
            closeQuietly(stream);
        }
        return values;
    }
    
    public static int[] readInts(final String name, final boolean bigEndian) {
        int[] values = null;
        final InputStream stream;
        if ((stream = openResource(name)) != null) {
            final int size;
            values = new int[(size = getSize(name)) >> 2];
            for (int n = 0; n < size >> 2; ++n) {
                readFully(stream, Resources.scratch, 0, 4);
                // Four bytes per value with the first byte most significant; bytes past a multiple
                // of four are not read.
                values[n] = ((Resources.scratch[3] & 0xFF) | (Resources.scratch[2] & 0xFF) << 8 | (Resources.scratch[1] & 0xFF) << 16 | (Resources.scratch[0] & 0xFF) << 24);
            }
            closeQuietly(stream);
        }
        return values;
    }
    
    /**
     * Opens an existing store without creating it and returns the first record from an unfiltered
     * enumeration, or null when the store is missing, empty or unreadable; the store is closed
     * either way.
     */
    public static byte[] readRecord(final String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            System.gc();
            // With no filter or comparator the enumeration order is left to the RecordStore.
            record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        }
        catch (Exception ex) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        return record;
    }
    
    /**
     * Replaces the whole store, so it holds only this one record afterwards. Returns false when
     * creating, adding or closing fails; a missing old store is not an error.
     */
    public static boolean writeRecord(final String name, final byte[] data, final int length) {
        RecordStore store = null;
        boolean ok = true;
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
        try {
            (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, length);
        }
        catch (Exception ex) {
            ok = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {
                ok = false;
            }
        }
        return ok;
    }
    
    /**
     * Loops because read may return fewer bytes than asked; stops at end of stream or on an
     * exception, leaving the rest of the buffer unchanged.
     */
    private static void readFully(final InputStream stream, final byte[] buffer, int off, int len) {
        try {
            int read;
            while (len > 0 && (read = stream.read(buffer, off, len)) >= 0) {
                off += read;
                len -= read;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * A direct jar resource takes precedence over a pack entry of the same name.
     */
    private static InputStream openResource(final String name) {
        InputStream stream = null;
        try {
            stream = Resources.midlet.getClass().getResourceAsStream(name);
        }
        catch (Exception ex) {}
        if (stream == null) {
            stream = openPacked(name);
        }
        return stream;
    }
    
    private static void closeQuietly(final InputStream stream) {
        try {
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    // First pass counts the .cat packs listed in flen.txt, second pass reads their indexes.
    private static void buildIndex() {
        // Two passes because the arrays must be sized by the pack count before the second pass
        // fills them at the same positions.
        for (int pass = 0; pass < 2; ++pass) {
            int count = 0;
            int lineStart = 0;
            do {
                int space;
                // A line counts as a pack when the text before the first space after its start
                // ends in ".cat", ignoring case; a negative offset for a short name simply fails
                // regionMatches.
                if ((space = Resources.indexText.indexOf(' ', lineStart)) <= 0 || !".cat".regionMatches(true, 0, Resources.indexText, space - 4, 4)) {
                    // In a do-while, continue jumps to the condition, so the scan still advances
                    // to the next line.
                    continue;
                }
                if (pass == 1) {
                    Resources.resourceNames[count] = Resources.indexText.substring(lineStart, space);
                    try {
                        final InputStream stream = Resources.midlet.getClass().getResourceAsStream(Resources.resourceNames[count]);
                        readFully(stream, Resources.scratch, 0, 4);
                        // A pack's index is read only when its first two bytes match these values;
                        // the next two bytes are a little-endian entry count.
                        if (Resources.scratch[0] == 68 && Resources.scratch[1] == 33) {
                            // Two ints per entry. Example count bytes 0x05, 0x00 give 5 entries
                            // and a 10-int array.
                            Resources.resourceIndex[count] = new int[((Resources.scratch[2] & 0xFF) | (Resources.scratch[3] & 0xFF) << 8) << 1];
                            for (int entry = 0; entry < Resources.resourceIndex[count].length >> 1; ++entry) {
                                // Each entry is six bytes: a little-endian 32-bit hash, then a
                                // little-endian 16-bit size, so one entry holds at most 65535
                                // bytes.
                                readFully(stream, Resources.scratch, 0, 6);
                                Resources.resourceIndex[count][entry << 1] = (Resources.scratch[0] & 0xFF) | (Resources.scratch[1] & 0xFF) << 8 | (Resources.scratch[2] & 0xFF) << 16 | (Resources.scratch[3] & 0xFF) << 24;
                                Resources.resourceIndex[count][(entry << 1) + 1] = (Resources.scratch[4] & 0xFF) | (Resources.scratch[5] & 0xFF) << 8;
                            }
                        }
                        stream.close();
                    }
                    catch (Exception ex) {}
                }
                ++count;
            } while ((lineStart = Resources.indexText.indexOf('\n', lineStart) + 1) > 0);
            if (pass == 0) {
                Resources.resourceNames = new String[count];
                Resources.resourceIndex = new int[count][];
            }
        }
    }
    
    private static InputStream openPacked(final String name) {
        InputStream stream = null;
        final int location;
        if ((location = hashName(name)) >= 0) {
            final int entryIndex = location & 0xFFFF;
            final int pack = location >> 16;
            try {
                stream = Resources.midlet.getClass().getResourceAsStream(Resources.resourceNames[pack]);
                // Skips the 4-byte header and the table: the int array has two slots per six-byte
                // entry, so length * 3 is the table size in bytes.
                int toSkip = 4 + Resources.resourceIndex[pack].length * 3;
                // Adds the sizes of all entries before the target. Example target slot 4 in a
                // three-entry pack: 4 + 18 + size of entry 0 + size of entry 1.
                for (int i = 0; i < entryIndex; i += 2) {
                    toSkip += Resources.resourceIndex[pack][i + 1];
                }
                // skip may move less than asked, so it repeats until the offset is reached or skip
                // reports a negative count.
                while (toSkip > 0) {
                    final int skipped;
                    if ((skipped = (int)stream.skip(toSkip)) < 0) {
                        break;
                    }
                    toSkip -= skipped;
                }
            }
            catch (Exception ex) {}
        }
        return stream;
    }
    
    /**
     * Hashes the name from its second character on, starting at 5381 and multiplying by 33 per
     * char, so a leading '/' does not change the hash. The first pack and slot with an equal hash
     * win; -1 means no match.
     */
    private static int hashName(final String name) {
        int hash = 5381;
        for (int i = 1; i < name.length(); ++i) {
            hash = hash * 33 + name.charAt(i);
        }
        for (int pack = 0; pack < Resources.resourceIndex.length; ++pack) {
            for (int entry = 0; entry < Resources.resourceIndex[pack].length; entry += 2) {
                if (Resources.resourceIndex[pack][entry] == hash) {
                    // entry is the even slot of the hash in the int array, not the entry number.
                    return pack << 16 | entry;
                }
            }
        }
        return -1;
    }
}
