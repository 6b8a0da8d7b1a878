/*
 * Parses a PDB file held wholly in one byte array. The constructor validates the record table and
 * turns it into a start-offset array with an end sentinel, and accessors hand out copies of single
 * records or test their leading bytes. The static helpers read big-endian 16-bit, 32-bit and
 * 31-bit slots and are shared by the MOBI readers. A missing record fails with an IOException
 * naming its index.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A PDB container: the header that names the book, the record table, and the bounded random access
 * every deeper layer of the PalmDoc family reads through.
 *
 * <p>Records are ranges over one backing array; tables are bounds-checked against the data, and a
 * record that does not exist fails by name rather than with a bare {@link
 * IndexOutOfBoundsException}.
 */
final class PalmDatabase {

    /** Where the record table begins, right after the 16-bit record count at offset 76. */
    static final int HEADER = 78;

    static final String DAMAGED = "The eBook is damaged: its record table does not fit the file";

    private final byte[] data;
    /**
     * Holds count() + 1 entries, so record i always spans offsets[i] to offsets[i + 1].
     */
    private final int[] offsets; // record start offsets; one extra entry for end of data

    PalmDatabase(byte[] data) throws IOException {
        this.data = data;
        if (data.length < HEADER) throw new IOException(DAMAGED);
        // The record count is the 16-bit value at offset 76; each table entry is 8 bytes, whose
        // first 4 give the record's start.
        int n = u16(data, 76);
        // The long multiply keeps the table-size check from wrapping.
        if (n == 0 || HEADER + 8L * n > data.length) throw new IOException(DAMAGED);
        offsets = new int[n + 1];
        // Starting at the end of the table stops any record from overlapping the header or the
        // table. Equal offsets are allowed and give an empty record.
        long previous = HEADER + 8L * n;
        for (int i = 0; i < n; i++) {
            long offset = u32(data, HEADER + 8 * i);
            if (offset < previous || offset > data.length) {
                throw new IOException(DAMAGED); // non-monotonic or out of range
            }
            offsets[i] = (int) offset;
            previous = offset;
        }
        offsets[n] = data.length; // last record runs to the end of the file
    }

    /** The type and creator code of a book file, empty when the header is too short to carry one. */
    static String type(byte[] data) {
        // The 8 bytes at 0x3C need 0x44 bytes of header.
        return data.length < 0x44 ? "" : new String(data, 0x3C, 8, StandardCharsets.ISO_8859_1);
    }

    String name() {
        // The name is at most 32 bytes, ending at the first NUL, with underscores shown as spaces:
        // "My_Book" then a NUL gives "My Book".
        var end = 0;
        while (end < 32 && data[end] != 0) end++;
        return new String(data, 0, end, StandardCharsets.ISO_8859_1).replace('_', ' ').strip();
    }

    String type() {
        return type(data);
    }

    int count() {
        return offsets.length - 1;
    }

    boolean has(int index) {
        return index >= 0 && index < count();
    }

    /** One record, by index. */
    byte[] record(int index) throws IOException {
        if (!has(index)) {
            throw new IOException(
                    "The eBook is damaged: it refers to record " + index + " of " + count());
        }
        // Returns a fresh copy, so callers may change the bytes without touching the backing
        // array.
        return Arrays.copyOfRange(data, offsets[index], offsets[index + 1]);
    }

    /** True when the record starts with the given single-byte marker. */
    boolean startsWith(int index, String marker) {
        if (!has(index) || offsets[index + 1] - offsets[index] < marker.length()) return false;
        for (int n = 0; n < marker.length(); n++) {
            if ((data[offsets[index] + n] & 0xFF) != marker.charAt(n)) return false;
        }
        return true;
    }

    /** True when the record is a picture file (JPEG, PNG, GIF or BMP by magic). */
    boolean picture(int index) {
        return startsWith(index, "\u00FF\u00D8")
                || startsWith(index, "\u0089PNG")
                || startsWith(index, "GIF8")
                || startsWith(index, "BM");
    }

    static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    static long u32(byte[] data, int offset) {
        // Widening the top byte to long before shifting keeps values of 2^31 and above positive.
        return ((long) (data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    /** A 32-bit big-endian slot that must fit in 31 bits; -1 when it does not or lies past the end. */
    static int index(byte[] data, int offset) {
        if (offset + 4 > data.length) {
            return -1;
        }
        long v = u32(data, offset);
        // A value with the top bit set reads as -1: bytes 0x80 0x00 0x00 0x00 give 2147483648,
        // which does not fit in 31 bits.
        return v > 0x7FFFFFFFL ? -1 : (int) v;
    }
}
