/*
 * Rewrites a sequential Huffman JPEG with new Huffman tables built from each scan's own symbol
 * counts, so the image data decodes the same but usually takes fewer bytes. The rewrite method
 * walks the segments in order. It copies most segments unchanged, reads the DHT tables instead of
 * copying them, and for each scan calls decodeScan, then writeTables, then encodeScan. Those three
 * share the recorded Symbols list, through the scan's starting index, and the per-scan code
 * tables. optimize runs the whole rewrite twice: once to build a candidate, and once more on that
 * candidate, where every decoded symbol must equal the one recorded in the first pass. Progressive
 * and arithmetic-coded frames, oversized images and malformed input all yield null instead of
 * output.
 */
package stirling.software.officeconvert.optimize;

import java.util.Arrays;

/**
 * Losslessly rewrites a baseline JPEG with Huffman tables built for each scan's own symbols. The
 * coded symbols and restart markers stay the same, and every other segment is copied byte for byte.
 */
final class Jpeg {

    /**
     * Width of the lookup prefix: each Table's fast array has 1 << 9 = 512 entries, and any code
     * of at most 9 bits is resolved with one array read.
     */
    private static final int FAST_BITS = 9;
    /**
     * Cap on the blocks one scan may hold, 4,194,304; decodeScan checks it before reading any
     * bits, so an oversized frame is turned away before decoding begins.
     */
    private static final int MAX_BLOCKS = 1 << 22;

    /** The number of heap bytes one buffered symbol is allowed to cost. */
    private static final int BYTES_PER_SYMBOL = 256;

    /**
     * The default cap on buffered coding symbols: one per BYTES_PER_SYMBOL bytes of heap, never
     * below 4,096 and never above MAX_BLOCKS.
     */
    private static final int MAX_SYMBOLS = (int) Math.max(4_096L,
            Math.min((long) MAX_BLOCKS, Runtime.getRuntime().maxMemory() / BYTES_PER_SYMBOL));

    /** A file this rewriter does not handle. No stack trace is recorded. */
    static final class Unsupported extends Exception {
        Unsupported(String message) {
            // The cause stays null and suppression is off; optimize only turns these into a null
            // result, so nothing else is carried.
            super(message, null, false, false);
        }
    }

    /**
     * The bytes being parsed: the caller's file in the first pass and the first pass's output in
     * the check pass. pos is the read cursor, moved by u8, fill and the marker skips.
     */
    private final byte[] in;
    private int pos;
    // On the rewritten file, expected holds the original file's symbols and every decoded symbol
    // is checked against them instead of being recorded.
    private final Symbols symbols;

    /**
     * Tables by slot: 0 to 3 hold DC tables 0 to 3 and 4 to 7 hold AC tables 0 to 3. A later DHT
     * for the same slot replaces the earlier one, and a scan uses whatever is in place when its
     * header is read.
     */
    private final Table[] tables = new Table[8];
    /**
     * Set by frame; scanHeader and the unit counts in decodeScan and encodeScan read these fields,
     * which is why a scan before the frame is rejected.
     */
    private Component[] components;
    private int width;
    private int height;
    private int precision;
    /**
     * Data units between restart markers, with 0 meaning none; a DRI segment sets it and it holds
     * for every later scan.
     */
    private int restartInterval;
    /**
     * Largest horizontal and vertical sampling factors over the frame's components, at least 1;
     * the unit counts divide by them.
     */
    private int hMax;
    private int vMax;

    private static final class Component {
        final int id;
        final int h;
        final int v;

        Component(int id, int h, int v) {
            this.id = id;
            this.h = h;
            this.v = v;
        }
    }

    private static final class Scan {
        // Per component: {dc slot, ac slot}.
        int[] slots;
        /**
         * Indexes into components, in the order the scan header lists them; decoding and encoding
         * visit components in this order.
         */
        int[] componentIndex;
        byte[] header;
        int headerStart;
    }

    /**
     * The coded symbols in decode order, each packed as slot << 29 | symbol << 21 | length << 16 |
     * value.
     */
    private static final class Symbols {
        /**
         * In the check pass this is the expected Symbols' own array, which add only reads and
         * never writes.
         */
        int[] packed;
        int size;
        /**
         * Hard cap on size; add throws at the limit instead of growing past it.
         */
        private final int limit;
        // The original file's symbols when checking a rewrite, otherwise null.
        final Symbols expected;

        /**
         * The first buffer is sized from the input length, at least 4,096 and at most the limit: a
         * 100,000-byte file with a limit of 1,000,000 starts with 100,000 entries.
         */
        Symbols(int limit, Symbols expected, int sizeHint) {
            this.limit = limit;
            this.expected = expected;
            packed = expected == null ? new int[Math.min(Math.max(4096, sizeHint), limit)] : expected.packed;
        }

        void add(int slot, int symbol, int length, int value) throws Unsupported {
            if (size >= limit) {
                throw new Unsupported("the JPEG holds too many symbols to rewrite");
            }
            // Field widths are slot 3 bits, symbol 8, length 5 and value 16. Slot 4 and above set
            // the sign bit, so the readers below shift with >>>. Slot 4, symbol 0x23, length 3,
            // value 5 packs as 4<<29 | 0x23<<21 | 3<<16 | 5.
            int entry = slot << 29 | symbol << 21 | length << 16 | value & 0xffff;
            if (expected != null) {
                // A match only advances size. A decoded symbol past the end of the expected list,
                // or one that differs at the same index, ends the check.
                if (size < expected.size && packed[size] == entry) {
                    size++;
                    return;
                }
                throw new Unsupported("the rewritten JPEG changes its symbols");
            }
            if (size == packed.length) {
                // Doubles in long arithmetic so size * 2 cannot overflow, then clips the new size
                // to limit.
                packed = Arrays.copyOf(packed, (int) Math.min(limit, size * 2L));
            }
            packed[size++] = entry;
        }

        static int slot(int entry) {
            return entry >>> 29;
        }

        static int symbol(int entry) {
            return entry >>> 21 & 0xff;
        }

        static int length(int entry) {
            return entry >>> 16 & 0x1f;
        }

        static int value(int entry) {
            return entry & 0xffff;
        }

        boolean same(Symbols other) {
            // Both count and content must match. add checks each symbol only as it arrives, so a
            // rewrite that decodes fewer symbols gets past add and is caught here.
            return size == other.size && Arrays.equals(packed, 0, size, other.packed, 0, size);
        }
    }

    /**
     * The decoder's view of one Huffman table. {@link #fast} resolves the next FAST_BITS bits at
     * once; a longer code takes the code by code walk instead.
     */
    private static final class Table {
        /**
         * Canonical decoding tables indexed by code length 1 to 16. minCode and maxCode bound the
         * codes of that length, with maxCode -1 when there are none, and valPtr is where that
         * length's symbols start in values.
         */
        final int[] maxCode = new int[18];
        final int[] valPtr = new int[17];
        final int[] minCode = new int[17];
        final int[] values;
        // length << 8 | symbol for the next FAST_BITS bits; 0 where no code of at most FAST_BITS
        // bits matches.
        final int[] fast = new int[1 << FAST_BITS];

        Table(int[] counts, int[] values) throws Unsupported {
            this.values = values;
            int code = 0;
            int valuePointer = 0;
            // Codes of one length are consecutive, and the first code of the next length is one
            // past the last, doubled. A table with no 1-bit codes, three 2-bit codes and one 3-bit
            // code gives 00, 01, 10, then 110.
            for (int length = 1; length <= 16; length++) {
                valPtr[length] = valuePointer;
                minCode[length] = code;
                int next = code + counts[length];
                valuePointer += counts[length];
                maxCode[length] = counts[length] > 0 ? next - 1 : -1;
                // A length has only 2^length bit patterns, so more codes than that cannot form a
                // prefix code: five 2-bit codes give next = 5 > 4.
                if (next > (1 << length)) {
                    throw new Unsupported("a Huffman table is over-subscribed");
                }
                code = next << 1;
            }
            maxCode[17] = Integer.MAX_VALUE;

            // For each 9-bit prefix, the leading bits are read one at a time and the first length
            // whose code range holds them is kept. With the table above, prefix 110000000 matches
            // at length 3 and stores 3 << 8 joined with the fourth value.
            for (int prefix = 0; prefix < (1 << FAST_BITS); prefix++) {
                int candidate = 0;
                for (int length = 1; length <= FAST_BITS; length++) {
                    candidate = (candidate << 1) | ((prefix >> (FAST_BITS - length)) & 1);
                    if (maxCode[length] >= 0 && candidate <= maxCode[length]
                            && candidate >= minCode[length]) {
                        int next = valPtr[length] + candidate - minCode[length];
                        // Length is at least 1, so a found entry is positive even for symbol 0. An
                        // index past values stores -1, and decode only takes entries above 0.
                        fast[prefix] = next < values.length ? (length << 8) | values[next] : -1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each pass gets a new parser; with expected set, its Symbols compares symbols instead of
     * recording them.
     */
    private Jpeg(byte[] input, int cap, Symbols expected) {
        this.in = input;
        this.symbols = new Symbols(cap, expected, input.length);
    }

    // Returns the smaller rewrite, or null where it does not help or the file is not supported.
    static byte[] optimize(byte[] in) {
        // With a 1 GiB heap, MAX_SYMBOLS is 1,073,741,824 / 256 = 4,194,304, equal to MAX_BLOCKS.
        return optimize(in, MAX_SYMBOLS);
    }

    /** As {@link #optimize(byte[])} with an explicit cap on buffered symbols. */
    static byte[] optimize(byte[] in, int cap) {
        // A cap below 1 could not hold even one symbol, so nothing is tried.
        if (cap < 1) {
            return null;
        }
        // Never grow past an explicit cap: the lower one governs.
        cap = Math.min(cap, MAX_SYMBOLS);
        try {
            // First pass: decode every scan, record its symbols and write the candidate with new
            // tables.
            Jpeg first = new Jpeg(in, cap, null);
            Bytes out = first.rewrite();
            // Only a strictly smaller result is kept; an equal size also returns null.
            if (out == null || out.size() >= in.length) {
                return null;
            }
            byte[] built = out.toByteArray();
            // The second pass parses the candidate as a new JPEG, reading back its new tables, and
            // checks each decoded symbol against the first pass's list.
            Jpeg checked = new Jpeg(built, cap, first.symbols);
            Bytes check = checked.rewrite();
            // The rewritten file must decode to exactly the original's symbols.
            if (check == null || !checked.symbols.same(first.symbols)) {
                return null;
            }
            return built;
        } catch (Unsupported | RuntimeException unusable) {
            // RuntimeException is caught as well, so an index or size error on malformed input
            // also ends in null instead of escaping.
            return null;
        }
    }

    /**
     * Every byte read goes through this bound check, so a truncated file throws Unsupported
     * instead of an index error.
     */
    private int u8() throws Unsupported {
        if (pos >= in.length) {
            throw new Unsupported("the JPEG ends early");
        }
        return in[pos++] & 0xff;
    }

    private int u16() throws Unsupported {
        // Big-endian, as in JPEG segment lengths and frame dimensions.
        return (u8() << 8) | u8();
    }

    private Bytes rewrite() throws Unsupported {
        // The file must open with SOI, FF D8; four bytes is the shortest input that can hold
        // another marker after it.
        if (in.length < 4 || (in[0] & 0xff) != 0xff || (in[1] & 0xff) != 0xd8) {
            throw new Unsupported("not a JPEG");
        }
        pos = 2;
        Bytes out = new Bytes(in.length);
        out.write(0xff);
        out.write(0xd8);
        boolean sawFrame = false;
        boolean sawScan = false;
        for (;;) {
            // Between segments the next byte must be 0xff. Entropy data is never read here,
            // because decodeScan leaves pos at the marker that follows its scan.
            if (u8() != 0xff) {
                throw new Unsupported("a JPEG segment does not start with a marker");
            }
            int marker;
            // Extra 0xff fill bytes before a marker code are skipped and not copied.
            do {
                marker = u8();
            } while (marker == 0xff);

            if (marker == 0xd9) {
                out.write(0xff);
                out.write(0xd9);
                // An EOI with no scan carries no image.
                return sawScan ? out : null;
            }
            // TEM and RST0 to RST7 have no length field, and RSTs belong inside scan data, so
            // meeting either here rejects the file.
            if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                throw new Unsupported("a stray marker");
            }

            // start points at the two-byte length, which counts itself but not the marker, so the
            // segment is in[start, start + length).
            int start = pos;
            int length = u16();
            if (length < 2 || start + length > in.length) {
                throw new Unsupported("a JPEG segment runs past the end");
            }
            int end = start + length;
            pos = start;

            // DHT segments fill tables but are not copied; writeTables emits new ones in front of
            // each scan.
            if (marker == 0xc4) {
                defineTables(end);
                pos = end;
                continue;
            }
            // SOF0 and SOF1, the baseline and extended sequential Huffman frames, are the only
            // frames decoded. The frame segment is still copied below.
            if (marker == 0xc0 || marker == 0xc1) {
                frame(end);
                sawFrame = true;
            } else if (marker >= 0xc2 && marker <= 0xcf
                    && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return null; // progressive, lossless or arithmetic frames are left alone
            } else if (marker == 0xcc) {
                return null; // arithmetic coding
            } else if (marker == 0xdd) {
                // Skips the length field and reads the interval; the DRI segment then falls
                // through and is copied unchanged.
                pos = start + 2;
                restartInterval = u16();
            } else if (marker == 0xda) {
                if (!sawFrame) {
                    throw new Unsupported("a scan before the frame");
                }
                Scan scan = scanHeader(end);
                pos = end;
                // On the rewritten file the scan is only checked against the original symbols;
                // nothing is written.
                int scanStart = symbols.size;
                // Decoding appends this scan's symbols from scanStart on, and leaves pos at the
                // marker after the entropy data.
                decodeScan(scan);
                int afterScan = pos;
                if (symbols.expected == null) {
                    // New tables come first, then the original SOS header byte for byte. Its table
                    // ids still hold, because the new tables take the same slots.
                    writeTables(out, scan, scanStart);
                    out.write(0xff);
                    out.write(0xda);
                    out.write(in, start, length);
                    encodeScan(out, scan, scanStart);
                }
                pos = afterScan;
                sawScan = true;
                continue;
            }
            // Any other segment, such as APPn, COM, DQT, the frame or DRI, is copied unchanged.
            out.write(0xff);
            out.write(marker);
            out.write(in, start, length);
            pos = end;
        }
    }

    private void defineTables(int end) throws Unsupported {
        // Skips the length field; one DHT segment may hold several tables, read until end.
        pos += 2;
        while (pos < end) {
            int tc$th = u8();
            // The high nibble is the class, 0 for DC and 1 for AC, and the low nibble is the id;
            // slot = class * 4 + id, so AC table 2 lands in slot 6.
            int table = tc$th >> 4;
            int id = tc$th & 0x0f;
            if (table > 1 || id > 3) {
                throw new Unsupported("a Huffman table id is out of range");
            }
            int[] counts = new int[17];
            int total = 0;
            for (int length = 1; length <= 16; length++) {
                counts[length] = u8();
                total += counts[length];
            }
            // A table holds at most 256 symbols, all inside the segment.
            if (total > 256 || pos + total > end) {
                throw new Unsupported("a Huffman table is too long");
            }
            int[] values = new int[total];
            for (int i = 0; i < total; i++) {
                values[i] = u8();
            }
            tables[(table * 4) + id] = new Table(counts, values);
        }
    }

    private void frame(int end) throws Unsupported {
        pos += 2;
        // Precision, 8 or 12, later sets the DC category limit in decodeScan.
        precision = u8();
        height = u16();
        width = u16();
        int count = u8();
        if ((precision != 8 && precision != 12) || width == 0 || height == 0 || count < 1
                || count > 4) {
            throw new Unsupported("an unsupported frame");
        }
        components = new Component[count];
        hMax = 1;
        vMax = 1;
        for (int i = 0; i < count; i++) {
            int id = u8();
            int hv = u8();
            u8(); // the quantisation table selector
            int h = hv >> 4;
            int v = hv & 0x0f;
            if (h < 1 || h > 4 || v < 1 || v > 4) {
                throw new Unsupported("an unsupported sampling factor");
            }
            components[i] = new Component(id, h, v);
            hMax = Math.max(hMax, h);
            vMax = Math.max(vMax, v);
        }
        // A frame whose bytes do not end exactly at the declared length is rejected.
        if (pos != end) {
            throw new Unsupported("a frame header with extra bytes");
        }
    }

    private Scan scanHeader(int end) throws Unsupported {
        pos += 2;
        // Scan component count, from 1 up to the frame's count; a count of 1 is the
        // non-interleaved case in decodeScan.
        int count = u8();
        if (count < 1 || count > components.length) {
            throw new Unsupported("a scan with too many components");
        }
        Scan scan = new Scan();
        scan.slots = new int[count * 2];
        scan.componentIndex = new int[count];
        for (int i = 0; i < count; i++) {
            int id = u8();
            int td$ta = u8();
            int index = -1;
            // There is no break, so with duplicate component ids the last match wins.
            for (int j = 0; j < components.length; j++) {
                if (components[j].id == id) {
                    index = j;
                }
            }
            // Every component and table the scan names must be defined.
            if (index < 0 || tables[td$ta >> 4] == null || tables[4 + (td$ta & 0x0f)] == null
                    || (td$ta >> 4) > 3 || (td$ta & 0x0f) > 3) {
                throw new Unsupported("a scan names a component or table that is not defined");
            }
            scan.componentIndex[i] = index;
            // The DC selector maps to slots 0 to 3 and the AC selector to 4 to 7, matching the
            // layout defineTables fills.
            scan.slots[2 * i] = td$ta >> 4;
            scan.slots[2 * i + 1] = 4 + (td$ta & 0x0f);
        }
        int ss = u8();
        int se = u8();
        int ahal = u8();
        // Ss 0, Se 63 and Ah/Al 0 are the values a sequential scan carries; anything else is
        // treated as progressive.
        if (ss != 0 || se != 63 || ahal != 0 || pos != end) {
            throw new Unsupported("not a sequential scan");
        }
        return scan;
    }

    // ---- decoding ----

    private long bitBuffer;
    /**
     * Number of unread bits at the low end of bitBuffer; the bits above them were already
     * consumed.
     */
    private int bitCount;

    /**
     * Reads every data unit of the scan in order and records each DC and AC symbol with its
     * magnitude bits; encodeScan later walks the same units in the same order.
     */
    private void decodeScan(Scan scan) throws Unsupported {
        bitBuffer = 0;
        bitCount = 0;
        int parts = scan.componentIndex.length;
        int[] blocks = new int[parts];
        long unitCount;
        // A one-component scan is non-interleaved and covers that component's own block grid, one
        // block per unit. Width 100, h 1 and hMax 2 give ceil(100/2) = 50 samples and ceil(50/8) =
        // 7 blocks across.
        if (parts == 1) {
            Component comp = components[scan.componentIndex[0]];
            long unitWidth = ceil(ceil((long) width * comp.h, hMax), 8);
            long unitHeight = ceil(ceil((long) height * comp.v, vMax), 8);
            unitCount = unitWidth * unitHeight;
            blocks[0] = 1;
        } else {
            // Interleaved: one MCU per 8*hMax by 8*vMax pixels, each holding h*v blocks of every
            // component. Width 100 with hMax 2 gives ceil(100/16) = 7 MCUs across.
            unitCount = ceil(width, 8L * hMax) * ceil(height, 8L * vMax);
            for (int c = 0; c < parts; c++) {
                Component comp = components[scan.componentIndex[c]];
                blocks[c] = comp.h * comp.v;
            }
        }
        long decodedBlocks = 0;
        for (int b : blocks) {
            decodedBlocks += b * unitCount;
        }
        if (decodedBlocks > MAX_BLOCKS) {
            throw new Unsupported("the JPEG is too large");
        }

        // Largest DC difference category: 11 for 8-bit samples and 15 for 12-bit.
        final int dcLimit = (precision == 8) ? 11 : 15;
        for (long unit = 0; unit < unitCount; unit++) {
            if (restartInterval > 0 && unit > 0 && unit % restartInterval == 0) {
                // Restart markers cycle through RST0 to RST7. With interval 10, unit 10 expects
                // RST0, unit 20 RST1, and unit 90 RST0 again.
                restart((int) ((unit / restartInterval - 1) & 7));
            }
            for (int c = 0; c < parts; c++) {
                int dcSlot = scan.slots[2 * c];
                int acSlot = scan.slots[2 * c + 1];
                for (int block = 0; block < blocks[c]; block++) {
                    // DC: the category, then the difference's magnitude bits.
                    int dc = decode(tables[dcSlot]);
                    if (dc > dcLimit) {
                        throw new Unsupported("a DC difference is out of range");
                    }
                    // The category is both the symbol and the number of magnitude bits that follow
                    // it.
                    symbols.add(dcSlot, dc, dc, bits(dc));
                    int ac = 1;
                    while (ac < 64) {
                        // The high nibble is the zero run and the low nibble the magnitude size;
                        // 0x00 ends the block and 0xF0 stands for sixteen zeros.
                        int run$size = decode(tables[acSlot]);
                        int size = run$size & 0x0f;
                        int run = run$size >> 4;
                        // Recorded before the end-of-block test, so end-of-block and sixteen-zero
                        // symbols are replayed too; bits(0) returns 0 without reading.
                        symbols.add(acSlot, run$size, size, bits(size));
                        if (size == 0) {
                            if (run != 15) {
                                break; // EOB carries no magnitude bits
                            }
                            ac += 16;
                        } else {
                            // A nonzero coefficient after run zeros moves the position on by run +
                            // 1.
                            ac += run + 1;
                        }
                        // A run may end on the last coefficient but not pass it.
                        if (ac > 64) {
                            throw new Unsupported("an AC run passes the end of a block");
                        }
                    }
                }
            }
        }

        // Skip to the next marker that is neither a stuffed byte nor a restart.
        while (pos + 1 < in.length) {
            // 0xff 00 is a stuffed data byte and 0xff D0 to D7 is a restart, so neither stops the
            // skip; bits still buffered after the last symbol are dropped.
            if ((in[pos] & 0xff) != 0xff || (in[pos + 1] & 0xff) == 0
                    || ((in[pos + 1] & 0xff) >= 0xd0 && (in[pos + 1] & 0xff) <= 0xd7)) {
                pos++;
            } else {
                break;
            }
        }
    }

    /**
     * Drops the buffered bits, which are the previous interval's padding, then moves to the next
     * 0xff and requires the expected RST there.
     */
    private void restart(int expected) throws Unsupported {
        bitBuffer = 0;
        bitCount = 0;
        while (pos + 1 < in.length && (in[pos] & 0xff) != 0xff) {
            pos++;
        }
        if (pos + 1 >= in.length
                || (in[pos] & 0xff) != 0xff || (in[pos + 1] & 0xff) != (0xd0 + expected)) {
            throw new Unsupported("a restart marker is missing");
        }
        pos += 2;
    }

    /**
     * Loads whole bytes until more than 56 bits are buffered, so one more byte always fits in the
     * 64-bit buffer. A stuffed 0xff 00 adds 0xff and skips the 00; at any other 0xff the data ends
     * and the byte is not consumed.
     */
    private void fill() {
        while (bitCount <= 56 && pos < in.length) {
            int next = in[pos] & 0xff;
            if (next == 0xff) {
                if (pos + 1 >= in.length || in[pos + 1] != 0) {
                    return; // a marker or the end: no more data bits
                }
                pos += 2;
            } else {
                pos++;
            }
            bitBuffer = (bitBuffer << 8) | next;
            bitCount += 8;
        }
    }

    private int bits(int count) throws Unsupported {
        if (count == 0) {
            return 0;
        }
        // The buffer is refilled only when it runs short, not on every call.
        if (bitCount < count) {
            fill();
            if (bitCount < count) {
                throw new Unsupported("the scan ends early");
            }
        }
        bitCount -= count;
        // Takes the count bits just below the consumed ones: with bitCount 10 and count 3, it
        // shifts right by 7 and keeps the low 3 bits.
        return (int) (bitBuffer >>> bitCount) & ((1 << count) - 1);
    }

    private int decode(Table table) throws Unsupported {
        // Sixteen bits cover the longest code. Near a marker fewer bits may be present, which the
        // fast-path length check below allows for.
        if (bitCount < 16) {
            fill();
        }
        // Peeks at the next 9 bits; when fewer are buffered, the missing low bits read as zero.
        int peek = (bitCount >= FAST_BITS)
                ? (int) (bitBuffer >>> (bitCount - FAST_BITS)) & ((1 << FAST_BITS) - 1)
                : ((int) (bitBuffer << (FAST_BITS - bitCount))) & ((1 << FAST_BITS) - 1);
        int fast = table.fast[peek];
        // A code is taken only if it is no longer than the buffered bits, so zero padding from the
        // peek is never consumed as data.
        if (fast > 0 && (fast >> 8) <= bitCount) {
            bitCount -= fast >> 8;
            return fast & 0xff;
        }
        int code = 0;
        // Slow path, for codes longer than 9 bits and fast-table misses: the code grows one bit at
        // a time until a length's range holds it.
        for (int length = 1; length <= 16; length++) {
            code = (code << 1) | bits(1);
            if (table.maxCode[length] >= 0 && code <= table.maxCode[length]
                    && code >= table.minCode[length]) {
                return table.values[table.valPtr[length] + code - table.minCode[length]];
            }
        }
        throw new Unsupported("a Huffman code is not in its table");
    }

    // ---- coding ----

    private int[][] codeTables;
    /**
     * Per slot, the code length of each symbol 0 to 256 as produced by lengthsFor; codeTables
     * holds the codes from Huffman.codes. writeTables sets both and emit reads them for the same
     * scan.
     */
    private int[][] codeLengths;
    /**
     * Write-side bit accumulator: only the low accBits bits are pending, and any higher bits are
     * stale and ignored.
     */
    private long acc;
    private int accBits;

    /**
     * Counts this scan's symbols, from scanStart to the end of the list, per table slot, then
     * calls Huffman.lengths for each used slot with 16 as the limit.
     */
    private int[][] lengthsFor(Scan scan, int scanStart) throws Unsupported {
        int[][] lengths = new int[8][];
        int[][] weights = new int[8][];
        // Every table the scan uses gets a code, even one with no symbols.
        for (int slot : scan.slots) {
            if (weights[slot] == null) {
                weights[slot] = new int[257];
            }
        }
        for (int i = scanStart; i < symbols.size; i++) {
            int entry = symbols.packed[i];
            // Real symbols weigh twice the reserved code, so the reserved code takes the longest
            // length.
            weights[Symbols.slot(entry)][Symbols.symbol(entry)] += 2;
        }
        for (int slot = 0; slot < 8; slot++) {
            if (weights[slot] == null) {
                continue;
            }
            // Index 256 is an extra reserved symbol of weight 1 that is never written to the DHT.
            // Once it is left out, no written code is the all-ones pattern of the longest length.
            // Symbols seen 3 times and once weigh 6 and 2 against its 1.
            weights[slot][256] = 1;
            int[] length = Huffman.lengths(weights[slot], 16);
            int longest = 0;
            for (int l : length) {
                longest = Math.max(longest, l);
            }
            if (length[256] != longest) {
                throw new Unsupported("the reserved code did not take the longest length");
            }
            lengths[slot] = length;
        }
        return lengths;
    }

    /**
     * Builds tables for every slot the scan uses and writes them all as one DHT segment in front
     * of the scan's SOS.
     */
    private void writeTables(Bytes out, Scan scan, int scanStart) throws Unsupported {
        codeLengths = lengthsFor(scan, scanStart);
        codeTables = new int[8][];
        Bytes body = new Bytes(512);
        for (int slot = 0; slot < 8; slot++) {
            int[] length = codeLengths[slot];
            if (length == null) {
                continue;
            }
            codeTables[slot] = Huffman.codes(length);
            // Tc/Th byte: slots 4 to 7 write class 1 (AC) with id slot & 3, so slot 6 writes 0x12.
            body.write(((slot >= 4 ? 0x10 : 0) | (slot & 3)));
            int[] count = new int[17];
            // Only symbols 0 to 255 are counted, which leaves out the reserved symbol 256.
            for (int symbol = 0; symbol < 256; symbol++) {
                if (length[symbol] > 0) {
                    count[length[symbol]]++;
                }
            }
            for (int l = 1; l <= 16; l++) {
                body.write(count[l]);
            }
            // Values are listed by length and then by symbol, the order from which Table rebuilds
            // canonical codes; the check pass confirms they match the codes emit writes.
            for (int l = 1; l <= 16; l++) {
                for (int symbol = 0; symbol < 256; symbol++) {
                    if (length[symbol] == l) {
                        body.write(symbol);
                    }
                }
            }
        }
        out.write(0xff);
        out.write(0xc4);
        // The length field counts its own two bytes, hence + 2, written high byte first.
        out.write((body.size() + 2) >> 8);
        out.write((body.size() + 2) & 0xff);
        out.write(body.array(), 0, body.size());
    }

    /**
     * Holds one scan's entropy data; room grows it, and it is released once the scan is written.
     */
    private byte[] scanBytes;
    private int scanSize;

    /**
     * Replays this scan's recorded symbols with the new codes, walking units, components and
     * blocks exactly as decodeScan did, so index i meets each symbol in the order it was added.
     */
    private void encodeScan(Bytes out, Scan scan, int scanStart) {
        acc = 0;
        accBits = 0;
        // Starting at the whole input length plus some slack means most scans never grow the
        // buffer.
        scanBytes = new byte[Math.max(4096, in.length + 64)];
        scanSize = 0;
        int parts = scan.componentIndex.length;
        int[] blocks = new int[parts];
        long unitCount;
        if (parts == 1) {
            Component comp = components[scan.componentIndex[0]];
            long unitWidth = ceil(ceil((long) width * comp.h, hMax), 8);
            long unitHeight = ceil(ceil((long) height * comp.v, vMax), 8);
            unitCount = unitWidth * unitHeight;
            blocks[0] = 1;
        } else {
            unitCount = ceil(width, 8L * hMax) * ceil(height, 8L * vMax);
            for (int c = 0; c < parts; c++) {
                Component comp = components[scan.componentIndex[c]];
                blocks[c] = comp.h * comp.v;
            }
        }

        int i = scanStart;
        for (long unit = 0; unit < unitCount; unit++) {
            if (restartInterval > 0 && unit > 0 && unit % restartInterval == 0) {
                // Before each restart marker the bit stream is padded to a byte boundary; the RST
                // number follows the same cycle decodeScan expected.
                flush();
                room(2);
                scanBytes[scanSize++] = (byte) 0xff;
                scanBytes[scanSize++] = (byte) (0xd0 + ((unit / restartInterval - 1) & 7));
            }
            for (int c = 0; c < parts; c++) {
                for (int block = 0; block < blocks[c]; block++) {
                    i = emit(i); // DC
                    int ac = 1;
                    while (ac < 64) {
                        // The AC symbol is read before emit moves i on, to learn whether the block
                        // ends here.
                        int run$size = symbols.packed[i] >>> 21 & 0xff;
                        i = emit(i);
                        int size = run$size & 0x0f;
                        int run = run$size >> 4;
                        if (size == 0) {
                            if (run != 15) {
                                break;
                            }
                            ac += 16;
                        } else {
                            ac += run + 1;
                        }
                    }
                }
            }
        }
        // The scan's last bits are padded to a byte too before the data is written.
        flush();
        out.write(scanBytes, 0, scanSize);
        scanBytes = null;
    }

    // Writes the code and magnitude bits of the symbol at the given index; returns the next index.
    private int emit(int symbol) {
        int packed = symbols.packed[symbol];
        int slot = packed >>> 29;
        int coded = packed >>> 21 & 0xff;
        int extraBits = packed >>> 16 & 0x1f;
        // Code and magnitude bits go out in one put: a code of up to 16 bits plus at most 15 extra
        // bits keeps count within 31. Category 3 with code 101 and value 5 puts 101101 as 6 bits.
        put((codeTables[slot][coded] << extraBits) | (packed & 0xffff & ((1 << extraBits) - 1)),
                codeLengths[slot][coded] + extraBits);
        return symbol + 1;
    }

    private void put(int bits, int count) {
        if (count == 0) {
            return;
        }
        // accBits stays below 32 between calls, so the accumulator never holds more than 63 bits.
        acc = (acc << count) | (bits & ((1L << count) - 1));
        accBits += count;
        // Draining at 32 bits leaves room for the next put of up to 31 bits.
        if (accBits >= 32) {
            drain();
        }
    }

    // Writes every whole byte of the accumulator, stuffing a zero after each 0xff.
    private void drain() {
        room(2 * (accBits >> 3)); // worst case: every byte is 0xff and stuffed
        while (accBits >= 8) {
            // Takes the oldest whole byte, the top 8 of the pending bits.
            int b = (int) (acc >> (accBits - 8)) & 0xff;
            scanBytes[scanSize++] = (byte) b;
            if (b == 0xff) {
                // A coded 0xff is followed by 00 so that decoders do not read it as a marker.
                scanBytes[scanSize++] = 0;
            }
            accBits -= 8;
        }
    }

    private void room(int bytes) {
        if (scanSize + bytes > scanBytes.length) {
            // Grows to double the size, or to exactly what is needed if that is more.
            scanBytes = Arrays.copyOf(scanBytes, Math.max(scanSize + bytes, scanBytes.length * 2));
        }
    }

    /**
     * Pads the pending bits to a whole byte with 1 bits, as JPEG requires before a marker: 13
     * pending bits get 3 ones, and 16 get none.
     */
    private void flush() {
        if (accBits > 0) {
            int pad = 8 - (accBits % 8);
            if (pad < 8) {
                put((1 << pad) - 1, pad);
            }
        }
        drain();
        acc = 0;
        accBits = 0;
    }

    private static long ceil(long value, long divisor) {
        // Integer division rounded up, for positive operands: ceil(100, 16) = 7.
        return (value + divisor - 1) / divisor;
    }
}
