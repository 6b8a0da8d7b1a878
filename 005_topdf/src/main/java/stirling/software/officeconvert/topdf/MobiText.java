/*
 * Rebuilds a MOBI book's text by reading the text records that follow the header record, removing
 * each record's trailing data, and decompressing what remains. The data may be stored raw, as
 * PalmDoc LZ77, or through a Huffman table loaded once up front. A 1 MiB limit applies per record
 * and a 64 MiB limit to the whole text. The result is then cut to the length the header declares.
 */
package stirling.software.officeconvert.topdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The decompressed text stream of a MOBI book: the text records inflated, their trailing data
 * stripped, and truncated to the text length from the header.
 */
final class MobiText {

    /** Ceiling on the whole decompressed text. */
    static final long MAX_TEXT_BYTES = 64 * 1024 * 1024;

    /** Ceiling on one record's text, before and after decompression. */
    static final int MAX_RECORD_TEXT = 1 << 20;

    static final String DAMAGED = "The eBook is damaged: a text record does not decompress";

    private MobiText() {}

    /** The book's decompressed text. */
    static byte[] read(PalmDatabase book, int first, MobiHeader head) throws IOException {
        // The declared length is checked before any record is read, so an oversized claim fails
        // without decompressing.
        if (head.textLength() > MAX_TEXT_BYTES) {
            throw new IOException("The eBook's text is larger than 64 MB");
        }
        // Only Huffman books carry a table.
        var huffman =
                switch (head.compression()) {
                    // Compression 1 is stored text and 2 is PalmDoc; 17480 loads the Huffman table
                    // from the records the header points at, relative to first. Any other value
                    // throws, so the default branch below only runs with a loaded table.
                    case 1, 2 -> null;
                    case 17480 -> Huffman.load(book, first + head.huffRecord(), head.huffCount());
                    default ->
                            throw new IOException(
                                    "The eBook uses text compression type "
                                            + head.compression()
                                            + ", which is not supported");
                };
        var text = new ByteArrayOutputStream();
        // Text records are numbered from 1 after the header record at first.
        for (var i = 1; i <= head.textRecords(); i++) {
            OfficeToPdf.stopIfInterrupted();
            // Checked here so that a missing text record reports the decompression message rather
            // than the record-table one.
            if (!book.has(first + i)) throw new IOException(DAMAGED);
            var record = book.record(first + i);
            // Trailing bytes never count as text; when they cover the whole record the content is
            // 0 bytes.
            var content = Math.max(0, record.length - trailing(record, head.extraFlags()));
            if (content > MAX_RECORD_TEXT) {
                throw new IOException(DAMAGED);
            }
            var part =
                    switch (head.compression()) {
                        case 1 -> Arrays.copyOf(record, content); // stored raw
                        case 2 -> palmDoc(record, content);
                        default -> huffman.unpack(record, content);
                    };
            // The inflated text must stay under the ceiling.
            if ((long) text.size() + part.length > MAX_TEXT_BYTES) {
                throw new IOException("The eBook's text is larger than 64 MB");
            }
            text.write(part);
        }
        // A positive declared length trims the text; text shorter than declared is damaged.
        var decoded = text.toByteArray();
        // A declared length of 0 keeps all of the text; declaring 5000 for 5100 decoded bytes
        // keeps the first 5000.
        var declared = head.textLength();
        if (declared > decoded.length) throw new IOException(DAMAGED);
        return declared > 0 && declared < decoded.length
                ? Arrays.copyOf(decoded, (int) declared)
                : decoded;
    }

    /**
     * The length of a record's trailing data: the variable-width entry sizes for its set bits, and
     * the multibyte byte-count bit, capped at the record length.
     */
    static int trailing(byte[] record, int flags) {
        // Each flag bit above bit 0 that is set, lowest first, strips one more entry read
        // backwards from the bytes still remaining. With flags 0b11 on a 100-byte record ending in
        // 0x83, one entry of 3 bytes is stripped. Bit 0 then adds the low two bits of byte 96 plus
        // 1.
        int length = record.length;
        var trailing = 0;
        // Flags other than the low multibyte bit carry entry sizes, each a back-read varint.
        for (var bits = flags >>> 1; bits != 0; bits >>>= 1) {
            if ((bits & 1) != 0) {
                trailing += entrySize(record, length - trailing);
                // Once the entries cover the whole record, the record is all trailing data.
                if (trailing >= length) return length;
            }
        }
        if ((flags & 1) != 0 && length - trailing - 1 >= 0) {
            trailing += (record[length - trailing - 1] & 3) + 1;
        }
        return Math.min(trailing, length);
    }

    /** One trailing entry's size: a seven-bit varint read backwards from {@code end}. */
    private static int entrySize(byte[] record, int end) {
        // Bytes are taken from end backwards: each adds 7 bits above the ones already read.
        // Reading stops at a byte with the high bit set or after four bytes. With end at 0 nothing
        // is read and the size is 0.
        int value = 0, shift = 0;
        for (var p = end; p > 0; ) {
            var b = record[--p] & 0xFF;
            value |= (b & 0x7F) << shift;
            shift += 7;
            if ((b & 0x80) != 0 || shift >= 28) break;
        }
        return value;
    }

    /** Decompresses PalmDoc LZ77: literal runs, single bytes, back-references, spaces. */
    static byte[] palmDoc(byte[] in, int length) throws IOException {
        // Starts at 8 times the input size, at least 16 and at most 1 MiB; length is at most 1 MiB
        // here, so length * 8 fits in an int.
        var out = new byte[Math.max(16, Math.min(length * 8, MAX_RECORD_TEXT))];
        int o = 0, i = 0;
        while (i < length) {
            var c = in[i++] & 0xFF;
            // The buffer doubles up to the 1 MiB limit; a record that still needs more room at
            // that size is damaged.
            if (o + 11 > out.length) { // room for any single token's worst case (10-byte copy)
                if (out.length >= MAX_RECORD_TEXT) {
                    throw new IOException(DAMAGED);
                }
                out = Arrays.copyOf(out, Math.min(MAX_RECORD_TEXT, out.length * 2));
            }
            // Byte values 0 and 9 to 127 are copied as they are, and 1 to 8 announce that many
            // literal bytes.
            if (c >= 1 && c <= 8) {
                // A literal run needs its bytes present within the record's content.
                if (i + c > length) throw new IOException(DAMAGED);
                System.arraycopy(in, i, out, o, c);
                i += c;
                o += c;
            } else if (c < 128) {
                out[o++] = (byte) c;
            } else if (c < 192) { // back-reference
                if (i >= length) throw new IOException(DAMAGED);
                // Two bytes form a code with an 11-bit distance and a 3-bit length plus 3. For
                // example, 0x80 0x2A gives distance 5 and length 5.
                var code = (c << 8) | (in[i++] & 0xFF);
                var distance = (code >> 3) & 0x7FF;
                var runLength = (code & 7) + 3;
                if (distance == 0 || distance > o) {
                    throw new IOException(DAMAGED); // must point back into the output
                }
                // The copy goes byte by byte, so a distance shorter than the run repeats bytes
                // just written, as in a run of one repeated character.
                for (var k = 0; k < runLength; k++, o++) out[o] = out[o - distance];
            } else {
                // Bytes 192 to 255 give a space followed by the byte with its top bit cleared;
                // 0xC1 gives a space then 'A'.
                out[o++] = ' ';
                out[o++] = (byte) (c ^ 0x80);
            }
        }
        return Arrays.copyOf(out, o);
    }
}
