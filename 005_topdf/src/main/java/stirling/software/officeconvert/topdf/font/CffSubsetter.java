/*
 * Subsets a CFF font. read parses the header, INDEXes and DICTs from a buffer that may be filled a
 * page at a time. Scan then walks each kept glyph's charstring through its subroutine calls,
 * marking which local and global subroutines are used and where each call's number operand sits.
 * write lays out a new CID-keyed font with a charset, a format 3 FDSelect, only the font
 * dictionaries the glyphs use, and Private DICTs each followed by its Subrs. When every call
 * operand can be rewritten on its own, used subroutines are packed and call operands rewritten
 * through rank tables; otherwise the subroutine INDEXes keep their numbering. State accumulates in
 * the instance, so the static entry points make a fresh one per call, and read must run first.
 */
package stirling.software.officeconvert.topdf.font;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import stirling.software.officeconvert.fonts.CffCodec;

/**
 * Cuts a CFF font down to a set of glyphs and writes it back as a CID-keyed CFF.
 *
 * <p>Subroutines the kept glyphs call are carried over and, where that is safe, renumbered.
 * Glyphs that cannot be walked, or that are accented characters built by endchar, are replaced
 * by a flat charstring drawing their outline.
 */
final class CffSubsetter {

    /**
     * Top and font DICT operator codes; a two-byte escape operator 12 n is kept as 1200 + n, the
     * form dict() produces, so ROS is 12 30.
     */
    private static final int UNIQUE_ID = 13;
    private static final int XUID = 14;
    private static final int CHARSET = 15;
    private static final int ENCODING = 16;
    private static final int CHAR_STRINGS = 17;
    private static final int PRIVATE = 18;
    private static final int SUBRS = 19;
    private static final int ROS = 1230;
    private static final int CID_COUNT = 1234;
    private static final int UID_BASE = 1235;
    private static final int FD_ARRAY = 1236;
    private static final int FD_SELECT = 1237;

    /**
     * Dropped from the subset Top DICT along with the other operators that topDict lists.
     */
    private static final int SYNTHETIC_BASE = 1220;

    /**
     * SIDs at or above this count name entries of the String INDEX: the first custom string has
     * SID 391, the second 392.
     */
    private static final int STANDARD_STRINGS = 391;

    /**
     * Deepest subroutine nesting a walk follows; a call reaching depth 11 fails the walk.
     */
    private static final int MAX_DEPTH = 10;

    /**
     * Size of the Scan operand stack; pushing onto a full stack fails the walk.
     */
    private static final int MAX_STACK = 513;

    /**
     * Budget of loop steps, one per operand or operator read, over all glyphs of one subset, about
     * 33.5 million; past it the walk fails.
     */
    private static final long MAX_WORK = 1 << 25;

    /**
     * Largest Private DICT accepted, 65536 bytes.
     */
    private static final int MAX_PRIVATE_BYTES = 1 << 16;

    /**
     * Extra room, 16 MiB, that grow allows beyond twice the input size.
     */
    private static final long MAX_EXTRA_BYTES = 1 << 24;

    // return: stands in for a subroutine that no kept glyph calls
    private static final byte[] RETURN = {11};

    // endchar
    private static final byte[] EMPTY = {14};

    /**
     * Longest charstring verify accepts for a glyph.
     */
    private static final int MAX_CHARSTRING_BYTES = 65535;

    /**
     * The whole font; every position in this class is an absolute offset into it from zero.
     */
    private final ByteBuffer in;
    /**
     * Array behind in when the font is paged in, and null otherwise.
     */
    private final byte[] backing;
    /**
     * Tracks the loaded pages; null when the buffer already holds the whole font, which makes need
     * do nothing.
     */
    private final Pages pages;

    /**
     * One DICT entry: the operator code, its operand bytes as read so they can be written back
     * unchanged, and those operands decoded.
     */
    private record Entry(int op, byte[] operands, int[] numbers) {}

    /**
     * A parsed INDEX: base is where item data begins, offsets are zero-based from base (count + 1
     * of them), and end is one past the last item.
     */
    private record Index(int count, int base, int[] offsets, int end) {
        int start(int i) { return base + offsets[i]; }
        int stop(int i) { return base + offsets[i + 1]; }
    }

    /**
     * Per font dictionary state: its font and Private DICT entries, its local Subrs, which of them
     * the kept glyphs call, and the rank table used when they are packed.
     */
    private static final class Fd {
        final int number;
        List<Entry> font = List.of();
        List<Entry> priv = List.of();
        Index subrs;
        /**
         * Local subroutines a kept glyph calls, by unbiased number.
         */
        final BitSet used = new BitSet();
        boolean all; // every subroutine is kept as it is
        /**
         * Old local subroutine number to packed number, -1 for those dropped; renumberedCount is
         * the packed INDEX size, which fixes the new bias.
         */
        int[] renumbered;
        int renumberedCount;

        Fd(int number) {
            this.number = number;
        }
    }

    /**
     * A call operand: how many bytes its encoding takes, the font dictionary whose Subrs it
     * indexes or -1 for the global ones, and the unbiased subroutine number.
     */
    private record Call(int length, int fd, int subr) {}

    /**
     * Global subroutines reached by any kept glyph.
     */
    private final BitSet usedGlobal = new BitSet();
    // Offsets of charstring operands taken by operators other than a subroutine call.
    private final Positions operands;
    /**
     * Set once a walk fails, so the Global Subrs are then written with every entry intact.
     */
    private boolean allGlobal;
    /**
     * Cleared when a call operand cannot be rewritten or is shared; from then on every charstring
     * and subroutine is copied byte for byte.
     */
    private boolean renumber = true;
    // The subroutine number operands of calls, by offset, so they can be renumbered.
    private final TreeMap<Integer, Call> calls = new TreeMap<>();
    /**
     * Old global subroutine number to packed number, built only when renumbering.
     */
    private int[] globalRenumbered;
    private int globalCount;

    /** An open-addressed set of offsets, which turns into a bit set over the whole font once the
     * hash table grows past an eighth of its size. */
    private static final class Positions {

        /**
         * Largest offset plus one; the bit set is sized to it.
         */
        private final int limit;
        /**
         * Slots hold value + 1 so that 0 marks an empty slot and offset 0 can still be stored.
         */
        private int[] table = new int[64];
        private int size;
        private BitSet bits;

        Positions(int limit) {
            this.limit = limit;
        }

        /**
         * Linear probing over a power-of-two table; the table doubles once it is more than half
         * full, e.g. on the 33rd distinct value in 64 slots.
         */
        void add(int value) {
            if (bits != null) {
                bits.set(value);
                return;
            }
            int i = slot(value) & (table.length - 1);
            while (table[i] != 0) {
                if (table[i] == value + 1) {
                    return;
                }
                i = (i + 1) & (table.length - 1);
            }
            table[i] = value + 1;
            if (++size * 2 > table.length) {
                grow();
            }
        }

        boolean contains(int value) {
            if (bits != null) {
                return bits.get(value);
            }
            int i = slot(value) & (table.length - 1);
            while (table[i] != 0) {
                if (table[i] == value + 1) {
                    return true;
                }
                i = (i + 1) & (table.length - 1);
            }
            return false;
        }

        private void grow() {
            int[] old = table;
            // Switches to bits once the table length times eight exceeds limit / 8, e.g. for a
            // 65536-byte font once the table is past 1024 slots; before that it rehashes into
            // double the size.
            if (old.length * 8L > limit / 8) {
                bits = new BitSet(limit);
                for (int v : old) {
                    if (v != 0) {
                        bits.set(v - 1);
                    }
                }
                table = null;
                return;
            }
            table = new int[old.length * 2];
            // Reset, since re-adding each old value counts it again.
            size = 0;
            for (int v : old) {
                if (v != 0) {
                    add(v - 1);
                }
            }
        }

        /**
         * Multiplicative hashing with the golden-ratio constant, folding the high bits down so the
         * masked low bits vary.
         */
        private static int slot(int value) {
            int h = value * 0x9E3779B9;
            return h ^ (h >>> 16);
        }
    }

    /**
     * One Fd per font dictionary, created lazily by fdOf; a single slot for a font without ROS.
     */
    private Fd[] fds;
    /**
     * Steps taken by all Scan walks together, checked against MAX_WORK.
     */
    private long work;

    /**
     * Bytes copied or generated so far, checked by grow.
     */
    private long written;
    private Index global;
    private Index strings;
    private List<Entry> top;
    private Index charStrings;
    private Index fdArray;
    /**
     * Font dictionary number per glyph from FDSelect, null for a font without ROS.
     */
    private byte[] select;
    /**
     * Glyphs that no format 3 range covers; null for format 0.
     */
    private BitSet unselected;
    /**
     * Glyph numbers whose charstrings are rebuilt by flat instead of copied.
     */
    private final Set<Integer> flattened = new HashSet<>();

    /**
     * The font as parsed by FontBox, made on first need by flat and reused.
     */
    private CFFFont parsed;

    /**
     * Assumes the buffer holds the whole font, so need does nothing.
     */
    private CffSubsetter(ByteBuffer in) {
        this.in = in;
        this.fds = new Fd[1];
        this.backing = null;
        this.pages = null;
        this.operands = new Positions(in.limit());
    }

    /** Reads the font into a buffer of its size a page at a time, as the pages are needed. */
    private CffSubsetter(int size, Filler filler) {
        this.backing = new byte[size];
        this.in = ByteBuffer.wrap(this.backing);
        this.fds = new Fd[1];
        this.pages = new Pages(filler);
        this.operands = new Positions(size);
    }

    /**
     * Fills into[from, upTo) with those bytes of the font; Pages calls it only for pages not yet
     * loaded.
     */
    interface Filler {
        void fill(byte[] into, int from, int upTo) throws IOException;
    }

    /** The pages of the font that have been brought in so far. */
    private static final class Pages {

        /**
         * Pages are 16 KiB.
         */
        private static final int PAGE = 1 << 14;

        private final Filler filler;
        private final BitSet loaded = new BitSet();

        Pages(Filler filler) {
            this.filler = filler;
        }

        /**
         * Loads every page overlapping [start, end), clamped to the array, calling the filler once
         * per run of adjacent unloaded pages. With nothing loaded, need(0, 20000) takes pages 0
         * and 1 in a single fill of bytes 0 to 32768, or to the array length if shorter.
         */
        void need(byte[] bytes, long start, long end) {
            int first = (int) (Math.max(0, start) / PAGE);
            int last = (int) ((Math.min(bytes.length, end) - 1) / PAGE);
            for (int run = loaded.nextClearBit(first); run <= last;
                    run = loaded.nextClearBit(run + 1)) {
                int to = run + 1;
                while (to <= last && !loaded.get(to)) {
                    to++;
                }
                try {
                    // An IOException is wrapped so it can pass through code that only throws
                    // unchecked; check(int, Filler) unwraps it.
                    filler.fill(bytes, run * PAGE, (int) Math.min(bytes.length, to * (long) PAGE));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                loaded.set(run, to);
                // Resumes past the run just filled, since the loop update looks from run + 1.
                run = to - 1;
            }
        }
    }

    /**
     * In paged mode every read asks for its span first; an empty span loads nothing.
     */
    private void need(long start, long end) {
        if (pages != null && end > start) {
            pages.need(backing, start, end);
        }
    }

    /**
     * Entry i of keptCids is the CID given to glyph keptGlyphs[i], and i is also that glyph's
     * place in the subset.
     */
    static byte[] subset(byte[] cff, String name, int[] keptCids, int[] keptGlyphs)
            throws IOException {
        return subset(ByteBuffer.wrap(cff), name, keptCids, keptGlyphs);
    }

    /** Works on a buffer whether or not it has a backing array. Malformed input is reported as
     * an IOException rather than a runtime exception. */
    static byte[] subset(ByteBuffer cff, String name, int[] keptCids, int[] keptGlyphs)
            throws IOException {
        try {
            return new CffSubsetter(cff).write(name, keptCids, keptGlyphs);
        } catch (RuntimeException e) {
            throw new IOException("the CFF outlines could not be read: " + e, e);
        }
    }

    static void check(byte[] font) throws IOException {
        check(ByteBuffer.wrap(font));
    }

    /** Reads the structure of the font, without walking a charstring, to find out early whether
     * it can be subset. */
    static void check(ByteBuffer font) throws IOException {
        try {
            new CffSubsetter(font).verify();
        } catch (RuntimeException e) {
            throw new IOException("the CFF outlines could not be read: " + e, e);
        }
    }

    /** As {@link #check(byte[])}, for a font read a page at a time. */
    static void check(int size, Filler filler) throws IOException {
        try {
            new CffSubsetter(size, filler).verify();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } catch (RuntimeException e) {
            throw new IOException("the CFF outlines could not be read: " + e, e);
        }
    }

    /** A subset CFF with the given CIDs and no drawing in it. */
    static byte[] blank(String original, int[] cids) throws IOException {
        List<byte[]> empty = new ArrayList<>(cids.length);
        for (int i = 0; i < cids.length; i++) {
            empty.add(EMPTY);
        }
        byte[] charStrings = CffCodec.index(empty);
        byte[] names = CffCodec.index(List.of("X".getBytes(StandardCharsets.ISO_8859_1)));
        // the charstrings follow the header, the Name INDEX, the Top DICT INDEX and the two
        // empty INDEXes; the Private DICT is empty and sits after the charstrings
        int at = 4 + names.length + 22 + 2 + 2;
        // The CharStrings offset, then a Private DICT of size 0 placed right after the
        // charstrings.
        byte[] dict = CffCodec.concat(new byte[][] {
            CffCodec.int5(at), {17}, CffCodec.int5(0),
            CffCodec.int5(at + charStrings.length), {18},
        });
        java.io.ByteArrayOutputStream font = new java.io.ByteArrayOutputStream();
        font.writeBytes(new byte[] {1, 0, 4, 4}); // version, header size and offset size
        font.writeBytes(names);
        font.writeBytes(CffCodec.index(List.of(dict)));
        font.writeBytes(new byte[] {0, 0, 0, 0}); // empty String and Global Subr INDEXes
        font.writeBytes(charStrings);
        int[] g = new int[cids.length];
        for (int i = 0; i < g.length; i++) {
            g[i] = i;
        }
        // The synthetic font is then subset like any other, keeping all its glyphs in order.
        return subset(font.toByteArray(), original, cids, g);
    }

    /**
     * Parses the header and the first font's Top DICT and locates its String, Global Subrs and
     * CharStrings INDEXes, plus FDArray and FDSelect when ROS makes the font CID-keyed. Must run
     * before fdOf.
     */
    private void read() throws IOException {
        need(0, 4);
        if (in.limit() < 4 || (in.get(0) & 0xff) != 1) {
            throw new IOException("the CFF version is not 1");
        }

        // Byte 2 of the header is its size, where the Name INDEX starts; each INDEX follows the
        // end of the one before.
        Index topIndex = index(index(in.get(2) & 0xff).end());
        strings = index(topIndex.end());
        global = index(strings.end());
        if (topIndex.count() < 1) {
            throw new IOException("the CFF has no font");
        }
        top = dict(topIndex.start(0), topIndex.stop(0));
        charStrings = index(number(top, CHAR_STRINGS));
        // A Top DICT with ROS is CID-keyed; fds is resized to its FDArray.
        if (entry(top, ROS) != null) {
            fdArray = index(number(top, FD_ARRAY));
            fds = new Fd[fdArray.count()];
            select = fdSelect(number(top, FD_SELECT), charStrings.count());
        }
    }

    /**
     * Finds a glyph's font dictionary and builds its Fd on first use from the FDArray entry and
     * its Private DICT; a font without ROS has only Fd 0, from the Top DICT's Private. A glyph
     * outside every FDSelect range, or naming a dictionary beyond the FDArray, is rejected.
     */
    private int fdOf(int glyph) throws IOException {
        int fd = select == null ? 0 : (unselected != null && unselected.get(glyph) ? -1 : (select[glyph] & 0xff));
        if (fd < 0 || fd >= fds.length) {
            throw new IOException("glyph " + glyph + " has no font dictionary");
        }
        if (fds[fd] == null) {
            Fd it = new Fd(fd);
            if (select == null) {
                privateOf(it, top);
            } else {
                it.font = dict(fdArray.start(fd), fdArray.stop(fd));
                privateOf(it, it.font);
            }
            fds[fd] = it;
        }
        return fd;
    }

    /** Checks the length and font dictionary of every glyph without writing anything. */
    private void verify() throws IOException {
        read();
        int n = charStrings.count();
        if (n < 1) {
            throw new IOException("the CFF has no glyphs");
        }
        // the local subroutines of each font dictionary are counted once
        long scanned = 0;
        BitSet counted = new BitSet();
        for (int g = 0; g < n; g++) {
            if (charStrings.stop(g) - charStrings.start(g) > MAX_CHARSTRING_BYTES) {
                throw new IOException("glyph " + g + " is too long");
            }
            int fd = fdOf(g);
            if (counted.get(fd)) {
                continue;
            }
            counted.set(fd);
            scanned += fds[fd].subrs == null ? 0
                : fds[fd].subrs.end() - fds[fd].subrs.base();
        }
        // more subroutine bytes than the file holds means the dictionaries point at the same ones
        if (scanned > in.limit()) {
            throw new IOException("the font dictionaries share their subroutines");
        }
    }

    /**
     * Entry i of cids and gids describes the glyph placed at position i of the subset.
     */
    private byte[] write(String original, int[] cids, int[] gids) throws IOException {
        if (cids.length == 0 || cids[0] != 0 || gids[0] != 0) {
            // Glyph 0 is CID 0 throughout, which is what lets the charset leave it out and count
            // the rest from 1.
            throw new IllegalArgumentException("CID 0 must draw glyph 0");
        }
        read();
        int chars = charStrings.count();
        int[] fdOf = new int[gids.length];
        for (int i = 0; i < gids.length; i++) {
            if (gids[i] < 0 || gids[i] >= chars) {
                throw new IllegalArgumentException("glyph " + gids[i] + " is not in the font");
            }
            fdOf[i] = fdOf(gids[i]);
        }

        // One Scan is reused; reset points it at the glyph's font dictionary and clears its stack
        // and flags, while calls, operands and the used sets keep accumulating over all glyphs.
        Scan scan = new Scan();
        for (int i = 0; i < gids.length; i++) {
            scan.reset(fds[fdOf[i]]);
            try {
                scan.glyph(charStrings.start(gids[i]), charStrings.stop(gids[i]));
            } catch (RuntimeException e) {
                // a charstring that cannot be walked is drawn flat instead
                scan.composite = true;
            }
            // Marked by glyph number, so a glyph kept twice is flattened in both places.
            if (scan.composite) {
                flattened.add(gids[i]);
            }
        }
        // A call operand that some other operator also reads cannot be renumbered.
        for (int at : calls.keySet()) {
            if (operands.contains(at)) {
                renumber = false;
                break;
            }
        }

        // the font dictionaries in the order the kept glyphs first use them
        List<Fd> kept = new ArrayList<>();
        // Old dictionary number to its place in kept, -1 if no kept glyph uses it.
        int[] mapped = new int[fds.length];
        Arrays.fill(mapped, -1);
        for (int i = 0; i < gids.length; i++) {
            if (mapped[fdOf[i]] < 0) {
                mapped[fdOf[i]] = kept.size();
                kept.add(fds[fdOf[i]]);
            }
        }
        if (renumber) {
            // Packing keeps used subroutines in their old order, e.g. usedGlobal {1, 4} over 6
            // gives ranks [-1, 0, -1, -1, 1, -1] and a count of 2.
            globalRenumbered = ranks(usedGlobal, global.count());
            globalCount = usedGlobal.cardinality();
            for (Fd fd : kept) {
                if (fd.subrs != null) {
                    fd.renumbered = ranks(fd.used, fd.subrs.count());
                    fd.renumberedCount = fd.used.cardinality();
                }
            }
        }

        // A mutable copy of the String INDEX, so sid can append the ROS strings.
        List<byte[]> strings = items(this.strings);
        // SIDs for the two strings of the new ROS, added to the String INDEX only if absent; the
        // supplement is 0.
        int ros = sid(strings, "Adobe");
        int registry = sid(strings, "Identity");
        byte[] stringIndex = CffCodec.index(strings);
        byte[] nameIndex = CffCodec.index(List.of(original.getBytes(StandardCharsets.ISO_8859_1)));
        byte[] globalSubrs = subrs(global, usedGlobal, allGlobal);

        // Format 0 charset: one format byte, then one 16-bit CID per glyph from glyph 1 on, since
        // glyph 0 is implied.
        java.io.ByteArrayOutputStream charset = new java.io.ByteArrayOutputStream();
        charset.write(0);
        for (int i = 1; i < cids.length; i++) {
            u16(charset, cids[i]);
        }
        java.io.ByteArrayOutputStream fdSel = new java.io.ByteArrayOutputStream();
        // Groups consecutive glyphs with the same new dictionary into FDSelect format 3 ranges;
        // dictionaries [0, 0, 1, 1, 0] give ranges (0, 0), (2, 1), (4, 0) and sentinel 5.
        List<int[]> ranges = new ArrayList<>();
        for (int i = 0; i < gids.length; i++) {
            int fd = mapped[fdOf[i]];
            if (ranges.isEmpty() || ranges.get(ranges.size() - 1)[1] != fd) {
                ranges.add(new int[] {i, fd});
            }
        }
        fdSel.write(3);
        u16(fdSel, ranges.size());
        for (int[] r : ranges) {
            u16(fdSel, r[0]);
            fdSel.write(r[1]);
        }
        u16(fdSel, gids.length); // sentinel

        List<byte[]> charStrings = new ArrayList<>(gids.length);
        for (int g : gids) {
            // rewritten copies a charstring with its call operands renumbered, or unchanged when
            // renumbering is off.
            charStrings.add(flattened.contains(g) ? flat(g) : rewritten(this.charStrings.start(g), this.charStrings.stop(g)));
        }
        byte[] charStringsIndex = CffCodec.index(charStrings);

        List<byte[]> privates = new ArrayList<>();
        List<byte[]> locals = new ArrayList<>();
        for (Fd fd : kept) {
            // No Subrs INDEX is written when the dictionary has none, or none are called and its
            // walks did not fail.
            byte[] subrs = fd.subrs == null || !fd.all && fd.used.isEmpty()
                ? null : subrs(fd.subrs, fd.used, fd.all);
            List<Entry> rewritten = new ArrayList<>();
            // The old Subrs offset is dropped and written again only if a Subrs INDEX follows.
            for (Entry e : fd.priv) {
                if (e.op() != SUBRS) {
                    rewritten.add(e);
                }
            }
            byte[] dict = entries(rewritten);
            if (subrs != null) {
                // The Subrs INDEX directly follows the Private DICT, whose start its offset is
                // counted from.
                dict = CffCodec.concat(new byte[][] {dict, CffCodec.int5(dict.length + 6), {SUBRS}});
            }
            privates.add(dict);
            locals.add(subrs);
        }

        // The offsets in the Top DICT are written as five-byte numbers, so its size does not
        // depend on them and it can be measured before they are known
        int header = 4;
        int after = header + nameIndex.length
            + CffCodec.index(List.of(topDict(top, ros, registry, cids, 0, 0, 0, 0))).length
            + stringIndex.length + globalSubrs.length;
        // After those come, in order: charset, FDSelect, CharStrings, FDArray, and each Private
        // DICT with its Subrs.
        int charsetAt = after;
        int selectAt = charsetAt + charset.size();
        int charStringsAt = selectAt + fdSel.size();
        int fdArrayAt = charStringsAt + charStringsIndex.length;
        List<byte[]> fontDicts = new ArrayList<>();
        // Sizes taken with a zero Private entry; the real values are five-byte numbers too, so the
        // FDArray INDEX length stays the same.
        for (Fd fd : kept) {
            fontDicts.add(fontDict(fd.font, 0, 0));
        }
        // at walks through the Private DICTs and local Subrs, ending at the file's total size.
        int at = fdArrayAt + CffCodec.index(fontDicts).length;
        List<byte[]> blobs = new ArrayList<>();
        for (int i = 0; i < kept.size(); i++) {
            fontDicts.set(i, fontDict(kept.get(i).font, privates.get(i).length, at));
            blobs.add(privates.get(i));
            at += privates.get(i).length + (locals.get(i) == null ? 0 : locals.get(i).length);
        }
        byte[] topIndex = CffCodec.index(List.of(topDict(
            top, ros, registry, cids, charsetAt, selectAt, charStringsAt, fdArrayAt)));

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(at);
        out.writeBytes(new byte[] {1, 0, (byte) header, 4});
        out.writeBytes(nameIndex);
        out.writeBytes(topIndex);
        out.writeBytes(stringIndex);
        out.writeBytes(globalSubrs);
        charset.writeTo(out);
        fdSel.writeTo(out);
        out.writeBytes(charStringsIndex);
        out.writeBytes(CffCodec.index(fontDicts));
        for (int i = 0; i < kept.size(); i++) {
            out.writeBytes(blobs.get(i));
            if (locals.get(i) != null) {
                out.writeBytes(locals.get(i));
            }
        }
        // Catches measured offsets that disagree with what was written.
        if (out.size() != at) {
            throw new IllegalStateException("the CFF layout is inconsistent");
        }
        return out.toByteArray();
    }

    /**
     * Finds or appends a string and returns its SID, counting custom strings from 391: a match at
     * index 2 yields 393, and a new string is added at the end.
     */
    private static int sid(List<byte[]> strings, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < strings.size(); i++) {
            if (Arrays.equals(strings.get(i), b)) {
                return STANDARD_STRINGS + i;
            }
        }
        strings.add(b);
        return STANDARD_STRINGS + strings.size() - 1;
    }

    /**
     * Builds the subset Top DICT: ROS comes first, as CID-keyed fonts require, then every kept
     * source entry, then CIDCount and the four offsets as five-byte numbers.
     */
    private byte[] topDict(List<Entry> source, int ros, int registry, int[] cids,
                           int charsetAt, int selectAt, int charStringsAt, int fdArrayAt) {
        List<Entry> out = new ArrayList<>();
        out.add(new Entry(ROS, CffCodec.concat(new byte[][] {integer(ros), integer(registry), integer(0)}), null));
        for (Entry e : source) {
            switch (e.op()) {
                // These are written anew below or do not fit the subset.
                case ROS, ENCODING, CHARSET, UID_BASE, XUID, UNIQUE_ID,
                        CID_COUNT, CHAR_STRINGS, PRIVATE, FD_ARRAY, FD_SELECT, SYNTHETIC_BASE -> {}
                default -> out.add(e);
            }
        }
        // CIDCount is one past the last CID given, e.g. last CID 300 gives 301.
        out.add(new Entry(CID_COUNT, integer(cids[cids.length - 1] + 1), null));
        out.add(new Entry(CHARSET, CffCodec.int5(charsetAt), null));
        out.add(new Entry(FD_SELECT, CffCodec.int5(selectAt), null));
        out.add(new Entry(CHAR_STRINGS, CffCodec.int5(charStringsAt), null));
        out.add(new Entry(FD_ARRAY, CffCodec.int5(fdArrayAt), null));
        return entries(out);
    }

    /**
     * Copies a font dictionary entry from FDArray with its Private operands replaced by the new
     * length and offset.
     */
    private static byte[] fontDict(List<Entry> source, int length, int at) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : source) {
            // Replaced, since the Private DICT moves in the subset.
            if (e.op() != PRIVATE) {
                out.add(e);
            }
        }
        out.add(new Entry(PRIVATE, CffCodec.concat(new byte[][] {CffCodec.int5(length), CffCodec.int5(at)}), null));
        return entries(out);
    }

    /**
     * Reads the Private DICT that a Private entry (size, offset) points at, and its Subrs INDEX. A
     * missing entry, or one with fewer than two operands, leaves the Fd with no Private entries
     * and no Subrs.
     */
    private void privateOf(Fd fd, List<Entry> dict) {
        Entry e = entry(dict, PRIVATE);
        if (e == null || e.numbers().length < 2) {
            return;
        }
        int length = e.numbers()[0];
        int at = e.numbers()[1];
        if (length < 0 || at < 0 || at + length > in.limit()) {
            throw new IllegalArgumentException("bad Private DICT");
        }
        if (length > MAX_PRIVATE_BYTES) {
            throw new IllegalArgumentException("the Private DICT is too large");
        }
        fd.priv = dict(at, at + length);
        Entry s = entry(fd.priv, SUBRS);
        // The Subrs offset counts from the Private DICT's start; zero or a negative value is
        // ignored.
        if (s != null && s.numbers().length > 0 && s.numbers()[0] > 0) {
            fd.subrs = index(at + s.numbers()[0]);
        }
    }

    /**
     * Expands FDSelect into one dictionary byte per glyph; format 0 is that array as stored,
     * format 3 a list of ranges.
     */
    private byte[] fdSelect(int at, int n) {
        byte[] out = new byte[n];
        unselected = null;
        need(at, at + 3L);
        int format = in.get(at) & 0xFF;
        if (format == 0) {
            need(at, at + 1L + n);
            in.get(at + 1, out, 0, n);
            return out;
        }
        if (format != 3) {
            throw new IllegalArgumentException("FDSelect format " + format);
        }
        unselected = new BitSet(n);
        unselected.set(0, n);
        int ranges = u16(at + 1);
        // Format byte, range count, three bytes per range and the sentinel: 5 + 3 * ranges bytes,
        // e.g. 11 for two ranges.
        need(at, at + 5L + 3L * ranges);
        // the ranges must not go backwards; glyphs no range covers stay unselected
        int prev = 0;
        for (int i = 0; i < ranges; i++) {
            int first = u16(at + 3 + 3 * i);
            // A range ends where the next begins, and the last ends at the sentinel; both ends are
            // clipped to the glyph count, and an end before the start gives an empty range.
            int until = u16(at + 6 + 3 * i);
            if (first < prev) {
                throw new IllegalArgumentException("the FDSelect ranges are out of order");
            }
            int lo = Math.min(first, n);
            int hi = Math.min(Math.max(first, until), n);
            Arrays.fill(out, lo, hi, in.get(at + 5 + 3 * i));
            unselected.clear(lo, hi);
            prev = first;
        }
        return out;
    }

    /**
     * With renumbering on, only used subroutines go in, rewritten; otherwise every slot stays so
     * old numbers and the bias still hold, each unused one reduced to a bare return unless all is
     * set.
     */
    private byte[] subrs(Index index, BitSet used, boolean all) {
        List<byte[]> out = new ArrayList<>(renumber ? used.cardinality() : index.count());
        for (int i = 0; i < index.count(); i++) {
            if (renumber) {
                if (used.get(i)) {
                    out.add(rewritten(index.start(i), index.stop(i)));
                }
            } else {
                out.add(!all && !used.get(i) ? RETURN : slice(index.start(i), index.stop(i)));
            }
        }
        return CffCodec.index(out);
    }

    /**
     * Gives each set bit its rank among the set bits below it, and -1 to clear ones.
     */
    private static int[] ranks(BitSet used, int n) {
        int[] ranks = new int[n];
        for (int i = 0, k = 0; i < n; i++) {
            ranks[i] = used.get(i) ? k++ : -1;
        }
        return ranks;
    }

    /**
     * Copies a charstring or subroutine, replacing each recorded call operand inside [from, to)
     * with the new biased number of its target; without renumbering the bytes are copied as they
     * are.
     */
    private byte[] rewritten(int from, int to) {
        if (!renumber) {
            return slice(from, to);
        }
        grow(to - from);
        // Each recorded call operand in the range is replaced by the renumbered subroutine.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(to - from + 8);
        int read = from;
        for (Map.Entry<Integer, Call> call : calls.subMap(from, to).entrySet()) {
            int at = call.getKey();
            Call it = call.getValue();
            copy(out, read, at - read);
            Fd fd = it.fd() < 0 ? null : fds[it.fd()];
            // The new operand is the packed rank less the bias for the packed count; with the Type
            // 2 bias of 107 for fewer than 1240 subroutines, rank 2 is written as -105.
            int id = (fd == null ? globalRenumbered[it.subr()] : fd.renumbered[it.subr()])
                    - CffCodec.subrBias(fd == null ? globalCount : fd.renumberedCount);
            CffCodec.writeShortInt(out, id);
            // Skips the old operand's bytes, whose length may differ from the new encoding's.
            read = at + it.length();
        }
        copy(out, read, to - read);
        return out.toByteArray();
    }

    /** Rebuilds a glyph as a charstring of plain path operators, without hints or subroutine
     * calls, with its width written relative to nominalWidthX. */
    private byte[] flat(int gid) {
        try {
            // Parses the whole font with FontBox once, on the first glyph that needs it.
            if (parsed == null) {
                parsed = (CFFFont) new CFFParser().parse(
                    new RandomAccessReadBuffer(bytes(0, in.limit()))).get(0);
            }
            Type2CharString cs;
            Object nominalWidthX;
            if (parsed instanceof CFFCIDFont font) {
                // In a CID font FontBox looks charstrings up by CID, so the glyph is mapped
                // through the charset first, and nominalWidthX comes from the glyph's own Private
                // DICT.
                cs = font.getType2CharString(font.getCharset().getCIDForGID(gid));
                nominalWidthX = ((Map<?, ?>) font.getPrivDicts().get(
                    font.getFdSelect().getFDIndex(gid))).get("nominalWidthX");
            } else {
                var font = (CFFType1Font) parsed;
                cs = font.getType2CharString(gid);
                nominalWidthX = font.getPrivateDict().get("nominalWidthX");
            }
            float advance = cs.getWidth();
            // A missing nominalWidthX counts as 0; advance 500 with nominal 480 writes 20.
            float nominal = nominalWidthX instanceof Number n ? n.floatValue() : 0;
            byte[] out = charString(cs.getPath(), advance - nominal);
            // counted against the size limit; past it the glyph is left empty
            grow(out.length);
            return out;
        } catch (IOException | RuntimeException e) {
            return EMPTY;
        }
    }

    /**
     * Encodes a path as a Type 2 charstring of relative operators, tracking the current point so
     * each segment is written as a difference.
     */
    private static byte[] charString(GeneralPath geometry, float width) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // the width comes first
        fixed(out, width);
        float[] p = new float[6];
        // the current point and the start of the current contour
        float x = 0, y = 0, sx = 0, sy = 0;
        PathIterator it = geometry.getPathIterator(null);
        while (!it.isDone()) {
            switch (it.currentSegment(p)) {
                case PathIterator.SEG_MOVETO -> {
                    fixed(out, p[0] - x);
                    fixed(out, p[1] - y);
                    out.write(21); // rmoveto
                    sx = x = p[0];
                    sy = y = p[1];
                }
                case PathIterator.SEG_LINETO -> {
                    fixed(out, p[0] - x);
                    fixed(out, p[1] - y);
                    out.write(5); // rlineto
                    x = p[0];
                    y = p[1];
                }
                case PathIterator.SEG_QUADTO -> {
                    // A CFF has cubics only, so the quadratic is raised to an equal cubic.
                    float c1x = x + 2f / 3 * (p[0] - x);
                    float c1y = y + 2f / 3 * (p[1] - y);
                    float c2x = p[2] + 2f / 3 * (p[0] - p[2]);
                    float c2y = p[3] + 2f / 3 * (p[1] - p[3]);
                    curve(out, c1x, c1y, c2x, c2y, p[2], p[3], x, y);
                    x = p[2];
                    y = p[3];
                }
                case PathIterator.SEG_CUBICTO -> {
                    curve(out, p[0], p[1], p[2], p[3], p[4], p[5], x, y);
                    x = p[4];
                    y = p[5];
                }
                default -> { // SEG_CLOSE: a line back to the start of the contour, if needed
                    if (x != sx || y != sy) {
                        fixed(out, sx - x);
                        fixed(out, sy - y);
                        out.write(5); // rlineto
                        x = sx;
                        y = sy;
                    }
                }
            }
            it.next();
        }
        out.write(14); // endchar
        return out.toByteArray();
    }

    /**
     * rrcurveto takes each point relative to the one before it: the first control to the current
     * point, the second to the first, the end to the second.
     */
    private static void curve(java.io.ByteArrayOutputStream out, float c1x, float c1y, float c2x,
                              float c2y, float x, float y, float px, float py) {
        fixed(out, c1x - px);
        fixed(out, c1y - py);
        fixed(out, c2x - c1x);
        fixed(out, c2y - c1y);
        fixed(out, x - c2x);
        fixed(out, y - c2y);
        out.write(8); // rrcurveto
    }

    /**
     * Whole numbers up to 32767 in magnitude use the short integer forms; anything else is written
     * 16.16 fixed, e.g. 2.5 as 163840.
     */
    private static void fixed(java.io.ByteArrayOutputStream out, float v) {
        if (v == Math.rint(v) && Math.abs(v) <= 32767) {
            CffCodec.writeShortInt(out, (int) v);
        } else {
            CffCodec.writeFixed(out, Math.round(v * 65536));
        }
    }

    /** Walks one charstring and its subroutines, recording the calls it makes and where the
     * operands of other operators sit. Malformed input stops the walk and keeps every subroutine
     * as it is. */
    private final class Scan {

        /**
         * The font dictionary of the glyph being walked, whose Subrs callsubr uses.
         */
        private Fd fd;
        private final int[] stack = new int[MAX_STACK];

        // Where each stack entry was read and how many bytes it took; -1 where it cannot be
        // rewritten.
        private final int[] sources = new int[MAX_STACK];
        private final int[] lengths = new int[MAX_STACK];

        /**
         * top is the stack depth; stems counts stem hints declared so far, which sizes hint masks.
         */
        private int top, stems;

        /**
         * The glyph's own byte span when no subroutine INDEX overlaps it, otherwise 0 to 0 so
         * every operand counts as outside.
         */
        private int bodyStart, bodyEnd;
        /**
         * done is set by endchar or a failure and ends the walk at every depth; composite marks a
         * glyph to flatten.
         */
        private boolean done;
        private boolean composite;

        void reset(Fd next) {
            fd = next;
            top = stems = 0;
            done = composite = false;
        }

        void glyph(int from, int to) {
            // Operands inside a charstring that shares no bytes with a subroutine INDEX are not
            // recorded.
            boolean whole = !overlaps(global, from, to) && !overlaps(fd.subrs, from, to);
            bodyStart = whole ? from : 0;
            bodyEnd = whole ? to : 0;
            run(from, to, 0);
        }

        /**
         * Decodes Type 2 operands and hands operator bytes to operator, which returns where to go
         * on; a subroutine's run ends at return or at the end of its bytes.
         */
        private void run(int from, int to, int depth) {
            if (depth > MAX_DEPTH) {
                fail();
                return;
            }
            int i = from;
            while (i < to && !done) {
                // bounds the work done over all glyphs together
                if (++work > MAX_WORK) {
                    fail();
                    return;
                }
                int b0 = in.get(i) & 0xFF;
                if (b0 == 28) { // a 16-bit operand
                    push((short) (((in.get(i + 1) & 0xFF) << 8) | (in.get(i + 2) & 0xFF)), i, 3);
                    i += 3;
                } else if (b0 >= 32 && b0 <= 246) {
                    // One-byte operand: 139 encodes 0, so 32 is -107 and 246 is 107.
                    push(b0 - 139, i, 1);
                    i++;
                } else if (b0 >= 247 && b0 <= 254) {
                    // Two-byte operand, lead byte 247 to 254, decoded by CffCodec.
                    push(CffCodec.twoByteInt(b0, in.get(i + 1) & 0xFF), i, 2);
                    i += 2;
                } else if (b0 == 255) { // 16.16 fixed; only the integer part is kept
                    // Source -1 marks it as never rewritable, so a call using it stops
                    // renumbering.
                    push((short) (((in.get(i + 1) & 0xFF) << 8) | (in.get(i + 2) & 0xFF)), -1, 5);
                    i += 5;
                } else {
                    i = operator(i, b0, to, depth);
                }
            }
        }

        /**
         * Records where the value came from and its encoded length alongside it, for rewriting
         * call operands later.
         */
        private void push(int value, int at, int length) {
            if (top == MAX_STACK) {
                fail();
                return;
            }
            sources[top] = at;
            lengths[top] = length;
            stack[top++] = value;
        }

        private int operator(int i, int op, int to, int depth) {
            switch (op) {
                case 0x01, 0x03, 0x12, 0x17 -> { // hstem, vstem, hstemhm, vstemhm
                    // Each pair of operands on the stack is one stem.
                    stems += top / 2;
                    clear();
                    return i + 1;
                }
                case 0x13, 0x14 -> { // hintmask, cntrmask
                    // the mask is the (stems + 7) / 8 bytes which follow
                    stems += top / 2;
                    clear();
                    return i + 1 + (stems + 7) / 8;
                }
                case 0x0A, 0x1D -> { // callsubr, callgsubr
                    boolean local = op == 0x0A;
                    Index index = local ? fd.subrs : global;
                    // An empty stack or a missing Subrs INDEX cannot be followed, so the walk
                    // fails and the rest of this charstring is skipped.
                    if (top == 0 || index == null) {
                        fail();
                        return to;
                    }
                    // Popped so clear does not also record it; adding the bias turns it into an
                    // index, e.g. -107 with bias 107 is subroutine 0.
                    int subr = stack[--top] + CffCodec.subrBias(index.count());
                    if (subr < 0 || subr >= index.count()) {
                        fail();
                        return to;
                    }
                    // A call operand that cannot be rewritten, or one reached again as a
                    // different call, stops the renumbering.
                    Call call = new Call(lengths[top], local ? fd.number : -1, subr);
                    Call seen = sources[top] < 0 ? null : calls.putIfAbsent(sources[top], call);
                    if (sources[top] < 0 || seen != null && !seen.equals(call)) {
                        renumber = false;
                    }
                    (local ? fd.used : usedGlobal).set(subr);
                    // The rest of the stack carries into the subroutine, as Type 2 calls require.
                    run(index.start(subr), index.stop(subr), depth + 1);
                    return i + 1;
                }
                case 0x0B -> { // return
                    return to;
                }
                case 0x0E -> { // endchar; four or more operands make it an accented character
                    composite |= top >= 4;
                    clear();
                    done = true;
                    return to;
                }
                case 0x0C -> { // escape: a two-byte operator
                    // Two-byte operators consume their operands too, so the stack is cleared and
                    // both bytes skipped.
                    clear();
                    return i + 2;
                }
                default -> {
                    // Any other operator is treated as clearing the stack; the next byte begins
                    // the next token.
                    clear();
                    return i + 1;
                }
            }
        }

        /**
         * Records the offsets of operands consumed by an operator other than a call, for write's
         * check against call offsets, then empties the stack.
         */
        private void clear() {
            for (int k = 0; k < top; k++) {
                // operands taken by anything but a call, outside the glyph's own body
                if (sources[k] >= 0 && (sources[k] < bodyStart || sources[k] >= bodyEnd)) {
                    operands.add(sources[k]);
                }
            }
            top = 0;
        }

        /**
         * Makes the subset keep everything: this walk stops, every local subroutine of the
         * dictionary and every global one is kept, and no call is renumbered.
         */
        private void fail() {
            done = true;
            fd.all = true;
            allGlobal = true;
            renumber = false;
        }
    }

    /**
     * Whether [from, to) shares a byte with the item data of a non-empty INDEX.
     */
    private static boolean overlaps(Index index, int from, int to) {
        return index != null && index.count() > 0
            && from < index.end() && index.base() < to;
    }

    /**
     * Parses an INDEX: count, offset size, count + 1 offsets, then data. Count 2, offset size 1
     * and offsets 1, 4, 9 give base at + 6, items [at + 6, at + 9) and [at + 9, at + 14), and end
     * at + 14.
     */
    private Index index(int at) {
        need(at, at + 3L);
        int count = u16(at);
        // An empty INDEX is just its two count bytes.
        if (count == 0) {
            return new Index(0, at + 2, new int[] {0}, at + 2);
        }
        int offSize = in.get(at + 2) & 0xFF;
        if (offSize < 1 || offSize > 4) {
            throw new IllegalArgumentException("bad INDEX offset size " + offSize);
        }
        need(at + 3L, at + 3L + (count + 1L) * offSize);
        int[] offsets = new int[count + 1];
        int p = at + 3;
        for (int i = 0; i <= count; i++) {
            int v = 0;
            for (int b = 0; b < offSize; b++) {
                v = (v << 8) | (in.get(p++) & 0xFF);
            }
            // Offsets are stored counting from one.
            offsets[i] = v - 1;
            // Offsets must not fall below 1 nor decrease.
            if (offsets[i] < 0 || i > 0 && offsets[i] < offsets[i - 1]) {
                throw new IllegalArgumentException("bad INDEX offsets");
            }
        }
        int base = p;
        if (base + offsets[count] > in.limit()) {
            throw new IllegalArgumentException("the INDEX runs past the CFF");
        }
        return new Index(count, base, offsets, base + offsets[count]);
    }

    /**
     * Copies each item, counting it against the size limit.
     */
    private List<byte[]> items(Index index) {
        List<byte[]> out = new ArrayList<>(index.count() + 2);
        for (int i = 0; i < index.count(); i++) {
            out.add(slice(index.start(i), index.stop(i)));
        }
        return out;
    }

    /**
     * Splits a DICT into entries: bytes up to 21 are operators, 12 introducing a two-byte one, and
     * any other byte begins an operand decoded by CffCodec.dictOperand.
     */
    private List<Entry> dict(int from, int to) {
        need(from, to + 1L);
        List<Entry> out = new ArrayList<>();
        final int[] read = {from};
        int operandStart = from;
        List<Integer> operands = new ArrayList<>();
        final byte[] bytes;
        final int base;
        // The operand decoder reads from an array: the buffer's own where it has one, otherwise
        // a copy of the DICT.
        if (in.hasArray() && in.arrayOffset() == 0) {
            bytes = in.array();
            base = 0;
        } else {
            bytes = bytes(from, to);
            base = from;
        }
        // r holds the decoder's position in bytes, so read and r differ by base.
        final int[] r = {0};
        while (read[0] < to) {
            int b0 = in.get(read[0]) & 0xFF;
            if (b0 <= 21) {
                int op = b0 == 12 ? 1200 + (in.get(read[0] + 1) & 0xFF) : b0;
                // The raw operand bytes since the last operator are kept, so entries writes them
                // back exactly.
                byte[] b = slice(operandStart, read[0]);
                read[0] += b0 == 12 ? 2 : 1;
                int[] n = new int[operands.size()];
                for (int i = 0; i < n.length; i++) {
                    n[i] = operands.get(i);
                }
                out.add(new Entry(op, b, n));
                operands.clear();
                operandStart = read[0];
            } else {
                r[0] = read[0] - base;
                operands.add(CffCodec.dictOperand(bytes, r, to - base));
                read[0] = r[0] + base;
            }
        }
        return out;
    }

    /**
     * First entry with the operator, or null.
     */
    private static Entry entry(List<Entry> dict, int op) {
        for (Entry e : dict) {
            if (e.op() == op) {
                return e;
            }
        }
        return null;
    }

    /**
     * The last operand of a required entry, such as the offset for CharStrings, FDArray or
     * FDSelect; a missing entry throws.
     */
    private static int number(List<Entry> dict, int op) {
        Entry e = entry(dict, op);
        if (e == null || e.numbers().length == 0) {
            throw new IllegalArgumentException("the Top DICT lacks operator " + op);
        }
        return e.numbers()[e.numbers().length - 1];
    }

    /**
     * Big-endian unsigned 16-bit read.
     */
    private int u16(int at) {
        return (in.get(at) & 0xFF) << 8 | (in.get(at + 1) & 0xFF);
    }

    /**
     * Counts bytes against a budget of twice the input plus 16 MiB: a 1 MiB font may produce up to
     * 18 MiB before the subset throws.
     */
    private void grow(long bytes) {
        written += bytes;
        if (written > 2L * in.limit() + MAX_EXTRA_BYTES) {
            throw new IllegalArgumentException("the subset CFF would be too large");
        }
    }

    /** Copies a span out of the font, counting it against the size limit. */
    private byte[] slice(int from, int to) {
        grow(to - from);
        return bytes(from, to);
    }

    /**
     * Copies without counting; used for parsing and for FontBox.
     */
    private byte[] bytes(int from, int to) {
        byte[] out = new byte[to - from];
        in.get(from, out);
        return out;
    }

    /**
     * Writes straight from the backing array, shifted by its offset, when there is one.
     */
    private void copy(java.io.ByteArrayOutputStream out, int from, int length) {
        if (in.hasArray()) {
            out.write(in.array(), in.arrayOffset() + from, length);
        } else {
            out.writeBytes(bytes(from, from + length));
        }
    }

    /**
     * Writes the low 16 bits big-endian.
     */
    private static void u16(java.io.ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    /**
     * Serializes entries as operand bytes then the operator, restoring the 12 escape for codes of
     * 1200 and up.
     */
    private static byte[] entries(List<Entry> dict) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Entry e : dict) {
            out.writeBytes(e.operands());
            if (e.op() >= 1200) {
                out.write(12);
                out.write(e.op() - 1200);
            } else {
                out.write(e.op());
            }
        }
        return out.toByteArray();
    }

    /** A DICT integer in the short form where it fits, otherwise in five bytes. */
    private static byte[] integer(int value) {
        // Values from -1131 to 1131 take one or two bytes; 1132 takes five.
        if (value >= -1131 && value <= 1131) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(2);
            CffCodec.writeShortInt(out, value);
            return out.toByteArray();
        }
        return CffCodec.int5(value);
    }
}
