package stirling.software.officeconvert.topdf.font;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads the table directory of a font entry. */
public final class FontScanner {
    private FontScanner() {}

    /**
     * The absolute offset and the length of a table, as {offset, length}; throws when the face
     * has no such table or the directory is damaged.
     */
    static long[] tableRange(FontEntry entry, String tag) throws IOException {
        byte[] head = read(entry, entry.offset(), 12);
        int tables = (head[4] & 0xFF) << 8 | (head[5] & 0xFF);
        byte[] records = read(entry, entry.offset() + 12, tables * 16);
        for (int i = 0; i < tables; i++) {
            int at = i * 16;
            if (tag.equals(new String(records, at, 4, java.nio.charset.StandardCharsets.ISO_8859_1))) {
                long offset = u32(records, at + 8);
                long length = u32(records, at + 12);
                if (offset + length > size(entry)) {
                    throw new IOException("the " + tag.strip() + " table of " + entry.describe()
                            + " runs past the end of the font");
                }
                return new long[] {offset, length};
            }
        }
        throw new IOException(entry.describe() + " has no " + tag.strip() + " table");
    }

    /** The bytes of a table, refused when it is longer than max. */
    static byte[] table(FontEntry entry, String tag, long max) throws IOException {
        long[] range = tableRange(entry, tag);
        if (range[1] > max) {
            throw new IOException("the " + tag.strip() + " table of " + entry.describe() + " is too large");
        }
        return read(entry, range[0], (int) range[1]);
    }

    private static long u32(byte[] b, int at) {
        return ((long) (b[at] & 0xFF) << 24) | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8
                | (b[at + 3] & 0xFF);
    }

    private static long size(FontEntry entry) throws IOException {
        if (entry.file() == null) {
            return entry.data().length;
        }
        try (RandomAccessFile raf = new RandomAccessFile(entry.file().toFile(), "r")) {
            return raf.length();
        }
    }

    private static byte[] read(FontEntry entry, long offset, int count) throws IOException {
        if (offset < 0 || count < 0 || offset + count > size(entry)) {
            throw new IOException(entry.describe() + " is truncated");
        }
        byte[] out = new byte[count];
        if (entry.file() == null) {
            System.arraycopy(entry.data(), (int) offset, out, 0, count);
        } else {
            try (RandomAccessFile raf = new RandomAccessFile(entry.file().toFile(), "r")) {
                raf.seek(offset);
                raf.readFully(out);
            }
        }
        return out;
    }
}
