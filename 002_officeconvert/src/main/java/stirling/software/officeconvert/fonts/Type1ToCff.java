/*
 * Turns a filled Type 1 font into a standalone CFF font program whose glyphs are Type 2
 * charstrings, or yields null when a check or a glyph fails. convert screens the font. run then
 * sets the glyph order, checks expansion and rebuilds every charstring from PDFBox's glyph path,
 * with hints from a walk of the parsed Type 1 program. It then lays out the header, the Name, Top
 * DICT, String and Global Subrs INDEXes, and the charset, Encoding, CharStrings and Private DICT.
 * Custom strings get SIDs lazily through sid, so the String INDEX is built only after charset,
 * encoding and the probe Top DICT have requested every SID.
 */
package stirling.software.officeconvert.fonts;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.fontbox.cff.CFFStandardString;
import org.apache.fontbox.cff.CharStringCommand;
import org.apache.fontbox.cff.Type1CharString;
import org.apache.fontbox.cff.Type1CharStringParser;
import org.apache.fontbox.encoding.StandardEncoding;
import org.apache.fontbox.type1.Type1Font;
import org.apache.fontbox.util.BoundingBox;

/**
 * Re-encodes a Type 1 font as a bare CFF font with Type 2 charstrings. Returns null wherever the
 * font or one of its glyphs cannot be converted faithfully.
 */
public final class Type1ToCff {

    /** CFF standard strings occupy SIDs 0..390, so custom strings start above them. */
    private static final int STANDARD_STRINGS = 391;

    /**
     * Maps each standard string name to its SID, so sid can reuse it instead of adding the name to
     * the String INDEX.
     */
    private static final Map<String, Integer> STANDARD = standard();

    /** The Type 2 argument stack limit. */
    private static final int MAX_ARGS = 48;

    /** Glyph zero of every CFF font. */
    private static final String NOTDEF = ".notdef";

    private final Type1Font font;
    /**
     * Custom strings already given a SID; with strings it makes a repeated request return the same
     * SID.
     */
    private final Map<String, Integer> sids = new HashMap<>();
    /**
     * Bytes of the custom strings in SID order: entry i has SID 391 + i, and the list is written
     * as the String INDEX.
     */
    private final List<byte[]> strings = new ArrayList<>();

    /**
     * An instance carries the SID tables of one conversion, so convert makes a fresh one per call.
     */
    private Type1ToCff(Type1Font font) {
        this.font = font;
    }

    /** Converts a filled Type 1 font, or returns null if it is not one or cannot be converted. */
    public static byte[] convert(Type1Font font, Map<Integer, String> codes, Set<String> outlined)
            throws IOException {
        // Only FontType 1 fonts painted as filled outlines (PaintType 0) with at least one
        // charstring are converted; stroked or empty fonts give null.
        if (font == null || font.getFontType() != 1 || font.getPaintType() != 0
                || font.getCharStringsDict().isEmpty()) {
            return null;
        }
        return new Type1ToCff(font).run(codes, outlined);
    }

    /**
     * Filled once at class load from fontbox's table of the 391 CFF standard strings.
     */
    private static Map<String, Integer> standard() {
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < STANDARD_STRINGS; i++) {
            m.put(CFFStandardString.getName(i), i);
        }
        return m;
    }

    private byte[] run(Map<Integer, String> codes, Set<String> outlined) throws IOException {
        Map<String, byte[]> dict = font.getCharStringsDict();
        // Source codes per glyph in code order: first code owns the Encoding range, duplicates go
        // into supplements. Codes outside 0..255 cannot live in a bare CFF Encoding.
        Map<String, TreeSet<Integer>> encoded = new LinkedHashMap<>();
        // Iterating a TreeMap copy visits codes in ascending order, so each glyph's set starts
        // with its lowest code, and glyphs enter encoded in the order of that code. For example
        // {200→A, 65→A, 66→B} yields A:{65,200} and then B:{66}.
        for (Map.Entry<Integer, String> e : new TreeMap<>(codes).entrySet()) {
            int code = e.getKey();
            String name = e.getValue();
            // .notdef is always GID 0 and is never encoded, and names without a charstring are
            // dropped so that every encoded glyph gets a GID.
            if (code < 0 || code > 255 || name == null || NOTDEF.equals(name) || !dict.containsKey(name)) {
                continue;
            }
            encoded.computeIfAbsent(name, k -> new TreeSet<>()).add(code);
        }
        // GID order: .notdef first even when the font lacks it, then the encoded glyphs in the
        // order encoding lists their codes, then every other charstring name alphabetically. The
        // format-0 Encoding relies on encoded glyphs taking GIDs 1 onward.
        List<String> glyphs = new ArrayList<>();
        glyphs.add(NOTDEF);
        glyphs.addAll(encoded.keySet());
        Set<String> rest = new TreeSet<>(dict.keySet());
        rest.removeAll(glyphs);
        glyphs.addAll(rest);
        // Expansion is checked over the whole glyph list before any charstring is rebuilt.
        if (!boundedExpansion(dict, glyphs)) {
            return null;
        }
        List<byte[]> charStrings = new ArrayList<>();
        // A single glyph that cannot be rebuilt makes the whole font unconvertible.
        for (String g : glyphs) {
            byte[] cs = charString(g, outlined.contains(g));
            if (cs == null) {
                return null;
            }
            charStrings.add(cs);
        }
        // These calls allocate custom SIDs for glyph names, in GID order, before the Top DICT
        // strings get theirs.
        byte[] charset = charset(glyphs);
        byte[] encoding = encoding(encoded);
        byte[] privateDict = privateDict();
        byte[] charStringIndex = CffCodec.index(charStrings);
        // A missing or empty FontName is written as the fallback name Font.
        String name = font.getFontName() != null && !font.getFontName().isEmpty()
                ? font.getFontName() : "Font";
        byte[] nameIndex = CffCodec.index(List.of(name.getBytes(StandardCharsets.ISO_8859_1)));
        // Offsets in the top DICT are five-byte operands, so a probe with zero offsets has the
        // final size and fixes where the data after it starts.
        byte[] probe = topDict(0, 0, 0, privateDict.length, 0);
        byte[] stringIndex = CffCodec.index(strings);
        // Global Subrs stays empty because the rebuilt charstrings never call a subroutine.
        byte[] globalSubrs = CffCodec.index(List.of());
        // The 4 is the header length. Data after the fixed-size INDEXes starts at base, and each
        // block's offset is the previous offset plus the previous block's length, in the order the
        // blocks are written below.
        int base = 4 + nameIndex.length + CffCodec.index(List.of(probe)).length
                + stringIndex.length + globalSubrs.length;
        int charsetAt = base;
        int encodingAt = charsetAt + charset.length;
        int charStringsAt = encodingAt + encoding.length;
        int privateAt = charStringsAt + charStringIndex.length;
        byte[] top = topDict(charsetAt, encodingAt, charStringsAt, privateDict.length, privateAt);
        // If the real Top DICT differed in size from the probe, every computed offset would point
        // to the wrong place, so the font is rejected.
        if (top.length != probe.length) {
            return null;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Header: major version 1, minor version 0, header size 4, offset size 4.
        o.writeBytes(new byte[] { 1, 0, 4, 4 });
        o.writeBytes(nameIndex);
        o.writeBytes(CffCodec.index(List.of(top)));
        o.writeBytes(stringIndex);
        o.writeBytes(globalSubrs);
        o.writeBytes(charset);
        o.writeBytes(encoding);
        o.writeBytes(charStringIndex);
        o.writeBytes(privateDict);
        return o.toByteArray();
    }

    /**
     * Standard names keep their fixed SID. A new custom string is appended to strings and gets 391
     * plus its position, so the first gets 391 and the second 392, and a repeat returns the SID it
     * already has.
     */
    private int sid(String s) {
        Integer std = STANDARD.get(s);
        if (std != null) {
            return std;
        }
        return sids.computeIfAbsent(s, k -> {
            strings.add(k.getBytes(StandardCharsets.ISO_8859_1));
            return STANDARD_STRINGS + strings.size() - 1;
        });
    }

    /**
     * Format 0 lists one big-endian two-byte SID per glyph from GID 1 onward, with .notdef
     * implicit.
     */
    private byte[] charset(List<String> glyphs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0); // charset format 0: one SID per glyph after .notdef
        for (int i = 1; i < glyphs.size(); i++) {
            int s = sid(glyphs.get(i));
            o.write(s >> 8);
            o.write(s);
        }
        return o.toByteArray();
    }

    /**
     * Format 0 maps the i-th listed code to GID i + 1, which matches run's glyph order. Each of
     * the first 255 glyphs lists its lowest code. Its other codes, and every code of a later
     * glyph, go into supplements as the code plus a big-endian SID. For A:{65,200}, B:{66} the
     * bytes are 0x80, 2, 65, 66, then 1 supplement (200, SID of A).
     */
    private byte[] encoding(Map<String, TreeSet<Integer>> encoded) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        ByteArrayOutputStream sups = new ByteArrayOutputStream();
        int supCount = 0;
        int nCodes = 0;
        for (Map.Entry<String, TreeSet<Integer>> e : encoded.entrySet()) {
            boolean inFormat = nCodes < 255; // nCodes is a card8
            if (inFormat) {
                codes.write(e.getValue().first());
                nCodes++;
            }
            for (int code : inFormat ? e.getValue().tailSet(e.getValue().first(), false)
                    : e.getValue()) {
                int s = sid(e.getKey());
                sups.write(code);
                sups.write(s >> 8);
                sups.write(s);
                supCount++;
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(supCount > 0 ? 0x80 : 0); // high bit flags supplements present
        o.write(nCodes);
        o.writeBytes(codes.toByteArray());
        if (supCount > 0) {
            o.write(supCount);
            o.writeBytes(sups.toByteArray());
        }
        return o.toByteArray();
    }

    /**
     * Writes only entries that differ from CFF defaults, using operators 0 to 4 for the name
     * strings, escaped 12 1, 12 2, 12 3, 12 4 and 12 7 for pitch, italic angle, underline and
     * FontMatrix, and 5 for FontBBox. The location operators 15 to 18 always take five-byte
     * operands, so the DICT's size does not depend on the offsets.
     */
    private byte[] topDict(int charsetAt, int encodingAt, int charStringsAt, int privateSize,
            int privateAt) throws IOException {
        Dict d = new Dict();
        string(d, font.getVersion(), 0);
        string(d, font.getNotice(), 1);
        string(d, font.getFullName(), 2);
        string(d, font.getFamilyName(), 3);
        string(d, font.getWeight(), 4);
        if (font.isFixedPitch()) {
            d.number(1).op(12, 1); // isFixedPitch
        }
        if (font.getItalicAngle() != 0f) {
            d.number(font.getItalicAngle()).op(12, 2);
        }
        // -100 and 50 are the CFF defaults for UnderlinePosition and UnderlineThickness, so those
        // values are left out.
        if (font.getUnderlinePosition() != -100f) {
            d.number(font.getUnderlinePosition()).op(12, 3);
        }
        if (font.getUnderlineThickness() != 50f) {
            d.number(font.getUnderlineThickness()).op(12, 4);
        }
        List<Number> matrix = font.getFontMatrix();
        // A matrix is written only when it has six entries and is not the default 0.001 scale.
        if (matrix != null && matrix.size() == 6 && !standardMatrix(matrix)) {
            for (Number n : matrix) {
                d.number(n);
            }
            d.op(12, 7);
        }
        BoundingBox box = font.getFontBBox();
        if (box != null) {
            d.number(box.getLowerLeftX()).number(box.getLowerLeftY()).number(box.getUpperRightX())
                    .number(box.getUpperRightY()).op(5);
        }
        d.fixed(charsetAt).op(15);
        d.fixed(encodingAt).op(16);
        d.fixed(charStringsAt).op(17);
        // Private takes the Private DICT's size first and its offset second.
        d.fixed(privateSize).fixed(privateAt).op(18);
        return d.bytes();
    }

    /**
     * Null or empty strings are left out; otherwise the value's SID, standard or newly added,
     * becomes the operand.
     */
    private void string(Dict d, String value, int op) {
        if (value != null && !value.isEmpty()) {
            d.number(sid(value)).op(op);
        }
    }

    /** Whether the matrix is the CFF default FontMatrix, which need not be written. */
    private static boolean standardMatrix(List<Number> m) {
        // Each entry may differ from the default by at most 1e-9.
        double[] want = { 0.001, 0, 0, 0.001, 0, 0 };
        for (int i = 0; i < 6; i++) {
            if (Math.abs(m.get(i).doubleValue() - want[i]) > 1e-9) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses Private DICT operators 6 to 11 and escaped 12 9 to 12 17, omitting the defaults
     * BlueScale 0.039625, BlueShift 7 and BlueFuzz 1. No width entries are written, so
     * defaultWidthX and nominalWidthX stay 0, which charString relies on when it pushes the
     * advance width unchanged. No Subrs entry is written.
     */
    private byte[] privateDict() {
        Dict d = new Dict();
        delta(d, font.getBlueValues(), 6);
        delta(d, font.getOtherBlues(), 7);
        delta(d, font.getFamilyBlues(), 8);
        delta(d, font.getFamilyOtherBlues(), 9);
        // Only the first entry of StdHW and StdVW is kept, because CFF takes a single number for
        // each.
        first(d, font.getStdHW(), 10);
        first(d, font.getStdVW(), 11);
        if (Math.abs(font.getBlueScale() - 0.039625f) > 1e-7) {
            d.number(font.getBlueScale()).op(12, 9);
        }
        if (font.getBlueShift() != 7) {
            d.number(font.getBlueShift()).op(12, 10);
        }
        if (font.getBlueFuzz() != 1) {
            d.number(font.getBlueFuzz()).op(12, 11);
        }
        delta(d, font.getStemSnapH(), 12, 12);
        delta(d, font.getStemSnapV(), 12, 13);
        if (font.isForceBold()) {
            d.number(1).op(12, 14);
        }
        if (font.getLanguageGroup() != 0) {
            d.number(font.getLanguageGroup()).op(12, 17);
        }
        return d.bytes();
    }

    /**
     * CFF delta arrays store each value minus the one before it; BlueValues [-10, 0, 500, 510]
     * become -10, 10, 500, 10.
     */
    private static void delta(Dict d, List<Number> values, int... op) {
        if (values == null || values.isEmpty()) {
            return;
        }
        double prev = 0;
        for (Number n : values) {
            d.number(n.doubleValue() - prev);
            prev = n.doubleValue();
        }
        d.op(op);
    }

    private static void first(Dict d, List<Number> values, int op) {
        if (values != null && !values.isEmpty()) {
            d.number(values.get(0)).op(op);
        }
    }

    /**
     * InterruptedIOException is an IOException, so it is caught first and passed on; any other
     * IOException from the check only means the font is not converted.
     */
    private boolean boundedExpansion(Map<String, byte[]> dict, List<String> glyphs)
            throws IOException {
        try {
            checkExpansion(dict, glyphs);
            return true;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException overExpands) {
            return false;
        }
    }

    /**
     * Delegates to FontExpansion.checkType1 with the font, its charstrings and the GID order.
     */
    private void checkExpansion(Map<String, byte[]> dict, List<String> glyphs) throws IOException {
        FontExpansion.checkType1(font, dict, glyphs);
    }

    /**
     * The glyph as a Type 2 charstring rebuilt from PDFBox's path, keeping the hints where they
     * can be placed, or {@code null} when the glyph cannot be converted. A glyph that is not
     * outlined keeps only its width.
     */
    private byte[] charString(String name, boolean outline) throws IOException {
        // Only .notdef can lack a charstring here, since every other name came from the dict; it
        // becomes a bare endchar with zero width.
        byte[] raw = font.getCharStringsDict().get(name);
        if (raw == null) {
            return NOTDEF.equals(name) ? new Defs().op(14).bytes() : null;
        }
        Type1CharString cs = font.getType1CharString(name);
        // The parsed Type 1 command sequence feeds the seac check and the hint walk, while the
        // outline itself comes from PDFBox's path.
        List<Object> seq = new Type1CharStringParser(font.getName()).parse(raw,
                font.getSubrsArray(), name);
        Defs t = new Defs();
        int width = cs.getWidth();
        // With nominalWidthX at 0 the width operand is the advance itself, and a zero width can be
        // omitted because defaultWidthX is 0 too.
        if (width != 0) {
            t.arg(width);
        }
        // A glyph not in outlined becomes just its width and endchar, with no outline.
        if (!outline) {
            return t.op(14).bytes();
        }
        // A seac that names a missing base or accent glyph makes this glyph, and so the whole
        // font, unconvertible.
        if (!componentsPresent(seq)) {
            return null;
        }
        Hints hints = hints(seq);
        GeneralPath glyph = cs.getPath();
        Map<Integer, byte[]> masks = Map.of();
        // Type 2 puts the width before the first hstem arguments, so t.size() counts it together
        // with the horizontal pairs. Each direction must fit within 48 arguments, or the glyph is
        // written without hints.
        if (hints != null && t.size() + 2 * hints.h().size() <= MAX_ARGS
                && 2 * hints.v().size() <= MAX_ARGS) {
            // Hintmasks and the hm stem operators are needed only when stems exist and either
            // drawing switches hint groups or stems of one direction overlap; otherwise plain
            // hstem and vstem suffice.
            boolean masked = !hints.h().isEmpty() || !hints.v().isEmpty();
            masked &= hints.groups().size() > 1 || overlap(hints.h()) || overlap(hints.v());
            // Hint masks are placed by segment index, so they need the charstring's trace to match
            // the path; otherwise the hints are left out.
            if (!masked || Arrays.equals(hints.segments(), segments(glyph))) {
                if (masked) {
                    masks = masks(hints);
                }
                // Stems come from the sorted lists, horizontal before vertical, in the same order
                // the mask bits use.
                if (!hints.h().isEmpty()) {
                    for (double v : encodeStems(hints.h())) {
                        t.arg(v);
                    }
                    t.op(masked ? 18 : 1); // hstemhm / hstem
                }
                if (!hints.v().isEmpty()) {
                    for (double v : encodeStems(hints.v())) {
                        t.arg(v);
                    }
                    t.op(masked ? 23 : 3); // vstemhm / vstem
                }
            }
        }
        // When the hints are dropped, the path is still written, just without stem operators.
        path(t, glyph, masks);
        return t.op(14).bytes();
    }

    /** Whether every seac in the charstring names base and accent glyphs the font has. */
    private boolean componentsPresent(List<Object> seq) {
        // seac's last two operands are the base and accent character codes, read as
        // StandardEncoding names; a seac without two numeric operands before it fails.
        for (int i = 0; i < seq.size(); i++) {
            if (seq.get(i) instanceof CharStringCommand c
                    && c.getType1KeyWord() == CharStringCommand.Type1KeyWord.SEAC) {
                if (i < 2 || !(seq.get(i - 2) instanceof Number b) || !(seq.get(i - 1) instanceof Number a)) {
                    return false;
                }
                String base = StandardEncoding.INSTANCE.getName(b.intValue());
                String accent = StandardEncoding.INSTANCE.getName(a.intValue());
                if (!font.hasGlyph(base) || !font.hasGlyph(accent)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A stem band in original, y-up Type 1 space. */
    private record Stem(boolean horizontal, double at, double size) {
        /**
         * size may be negative, so lo and hi normalise the band: at 100 with size -20 spans 80 to
         * 100.
         */
        double lo() {
            return Math.min(at, at + size);
        }

        double hi() {
            return Math.max(at, at + size);
        }
    }

    /**
     * The stem bands per direction, the hint groups keyed by the segment index they start at, and
     * the segment-type trace of the charstring's path.
     */
    private record Hints(List<Stem> h, List<Stem> v, Map<Integer, Set<Stem>> groups,
            int[] segments) {}

    /** The path trace of a charstring, with the hint group pending for the next segment. */
    private static final class Segments {
        /**
         * Segment types use the PathIterator codes: 0 moveto, 1 lineto, 3 cubic, 4 close.
         */
        private final List<Integer> types = new ArrayList<>();
        /**
         * Hint group per trace index where it takes effect, iterated in index order.
         */
        private final Map<Integer, Set<Stem>> groups = new TreeMap<>();
        /**
         * Group waiting to be attached to the next segment recorded.
         */
        private Set<Stem> pending;

        /**
         * A moveto after a moveto, or a close after a close, is not recorded again, but a pending
         * group still attaches to the index of the last recorded type, so a group set before the
         * first moveto lands on index 0.
         */
        void add(int type) {
            int last = types.isEmpty() ? -1 : types.get(types.size() - 1);
            if (type == 0 && last == 0 || type == 4 && last == 4) {
                // consecutive movetos or closes count once
            } else {
                types.add(type);
            }
            if (pending != null) {
                groups.put(types.size() - 1, pending);
                pending = null;
            }
        }

        /**
         * A line or curve before any moveto is recorded as a moveto, so the trace always starts
         * with type 0.
         */
        void draw(int type) {
            add(types.isEmpty() ? 0 : type);
        }

        /**
         * A close is followed by a moveto entry, and a moveto that comes next merges into it; on
         * an empty trace only the moveto is added.
         */
        void close() {
            if (!types.isEmpty()) {
                add(4);
            }
            add(0);
        }
    }

    /**
     * The hint topology of a charstring: the stem bands, the hint groups in walk order, and the path
     * trace, or {@code null} where the charstring uses something this walk cannot follow.
     */
    private static Hints hints(List<Object> seq) {
        // TreeSets ordered by compare merge stems that repeat across groups and keep each
        // direction sorted by lower edge.
        Set<Stem> h = new TreeSet<>(Type1ToCff::compare);
        Set<Stem> v = new TreeSet<>(Type1ToCff::compare);
        Segments segments = new Segments();
        // The first group collects every stem declared before drawing begins and is pending for
        // the first segment.
        Set<Stem> group = new LinkedHashSet<>();
        segments.pending = group;
        List<Number> stack = new ArrayList<>();
        // Left side bearing from hsbw. Type 1 vstem positions are relative to it, so it is added
        // to vertical stems: hsbw 50 500 followed by vstem 30 40 gives a band at 80 with width 40.
        double sbx = 0;
        boolean drawing = false;
        // Whether the previous command was a stem, so consecutive stem commands after drawing has
        // begun share one group.
        boolean stemmed = false;
        // Flex arrives as callothersubr 1 ... 0; its movetos become two curves in the path.
        boolean flex = false;
        int flexPoints = 0;
        for (Object o : seq) {
            if (o instanceof Number n) {
                stack.add(n);
                continue;
            }
            // Anything that is not a known Type 1 command stops the walk.
            if (!(o instanceof CharStringCommand c) || c.getType1KeyWord() == null) {
                return null;
            }
            CharStringCommand.Type1KeyWord k = c.getType1KeyWord();
            // div pops two operands and pushes their quotient, so 1000 3 div leaves 333.33…; a
            // zero divisor or a stack with fewer than two operands gives null.
            if (k == CharStringCommand.Type1KeyWord.DIV) {
                if (stack.size() < 2 || stack.get(stack.size() - 1).doubleValue() == 0) {
                    return null;
                }
                double b = stack.remove(stack.size() - 1).doubleValue();
                double a = stack.remove(stack.size() - 1).doubleValue();
                stack.add(a / b);
                continue;
            }
            boolean stem = false;
            int n = stack.size();
            switch (k) {
                // hsbw is accepted only before drawing and with at least two operands; sbw and
                // seac are not followed by this walk.
                case HSBW -> {
                    if (drawing || n < 2) {
                        return null;
                    }
                    sbx = stack.get(0).doubleValue();
                }
                case SBW, SEAC -> {
                    return null;
                }
                // These may appear only after drawing has begun, and they leave the trace
                // unchanged.
                case SETCURRENTPOINT, POP, CALLSUBR, RET -> {
                    if (!drawing) {
                        return null;
                    }
                }
                // hstem and vstem need exactly two operands, hstem3 and vstem3 exactly six, read
                // as position and size pairs.
                case HSTEM, VSTEM, HSTEM3, VSTEM3 -> {
                    boolean horizontal = k == CharStringCommand.Type1KeyWord.HSTEM
                            || k == CharStringCommand.Type1KeyWord.HSTEM3;
                    int pairs = k == CharStringCommand.Type1KeyWord.HSTEM
                            || k == CharStringCommand.Type1KeyWord.VSTEM ? 1 : 3;
                    if (n != pairs * 2) {
                        return null;
                    }
                    if (drawing && !stemmed) {
                        // A stem run after drawing began starts a new hint group.
                        group = new LinkedHashSet<>();
                        segments.pending = group;
                    }
                    for (int p = 0; p < pairs; p++) {
                        Stem s = new Stem(horizontal,
                                stack.get(2 * p).doubleValue() + (horizontal ? 0 : sbx),
                                stack.get(2 * p + 1).doubleValue());
                        (horizontal ? h : v).add(s);
                        group.add(s);
                    }
                    stem = true;
                }
                // Drawing commands mark drawing as begun but enter the trace only when they carry
                // enough operands; inside flex, movetos only count flex points.
                case RMOVETO, HMOVETO, VMOVETO -> {
                    drawing = true;
                    if (n >= (k == CharStringCommand.Type1KeyWord.RMOVETO ? 2 : 1)) {
                        if (flex) {
                            flexPoints++;
                        } else {
                            segments.add(0);
                        }
                    }
                }
                case RLINETO, HLINETO, VLINETO -> {
                    drawing = true;
                    if (n >= (k == CharStringCommand.Type1KeyWord.RLINETO ? 2 : 1)) {
                        segments.draw(1);
                    }
                }
                case RRCURVETO, VHCURVETO, HVCURVETO -> {
                    drawing = true;
                    if (n >= (k == CharStringCommand.Type1KeyWord.RRCURVETO ? 6 : 4)) {
                        segments.draw(3);
                    }
                }
                case CLOSEPATH -> {
                    drawing = true;
                    segments.close();
                }
                // The first stack value selects the other subroutine: 1 starts counting flex
                // points, and 0 ends flex and, after at least seven points, records two curves;
                // any other value is ignored.
                case CALLOTHERSUBR -> {
                    drawing = true;
                    int which = n == 0 ? -1 : stack.get(0).intValue();
                    if (which == 1) {
                        flex = true;
                    } else if (which == 0) {
                        flex = false;
                        if (flexPoints >= 7) {
                            segments.draw(3);
                            segments.draw(3);
                            flexPoints = 0;
                        }
                    }
                }
                // endchar and dotsection leave the trace and the hints unchanged.
                case ENDCHAR, DOTSECTION -> {
                }
                // Any other Type 1 command makes the hint topology unknown.
                default -> {
                    return null;
                }
            }
            // Every command except div clears the operand stack.
            stemmed = stem;
            stack.clear();
        }
        // The stem lists come out sorted, which overlap, encodeStems and the mask bit order rely
        // on.
        return new Hints(new ArrayList<>(h), new ArrayList<>(v), segments.groups,
                segments.types.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Orders stems by lower edge, then upper edge, then position. */
    private static int compare(Stem a, Stem b) {
        // Bands with equal lower and upper edges are equal only when at also matches, so at 100
        // with size -20 and at 80 with size 20 stay distinct.
        int c = Double.compare(a.lo(), b.lo());
        if (c == 0) {
            c = Double.compare(a.hi(), b.hi());
        }
        return c == 0 ? Double.compare(a.at(), b.at()) : c;
    }

    /** Whether any two stems of the sorted list overlap. */
    private static boolean overlap(List<Stem> stems) {
        // Walks the bands in lower-edge order while tracking the highest upper edge seen; bands
        // that only touch do not count, so 0–20 and 20–30 pass while 0–20 and 15–30 overlap.
        double end = Double.NEGATIVE_INFINITY;
        for (Stem s : stems) {
            if (s.lo() < end) {
                return true;
            }
            end = Math.max(end, s.hi());
        }
        return false;
    }

    /** Type 2 stem arguments: each stem relative to the end of the previous one. */
    private static List<Double> encodeStems(List<Stem> stems) {
        // The first stem is relative to 0 and each later one to at + size of the one before it:
        // stems at 0 size 20 and at 100 size 30 give 0, 20, 80, 30.
        List<Double> out = new ArrayList<>();
        double edge = 0.0;
        for (Stem s : stems) {
            out.add(s.at() - edge);
            out.add(s.size());
            edge = s.at() + s.size();
        }
        return out;
    }

    /** The path as a segment-type trace. */
    private static int[] segments(GeneralPath path) {
        // A null transform iterates the stored segments as they are, so the types can be compared
        // with the charstring walk.
        List<Integer> types = new ArrayList<>();
        float[] c = new float[6];
        PathIterator it = path.getPathIterator(null);
        while (!it.isDone()) {
            types.add(it.currentSegment(c));
            it.next();
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    /** One hintmask per hint group, keyed by the segment index where it takes effect. */
    private static Map<Integer, byte[]> masks(Hints hints) {
        // Bit i, counted from the most significant bit of byte 0, stands for the i-th stem of the
        // horizontal list followed by the vertical list. With h = [s0, s1] and v = [s2], group
        // {s0, s2} gives 0xA0 and group {s1, s2} gives 0x60.
        List<Stem> all = new ArrayList<>(hints.h());
        all.addAll(hints.v());
        Map<Integer, byte[]> masks = new HashMap<>();
        for (Map.Entry<Integer, Set<Stem>> e : hints.groups().entrySet()) {
            byte[] mask = new byte[(all.size() + 7) / 8];
            for (int i = 0; i < all.size(); i++) {
                if (e.getValue().contains(all.get(i))) {
                    mask[i / 8] |= 0x80 >> (i % 8);
                }
            }
            masks.put(e.getKey(), mask);
        }
        return masks;
    }

    /**
     * Re-emits the path as relative Type 2 operators on the 1/65536 grid, closing each open subpath
     * explicitly and switching hintmasks at their segment indices.
     */
    private static void path(Defs t, GeneralPath path, Map<Integer, byte[]> masks) {
        // Positions are quantised with q before deltas are taken, so each delta is the difference
        // of two grid points and rounding does not drift from segment to segment.
        PathIterator it = path.getPathIterator(null);
        float[] c = new float[6];
        double cx = 0, cy = 0, sx = 0, sy = 0;
        boolean open = false;
        List<double[]> run = new ArrayList<>();
        byte[] active = null;
        // Counts every PathIterator segment, closes included, in step with the trace indices that
        // key the masks.
        int index = 0;
        while (!it.isDone()) {
            int seg = it.currentSegment(c);
            it.next();
            byte[] mask = masks.get(index);
            // A new mask flushes the pending run first, so that hintmask comes between complete
            // path operators; an unchanged mask is not written again.
            if (mask != null && !Arrays.equals(mask, active)) {
                Operators.encode(t, run);
                t.op(19).mask(mask);
                active = mask;
            }
            if (seg == PathIterator.SEG_QUADTO) {
                // Quadratic to cubic: control points two thirds of the way to the quadratic one.
                double x1 = cx + 0.6666666666666666 * (c[0] - cx);
                double y1 = cy + 0.6666666666666666 * (c[1] - cy);
                double x2 = c[2] + 0.6666666666666666 * (c[0] - c[2]);
                double y2 = c[3] + 0.6666666666666666 * (c[1] - c[3]);
                c = new float[] { (float) x1, (float) y1, (float) x2, (float) y2, c[2], c[3] };
                seg = PathIterator.SEG_CUBICTO;
            }
            if (seg == PathIterator.SEG_CLOSE || seg == PathIterator.SEG_MOVETO) {
                // Close an open subpath with a line back to its start where there is a gap.
                if (open && (cx != sx || cy != sy)) {
                    run.add(new double[] { sx - cx, sy - cy });
                    cx = sx;
                    cy = sy;
                }
                open = false;
                // The run is flushed before any moveto, so its lines and curves are written before
                // the move.
                if (seg == PathIterator.SEG_MOVETO) {
                    Operators.encode(t, run);
                    double x = q(c[0]), y = q(c[1]);
                    // A move along a single axis uses hmoveto or vmoveto, and a zero move is
                    // written as hmoveto 0.
                    if (y == cy) {
                        t.arg(x - cx).op(22);      // hmoveto
                    } else if (x == cx) {
                        t.arg(y - cy).op(4);       // vmoveto
                    } else {
                        t.arg(x - cx).arg(y - cy).op(21);
                    }
                    sx = x;
                    cx = x;
                    sy = y;
                    cy = y;
                }
                index++;
                continue;
            }
            if (seg == PathIterator.SEG_LINETO) {
                double x = q(c[0]), y = q(c[1]);
                run.add(new double[] { x - cx, y - cy });
                cx = x;
                cy = y;
                open = true;
            } else {
                // Each curve point is quantised and taken relative to the point before it, giving
                // the six rrcurveto deltas.
                double[] d = new double[6];
                double px = cx, py = cy;
                for (int k = 0; k < 6; k += 2) {
                    double x = q(c[k]), y = q(c[k + 1]);
                    d[k] = x - px;
                    d[k + 1] = y - py;
                    px = x;
                    py = y;
                }
                run.add(d);
                cx = px;
                cy = py;
            }
            open = true;
            index++;
        }
        // The last subpath is closed the same way, since no moveto follows it.
        if (open && (cx != sx || cy != sy)) {
            run.add(new double[] { sx - cx, sy - cy });
        }
        Operators.encode(t, run);
    }

    /**
     * Rounds to the nearest 1/65536, the step of a Type 2 fixed number: 0.3f becomes 19661/65536.
     */
    private static double q(float v) {
        return Math.rint(v * 65536.0) / 65536.0;
    }

    /** Picks compact Type 2 path operators for runs of relative lines and curves. */
    private static final class Operators {
        private static final int RLINETO = 5, HLINETO = 6, VLINETO = 7;
        private static final int RCURVELINE = 24, RLINECURVE = 25;
        private static final int VVCURVETO = 26, HHCURVETO = 27;
        private static final int HVCURVETO = 31, VHCURVETO = 30;

        /** Emits a run of relative segments and empties it. */
        static void encode(Defs t, List<double[]> run) {
            // Each helper consumes at least one segment and returns the next index, so the loop
            // always advances.
            for (int i = 0; i < run.size();) {
                i = run.get(i).length == 2 ? lines(t, run, i) : curves(t, run, i);
            }
            run.clear();
        }

        private static boolean line(List<double[]> run, int i) {
            return i < run.size() && run.get(i).length == 2;
        }

        private static boolean curve(List<double[]> run, int i) {
            return i < run.size() && run.get(i).length == 6;
        }

        /**
         * Lines starting at {@code i}: alternating axis-aligned runs become hlineto/vlineto, oblique
         * runs rlineto, or rlinecurve when a curve follows. Returns the next index.
         */
        private static int lines(Defs t, List<double[]> run, int i) {
            // An axis-aligned first line starts an hlineto or vlineto whose arguments alternate
            // axes: (10,0), (0,5), (7,0) give hlineto 10 5 7. The run stops at a line off the
            // expected axis, at a curve, or at 48 arguments.
            List<Double> args = new ArrayList<>();
            double[] s = run.get(i);
            if (s[0] == 0.0 || s[1] == 0.0) {
                boolean horizontal = s[1] == 0.0;
                int op = horizontal ? HLINETO : VLINETO;
                while (line(run, i) && args.size() < MAX_ARGS) {
                    double[] l = run.get(i);
                    if (l[horizontal ? 1 : 0] != 0.0) {
                        break;
                    }
                    args.add(l[horizontal ? 0 : 1]);
                    horizontal = !horizontal;
                    i++;
                }
                emit(t, args, op);
                return i;
            }
            // Oblique lines are paired into rlineto up to the first axis-aligned line; one
            // following curve with no axis tangent joins them as rlinecurve if it fits.
            while (line(run, i) && args.size() + 2 <= MAX_ARGS) {
                double[] l = run.get(i);
                if (l[0] == 0.0 || l[1] == 0.0) {
                    break;
                }
                args.add(l[0]);
                args.add(l[1]);
                i++;
            }
            if (curve(run, i) && args.size() + 6 <= MAX_ARGS && !special(run.get(i))) {
                add(args, run.get(i), 0, 6);
                emit(t, args, RLINECURVE);
                return i + 1;
            }
            emit(t, args, RLINETO);
            return i;
        }

        /** Whether a curve starts or ends on an axis. */
        private static boolean special(double[] d) {
            // Such curves are left to the shorter axis forms in curves.
            return d[0] == 0.0 || d[1] == 0.0 || d[4] == 0.0 || d[5] == 0.0;
        }

        /**
         * Curves starting at {@code i}: alternating axis-aligned tangents become hvcurveto/vhcurveto,
         * same-axis tangents hhcurveto/vvcurveto, and other curves rrcurveto, or rcurveline when a
         * line follows. Returns the next index.
         */
        private static int curves(Defs t, List<double[]> run, int i) {
            List<Double> args = new ArrayList<>();
            double[] d = run.get(i);
            // The four flags test the first and last control deltas for a zero component.
            boolean sh = d[1] == 0.0; // horizontal tangent at the start
            boolean sv = d[0] == 0.0;
            boolean eh = d[5] == 0.0; // horizontal tangent at the end
            boolean ev = d[4] == 0.0;
            // Tangents alternate between axes. Each curve adds four arguments, and when its end
            // tangent turns, the next curve must start on the other axis; a curve that does not
            // turn adds its final offset and ends the run. (10,0,20,20,0,30) gives hvcurveto 10 20
            // 20 30.
            if (sh && ev || sv && eh) {
                boolean horizontal = sh && ev;
                int op = horizontal ? HVCURVETO : VHCURVETO;
                while (curve(run, i) && args.size() + 5 <= MAX_ARGS) {
                    double[] c = run.get(i);
                    if (horizontal ? c[1] != 0.0 : c[0] != 0.0) {
                        break;
                    }
                    boolean turns = horizontal ? c[4] == 0.0 : c[5] == 0.0;
                    if (horizontal) {
                        args.add(c[0]);
                        args.add(c[2]);
                        args.add(c[3]);
                        args.add(c[5]);
                    } else {
                        args.add(c[1]);
                        args.add(c[2]);
                        args.add(c[3]);
                        args.add(c[4]);
                    }
                    i++;
                    if (!turns) {
                        args.add(horizontal ? c[4] : c[5]);
                        break;
                    }
                    horizontal = !horizontal;
                }
                emit(t, args, op);
                return i;
            }
            // End tangent off both axes. Curves with no axis tangent at either end form rrcurveto,
            // optionally closed by one line as rcurveline; a curve that starts on an axis becomes
            // a single five-argument hvcurveto or vhcurveto whose last operand is the remaining
            // end offset.
            if (!eh && !ev) {
                if (!sh && !sv) {
                    for (; curve(run, i) && !special(run.get(i))
                            && args.size() + 6 <= MAX_ARGS; i++) {
                        add(args, run.get(i), 0, 6);
                    }
                    if (line(run, i) && args.size() + 2 <= MAX_ARGS) {
                        add(args, run.get(i), 0, 2);
                        emit(t, args, RCURVELINE);
                        return i + 1;
                    }
                    emit(t, args, 8); // rrcurveto
                    return i;
                }
                if (sh) {
                    args.add(d[0]);
                    args.add(d[2]);
                    args.add(d[3]);
                    args.add(d[5]);
                    args.add(d[4]);
                } else {
                    args.add(d[1]);
                    args.add(d[2]);
                    args.add(d[3]);
                    args.add(d[4]);
                    args.add(d[5]);
                }
                emit(t, args, sh ? HVCURVETO : VHCURVETO);
                return i + 1;
            }
            // End tangent on an axis gives hhcurveto or vvcurveto. A leading cross-axis offset is
            // added when the first curve does not start on that axis, and later curves join only
            // when both their tangents lie on it. (5,2,10,3,8,0) gives hhcurveto 2 5 10 3 8.
            boolean horizontal = eh;
            if (horizontal ? d[1] != 0.0 : d[0] != 0.0) {
                args.add(horizontal ? d[1] : d[0]);
            }
            do {
                double[] c = run.get(i);
                if (horizontal) {
                    args.add(c[0]);
                    args.add(c[2]);
                    args.add(c[3]);
                    args.add(c[4]);
                } else {
                    args.add(c[1]);
                    args.add(c[2]);
                    args.add(c[3]);
                    args.add(c[5]);
                }
                i++;
            } while (curve(run, i) && args.size() + 4 <= MAX_ARGS
                    && (horizontal ? run.get(i)[1] == 0.0 && run.get(i)[5] == 0.0
                            : run.get(i)[0] == 0.0 && run.get(i)[4] == 0.0));
            emit(t, args, horizontal ? HHCURVETO : VVCURVETO);
            return i;
        }

        private static void add(List<Double> args, double[] values, int from, int to) {
            for (int k = from; k < to; k++) {
                args.add(values[k]);
            }
        }

        private static void emit(Defs t, List<Double> args, int op) {
            for (double v : args) {
                t.arg(v);
            }
            t.op(op);
        }
    }

    /** Type 2 charstring writer. */
    private static final class Defs {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int args;

        /** Pushes an integer where the value is one, otherwise a 16.16 fixed number. */
        Defs arg(double v) {
            // Counts the operand for size(). Integral values in the signed 16-bit range use the
            // short form; anything else is rounded to 16.16 fixed, so 12.5 is written as
            // 819200/65536.
            args++;
            double r = Math.rint(v);
            if (Math.abs(v - r) < 1e-9 && r >= Short.MIN_VALUE && r <= Short.MAX_VALUE) {
                CffCodec.writeShortInt(out, (int) r);
            } else {
                CffCodec.writeFixed(out, (int) Math.round(v * 65536.0));
            }
            return this;
        }

        /** Arguments pushed since the last operator. */
        int size() {
            return args;
        }

        /** Appends the mask bytes that follow a hintmask operator. */
        Defs mask(byte[] mask) {
            out.writeBytes(mask);
            return this;
        }

        Defs op(int op) {
            out.write(op);
            // Any operator, hintmask included, resets the pending argument count.
            args = 0;
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** CFF DICT data builder. */
    private static final class Dict {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Dict number(Number n) {
            double v = n.doubleValue();
            if (n instanceof Float f) {
                // Use the float's shortest decimal form rather than its widened double.
                v = new BigDecimal(Float.toString(f)).doubleValue();
            }
            double r = Math.rint(v);
            // Integral values within int range are written as integers, the rest as reals, using
            // the float's decimal text when the input is a Float.
            if (Math.abs(v - r) < 1e-9 && Math.abs(r) <= Integer.MAX_VALUE) {
                integer((int) r);
            } else {
                real(n instanceof Float f ? new BigDecimal(Float.toString(f))
                                          : BigDecimal.valueOf(v));
            }
            return this;
        }

        /**
         * Values in the two-byte range use the short integer form; larger ones use the five-byte
         * form.
         */
        private void integer(int i) {
            if (i >= -32768 && i <= 32767) {
                CffCodec.writeShortInt(out, i);
            } else {
                fixed(i);
            }
        }

        /** A five-byte integer operand, whose size does not depend on the value. */
        Dict fixed(int i) {
            out.writeBytes(CffCodec.int5(i));
            return this;
        }

        /**
         * Encodes the decimal text as CFF real nibbles: digits as themselves, '.' as A, E as B, E-
         * as C, '-' as E, then F to end, padded with a second F to fill a byte. -2.25 gives
         * nibbles E 2 A 2 5 F, written as 30, 0xE2, 0xA2, 0x5F.
         */
        private void real(BigDecimal d) {
            // stripTrailingZeros drops zeros after the point, and BigDecimal switches to E
            // notation for very small values such as 1.23E-7, which the E branches below handle.
            String s = d.stripTrailingZeros().toString().toUpperCase(Locale.ROOT);
            List<Integer> nibbles = new ArrayList<>();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    nibbles.add(ch - '0');
                } else if (ch == '.') {
                    nibbles.add(0xA);
                } else if (ch == '-') {
                    nibbles.add(0xE);
                } else if (ch == 'E') {
                    if (i + 1 < s.length() && s.charAt(i + 1) == '-') {
                        nibbles.add(0xC);
                        i++;
                    } else {
                        nibbles.add(0xB);
                        if (i + 1 < s.length() && s.charAt(i + 1) == '+') {
                            i++;
                        }
                    }
                }
            }
            nibbles.add(0xF);
            if (nibbles.size() % 2 == 1) {
                nibbles.add(0xF);
            }
            out.write(30);
            for (int i = 0; i < nibbles.size(); i += 2) {
                out.write((nibbles.get(i) << 4) | nibbles.get(i + 1));
            }
        }

        /**
         * Escaped operators are passed as two values, 12 and then the sub-code.
         */
        Dict op(int... op) {
            for (int b : op) {
                out.write(b);
            }
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

}
