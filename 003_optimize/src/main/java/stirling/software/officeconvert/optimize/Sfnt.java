/*
 * Rewrites TrueType font bytes in three ways: tidy drops the UNUSED tables and rebuilds the file,
 * subset empties every glyph outside a requested set and its composite components, and complete
 * rebuilds a font whose directory has entries pointing outside the file. Each one first reads the
 * table directory into Table records and checks that the loca offsets stay inside glyf. It then
 * writes a new directory with bodies padded to four bytes, a checksum for each table and the head
 * checksum adjustment. The result is parsed back with PDFBox and compared with the input, and
 * malformed input, a parse failure or a mismatch makes the method return null.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

final class Sfnt {

    private Sfnt() {}

    // tables dropped from every rewritten font
    private static final Set<String> UNUSED = Set.of("DSIG", "meta");
    /**
     * Tables a subset copies over; head, loca, glyf and hmtx are then replaced with rebuilt
     * copies, post may be shortened, and every other tag is left out.
     */
    private static final Set<String> RENDERING = Set.of(
            "head", "hhea", "maxp", "hmtx", "loca", "glyf", "cvt ", "fpgm", "prep", "gasp",
            "vhea", "vmtx", "post");
    // kept by a subset only when the caller asks for the lookup tables
    private static final Set<String> LOOKUP = Set.of("cmap", "OS/2");

    /**
     * Nesting limit for the composite walk in closure; a glyph deeper than this is kept, but its
     * own components are not followed.
     */
    private static final int MAX_COMPONENT_DEPTH = 64;
    private static final int TRUE = 0x74727565;
    /**
     * tidy returns null unless the rebuilt font is at least this many bytes smaller than the
     * input.
     */
    private static final int MIN_SAVING = 256;

    /**
     * Copies every table body except the UNUSED ones byte for byte into a new file. Returns null
     * when the directory or loca check fails, when the saving is under MIN_SAVING, when there is
     * no head table, or when sameFont finds a difference.
     */
    static byte[] tidy(byte[] font) {
        List<Table> tables = tables(font);
        if (tables == null || !glyphsInside(font, tables)) return null;
        List<Table> kept = new ArrayList<>();
        // The size starts at the 12-byte header, and each kept table adds a 16-byte record plus
        // its body rounded up to a multiple of four, so a 13-byte body takes 16.
        long size = 12;
        for (Table table : tables) {
            if (!UNUSED.contains(table.tag)) {
                kept.add(table);
                size += 16 + (table.length + 3L & ~3L);
            }
        }
        // Example: a 10,000-byte font whose rebuild is 9,800 bytes saves only 200, so null is
        // returned.
        if (size + MIN_SAVING > font.length) return null;

        byte[] tidied = new byte[(int) size];
        ByteBuffer out = ByteBuffer.wrap(tidied);
        int count = kept.size();
        // The search fields come from the largest power of two not above count: with 10 tables,
        // power is 3, searchRange is 128, entrySelector is 3 and rangeShift is 160 - 128 = 32.
        int power = 31 - Integer.numberOfLeadingZeros(count);
        out.putInt(0, ByteBuffer.wrap(font).getInt(0));
        out.putShort(4, (short) count);
        out.putShort(6, (short) (16 << power));
        out.putShort(8, (short) power);
        out.putShort(10, (short) (count * 16 - (16 << power)));

        // bodies are laid out in file order; the directory is sorted by tag
        List<Table> placed = new ArrayList<>(kept);
        // offsets[] is indexed by position in kept; indexOf finds the right slot because tables()
        // rejects repeated tags, so no two records are equal.
        placed.sort(Comparator.comparingInt(Table::offset));
        int at = 12 + 16 * count;
        int[] offsets = new int[count];
        int head = -1;
        for (Table table : placed) {
            System.arraycopy(font, table.offset, tidied, at, table.length);
            offsets[kept.indexOf(table)] = at;
            if (table.tag.equals("head")) {
                head = at;
                // checksumAdjustment is zeroed before the whole-font checksum
                out.putInt(at + 8, 0);
            }
            at += table.length + 3 & ~3;
        }
        // Without head there is nowhere to store the whole-font checksum adjustment.
        if (head < 0) return null;

        List<Table> directory = new ArrayList<>(kept);
        directory.sort(Comparator.comparing(Table::tag));
        for (int i = 0; i < count; i++) {
            Table table = directory.get(i);
            // Each record points at its body through offsets, so the directory order and the body
            // order can differ.
            int offset = offsets[kept.indexOf(table)];
            int record = 12 + 16 * i;
            for (int c = 0; c < 4; c++) tidied[record + c] = (byte) table.tag.charAt(c);
            // Checksums are taken from the copy in tidied, so the head checksum already sees the
            // zeroed adjustment.
            out.putInt(record + 4, checksum(tidied, offset, table.length));
            out.putInt(record + 8, offset);
            out.putInt(record + 12, table.length);
        }
        // The adjustment is written after every table checksum because it covers the whole file,
        // directory included.
        out.putInt(head + 8, 0xB1B0AFBA - checksum(tidied, 0, tidied.length));

        return sameFont(font, tidied) ? tidied : null;
    }

    /**
     * Keeps the glyph count and ids but gives every glyph outside the closure of glyphs zero
     * length and zero metrics. Returns null when a needed table is missing, loca goes backwards,
     * the sizes do not add up, or sameGlyphs finds a difference.
     */
    static byte[] subset(byte[] font, BitSet glyphs, boolean keepLookup) {
        List<Table> tables = tables(font);
        if (tables == null || !glyphsInside(font, tables)) return null;
        Table head = find(tables, "head");
        Table maxp = find(tables, "maxp");
        Table loca = find(tables, "loca");
        Table glyf = find(tables, "glyf");
        Table hhea = find(tables, "hhea");
        Table hmtx = find(tables, "hmtx");
        if (loca == null || glyf == null || hhea == null || hhea.length < 36 || hmtx == null) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(font);
        // A nonzero loca format in head selects 4-byte entries; short entries hold half the
        // offset, so 0x0100 means byte 512.
        boolean longTable = in.getShort(head.offset + 50) != 0;
        int count = in.getShort(maxp.offset + 4) & 0xFFFF;
        // starts holds count + 1 entries, so glyph g spans starts[g] to starts[g + 1];
        // glyphsInside has already bounded each entry by the glyf length.
        long[] starts = new long[count + 1];
        for (int g = 0; g <= count; g++) {
            starts[g] = longTable
                    ? in.getInt(loca.offset + 4 * g) & 0xFFFFFFFFL
                    : (in.getShort(loca.offset + 2 * g) & 0xFFFFL) * 2;
            // A decreasing offset would give a negative glyph length, so the font is refused.
            if (g > 0 && starts[g] < starts[g - 1]) return null;
        }
        BitSet kept = closure(font, glyf.offset, starts, glyphs, count);
        long bytes = 0;
        for (int g = kept.nextSetBit(0); g >= 0; g = kept.nextSetBit(g + 1)) {
            long length = Math.max(0, starts[g + 1] - starts[g]);
            // Each kept glyph is padded to an even length so that halved short offsets stay exact;
            // a 7-byte glyph takes 8.
            bytes += length + (length & 1);
        }
        // the padded copy can never exceed the original plus one pad byte per glyph
        if (bytes > (long) glyf.length + count) return null;
        // Short entries reach at most 0xFFFF * 2 = 0x1FFFE bytes; anything larger uses the long
        // format.
        boolean shortLoca = bytes <= 0x1FFFE;
        byte[] glyfNew = new byte[(int) bytes];
        ByteBuffer locaNew = ByteBuffer.allocate((count + 1) * (shortLoca ? 2 : 4));
        int cursor = 0;
        // A dropped glyph gets the same loca entry as the glyph after it, which gives it zero
        // length; count + 1 entries are written in all.
        for (int g = 0; g < count; g++) {
            if (shortLoca) locaNew.putShort((short) (cursor / 2));
            else locaNew.putInt(cursor);
            long length = starts[g + 1] - starts[g];
            if (kept.get(g) && length > 0) {
                System.arraycopy(font, glyf.offset + (int) starts[g], glyfNew, cursor, (int) length);
                cursor += (int) (length + (length & 1));
            }
        }
        if (shortLoca) locaNew.putShort((short) (cursor / 2));
        else locaNew.putInt(cursor);

        // dropped glyphs get zeroed metrics
        int longMetrics = in.getShort(hhea.offset + 34) & 0xFFFF;
        byte[] hmtxNew = Arrays.copyOfRange(font, hmtx.offset, hmtx.offset + hmtx.length);
        for (int g = kept.nextClearBit(0); g < count; g = kept.nextClearBit(g + 1)) {
            if (g == longMetrics - 1) continue; // the last full record's advance repeats for later glyphs
            // Example with longMetrics 3: glyph 1 clears bytes 4 to 8, and glyph 5 clears bytes 16
            // to 18; the min stops writes past a short table.
            int from = g < longMetrics ? 4 * g : 4 * longMetrics + 2 * (g - longMetrics);
            int to = Math.min(hmtxNew.length, from + (g < longMetrics ? 4 : 2));
            if (from < to) Arrays.fill(hmtxNew, from, to, (byte) 0);
        }
        byte[] headNew = Arrays.copyOfRange(font, head.offset, head.offset + head.length);
        // The loca format flag must match the format chosen above.
        ByteBuffer.wrap(headNew).putShort(50, (short) (shortLoca ? 0 : 1));

        // A TreeMap keeps the tags sorted, so assemble writes the directory in tag order.
        TreeMap<String, byte[]> out = new TreeMap<>();
        for (Table table : tables) {
            if (RENDERING.contains(table.tag) || keepLookup && LOOKUP.contains(table.tag)) {
                out.put(table.tag, Arrays.copyOfRange(font, table.offset, table.offset + table.length));
            }
        }
        out.put("head", headNew);
        out.put("loca", locaNew.array());
        out.put("glyf", glyfNew);
        out.put("hmtx", hmtxNew);
        // Without the lookup tables, post shrinks to a 32-byte header with its first 16 bytes
        // copied and its version word replaced, which drops all data after the header; a shorter
        // post leaves the rest zero.
        if (!keepLookup && out.containsKey("post")) {
            byte[] post = new byte[32];
            System.arraycopy(out.get("post"), 0, post, 0, Math.min(16, out.get("post").length));
            ByteBuffer.wrap(post).putInt(0, 0x00030000);
            out.put("post", post);
        }
        byte[] result = assemble(in.getInt(0), out);
        // Only the kept glyphs are compared, since the others no longer have outlines.
        return result != null && sameGlyphs(font, result, kept) ? result : null;
    }

    /**
     * Returns glyph 0, each requested id below count, and every glyph reachable from them as a
     * composite component. A stack of {glyph, depth} pairs drives a depth-first walk, and a glyph
     * is marked when pushed, so it is expanded at most once even when components refer to each
     * other.
     */
    private static BitSet closure(byte[] font, int base, long[] starts, BitSet requested, int count) {
        BitSet reached = new BitSet(count);
        reached.set(0);
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        pending.push(new int[] {0, 0});
        for (int g = requested.nextSetBit(0); g >= 0 && g < count; g = requested.nextSetBit(g + 1)) {
            if (!reached.get(g)) {
                reached.set(g);
                pending.push(new int[] {g, 0});
            }
        }
        ByteBuffer in = ByteBuffer.wrap(font);
        while (!pending.isEmpty()) {
            int[] next = pending.pop();
            int g = next[0];
            long start = starts[g];
            long end = starts[g + 1];
            // A glyph shorter than 10 bytes has no full header to read.
            if (end - start < 10 || next[1] > MAX_COMPONENT_DEPTH) continue;
            // A contour count of zero or more marks a simple glyph, which has no components.
            if (in.getShort(base + (int) start) >= 0) continue;
            // Component records start after the 10-byte glyph header, and each begins with 2 bytes
            // of flags and 2 bytes of glyph index.
            int p = base + (int) start + 10;
            int last = base + (int) end;
            while (p + 4 <= last) {
                int flags = in.getShort(p) & 0xFFFF;
                int component = in.getShort(p + 2) & 0xFFFF;
                // references past the glyph count are skipped
                if (component < count && !reached.get(component)) {
                    reached.set(component);
                    pending.push(new int[] {component, next[1] + 1});
                }
                // The record size follows the flags: arguments take 4 bytes with 0x0001 and 2
                // without, and a transform adds 2, 4 or 8 bytes for 0x0008, 0x0040 or 0x0080. For
                // example, flags 0x0021 give 4 + 4 = 8 bytes.
                p += 4 + ((flags & 0x0001) != 0 ? 4 : 2)
                        + ((flags & 0x0008) != 0 ? 2
                                : (flags & 0x0040) != 0 ? 4 : (flags & 0x0080) != 0 ? 8 : 0);
                // Bit 0x0020 means another component follows; without it, this glyph's walk ends.
                if ((flags & 0x0020) == 0) break;
            }
        }
        return reached;
    }

    /**
     * Drops directory entries that fall outside the file and the UNUSED tables instead of
     * rejecting the font. A repeated tag, a missing core table, too large a total or a failed
     * PDFBox read still gives null.
     */
    static byte[] complete(byte[] broken) {
        if (broken.length < 12) return null;
        ByteBuffer in = ByteBuffer.wrap(broken);
        int flavor = in.getInt(0);
        int numTables = in.getShort(4) & 0xFFFF;
        if ((flavor != 0x00010000 && flavor != TRUE) || numTables == 0
                || 12L + 16L * numTables > broken.length) return null;
        List<Table> tables = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        long total = 0;
        for (int i = 0; i < numTables; i++) {
            int record = 12 + 16 * i;
            String tag = new String(broken, record, 4, StandardCharsets.ISO_8859_1);
            long offset = in.getInt(record + 8) & 0xFFFFFFFFL;
            long length = in.getInt(record + 12) & 0xFFFFFFFFL;
            // Tags are checked for repeats before the range test, so a repeat of an entry that
            // would be dropped still rejects the font.
            if (!seen.add(tag)) return null;
            if (offset < 12 + 16L * numTables || offset + length > broken.length) {
                continue;
            }
            if (UNUSED.contains(tag)) continue;
            tables.add(new Table(tag, (int) offset, (int) length));
            total += length;
        }
        for (String required : List.of("head", "hhea", "maxp", "hmtx", "loca", "glyf")) {
            if (find(tables, required) == null) return null;
        }
        // All kept entries lie within the file, so a total above its length means overlapping
        // ranges; a total over twice the length, such as 300 KB of tables in a 100 KB file, is
        // refused.
        if (total > 2L * broken.length) return null;
        if (!glyphsInside(broken, tables)) return null;

        TreeMap<String, byte[]> kept = new TreeMap<>();
        for (Table table : tables) {
            kept.put(table.tag, Arrays.copyOfRange(broken, table.offset, table.offset + table.length));
        }
        byte[] built = assemble(flavor, kept);
        if (built == null) return null;
        try (TrueTypeFont parsed = new TTFParser(true).parse(new RandomAccessReadBuffer(built))) {
            // The rebuild counts only if PDFBox finds at least one glyph and a glyph table.
            return parsed.getNumberOfGlyphs() > 0 && parsed.getGlyph() != null ? built : null;
        } catch (IOException | RuntimeException failed) {
            return null;
        }
    }

    /**
     * Lays out the bodies and directory records in map order, padding each body to four bytes and
     * giving each record the checksum of its body. Returns null only when the size does not fit in
     * a Java array.
     */
    private static byte[] assemble(int flavor, TreeMap<String, byte[]> tables) {
        int count = tables.size();
        long size = 12 + 16L * count;
        for (byte[] data : tables.values()) size += data.length + 3L & ~3L;
        if (size > Integer.MAX_VALUE - 8) return null;
        byte[] output = new byte[(int) size];
        ByteBuffer out = ByteBuffer.wrap(output);
        int power = 31 - Integer.numberOfLeadingZeros(count);
        out.putInt(0, flavor);
        out.putShort(4, (short) count);
        out.putShort(6, (short) (16 << power));
        out.putShort(8, (short) power);
        out.putShort(10, (short) (count * 16 - (16 << power)));
        int at = 12 + 16 * count;
        int dir = 12;
        int head = -1;
        for (Map.Entry<String, byte[]> table : tables.entrySet()) {
            byte[] data = table.getValue();
            System.arraycopy(data, 0, output, at, data.length);
            if (table.getKey().equals("head")) {
                head = at;
                // checksumAdjustment is zeroed before the whole-font checksum
                out.putInt(at + 8, 0);
            }
            for (int c = 0; c < 4; c++) output[dir + c] = (byte) table.getKey().charAt(c);
            out.putInt(dir + 4, checksum(output, at, data.length));
            out.putInt(dir + 8, at);
            out.putInt(dir + 12, data.length);
            dir += 16;
            at += data.length + 3 & ~3;
        }
        // Without a head table the adjustment is skipped, and the font is still returned.
        if (head >= 0) out.putInt(head + 8, 0xB1B0AFBA - checksum(output, 0, output.length));
        return output;
    }

    /**
     * Compares the fonts as PDFBox reads them: glyph count, units per em, whether a glyph table
     * exists, and for each kept glyph its advance width, contour count, point count and bounding
     * box text. A read error counts as a difference.
     */
    private static boolean sameGlyphs(byte[] font, byte[] subset, BitSet kept) {
        try (TrueTypeFont before = new TTFParser(true).parse(new RandomAccessReadBuffer(font));
                TrueTypeFont after = new TTFParser(true).parse(new RandomAccessReadBuffer(subset))) {
            int count = before.getNumberOfGlyphs();
            if (count != after.getNumberOfGlyphs() || before.getUnitsPerEm() != after.getUnitsPerEm()) {
                return false;
            }
            if ((before.getGlyph() == null) != (after.getGlyph() == null)) return false;
            // Ids in kept at or above the parsed glyph count are not checked.
            for (int g = kept.nextSetBit(0); g >= 0 && g < count; g = kept.nextSetBit(g + 1)) {
                if (before.getAdvanceWidth(g) != after.getAdvanceWidth(g)) return false;
                if (before.getGlyph() == null) continue;
                GlyphData a, b;
                try {
                    a = before.getGlyph().getGlyph(g);
                    b = after.getGlyph().getGlyph(g);
                } catch (IOException | RuntimeException damaged) {
                    return false;
                }
                if ((a == null) != (b == null)) return false;
                if (a == null) continue;
                if (a.getNumberOfContours() != b.getNumberOfContours()
                        || a.getDescription().getPointCount() != b.getDescription().getPointCount()
                        || !a.getBoundingBox().toString().equals(b.getBoundingBox().toString())) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException damaged) {
            return false;
        }
    }

    private record Table(String tag, int offset, int length) {}

    /**
     * Reads the directory strictly and returns null for a buffer under 12 bytes, an unaccepted
     * flavor, zero tables, a directory past the end, a body overlapping the directory or running
     * past the end, or a repeated tag. Unlike complete, a single bad record rejects the whole
     * font.
     */
    private static List<Table> tables(byte[] font) {
        if (font.length < 12) return null;
        ByteBuffer in = ByteBuffer.wrap(font);
        int flavor = in.getInt(0);
        if (flavor != 0x00010000 && flavor != TRUE) return null;
        int count = in.getShort(4) & 0xFFFF;
        if (count == 0 || 12L + 16L * count > font.length) return null;
        List<Table> tables = new ArrayList<>(count);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int record = 12 + 16 * i;
            String tag = new String(font, record, 4, StandardCharsets.ISO_8859_1);
            long offset = in.getInt(record + 8) & 0xFFFFFFFFL;
            long length = in.getInt(record + 12) & 0xFFFFFFFFL;
            // offset + length is computed in long, so a large unsigned length cannot wrap around.
            if (offset < 12 + 16L * count || offset + length > font.length || !seen.add(tag)) {
                return null;
            }
            tables.add(new Table(tag, (int) offset, (int) length));
        }
        return tables;
    }

    /**
     * Requires a head table of at least 54 bytes; a font with neither loca nor glyf then passes,
     * but one with only one of them fails.
     */
    private static boolean glyphsInside(byte[] font, List<Table> tables) {
        Table head = find(tables, "head");
        Table maxp = find(tables, "maxp");
        Table loca = find(tables, "loca");
        Table glyf = find(tables, "glyf");
        // 54 bytes cover the loca format field read at offset 50.
        if (head == null || head.length < 54) return false;
        // without loca and glyf there are no glyph offsets to bound
        if (loca == null && glyf == null) return true;
        // maxp must be at least 6 bytes long to hold the glyph count at offset 4.
        if (loca == null || glyf == null || maxp == null || maxp.length < 6) return false;
        ByteBuffer in = ByteBuffer.wrap(font);
        boolean longTable = in.getShort(head.offset + 50) != 0;
        int count = in.getShort(maxp.offset + 4) & 0xFFFF;
        // Example: 100 glyphs in short format need 101 * 2 = 202 bytes of loca.
        if ((long) (count + 1) * (longTable ? 4 : 2) > loca.length) return false;
        for (int g = 0; g <= count; g++) {
            long offset = longTable
                    ? in.getInt(loca.offset + 4 * g) & 0xFFFFFFFFL
                    : (in.getShort(loca.offset + 2 * g) & 0xFFFFL) * 2;
            // An offset equal to the glyf length is allowed, since the last entry marks the end of
            // glyf.
            if (offset > glyf.length) return false;
        }
        return true;
    }

    /**
     * Returns the first record with this tag, or null.
     */
    private static Table find(List<Table> tables, String tag) {
        for (Table table : tables) if (table.tag.equals(tag)) return table;
        return null;
    }

    /**
     * Sums big-endian 32-bit words with int overflow wrapping and zero-pads a final partial word:
     * the bytes 01 02 03 04 05 give 0x01020304 + 0x05000000.
     */
    private static int checksum(byte[] data, int offset, int length) {
        int sum = 0;
        int end = offset + length;
        for (int p = offset; p < end; p += 4) {
            int word = 0;
            for (int i = 0; i < 4; i++) {
                word = word << 8 | (p + i < end ? data[p + i] & 0xFF : 0);
            }
            sum += word;
        }
        return sum;
    }

    // the tidied font must read back in PDFBox like the original
    private static boolean sameFont(byte[] before, byte[] after) {
        // Glyph count, units per em and every advance width must match, but outlines are compared
        // only for the first and last glyph, by bounding box.
        try (TrueTypeFont input = new TTFParser(true).parse(new RandomAccessReadBuffer(before));
                TrueTypeFont output = new TTFParser(true).parse(new RandomAccessReadBuffer(after))) {
            int glyphs = input.getNumberOfGlyphs();
            if (glyphs != output.getNumberOfGlyphs()
                    || input.getUnitsPerEm() != output.getUnitsPerEm()) {
                return false;
            }
            // every advance width must survive
            for (int g = 0; g < glyphs; g++) {
                if (input.getAdvanceWidth(g) != output.getAdvanceWidth(g)) return false;
            }
            if (input.getGlyph() != null) {
                for (int g : new int[] {0, glyphs - 1}) {
                    GlyphData a, b;
                    try {
                        a = input.getGlyph().getGlyph(g);
                        b = output.getGlyph().getGlyph(g);
                    } catch (IOException | RuntimeException damage) {
                        return false;
                    }
                    if ((a == null) != (b == null)) return false;
                    if (a != null
                            && !a.getBoundingBox().toString().equals(b.getBoundingBox().toString())) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }
}
