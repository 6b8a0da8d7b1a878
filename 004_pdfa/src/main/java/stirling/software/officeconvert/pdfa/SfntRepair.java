/*
 * Rebuilds a damaged TrueType font from its raw bytes so that it carries a consistent minimal
 * table set. The table directory is read once to check the total size (checkBudget) and a second
 * time to copy tables into a tag-sorted map. Every offset is corrected by a small shift found from
 * the head table's magic number. The loca format and glyph count are then settled from head, maxp
 * and the loca and glyf lengths, and head, maxp, hhea and hmtx are patched or synthesized to agree
 * with them. A cmap that fails structural checks is dropped, and the map goes to Sfnt.write.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stirling.software.officeconvert.extract.PdfFiles;

final class SfntRepair {

    private SfntRepair() {}

    /**
     * Tags are exact four-byte strings as they appear in the directory, which is why "cvt " keeps
     * its trailing space.
     */
    static final Set<String> CORE =
            Set.of("head", "hhea", "hmtx", "maxp", "loca", "glyf", "cvt ", "fpgm", "prep", "gasp");

    /**
     * Keeps every table and keeps a readable cmap.
     */
    static byte[] repair(byte[] data) throws IOException {
        return repair(data, false, null);
    }

    /**
     * Returns null when the input is shorter than the 12-byte header or has no usable glyf or
     * loca; a non-null keep set filters tables by tag before any repair.
     */
    static byte[] repair(byte[] data, boolean dropCmap, Set<String> keep) throws IOException {
        if (data == null || data.length < 12) {
            return null;
        }
        checkBudget(data);
        ByteBuffer in = ByteBuffer.wrap(data);
        // The declared table count is capped by what the buffer can hold, so a 100-byte input
        // yields at most (100 - 12) / 16 = 5 entries whatever the header claims.
        int count = Math.min(in.getShort(4) & 0xFFFF, (data.length - 12) / 16);
        int directoryEnd = 12 + 16 * count;
        int shift = shift(data, in, count);
        TreeMap<String, byte[]> tables = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            int at = 12 + 16 * i;
            String tag = new String(data, at, 4, StandardCharsets.ISO_8859_1);
            // The shift found for head is applied to every table, on the assumption that one
            // misplacement moved the whole body.
            long offset = (in.getInt(at + 8) & 0xFFFFFFFFL) + shift;
            long length = in.getInt(at + 12) & 0xFFFFFFFFL;
            // Entries pointing back into the header or directory, or past the end, are skipped,
            // and lengths that overrun are truncated to the data.
            if (offset < directoryEnd || offset >= data.length) {
                continue;
            }
            length = Math.min(length, data.length - offset);
            if (keep != null && !keep.contains(tag)) {
                continue;
            }
            // With duplicate tags, only the first directory entry is kept.
            tables.putIfAbsent(tag, Arrays.copyOfRange(data, (int) offset, (int) (offset + length)));
        }
        byte[] glyf = tables.get("glyf");
        byte[] loca = tables.get("loca");
        if (glyf == null || loca == null || loca.length < 4) {
            return null;
        }
        byte[] maxp = tables.get("maxp");
        // maxp numGlyphs sits at offset 4; -1 means unknown.
        int declared = maxp != null && maxp.length >= 6 ? ByteBuffer.wrap(maxp).getShort(4) & 0xFFFF : -1;
        byte[] head = tables.get("head");
        int format = head != null && head.length >= 54 ? ByteBuffer.wrap(head).getShort(50) : -1;
        // A head format of 0 or 1 is trusted. Otherwise a declared count decides: with 10 glyphs,
        // a 44-byte loca has room for 11 four-byte entries and is read as long, while a 22-byte
        // one is read as short. With no count, plausibleLong decides.
        boolean longOffsets =
                format == 0 || format == 1 ? format == 1 : declared > 0 ? loca.length >= 4 * (declared + 1) : plausibleLong(loca, glyf.length);
        int entries = longOffsets ? loca.length / 4 : loca.length / 2;
        // loca holds one more entry than there are glyphs, because each glyph ends where the next
        // begins.
        int glyphs = entries - 1;
        if (declared > 0) {
            glyphs = Math.min(glyphs, declared);
        }
        if (glyphs < 1) {
            return null;
        }
        if (glyphs == 1) {
            // A lone glyph is duplicated so the font holds at least two glyphs.
            int step = longOffsets ? 4 : 2;
            // The third loca entry copies the second, so the added glyph starts and ends at the
            // same offset and is empty. Setting declared to -1 forces maxp to be rewritten below.
            byte[] longer = Arrays.copyOf(loca, 3 * step);
            System.arraycopy(loca, step, longer, 2 * step, step);
            tables.put("loca", longer);
            glyphs = 2;
            declared = -1;
        }
        if (head == null || head.length < 54) {
            tables.put("head", head(longOffsets));
        } else if (format != 0 && format != 1) {
            byte[] h = head.clone();
            ByteBuffer.wrap(h).putShort(50, (short) (longOffsets ? 1 : 0));
            tables.put("head", h);
        }
        // unitsPerEm at head offset 18 scales the synthesized hhea and hmtx values.
        int upem = ByteBuffer.wrap(tables.get("head")).getShort(18) & 0xFFFF;
        // maxp is rebuilt at 32 bytes when it is missing, short or disagrees with the final glyph
        // count, keeping whatever original bytes fit.
        if (maxp == null || maxp.length < 32 || declared != glyphs) {
            byte[] m = new byte[32];
            if (maxp != null) {
                System.arraycopy(maxp, 0, m, 0, Math.min(32, maxp.length));
            }
            ByteBuffer b = ByteBuffer.wrap(m);
            b.putInt(0, 0x00010000);
            b.putShort(4, (short) glyphs);
            tables.put("maxp", m);
        }
        byte[] hmtx = tables.get("hmtx");
        int hmtxLength = hmtx == null ? 0 : hmtx.length;
        byte[] hhea = tables.get("hhea");
        int declaredMetrics;
        if (hhea == null || hhea.length < 36) {
            // hmtx length is 4m + 2(g - m) = 2g + 2m, so m = (len - 2g) / 2. For example, 10
            // glyphs and a 28-byte hmtx give 4 long metrics, clamped to between 1 and glyphs.
            declaredMetrics = Math.max(1, Math.min(glyphs, (hmtxLength - 2 * glyphs) / 2));
            hhea = new byte[36];
            ByteBuffer b = ByteBuffer.wrap(hhea);
            b.putInt(0, 0x00010000);
            // Ascender and descender are split 4:1 across unitsPerEm, so a 1000-unit font gets 800
            // and -200.
            b.putShort(4, (short) (upem * 4 / 5));
            b.putShort(6, (short) (-upem / 5));
            b.putShort(10, (short) upem);
            b.putShort(32, (short) 0);
        } else {
            hhea = hhea.clone();
            declaredMetrics = ByteBuffer.wrap(hhea).getShort(34) & 0xFFFF;
        }
        // The metric count may not exceed the glyph count, the hhea value, or the number of 4-byte
        // records hmtx actually holds, and is never below 1.
        int metrics = Math.max(1, Math.min(Math.min(glyphs, declaredMetrics), hmtxLength / 4));
        if (hmtxLength < 4) {
            hmtx = new byte[4];
            // A missing or too-short hmtx becomes one advance of half an em, shared by all glyphs.
            ByteBuffer.wrap(hmtx).putShort(0, (short) (upem / 2));
            metrics = 1;
        }
        ByteBuffer.wrap(hhea).putShort(34, (short) metrics);
        // Any bytes missing up to the required length are zero-filled, which gives the trailing
        // glyphs a left side bearing of 0.
        int needed = 4 * metrics + 2 * (glyphs - metrics);
        if (hmtx.length < needed) {
            hmtx = Arrays.copyOf(hmtx, needed);
        }
        tables.put("hhea", hhea);
        tables.put("hmtx", hmtx);
        if (dropCmap || !cmapReadable(tables.get("cmap"))) {
            tables.remove("cmap");
        }
        return Sfnt.write(tables);
    }

    /**
     * Sums each tag's padded length, counting the largest entry for a duplicated tag only once,
     * and throws once the total exceeds 64 MiB.
     */
    static void checkBudget(byte[] data) throws IOException {
        if (data == null || data.length < 12) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        int count = Math.min(in.getShort(4) & 0xFFFF, (data.length - 12) / 16);
        int directoryEnd = 12 + 16 * count;
        int shift = shift(data, in, count);
        Map<String, Long> lengths = new HashMap<>();
        long total = directoryEnd;
        for (int i = 0; i < count; i++) {
            // Checks for interruption once every 256 entries.
            if ((i & 0xFF) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            int at = 12 + 16 * i;
            String tag = new String(data, at, 4, StandardCharsets.ISO_8859_1);
            long original = in.getInt(at + 8) & 0xFFFFFFFFL;
            // Takes the lower of the raw and shifted offset, floored at 0, so both readings are
            // bounded by the data length.
            long offset = Math.max(0, Math.min(original, original + shift));
            if (offset >= data.length) {
                continue;
            }
            long length = Math.min(in.getInt(at + 12) & 0xFFFFFFFFL, data.length - offset);
            long padded = length + 3 & ~3L;
            long previous = lengths.getOrDefault(tag, 0L);
            if (padded > previous) {
                total += padded - previous;
                lengths.put(tag, padded);
            }
            if (total > 67108864L) {
                throw new Decoded.TooLarge("The SFNT tables", 67108864L);
            }
        }
    }

    /**
     * Tries deltas in the order 0, ±1, ±2, ±3 and returns the first one that puts the head magic
     * number at offset 12 of the head table. Returns 0 when no head entry matches.
     */
    private static int shift(byte[] data, ByteBuffer in, int count) {
        for (int i = 0; i < count; i++) {
            int at = 12 + 16 * i;
            if (!"head".equals(new String(data, at, 4, StandardCharsets.ISO_8859_1))) {
                continue;
            }
            long offset = in.getInt(at + 8) & 0xFFFFFFFFL;
            for (int delta : new int[] {0, 1, -1, 2, -2, 3, -3}) {
                long magic = offset + delta + 12;
                if (magic >= 0 && magic + 4 <= data.length && in.getInt((int) magic) == 0x5F0F3CF5) {
                    return delta;
                }
            }
        }
        return 0;
    }

    /**
     * A short-format loca read as 32-bit values pairs two offsets into large numbers that usually
     * break the ordering or exceed the glyf length. A non-decreasing sequence within glyf is
     * therefore taken as long format.
     */
    private static boolean plausibleLong(byte[] loca, int glyfLength) {
        ByteBuffer b = ByteBuffer.wrap(loca);
        long previous = 0;
        for (int i = 0; i + 4 <= loca.length; i += 4) {
            long v = b.getInt(i) & 0xFFFFFFFFL;
            if (v < previous || v > glyfLength) {
                return false;
            }
            previous = v;
        }
        return true;
    }

    /**
     * Checks that the encoding-record array fits, and that each subtable's offset and declared
     * length stay inside the table.
     */
    private static boolean cmapReadable(byte[] cmap) {
        if (cmap == null || cmap.length < 4) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(cmap);
        int n = b.getShort(2) & 0xFFFF;
        if (4 + 8 * n > cmap.length) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            long offset = b.getInt(4 + 8 * i + 4) & 0xFFFFFFFFL;
            if (offset + 4 > cmap.length) {
                return false;
            }
            int format = b.getShort((int) offset) & 0xFFFF;
            // Formats 8 and above store a 32-bit length at offset 4; lower formats store a 16-bit
            // length at offset 2.
            long length =
                    format >= 8
                            ? offset + 8 <= cmap.length
                                    ? b.getInt((int) offset + 4) & 0xFFFFFFFFL
                                    : -1
                            : b.getShort((int) offset + 2) & 0xFFFF;
            if (length < 0 || offset + length > cmap.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Synthesized head: version and revision 1.0, the magic number, unitsPerEm 1000, a zero
     * bounding box, and the chosen loca format at offset 50.
     */
    private static byte[] head(boolean longOffsets) {
        ByteBuffer b = ByteBuffer.allocate(54);
        b.putInt(0, 0x00010000);
        b.putInt(4, 0x00010000);
        b.putInt(12, 0x5F0F3CF5);
        b.putShort(16, (short) 0x000B);
        b.putShort(18, (short) 1000);
        b.putShort(46, (short) 8);
        b.putShort(48, (short) 2);
        b.putShort(50, (short) (longOffsets ? 1 : 0));
        return b.array();
    }
}
