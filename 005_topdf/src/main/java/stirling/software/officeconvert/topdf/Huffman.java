/*
 * Decodes text compressed with a HUFF/CDIC phrase dictionary. load reads one HUFF record, which
 * fills the per-prefix lookup tables and the per-length code ranges, then one or more CDIC
 * records, which append phrases in record order; unpack needs both to be loaded. unpack reads its
 * input as a stream of canonical Huffman codes, maps each code to a phrase index and writes that
 * phrase, expanding phrases that are themselves compressed and caching the result. Limits on
 * record count, phrase count and size, recursion depth and output size turn malformed input into
 * an IOException with DAMAGED.
 */
package stirling.software.officeconvert.topdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** HUFF/CDIC phrase dictionary decoder. */
final class Huffman {
    static final int MAX_DICTIONARY_RECORDS = 64;
    static final int MAX_DEPTH = 32;
    static final String DAMAGED =
            "The eBook is damaged: its HUFF/CDIC text does not decompress";

    /**
     * Indexed by the top 8 bits of a code: the code length, whether that length is final without
     * searching minCode, and the left-aligned upper bound used to compute the phrase index.
     */
    private final int[] codeLength = new int[256];
    private final boolean[] terminal = new boolean[256];
    private final long[] firstMax = new long[256];
    /**
     * Indexed by code length 1 to 32 and left-aligned in 32 bits; slot 0 is set but never read,
     * since no code length is 0.
     */
    private final long[] minCode = new long[33];
    private final long[] maxCode = new long[33];
    /**
     * Phrase i is plain when plain.get(i) is true; otherwise its bytes are themselves compressed
     * and are replaced by their expansion on first use.
     */
    private final List<byte[]> phrases = new ArrayList<>();
    private final List<Boolean> plain = new ArrayList<>();
    static final long MAX_PHRASES = 1048576L;
    static final long MAX_PHRASE_BYTES = 16777216L;
    /**
     * Running totals over all CDIC records and all expansions, checked against the size caps.
     */
    private long phraseBytes;
    private long expandedBytes;

    private Huffman() {
    }

    static Huffman load(PalmDatabase database, int first,
            int count) throws IOException {
        // One HUFF record plus 1 to MAX_DICTIONARY_RECORDS CDIC records.
        if (count < 2 || count > MAX_DICTIONARY_RECORDS + 1) {
            throw new IOException(DAMAGED);
        }
        Huffman huffman = new Huffman();
        try {
            huffman.huff(database.record(first));
            for (int i = 1; i < count; i++) {
                huffman.cdic(database.record(first + i));
            }
        } catch (IndexOutOfBoundsException thrown) {
            throw new IOException(DAMAGED, thrown);
        }
        return huffman;
    }

    private void huff(byte[] record) throws IOException {
        if (!magic(record, "HUFF", 24)) {
            throw new IOException(DAMAGED);
        }
        int table1 = PalmDatabase.index(record, 8);
        int table2 = PalmDatabase.index(record, 12);
        if (table1 < 0 || table2 < 0
                || table1 + 1024L > record.length
                || table2 + 256L > record.length) {
            throw new IOException(DAMAGED);
        }
        for (int i = 0; i < 256; i++) {
            long code = PalmDatabase.u32(record, table1 + i * 4);
            // The low 5 bits give the length, bit 0x80 marks it terminal, and the upper 24 bits
            // are the prefix's largest code, left-aligned here: with bits 3 and max 5, firstMax is
            // (6 << 29) - 1 = 0xBFFFFFFF.
            int bits = (int) (code & 0x1fL);
            if (bits == 0) {
                throw new IOException(DAMAGED);
            }
            codeLength[i] = bits;
            terminal[i] = (code & 0x80L) != 0;
            firstMax[i] = (((code >>> 8) + 1L) << (32 - bits)) - 1L;
        }
        minCode[0] = 0;
        maxCode[0] = 0xffff_ffffL;
        // table2 holds 32 pairs of (lowest, highest) code, one per length at 8 bytes each, which
        // is why 256 bytes are required.
        for (int bits = 1; bits <= MAX_DEPTH; bits++) {
            long base = PalmDatabase.u32(record, table2 + (bits - 1) * 8);
            long limit = PalmDatabase.u32(record, table2 + (bits - 1) * 8 + 4);
            minCode[bits] = base << (32 - bits);
            maxCode[bits] = ((limit + 1L) << (32 - bits)) - 1L;
        }
    }

    private void cdic(byte[] record) throws IOException {
        if (!magic(record, "CDIC", 16)) {
            throw new IOException(DAMAGED);
        }
        long total = PalmDatabase.u32(record, 8);
        long bits = PalmDatabase.u32(record, 12);
        if (bits > 16 || total > MAX_PHRASES) {
            throw new IOException(DAMAGED);
        }
        // Phrases are numbered across CDIC records in order; each record adds at most 2^bits of
        // them and stops once total is reached, and a negative remainder adds none.
        long used = Math.min(1L << (int) bits,
                total - phrases.size());
        for (int i = 0; i < used; i++) {
            // Offsets count from the end of the 16-byte header; each phrase starts with a 16-bit
            // word whose top bit marks it plain and whose low 15 bits give its length.
            int rawOffset = PalmDatabase.u16(record, 16 + i * 2);
            int entry = PalmDatabase.u16(record, 16 + rawOffset);
            int start = 18 + rawOffset;
            int length = entry & 0x7fff;
            if (start + length > record.length) {
                throw new IOException(DAMAGED);
            }
            phraseBytes += length;
            if (phraseBytes > MAX_PHRASE_BYTES) {
                throw new IOException(DAMAGED);
            }
            phrases.add(Arrays.copyOfRange(record, start,
                    start + length));
            plain.add((entry & 0x8000) != 0);
        }
    }

    private static boolean magic(byte[] record, String type, int offset) {
        return record.length >= 16 && record[0] == type.charAt(0)
                && record[1] == type.charAt(1) && record[2] == type.charAt(2)
                && record[3] == type.charAt(3)
                && PalmDatabase.u32(record, 4) == offset;
    }

    /**
     * The bits argument is used as a byte count: decoding covers bits * 8 bits of data.
     */
    byte[] unpack(byte[] data, int bits) throws IOException {
        return unpack(data, bits, 0);
    }

    private byte[] unpack(byte[] data, int bits,
            int depth) throws IOException {
        // The 16 zero bytes past the data keep u64 in bounds, because offset never exceeds the
        // byte count; copyOf also drops any bytes beyond that count.
        byte[] input = Arrays.copyOf(data, bits + 16);
        long remaining = bits * 8L;
        int offset = 0;
        long buffer = u64(input, 0);
        // buffer holds 64 bits starting at offset, and bitsLeft is how many of them lie below the
        // current 32-bit window; after each refill it is between 1 and 32, since no code exceeds
        // 32 bits.
        int bitsLeft = 32;
        ByteArrayOutputStream output = new ByteArrayOutputStream(bits
                * 3);
        while (true) {
            if (bitsLeft <= 0) {
                offset += 4;
                buffer = u64(input, offset);
                bitsLeft += 32;
            }
            long code = buffer >>> bitsLeft & 0xffff_ffffL;
            int prefix = (int) (code >>> 24);
            int length = codeLength[prefix];
            long bound = firstMax[prefix];
            if (!terminal[prefix]) {
                // Canonical codes: the first length whose lowest code is not above the window is
                // the code's length.
                while (length <= 32 && code < minCode[length]) {
                    length++;
                }
                if (length > 32) {
                    throw new IOException(DAMAGED);
                }
                bound = maxCode[length];
            }
            bitsLeft -= length;
            remaining -= length;
            // A code that would run past the end of the input ends decoding, so trailing padding
            // bits produce no phrase.
            if (remaining < 0) {
                return output.toByteArray();
            }
            // Codes count down from the top of their range: with length 3 and highest code 5, a
            // window starting 101 gives (0xBFFFFFFF - 0xA0000000) >>> 29 = 0 and one starting 100
            // gives 1, so the index is highest minus code.
            long index = (bound - code) >>> (32 - length);
            // A window below the range gives a negative difference, which the unsigned shift turns
            // into a huge index unless length is 32.
            if (index < 0 || index >= phrases.size()) {
                throw new IOException(DAMAGED);
            }
            int phraseIndex = (int) index;
            byte[] phrase = phrases.get(phraseIndex);
            if (!plain.get(phraseIndex)) {
                if (phrase == null || depth >= MAX_DEPTH) {
                    throw new IOException(DAMAGED);
                }
                // Clearing the slot while its expansion runs makes a phrase that refers back to
                // itself, directly or through others, hit the null check instead of recursing.
                phrases.set(phraseIndex,
                        null);
                phrase = unpack(phrase, phrase.length, depth + 1);
                // Each compressed phrase is expanded once and then cached as plain, so this 64 MiB
                // cap applies across the whole dictionary.
                expandedBytes += phrase.length;
                if (expandedBytes > 67108864L) {
                    throw new IOException(DAMAGED);
                }
                phrases.set(phraseIndex,
                        phrase);
                plain.set(phraseIndex,
                        true);
            }
            // Each call's output, including a nested phrase expansion, is limited to 1 MiB.
            if (output.size() + phrase.length > 1048576) {
                throw new IOException(DAMAGED);
            }
            output.write(phrase);
        }
    }

    /**
     * Big-endian read of 8 bytes.
     */
    private static long u64(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }
}
