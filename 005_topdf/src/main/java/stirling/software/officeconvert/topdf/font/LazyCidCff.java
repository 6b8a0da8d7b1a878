/*
 * Reads glyph outlines from a CID-keyed CFF table that sits in a font file or byte array, without
 * loading the table whole. open checks the table size and runs the constructor, which walks the
 * header, the Name, Top DICT, String and Global Subr INDEXes, the charset and FDSelect, and
 * records where each Private dictionary lies. path maps a glyph to its CID and back, fetches that
 * one charstring through the paged reader, and parses the Private dictionary and local subroutines
 * of its font dictionary the first time they are needed. It then hands the result to FontBox to
 * build the outline. The page, Private and subroutine caches and the parser are shared mutable
 * state, so path is synchronized.
 */
package stirling.software.officeconvert.topdf.font;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.fontbox.cff.CIDKeyedType2CharString;
import org.apache.fontbox.cff.Type2CharStringParser;

/**
 * Glyph outlines of a plain CID-keyed CFF read straight from the file, one charstring at a time.
 * <p>
 * This parser reads the header, the INDEXes and the charset once, parses the Private dictionaries
 * on demand, then feeds the exact glyph bytes of one charstring at a time into
 * {@link CIDKeyedType2CharString}, so no other charstring is ever held in memory.
 * <p>
 * The table is reached through bounded pages, never one whole-file byte array.
 * <p>
 * Only flat CID-keyed CFF is handled; anything else (an embedded base font, a non-Type-2
 * charstring) is reported by throwing.
 */
final class LazyCidCff {

    /** Random-access window size. */
    private static final int PAGE = 16 * 1024;

    /**
     * Two-byte (escaped) DICT operators are keyed as 1200 plus the second byte, the same way
     * dict() builds its keys.
     */
    private static final int ROS = 1230;
    private static final int CHARSTRING_TYPE = 1206;
    private static final int FONT_MATRIX = 1207;
    private static final int SYNTHETIC_BASE = 1220;
    private static final int FD_ARRAY = 1236;
    private static final int FD_SELECT = 1237;

    /**
     * Used when the Top DICT has no FontMatrix: 1/1000 scaling, the usual 1000-unit em of CFF.
     */
    private static final List<Number> DEFAULT_MATRIX =
            List.of(0.001d, 0d, 0d, 0.001d, 0d, 0d);

    /** The file, null when the call site only has a byte array. */
    private final Path file;

    /**
     * Whole font bytes when no file is given; page() copies from it starting at base.
     */
    private final byte[] data;
    /**
     * Absolute position of the CFF table inside the file or array; every other offset in this
     * class is relative to it.
     */
    private final long base;
    /**
     * Table length, the bound that bytes() checks for every read.
     */
    private final int length;
    /**
     * Page cache keyed by page number; it grows by one entry for each distinct page touched, up to
     * length / PAGE + 1 pages.
     */
    private final Map<Integer, byte[]> pages = new HashMap<>();

    /**
     * First entry of the Name INDEX, decoded byte-for-byte as ISO-8859-1; it also names the
     * parser.
     */
    private final String name;
    private final List<Number> matrix;
    /**
     * Item count of the CharStrings INDEX; a glyph id is valid only below this.
     */
    private final int charStrings;
    private final int glyphCount;
    private final int charStringOffSize;
    /**
     * Position one byte before the first charstring byte, so adding a 1-based INDEX offset gives
     * the absolute position directly.
     */
    private final long charStringData;

    /** charset as sorted, disjoint glyph ranges: glyph, CID, count. */
    private final int[] rangeGid;

    /**
     * rangeCid and rangeCount run parallel to rangeGid; rangeGid is ascending because the charset
     * is read in glyph order, which cidForGid's binary search relies on.
     */
    private final int[] rangeCid;
    private final int[] rangeCount;
    /** The same ranges indexed by CID, for the reverse mapping. */
    private final int[] cidStart;

    /**
     * For each sorted cidStart entry, the index of the matching range in the glyph-ordered arrays.
     */
    private final int[] cidRange;

    /** FDSelect: format 0 table, or format 3 ranges. */
    private final int[] select;

    /**
     * Format 3 data: first glyph and font dictionary of each range, with the sentinel as one past
     * the last covered glyph.
     */
    private final int[] selectFirst;
    private final int[] selectFd;
    private final int selectSentinel;

    /** Raw Private dictionary location per FD, and the parsed dictionaries, parsed on demand. */
    private final long[] privateAt;

    /**
     * Private dictionary size and offset, both taken from operator 18 of each font dictionary.
     */
    private final int[] privateSize;
    /**
     * Caches keyed by font-dictionary index; localSubrs can also hold null for a dictionary
     * without subroutines.
     */
    private final Map<Integer, Map<Integer, List<Number>>> privates = new HashMap<>();
    private final Map<Integer, byte[][]> localSubrs = new HashMap<>();
    /**
     * Null when the Global Subr INDEX is empty.
     */
    private final byte[][] globalSubrs;

    private final Type2CharStringParser parser;

    private LazyCidCff(FontEntry e, long offset, int len) throws IOException {
        this.file = e.file();
        this.data = e.file() == null ? e.data() : null;
        this.base = offset;
        this.length = len;
        // The first header byte is the major version; anything but 1 is rejected.
        if (readU8(0) != 1) {
            throw new IOException("not a CFF table");
        }
        // Byte 2 of the header is its size, which is where the Name INDEX starts.
        long nameIndex = readU8(2);
        long[] r = index(nameIndex);
        this.name = new String(bytes(r[0], (int) (r[1] - r[0])), StandardCharsets.ISO_8859_1);
        // The four leading INDEXes are contiguous (Name, Top DICT, String, Global Subr), so each
        // start is found by skipping the one before it.
        long afterName = nextIndexOffset(nameIndex);
        long[] topR = index(afterName);
        Map<Integer, List<Number>> top =
                dict(topR[0], (int) (topR[1] - topR[0]));
        long afterTop = nextIndexOffset(afterName);
        long afterStrings = nextIndexOffset(afterTop);
        // Requires ROS (CID-keyed), rejects a synthetic base font, and accepts only charstring
        // type 2 when the type is given.
        if (!top.containsKey(ROS)
                || top.containsKey(SYNTHETIC_BASE)
                || (top.containsKey(CHARSTRING_TYPE)
                        && dictNumber(top, CHARSTRING_TYPE) != 2)) {
            throw new IOException("not a plain CID-keyed CFF");
        }
        // Operator 17 holds the CharStrings INDEX offset.
        long csOffset = dictNumber(top, 17);
        this.charStrings = readU16(csOffset);
        if (charStrings == 0) {
            throw new IOException("no charstrings");
        }
        this.glyphCount = charStrings;
        this.charStringOffSize = readU8(csOffset + 2);
        // Example: CharStrings at 100 with 3 items and offSize 2 puts data at 100 + 3 + 4 * 2 =
        // 111, so charStringData is 110 and offset 1 lands on 111.
        this.charStringData = csOffset + 3 + (long) (charStrings + 1) * charStringOffSize - 1;
        long charset = top.containsKey(15) ? dictNumber(top, 15) : 0;
        // Values 0 to 2 select predefined charsets, which have no CID ranges to read here.
        if (charset <= 2) {
            throw new IOException("predefined or missing charset");
        }
        List<int[]> ranges = charset(charset);
        this.rangeGid = new int[ranges.size()];
        this.rangeCid = new int[ranges.size()];
        this.rangeCount = new int[ranges.size()];
        for (int i = 0; i < ranges.size(); i++) {
            rangeGid[i] = ranges.get(i)[0];
            rangeCid[i] = ranges.get(i)[1];
            rangeCount[i] = ranges.get(i)[2];
        }
        // Sorts range indices by first CID so gidForCid can binary-search cidStart.
        Integer[] order = new Integer[ranges.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingInt(i -> rangeCid[i]));
        this.cidStart = new int[order.length];
        this.cidRange = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            cidRange[i] = order[i];
            cidStart[i] = rangeCid[order[i]];
        }
        long fdArray = dictNumber(top, FD_ARRAY);
        int fdCount = readU16(fdArray);
        this.privateAt = new long[fdCount];
        this.privateSize = new int[fdCount];
        for (int fd = 0; fd < fdCount; fd++) {
            long[] fdR = indexItem(fdArray, fd);
            Map<Integer, List<Number>> fdDict =
                    dict(fdR[0], (int) (fdR[1] - fdR[0]));
            // Only the Top DICT matrix is exposed through fontMatrix(), so a first font dictionary
            // with its own matrix is refused.
            if (fd == 0 && fdDict.containsKey(FONT_MATRIX)) {
                throw new IOException("the font dictionary has its own matrix");
            }
            List<Number> pd = fdDict.get(18);
            if (pd == null || pd.size() < 2) {
                throw new IOException("a font dictionary has no private dictionary");
            }
            // Operator 18 carries two operands: size first, then offset.
            privateSize[fd] = pd.get(0).intValue();
            privateAt[fd] = pd.get(1).intValue();
        }
        long fdSelect = dictNumber(top, FD_SELECT);
        int format = readU8(fdSelect);
        if (format == 0) {
            // Format 0 stores one font-dictionary byte per glyph.
            byte[] ids = bytes(fdSelect + 1, charStrings);
            this.select = new int[charStrings];
            for (int i = 0; i < charStrings; i++) {
                select[i] = ids[i] & 0xFF;
            }
            this.selectFirst = null;
            this.selectFd = null;
            this.selectSentinel = 0;
        } else if (format == 3) {
            // Format 3 layout: range count, then 3-byte ranges (first glyph, FD), then a 2-byte
            // sentinel, read as one block of 3n + 2 bytes.
            int ranges3 = readU16(fdSelect + 1);
            byte[] raw = bytes(fdSelect + 3, 3 * ranges3 + 2);
            this.selectFirst = new int[ranges3];
            this.selectFd = new int[ranges3];
            for (int i = 0; i < ranges3; i++) {
                selectFirst[i] = ((raw[3 * i] & 0xFF) << 8) | (raw[3 * i + 1] & 0xFF);
                selectFd[i] = raw[3 * i + 2] & 0xFF;
            }
            selectSentinel =
                    ((raw[3 * ranges3] & 0xFF) << 8) | (raw[3 * ranges3 + 1] & 0xFF);
            this.select = null;
        } else {
            throw new IOException("unsupported FDSelect format " + format);
        }
        List<Number> m = top.get(FONT_MATRIX);
        this.matrix = m == null ? DEFAULT_MATRIX : m;
        this.globalSubrs = indexData(afterStrings);
        this.parser = new Type2CharStringParser(name);
    }

    /**
     * The table range is read as offset and length; length is capped at 64 MiB so the int cast and
     * the page arithmetic stay in range.
     */
    static LazyCidCff open(FontEntry e) throws IOException {
        long[] r = FontScanner.tableRange(e, "CFF ");
        if (r[1] > 64L * 1024 * 1024) {
            throw new IOException("the CFF table is too large");
        }
        // Malformed data can raise unchecked exceptions such as array index errors; they are
        // rethrown as IOException so callers handle a single failure type.
        try {
            return new LazyCidCff(e, r[0], (int) r[1]);
        } catch (RuntimeException ex) {
            throw new IOException("the CFF outlines could not be read lazily: " + ex, ex);
        }
    }

    int glyphCount() {
        return glyphCount;
    }

    List<Number> fontMatrix() {
        return matrix;
    }

    /** Draws one glyph. */
    synchronized GeneralPath path(int gid) throws IOException {
        // The gid is mapped to its CID and back, so a glyph outside every charset range resolves
        // to CID 0 and then to glyph 0.
        int cid = cidForGid(gid);
        int indexT1 = gidForCid(cid);
        byte[] charString = charString(indexT1);
        int fd = fdIndex(indexT1);
        boolean validFd = fd != -1 && fd < privateAt.length;
        // The CID, in four hex digits, is the glyph name passed to the parser; local subroutines
        // are passed only when the FD is valid.
        List<Object> operations =
                parser.parse(charString, globalSubrs, validFd ? localSubrs(fd) : null,
                        String.format(Locale.US, "%04x", Integer.valueOf(cid)));
        // Key 20 is defaultWidthX and key 21 nominalWidthX; width() returns 0 when a key is
        // absent, while a glyph without a valid FD uses 1000 for both.
        int defNominal = validFd ? width(fd, 20) : 1000;
        int nominal = validFd ? width(fd, 21) : 1000;
        // The lambda ignores the name it is given, so every lookup the charstring class makes
        // through it is answered with the CID 0 glyph from notdef().
        CIDKeyedType2CharString cs =
                new CIDKeyedType2CharString(e -> notdef(), name, cid, indexT1, operations,
                        defNominal, nominal);
        return cs.getPath();
    }

    /**
     * Builds the CID 0 glyph the same way path does, with the hex name fixed to 0000.
     */
    private CIDKeyedType2CharString notdef() throws IOException {
        int indexT1 = gidForCid(0);
        int fd = fdIndex(indexT1);
        boolean validFd = fd != -1 && fd < privateAt.length;
        List<Object> operations =
                parser.parse(charString(indexT1), globalSubrs,
                        validFd ? localSubrs(fd) : null, "0000");
        return new CIDKeyedType2CharString(e -> notdef(), name, 0, indexT1,
                operations, validFd ? width(fd, 20) : 1000,
                validFd ? width(fd, 21) : 1000);
    }

    // <editor-fold desc="glyph resolution" defaultstate="collapsed">
    private int cidForGid(int gid) {
        // On a miss, -i - 2 is the range that starts just before gid. Example: starts {1, 5} with
        // counts {4, 10} and gid 6 gives i = -3, r = 1, and CID rangeCid[1] + 1.
        int i = Arrays.binarySearch(rangeGid, gid);
        int r = i >= 0 ? i : -i - 2;
        // Glyph 0 falls before the first range (r = -1) and glyphs past a range's end fall into a
        // gap; both map to CID 0.
        if (r < 0 || gid >= rangeGid[r] + rangeCount[r]) {
            return 0;
        }
        return rangeCid[r] + gid - rangeGid[r];
    }

    private int gidForCid(int cid) {
        // Same search as cidForGid, but over the CID-sorted starts, translated back through
        // cidRange.
        int i = Arrays.binarySearch(cidStart, cid);
        int r = i >= 0 ? i : -i - 2;
        if (r < 0) {
            return 0;
        }
        int range = cidRange[r];
        if (cid >= rangeCid[range] + rangeCount[range]) {
            return 0;
        }
        return rangeGid[range] + cid - rangeCid[range];
    }

    // </editor-fold>

    // <editor-fold desc="fd select" defaultstate="collapsed">
    /** The font dictionary for the glyph, -1 when a range matches none. */
    private int fdIndex(int gid) {
        // Glyphs beyond the format 0 table fall back to dictionary 0.
        if (select != null) {
            return gid < select.length ? select[gid] : 0;
        }
        // Linear scan over format 3 ranges; the last range ends at the sentinel, and a glyph at or
        // past it yields -1.
        for (int i = 0; i < selectFirst.length; i++) {
            if (selectFirst[i] <= gid) {
                if (i + 1 >= selectFirst.length) {
                    return selectSentinel > gid ? selectFd[i] : -1;
                }
                if (selectFirst[i + 1] > gid) {
                    return selectFd[i];
                }
            }
        }
        return 0;
    }

    // </editor-fold>

    private byte[] charString(int gid) throws IOException {
        if (gid < 0 || gid >= charStrings) {
            throw new IOException("glyph " + gid + " is out of range");
        }
        // Reads the two adjacent offsets that bound this charstring in a single call.
        byte[] off =
                bytes(charStringsOffsetAt(gid), 2 * charStringOffSize);
        long start = readOffset(off, 0, charStringOffSize);
        long end = readOffset(off, charStringOffSize, charStringOffSize);
        // INDEX offsets are 1-based, so a start below 1 or an end before the start means the table
        // is malformed.
        if (start < 1 || end < start) {
            throw new IOException("charstring offsets out of order");
        }
        return bytes(charStringData + start, (int) (end - start));
    }

    /**
     * Goes back from charStringData over the whole offset array to its start, then forward gid
     * entries; for the example at the constructor this is 103 + 2 * gid.
     */
    private long charStringsOffsetAt(int gid) {
        return charStringData + 1
                - ((long) (charStrings + 1) * charStringOffSize)
                + ((long) gid * charStringOffSize);
    }

    // <editor-fold desc="private dictionaries" defaultstate="collapsed">
    private Map<Integer, List<Number>> privateDict(int fd)
            throws IOException {
        // Parsed once per font dictionary, on the first glyph that needs it.
        Map<Integer, List<Number>> d = privates.get(fd);
        if (d == null) {
            d = dict(privateAt[fd], privateSize[fd]);
            privates.put(fd, d);
        }
        return d;
    }

    private int width(int fd, int key) throws IOException {
        List<Number> values = privateDict(fd).get(key);
        return values == null || values.isEmpty() ? 0 : values.get(0).intValue();
    }

    private byte[][] localSubrs(int fd) throws IOException {
        // containsKey rather than a null check, so a dictionary known to have no subroutines is
        // not parsed again.
        if (localSubrs.containsKey(fd)) {
            return localSubrs.get(fd);
        }
        // Operator 19 gives the Subrs offset relative to the Private dictionary start; 0 or absent
        // means no local subroutines.
        List<Number> subrs = privateDict(fd).get(19);
        int offset = subrs == null || subrs.isEmpty() ? 0 : subrs.get(0).intValue();
        byte[][] parsed = offset > 0 ? indexData(privateAt[fd] + offset) : null;
        localSubrs.put(fd, parsed);
        return parsed;
    }

    // </editor-fold>

    // <editor-fold desc="charset" defaultstate="collapsed">
    /** CID ranges as [first glyph, first CID, count], glyph order. */
    private List<int[]> charset(long offset) throws IOException {
        int format = readU8(offset);
        List<int[]> ranges = new ArrayList<>();
        long p = offset + 1;
        // Glyph 0 is absent from the charset data, so reading starts at glyph 1.
        int gid = 1;
        if (format == 0) {
            // Format 0 lists one 2-byte CID per glyph; each becomes a one-glyph range that
            // uniqueRanges merges afterwards.
            byte[] sids = bytes(p, 2 * (charStrings - 1));
            for (int g = 1; g < charStrings; g++) {
                int sid = ((sids[2 * (g - 1)] & 0xFF) << 8)
                        | (sids[2 * (g - 1) + 1] & 0xFF);
                ranges.add(new int[]{g, sid, 1});
            }
            return uniqueRanges(ranges);
        } else if (format == 1 || format == 2) {
            int size = format == 1 ? 3 : 4;
            while (gid < charStrings) {
                byte[] e = bytes(p, size);
                int first = ((e[0] & 0xFF) << 8) | (e[1] & 0xFF);
                // Format 1 has an 8-bit count and format 2 a 16-bit count of glyphs left after the
                // first, so each range covers left + 1 glyphs.
                int left = format == 1
                        ? e[2] & 0xFF
                        : ((e[2] & 0xFF) << 8) | (e[3] & 0xFF);
                ranges.add(new int[]{gid, first, left + 1});
                gid += left + 1;
                p += size;
            }
            return uniqueRanges(ranges);
        } else {
            throw new IOException("unsupported charset format " + format);
        }
    }

    /** Rejects charsets mapping any CID twice, and merges contiguous runs. */
    private static List<int[]> uniqueRanges(List<int[]> ranges) throws IOException {
        // The 1,048,576 cap on glyphs covered and highest CID keeps the BitSet below stays
        // bounded.
        long covered = 0;
        int maxCid = 0;
        for (int[] r : ranges) {
            covered += r[2];
            maxCid = Math.max(maxCid, r[1] + r[2]);
        }
        if (covered > 1_048_576 || maxCid > 1_048_576) {
            throw new IOException("charset out of range");
        }
        BitSet seen = new BitSet(maxCid + 1);
        // CID 0 is reserved for glyph 0, so any range that covers CID 0 counts as a clash.
        seen.set(0);
        for (int[] r : ranges) {
            // A clash is any already-seen CID from the range's first CID up to, but not including,
            // its end.
            int clash = seen.nextSetBit(r[1]);
            if (clash >= 0 && clash < r[1] + r[2]) {
                throw new IOException("the charset maps a CID twice");
            }
            seen.set(r[1], r[1] + r[2]);
        }
        List<int[]> merged = new ArrayList<>();
        for (int[] r : ranges) {
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Merges only when glyphs and CIDs both continue: [1, 100, 4] followed by [5, 104, 2]
            // becomes [1, 100, 6]; cloning keeps the caller's arrays unchanged.
            if (last != null
                    && last[0] + last[2] == r[0]
                    && last[1] + last[2] == r[1]) {
                last[2] += r[2];
            } else {
                merged.add(r.clone());
            }
        }
        return merged;
    }

    // </editor-fold>

    // <editor-fold desc="indexes and dictionaries" defaultstate="collapsed">
    /** The first item of the INDEX: {@code start}, {@code end} of its data. */
    private long[] index(long offset) throws IOException {
        return indexItem(offset, 0);
    }

    private long[] indexItem(long offset, int item)
            throws IOException {
        // Layout: 2-byte count, 1-byte offSize, then count + 1 offsets; item i spans offsets i and
        // i + 1.
        int count = readU16(offset);
        if (item >= count) {
            throw new IOException("INDEX item " + item + " is missing");
        }
        int offSize = readU8(offset + 2);
        byte[] offsets =
                bytes(offset + 3 + (long) item * offSize, 2 * offSize);
        // One byte before the data block, so adding a 1-based offset gives the absolute position.
        long first = offset + 3 + ((long) (count + 1) * offSize) - 1;
        return new long[]{
            first + readOffset(offsets, 0, offSize),
            first + readOffset(offsets, offSize, offSize)
        };
    }

    private long nextIndexOffset(long offset) throws IOException {
        int count = readU16(offset);
        // An empty INDEX is just its 2-byte count.
        if (count == 0) {
            return offset + 2;
        }
        int offSize = readU8(offset + 2);
        // The last offset marks the end of the data. Example: at 50 with count 2, offSize 1 and
        // last offset 9, the base is 55 and the next INDEX starts at 64.
        long end = readOffset(
                bytes(offset + 3 + (long) count * offSize, offSize), 0, offSize);
        return offset + 3 + ((long) (count + 1) * offSize) - 1 + end;
    }

    private byte[][] indexData(long offset) throws IOException {
        int count = readU16(offset);
        // Returns null, not an empty array, so globalSubrs and the local subroutines can be null.
        if (count == 0) {
            return null;
        }
        int offSize = readU8(offset + 2);
        byte[] offsets = bytes(offset + 3, (count + 1) * offSize);
        long first = offset + 3 + ((long) (count + 1) * offSize) - 1;
        long start = readOffset(offsets, 0, offSize);
        long end = readOffset(offsets, count * offSize, offSize);
        if (start < 1 || end < start) {
            throw new IOException("INDEX offsets out of order");
        }
        // The whole data block is read once and then sliced per item, each offset checked to be
        // non-decreasing and no greater than the last.
        byte[] body = bytes(first + start, (int) (end - start));
        byte[][] items = new byte[count][];
        long previous = start;
        for (int i = 0; i < count; i++) {
            long next = readOffset(offsets, (i + 1) * offSize, offSize);
            if (next < previous || next > end) {
                throw new IOException("INDEX offsets out of order");
            }
            items[i] = Arrays.copyOfRange(body, (int) (previous - start), (int) (next - start));
            previous = next;
        }
        return items;
    }

    private static long readOffset(byte[] data, int at, int size) throws IOException {
        if (size < 1 || size > 4) {
            throw new IOException("bad INDEX offset size " + size);
        }
        long value = 0;
        // Big-endian, 1 to 4 bytes.
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[at + i] & 0xFF);
        }
        return value;
    }

    private Map<Integer, List<Number>> dict(long offset, int size)
            throws IOException {
        byte[] data = bytes(offset, size);
        Map<Integer, List<Number>> map = new HashMap<>();
        List<Number> operands = new ArrayList<>();
        int p = 0;
        while (p < data.length) {
            int b0 = data[p] & 0xFF;
            // Bytes 0 to 21 are operators that take every operand gathered since the previous
            // operator; a repeated operator replaces the earlier entry.
            if (b0 <= 21) {
                int op = b0;
                p++;
                if (op == 12) {
                    if (p >= data.length) {
                        throw new IOException("truncated DICT operator");
                    }
                    op = 1200 + (data[p++] & 0xFF);
                }
                map.put(op, operands);
                operands = new ArrayList<>();
            } else if (b0 == 28) {
                requireBytes(data, p, 3);
                // The cast to short sign-extends the 16-bit value.
                operands.add((int) (short) (((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF)));
                p += 3;
            } else if (b0 == 29) {
                requireBytes(data, p, 5);
                operands.add(((data[p + 1] & 0xFF) << 24)
                        | ((data[p + 2] & 0xFF) << 16)
                        | ((data[p + 3] & 0xFF) << 8)
                        | (data[p + 4] & 0xFF));
                p += 5;
            } else if (b0 == 30) {
                p = readReal(data, p + 1, operands);
            } else if (b0 >= 32 && b0 <= 246) {
                // One-byte integers cover -107 to 107.
                operands.add(b0 - 139);
                p++;
            } else if (b0 >= 247 && b0 <= 250) {
                requireBytes(data, p, 2);
                // Covers 108 to 1131: bytes 247 0 give 108, and 250 255 give 1131.
                operands.add((b0 - 247) * 256 + (data[p + 1] & 0xFF) + 108);
                p += 2;
            } else if (b0 >= 251 && b0 <= 254) {
                requireBytes(data, p, 2);
                operands.add(-(b0 - 251) * 256 - (data[p + 1] & 0xFF) - 108);
                p += 2;
            } else {
                // Bytes 22 to 27, 31 and 255 have no operand meaning.
                throw new IOException("reserved DICT byte " + b0);
            }
        }
        return map;
    }

    /** Converts the nibble-encoded real, returns the position after it. */
    private static int readReal(byte[] data, int p, List<Number> operands)
            throws IOException {
        // Example: bytes 0x1A 0x5F give nibbles 1, a, 5, f, which build the string 1.5 and end
        // there.
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (p >= data.length) {
                throw new IOException("truncated real number");
            }
            int b = data[p++] & 0xFF;
            for (int n : new int[]{b >> 4, b & 0xF}) {
                switch (n) {
                    case 0, 1, 2, 3, 4 ->
                        sb.append((char) ('0' + n));
                    case 5, 6, 7, 8, 9 ->
                        sb.append((char) ('0' + n));
                    case 10 ->
                        sb.append('.');
                    case 11 ->
                        sb.append('E');
                    case 12 ->
                        sb.append("E-");
                    case 14 ->
                        sb.append('-');
                    // Nibble 15 ends the number, and an empty string counts as 0; nibble 13 falls
                    // through to the reserved case.
                    case 15 -> {
                        try {
                            operands.add(sb.isEmpty() ? 0d : Double.parseDouble(sb.toString()));
                        } catch (NumberFormatException e) {
                            throw new IOException("bad real number " + sb, e);
                        }
                        return p;
                    }
                    default ->
                        throw new IOException("reserved real nibble");
                }
            }
        }
    }

    private static void requireBytes(byte[] data, int p, int count)
            throws IOException {
        if (p + count > data.length) {
            throw new IOException("truncated DICT operand");
        }
    }

    private static long dictNumber(Map<Integer, List<Number>> dict, int op)
            throws IOException {
        List<Number> v = dict.get(op);
        if (v == null || v.isEmpty()) {
            throw new IOException("DICT entry " + op + " is missing");
        }
        return v.get(0).longValue();
    }

    // </editor-fold>

    // <editor-fold desc="bounded byte access" defaultstate="collapsed">
    private int readU8(long offset) throws IOException {
        return bytes(offset, 1)[0] & 0xFF;
    }

    private int readU16(long offset) throws IOException {
        byte[] b = bytes(offset, 2);
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    /**
     * Copies {@code count} bytes at {@code offset} from the font's CFF table, one window at a time.
     */
    private byte[] bytes(long offset, int count) throws IOException {
        // offset + count is checked against the table length, not the file, so reads stay inside
        // the CFF table.
        if (offset < 0 || count < 0 || offset + count > length) {
            throw new IOException("CFF data out of range");
        }
        byte[] out = new byte[count];
        int done = 0;
        while (done < count) {
            long at = offset + done;
            int pageIndex = (int) (at / PAGE);
            byte[] p = page(pageIndex);
            // A read may span pages. Example: 10 bytes at 16380 take 4 bytes from page 0 and 6
            // from page 1.
            int inPage = (int) (at - ((long) pageIndex * PAGE));
            int n = Math.min(count - done, p.length - inPage);
            System.arraycopy(p, inPage, out, done, n);
            done += n;
        }
        return out;
    }

    /** One window, cached so the many small reads of an index share the table reads. */
    private byte[] page(int index) throws IOException {
        byte[] cached = pages.get(index);
        if (cached != null) {
            return cached;
        }
        long start = (long) index * PAGE;
        // The last page is shorter when the table length is not a multiple of PAGE.
        int size = (int) Math.min(PAGE, length - start);
        byte[] buffer = new byte[size];
        if (data != null) {
            if (base + start + size > data.length) {
                throw new IOException("CFF data out of range");
            }
            System.arraycopy(data, (int) (base + start), buffer, 0, size);
        } else {
            // The file is opened again for each page not yet cached and closed after the read.
            try (RandomAccessFile raf = new RandomAccessFile(this.file.toFile(), "r")) {
                raf.seek(base + start);
                raf.readFully(buffer);
            }
        }
        pages.put(index, buffer);
        return buffer;
    }

    // </editor-fold>
}
