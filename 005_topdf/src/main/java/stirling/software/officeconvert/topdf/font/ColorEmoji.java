/*
 * Parses a colour-bitmap emoji font once per file, indexing the glyph-id-to-PNG locations of its
 * largest CBLC strike. The parsed font is cached per normalized path, and a failed read is retried
 * when Failures says it is due. Static scanners split text into emoji clusters; each cluster is
 * shaped through an AWT Font, and the result is accepted only when every glyph is in the strike or
 * has no advance. Callers find renderable spans with run or unitEnd, measure them with advance in
 * ems, and load PNG bytes lazily with bitmap. Shaping results and bitmaps are both cached in
 * bounded Lru maps, including negative results.
 */
package stirling.software.officeconvert.topdf.font;

import java.awt.AWTError;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads an sfnt colour-bitmap emoji font's CBLC/CBDT tables so emoji can be drawn from their
 * embedded PNG bitmaps. Clusters are shaped into glyph ids through AWT; a cluster counts as
 * renderable only when every shaped glyph has a bitmap or no advance.
 */
public final class ColorEmoji {

    /** A strike bitmap, placed in em units so it scales to any run size. */
    public record Bitmap(int glyph, byte[] png, float left, float top, float width, float height) {}

    /** Advance, in ems, given to one emoji in Office layout. */
    public static final float OFFICE_ADVANCE = 1.3730469f;

    // Line ascent and descent, in ems, used for emoji in Office layout.
    private static final float OFFICE_ASCENT = 1.0791016f;
    private static final float OFFICE_DESCENT = 0.25097656f;

    /** Returns this font's hhea ascent (positive) as a fraction of the font size. */
    public float ascent() {
        return ascent;
    }

    /** Returns this font's hhea descent (positive) as a fraction of the font size. */
    public float descent() {
        return descent;
    }

    /**
     * Returns the position just past one emoji cluster starting at pos: a regional-indicator
     * pair, a keycap, or an emoji with its modifiers, tags and ZWJ-joined parts. -1 when there
     * is none.
     */
    public static int clusterEnd(CharSequence s, int pos) {
        // Scans from pos in three cases: regional-indicator pairs, keycaps, then general emoji
        // with ZWJ joins. Every case that yields no cluster returns -1, so callers advance by one
        // code point themselves.
        int n = s.length();
        int c = Character.codePointAt(s, pos);
        int end = pos + Character.charCount(c);
        if (regional(c)) {
            // Each regional indicator is a surrogate pair, so a pair starting at 0 ends at 4. A
            // lone indicator gives -1.
            return end < n && regional(Character.codePointAt(s, end)) ? end + 2 : -1;
        }
        if ((c >= '0' && c <= '9') || c == '#' || c == '*') {
            if (end < n && s.charAt(end) == '\ufe0f') end++;
            return end < n && s.charAt(end) == '\u20e3' ? end + 1 : -1;
        }
        if (!Character.isEmoji(c)) return -1;
        boolean pictographic = Character.isEmojiPresentation(c);
        // VS-15 directly after the base asks for text presentation, so no cluster is formed.
        if (end < n && s.charAt(end) == '\ufe0e') return -1;
        end = extend(s, end, c);
        // A base without default emoji presentation counts only if extend consumed something after
        // it, such as VS-16, a modifier or tags.
        if (!pictographic && end == pos + Character.charCount(c)) return -1;
        // end + 1 < n ensures a code point follows the ZWJ. The length cap is checked before each
        // join, so the last part can push a cluster slightly past MAX_CLUSTER_CHARS.
        while (end + 1 < n && s.charAt(end) == '\u200d' && end - pos < MAX_CLUSTER_CHARS) {
            int next = Character.codePointAt(s, end + 1);
            // A ZWJ followed by a non-emoji is left outside the cluster, which ends just before
            // the ZWJ.
            if (!Character.isEmoji(next)
                    && !Character.isExtendedPictographic(next)) return end;
            // Skips the one-char ZWJ and the joined code point, then absorbs that part's own
            // VS-16, modifier and tags.
            end = extend(s, end + 1 + Character.charCount(next), next);
        }
        return end;
    }

    /**
     * Bounds how many chars ZWJ joining may gather into one cluster.
     */
    private static final int MAX_CLUSTER_CHARS = 64;

    /** Consumes the VS-16, skin-tone modifier, and emoji tag marks trailing a cluster base. */
    private static int extend(CharSequence s, int end, int base) {
        int n = s.length();
        if (end < n && s.charAt(end) == '\ufe0f') end++;
        // Skin-tone modifiers are supplementary code points, hence the two-char check and step.
        // They are taken only after a modifier base.
        if (end + 1 < n && Character.isEmojiModifierBase(base)
                && Character.isEmojiModifier(Character.codePointAt(s, end))) end += 2;
        // Tag marks of emoji-tag-sequence flags; run renderability decides whether they are drawn.
        for (int i = 0; i < 32 && end + 1 < n; i++) {
            int tag = Character.codePointAt(s, end);
            if (tag < 0xE0020 || tag > 0xE007F) break;
            end += 2;
        }
        return end;
    }

    /**
     * Covers the 26 regional indicator symbols; two of them make one flag cluster.
     */
    public static boolean regional(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /**
     * Returns a new array on every call, so a caller may modify it.
     */
    public static float[] officeLine() {
        return new float[] {OFFICE_ASCENT, OFFICE_DESCENT};
    }

    /** True when the cluster spans more than one code point (flags, skin tones, ZWJ, keycaps). */
    public static boolean sequence(CharSequence s, int start, int end) {
        int first = Character.charCount(Character.codePointAt(s, start));
        int extra = end - start - first;
        return extra > 1 || (extra == 1 && s.charAt(end - 1) != '\ufe0f');
    }

    /**
     * Returns the end of one text-run unit - a run the emoji font can render, else a
     * multi-code-point cluster the face cannot render - or pos itself when there is none.
     */
    public static int unitEnd(ColorEmoji font, CharSequence s, int pos, FontFace face) {
        // With no emoji font the run step is skipped and only the cluster fallback remains.
        int run = font == null ? pos : font.run(s, pos);
        if (run > pos) return run;
        int end = clusterEnd(s, pos);
        // Single code points, and base-plus-VS-16 pairs, are left for normal text handling.
        if (end <= pos || !sequence(s, pos, end)) return pos;
        int cp = Character.codePointAt(s, pos);
        // If the face covers the first code point it keeps the text; otherwise the whole
        // uncoverable sequence becomes one unit.
        return face.covers(cp) ? pos : end;
    }

    /** Number of units in s: emoji clusters and lone code points. */
    public static int clusters(CharSequence s) {
        // Each cluster and each other code point counts as one. For "a" followed by a thumbs-up
        // with skin tone, the count is 2.
        int n = 0;
        for (int i = 0; i < s.length(); ) {
            int e = clusterEnd(s, i);
            i = e > i ? e : i + Character.charCount(Character.codePointAt(s, i));
            n++;
        }
        return n;
    }

    /**
     * True when FontFace reports that s needs shaping, both as given and with its emoji
     * clusters masked out.
     */
    public static boolean needsShaping(CharSequence s) {
        // Cheap exit when the text never needed shaping.
        if (!FontFace.needsShaping(s)) return false;
        // Clusters are dropped entirely. Text that needed shaping only because of its emoji
        // therefore reports false.
        StringBuilder masked = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int e = clusterEnd(s, i);
            if (e > i) {
                i = e;
                continue;
            }
            int cp = Character.codePointAt(s, i);
            masked.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return FontFace.needsShaping(masked);
    }

    /**
     * Shared empty result that marks "not renderable"; glyphs caches it as a negative entry.
     */
    private static final int[] NONE = new int[0];

    /**
     * Identity transform, no antialiasing, fractional metrics. Only the glyph codes of the layout
     * are used.
     */
    private static final FontRenderContext FRC =
            new FontRenderContext(null, false, true);
    /**
     * Keyed by absolute normalized path. An entry holds the parsed font, or null, plus the time
     * its retry is due.
     */
    private static final Map<Path, Known> OPENED = new ConcurrentHashMap<>();

    private record Known(ColorEmoji font, long retryAt) {}

    /** Cached open(): reads the font once per file; failed reads are retried when due. */
    static ColorEmoji open(Path file) {
        // Normalizing lets different spellings of one path share a single entry.
        Path key = file.toAbsolutePath().normalize();
        Known known = OPENED.get(key);
        // Lock-free fast path. compute re-checks atomically per key, so concurrent callers parse a
        // file only once.
        if (known == null || Failures.due(known.retryAt())) {
            // When known returns null after an interrupt, compute removes the mapping, so the next
            // call reads again.
            known = OPENED.compute(key, (k, v) -> v != null && !Failures.due(v.retryAt()) ? v : known(k));
        }
        return known == null ? null : known.font();
    }

    /**
     * Null when the path was never opened or the read was interrupted. Long.MAX_VALUE marks a
     * final result.
     */
    static Long retryAt(Path file) {
        Known known = OPENED.get(file.toAbsolutePath().normalize());
        return known == null ? null : known.retryAt();
    }

    /**
     * A font that read() rejects is cached as Known(null, MAX_VALUE), never retried. Only an I/O
     * failure gets a retry time.
     */
    private static Known known(Path file) {
        try {
            return new Known(read(file), Long.MAX_VALUE);
        } catch (IOException e) {
            return Failures.interrupted(e) ? null : new Known(null, Failures.retryAt());
        }
    }

    /** Table-level damage. */
    private static final class Malformed extends IOException {
        private static final long serialVersionUID = 1L;

        Malformed(String message) {
            super(message);
        }
    }

    /**
     * Kept so each bitmap load can reopen the file; no channel is held between calls.
     */
    private final Path file;
    private final Font awt;
    private final int unitsPerEm;
    private final float ascent;
    private final float descent;
    /**
     * Advance width in font units for every glyph id below maxp's numGlyphs.
     */
    private final int[] advances;
    private final int ppem;
    /**
     * Glyph id to CBDT location for the chosen strike only.
     */
    private final Map<Integer, Location> locations;
    private final Lru<Integer, Optional<Bitmap>> bitmaps = new Lru<>(512);
    private final Lru<String, int[]> shaped = new Lru<>(512);

    /**
     * metrics is set only by index formats 2 and 5 and holds the first four big-metric bytes.
     * Image format 19 depends on it.
     */
    private record Location(long offset, int length, int format, byte[] metrics) {}

    private ColorEmoji(
            Path file,
            Font awt,
            int upem,
            float ascent,
            float descent,
            int[] advances,
            int ppem,
            Map<Integer, Location> locations) {
        this.file = file;
        this.awt = awt;
        this.unitsPerEm = upem;
        this.ascent = ascent;
        this.descent = descent;
        this.advances = advances;
        this.ppem = ppem;
        this.locations = locations;
    }

    /** Shaped glyph ids for s, or null if the font cannot render it as one. */
    public int[] glyphs(String s) {
        // An empty cached array is a remembered failure.
        int[] cached = shaped.get(s);
        if (cached != null) return cached.length == 0 ? null : cached;
        int[] fresh = shape(s);
        // Negative results are cached too, as an empty array.
        shaped.putIfAbsent(s, fresh);
        return fresh.length == 0 ? null : fresh;
    }

    private int[] shape(String s) {
        int[] codes;
        try {
            char[] cs = s.toCharArray();
            // Flag 0 lays the chars out left to right.
            GlyphVector layout = awt.layoutGlyphVector(FRC, cs, 0, cs.length, 0);
            codes = layout.getGlyphCodes(0, layout.getNumGlyphs(), null);
        } catch (RuntimeException | LinkageError | InternalError | AWTError x) {
            return NONE;
        }
        int[] out = new int[codes.length];
        int m = 0;
        for (int gid : codes) {
            // Codes at 0xFFFE and above are neither range-checked nor emitted.
            if (gid >= 0xFFFE) continue;
            // Ids outside the font make the run unusable; a glyph without a bitmap is only
            // acceptable when it has no advance.
            if (gid <= 0 || gid >= advances.length) return NONE;
            // Example: a base with a bitmap plus a zero-advance joiner glyph yields just the base
            // id.
            if (locations.containsKey(gid)) out[m++] = gid;
            else if (advances[gid] > 0) return NONE;
        }
        // A run whose glyphs all lack bitmaps but have zero advance still fails.
        return m == 0 ? NONE : Arrays.copyOf(out, m);
    }

    /**
     * Returns the end of the longest emoji-cluster run starting at pos whose clusters all shape
     * into colour glyphs; pos itself when the cluster there is not renderable.
     */
    public int run(CharSequence s, int pos) {
        int i = pos;
        while (i < s.length()) {
            int end = clusterEnd(s, i);
            // Stops at the first position that is not a cluster or whose cluster fails to shape.
            // That may be pos itself.
            if (end <= i
                    || glyphs(s.subSequence(i, end).toString()) == null) break;
            i = end;
        }
        return i;
    }

    /**
     * Total advance of the renderable emoji clusters in s, in ems. A positive pitch counts
     * pitch per glyph; 0 or less uses the font's own advances. Other code points add nothing.
     */
    public float advance(String s, float pitch) {
        float total = 0;
        for (int i = 0; i < s.length(); ) {
            int end = clusterEnd(s, i);
            int[] g = end <= i ? null : glyphs(s.substring(i, end));
            if (g == null) {
                // A failed cluster advances by one code point only, so later parts of it may still
                // form renderable clusters and count.
                end = i + Character.charCount(s.codePointAt(i));
            } else {
                // With pitch 1.373, a cluster shaping to two glyphs adds 2.746.
                total += pitch > 0 ? pitch * g.length : advance(g);
            }
            i = end;
        }
        return total;
    }

    /**
     * A run of one space glyph carrying unit's text, stretched to an advance of pointWidth / n
     * ems; null when the face has no usable space glyph or an input is empty or not positive.
     */
    public static GlyphRun carrier(
            FontFace face, String unit, float pointWidth, float n) {
        int space = face.glyph(' ');
        int width = space > 0 ? face.glyphAdvance(space) : 0;
        if (width <= 0 || pointWidth <= 0 || n <= 0 || unit.isEmpty()) return null;
        // The factor makes width times factor over unitsPerEm equal pointWidth / n. For pointWidth
        // 12, unitsPerEm 1000, n 2 and space width 250, the factor is 24, giving 6 ems.
        return new GlyphRun(face, unit, false, true, new int[] {space}, new float[] {0},
                new float[] {0}, new int[] {0}, width)
                .stretched(pointWidth * face.unitsPerEm() / n / width);
    }

    /** Advance of glyphs in em units (fractions of the font size). */
    public float advance(int[] glyphs) {
        float s = 0;
        // Glyph ids must lie below the advances length, as those returned by glyphs do. The divide
        // turns font units into ems.
        for (int g : glyphs) s += advances[g];
        return s / unitsPerEm;
    }

    /** Advance of one glyph in em units. */
    public float advance(int glyph) {
        return (float) advances[glyph] / unitsPerEm;
    }

    /** Loads glyph gid's bitmap (cached), or null when it has none or it is unusable. */
    public Bitmap bitmap(int gid) {
        // A null hit means not cached. An empty Optional is a cached "no bitmap".
        Optional<Bitmap> hit = bitmaps.get(gid);
        if (hit == null) {
            Bitmap fresh;
            try {
                fresh = load(gid);
            } catch (Malformed | RuntimeException x) {
                fresh = null;
            } catch (IOException io) {
                return null;
            }
            hit = Optional.ofNullable(fresh);
            // If two threads race, the first stored result wins and the other is dropped.
            bitmaps.putIfAbsent(gid, hit);
        }
        return hit.orElse(null);
    }

    private Bitmap load(int gid) throws IOException {
        Location loc = locations.get(gid);
        if (loc == null) return null;
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer data = read(ch, loc.offset(), loc.length());
            int metrics = 0;
            byte[] small = loc.metrics();
            // Format 17 starts with 5 bytes of small metrics and format 18 with 8 bytes of big
            // metrics. In both, the first four bytes are height, width, bearingX and bearingY,
            // followed by a 32-bit data length and the PNG.
            if (loc.format() == 17) { // small glyph metrics, then the image
                small = new byte[] {data.get(0), data.get(1), data.get(2), data.get(3)};
                metrics = 5;
            } else if (loc.format() == 18) { // big glyph metrics, then the image
                small = new byte[] {data.get(0), data.get(1), data.get(2), data.get(3)};
                metrics = 8;
            } else if (loc.format() != 19 || small == null) return null;
            int len = data.getInt(metrics);
            // Rejects empty or over-1-MiB images and images running past the bytes read for this
            // glyph.
            if (len <= 0 || len > 1 << 20 || 4 + metrics + len > data.capacity()) return null;
            byte[] png = new byte[len];
            data.get(4 + metrics, png);
            // Checks the first four bytes of the PNG signature.
            if (png.length < 8
                    || (png[0] & 0xff) != 0x89
                    || png[1] != 'P'
                    || png[2] != 'N'
                    || png[3] != 'G') return null;
            // Metrics are in strike pixels, so dividing by ppem gives ems; width 136 at ppem 109
            // is about 1.248 em. Bearings are signed bytes; width and height are unsigned.
            float size = ppem;
            return new Bitmap(gid, png,
                    small[2] / size, small[3] / size, (small[1] & 0xff) / size, (small[0] & 0xff) / size);
        }
    }

    private static ColorEmoji read(Path file) throws IOException {
        // A corrupt font can make the parse throw; any such failure reads as "no colour emoji".
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            // Too short to hold the 12-byte sfnt header.
            if (size < 12) return null;
            ByteBuffer head = read(ch, 0, 12);
            int scaler = head.getInt(0);
            // Only these two sfnt version tags are accepted; anything else is not treated as a
            // font.
            if (scaler != 0x00010000 && scaler != 0x74727565) return null;
            int count = head.getShort(4) & 0xffff;
            // Each table record is 16 bytes. At most 64 records are read.
            ByteBuffer directory = read(ch, 12, 16 * Math.min(count, 64));
            Map<String, long[]> tables = new HashMap<>();
            for (int i = 0; i < Math.min(count, 64); i++) {
                byte[] tag = new byte[4];
                directory.get(16 * i, tag);
                long offset = directory.getInt(16 * i + 8) & 0xffffffffL;
                long length = directory.getInt(16 * i + 12) & 0xffffffffL;
                // Empty or out-of-file tables are dropped. A repeated tag overwrites the earlier
                // record.
                if (length > 0 && offset + length <= size)
                    tables.put(new String(tag, StandardCharsets.ISO_8859_1), new long[] {offset, length});
            }
            // cmap is only required to exist; the AWT font does the character mapping.
            for (String need : new String[] {"CBDT", "CBLC", "head", "hhea", "hmtx", "maxp", "cmap"})
                if (!tables.containsKey(need)) return null;
            ByteBuffer headTable = table(ch, tables.get("head"));
            ByteBuffer hhea = table(ch, tables.get("hhea"));
            ByteBuffer maxp = table(ch, tables.get("maxp"));
            ByteBuffer hmtx = table(ch, tables.get("hmtx"));
            ByteBuffer cblc = table(ch, tables.get("CBLC"));
            // The parsers read these tables at fixed offsets; a truncated one must degrade to
            // "no color emoji" instead of throwing.
            if (headTable.capacity() < 20 || hhea.capacity() < 36
                    || maxp.capacity() < 6 || cblc.capacity() < 8) return null;
            // unitsPerEm sits at byte 18 of head.
            int upem = headTable.getShort(18) & 0xffff;
            // Too small a unitsPerEm is treated as corrupt; advances divide by it.
            if (upem < 16) return null;
            int glyphs = maxp.getShort(4) & 0xffff;
            // Glyphs past hhea's metric count reuse the last advance in hmtx.
            int metrics = Math.min(hhea.getShort(34) & 0xffff, glyphs);
            if (metrics < 1 || hmtx.capacity() < 4 * metrics) return null;
            int[] advances = new int[glyphs];
            // Each long metric is 4 bytes, with the advance first. With metrics 3, glyph 10 reads
            // offset 8, the last entry.
            for (int i = 0; i < glyphs; i++) advances[i] = hmtx.getShort(4 * Math.min(i, metrics - 1)) & 0xffff;
            Map<Integer, Location> locations = new HashMap<>();
            int ppem =
                    strike(cblc, tables.get("CBDT")[0], tables.get("CBDT")[1], glyphs, locations);
            if (ppem <= 0 || locations.isEmpty()) return null;
            Font awt;
            try (InputStream in = Files.newInputStream(file)) {
                // The AWT font is built from the whole file at a size equal to unitsPerEm.
                awt = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont((float) upem);
            }
            // hhea ascender and descender are signed at bytes 4 and 6. The descender is negated,
            // so -250 with unitsPerEm 1000 gives 0.25.
            return new ColorEmoji(
                    file,
                    awt,
                    upem,
                    hhea.getShort(4) / (float) upem,
                    -hhea.getShort(6) / (float) upem,
                    advances,
                    ppem,
                    locations);
        } catch (Malformed | FontFormatException | RuntimeException | LinkageError | AWTError x) {
            return null;
        }
    }

    private static final int MAX_TABLE_BYTES = 4 * 1024 * 1024;

    private static ByteBuffer table(FileChannel ch, long[] rec) throws IOException {
        // Also guarantees the length fits the int cast below.
        if (rec[1] > MAX_TABLE_BYTES) throw new Malformed("table too large");
        return read(ch, rec[0], (int) rec[1]);
    }

    private static ByteBuffer read(FileChannel ch, long offset, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length);
        while (buf.hasRemaining()) if (ch.read(buf, offset + buf.position()) < 0) throw new Malformed("short read");
        // Position 0 and limit equal to length, so absolute gets index from the table start.
        return buf.flip();
    }

    /** Indexes the largest embedded-PNG strike; returns its ppem, 0 if none usable. */
    private static int strike(
            ByteBuffer cblc, long cbdt, long cbdtLen, int glyphs, Map<Integer, Location> out) {
        // numSizes sits at byte 4 of CBLC. The 48-byte size records start at byte 8, and byte 45
        // of each is its vertical ppem.
        long sizes = cblc.getInt(4) & 0xffffffffL;
        int best = -1, bestPpem = 0;
        for (int s = 0; s < Math.min(sizes, 64); s++) {
            int r = 8 + 48 * s;
            if (r + 48 > cblc.capacity()) break;
            int ppem = cblc.get(r + 45) & 0xff;
            // Strictly greater, so among equal ppems the first record wins.
            if (ppem > bestPpem) {
                bestPpem = ppem;
                best = r;
            }
        }
        if (best < 0) return 0;
        // A size record begins with its index sub-table array offset, and its sub-table count is
        // at byte 8. The count is capped at 4096.
        int array = cblc.getInt(best);
        int subTables = Math.min(cblc.getInt(best + 8), 4096);
        long work = 0;
        for (int t = 0; t < subTables; t++) {
            // Each array entry is 8 bytes: first glyph, last glyph, and an offset relative to the
            // array.
            int at = array + 8 * t;
            if (array < 0 || at + 8 > cblc.capacity()) break;
            int first = cblc.getShort(at) & 0xffff, last = cblc.getShort(at + 2) & 0xffff;
            int table = array + cblc.getInt(at + 4);
            // Sub-tables outside CBLC or with a glyph range outside the font are skipped.
            if (table < 0 || table + 8 > cblc.capacity() || last < first || last >= glyphs) continue;
            // A sub-table header holds the index format, the image format and a CBDT-relative data
            // offset. Its body starts 8 bytes in.
            work += index(cblc, table + 8, cblc.getShort(table) & 0xffff, cblc.getShort(table + 2) & 0xffff,
                    cbdt + (cblc.getInt(table + 4) & 0xffffffffL), cbdt + cbdtLen, first, last, out);
            // Caps of 65536 locations and 262144 indexed entries. Exceeding either discards the
            // whole strike, and read then rejects the font.
            if (out.size() > 1 << 16 || work > 1 << 18) {
                out.clear();
                return 0;
            }
        }
        return bestPpem;
    }

    private static long index(
            ByteBuffer b,
            int at,
            int indexFormat,
            int imageFormat,
            long dataBase,
            long dataEnd,
            int first,
            int last,
            Map<Integer, Location> out) {
        // Glyph count of the inclusive range first..last.
        int n = last - first + 1;
        switch (indexFormat) {
            case 1, 3 -> { // offsets (32- or 16-bit), resolved against dataBase
                int size = indexFormat == 1 ? 4 : 2;
                // n + 1 offsets are needed because each length is the next offset minus this one.
                // Offsets 0, 120, 300 for first 5 give glyph 5 length 120 at base and glyph 6
                // length 180 at base + 120.
                if (at + size * (long) (n + 1) > b.capacity()) return 0;
                for (int i = 0; i < n; i++) {
                    long lo = offset(b, at + size * i, size), hi = offset(b, at + size * (i + 1), size);
                    put(out, first + i, dataBase + lo, hi - lo, imageFormat, null, dataEnd);
                }
                return n;
            }
            case 2 -> { // constant size
                if (at + 12 > b.capacity()) return 0;
                // The image size comes first, then 8 bytes of big metrics; the check covers both.
                long len = b.getInt(at) & 0xffffffffL;
                byte[] metrics = big(b, at + 4);
                for (int i = 0; i < n; i++)
                    put(out, first + i, dataBase + len * i, len, imageFormat, metrics, dataEnd);
                return n;
            }
            case 4 -> { // sparse glyph-id/offset pairs
                if (at + 4 > b.capacity()) return 0;
                // numGlyphs is followed by numGlyphs + 1 pairs of a 16-bit glyph id and a 16-bit
                // offset. The extra pair supplies the last length.
                int count = b.getInt(at);
                if (count < 0 || at + 4L + 4L * (count + 1) > b.capacity()) return 0;
                for (int i = 0; i < count; i++) {
                    int e = at + 4 + 4 * i;
                    int gid = b.getShort(e) & 0xffff;
                    long off = b.getShort(e + 2) & 0xffff, next = b.getShort(e + 6) & 0xffff;
                    put(out, gid, dataBase + off, next - off, imageFormat, null, dataEnd);
                }
                return count;
            }
            case 5 -> { // constant size with glyph-id list
                if (at + 16 > b.capacity()) return 0;
                long len = b.getInt(at) & 0xffffffffL;
                byte[] metrics = big(b, at + 4);
                // The image size and big metrics come first, then a count at byte 12 and 16-bit
                // glyph ids from byte 16. Images sit back to back, len bytes apiece.
                int count = b.getInt(at + 12);
                if (count < 0 || at + 16 + 2L * count > b.capacity()) return 0;
                for (int i = 0; i < count; i++)
                    put(out, b.getShort(at + 16 + 2 * i) & 0xffff, dataBase + len * i, len, imageFormat, metrics, dataEnd);
                return count;
            }
            default -> {
                return 0;
            }
        }
    }

    private static long offset(ByteBuffer b, int at, int size) {
        // Values are read unsigned at either width.
        return size == 4 ? b.getInt(at) & 0xffffffffL : b.getShort(at) & 0xffff;
    }

    private static byte[] big(ByteBuffer b, int at) {
        // Keeps height, width, bearingX and bearingY, the same byte order load expects.
        return new byte[] {b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)};
    }

    private static void put(
            Map<Integer, Location> out,
            int gid,
            long offset,
            long length,
            int format,
            byte[] metrics,
            long dataEnd) {
        // Rejects lengths of 4 or less, which includes a negative length from descending offsets.
        // Also rejects bodies past CBDT's end and image formats other than 17, 18 and 19.
        if (length > 4
                && length <= (1 << 20) + 16
                && // 1 MiB PNG budget, plus format 17/18 prefixes
                offset + length <= dataEnd // body inside CBDT
                && (format == 17 || format == 18 || format == 19)) out.put(gid, new Location(offset, (int) length, format, metrics));
    }
}
