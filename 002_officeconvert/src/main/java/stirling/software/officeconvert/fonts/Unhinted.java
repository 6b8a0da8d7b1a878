/*
 * Rewrites a TrueType font without its hinting data so that it becomes smaller, and otherwise
 * hands back the original bytes. strip first tests the caller's face names and the name-table
 * strings with IDs 1, 4, 6 and 16 against TRICKY. rebuild then copies every table except those in
 * HINTS, and rewrites glyf and loca through glyphs, glyph and outlineEnd to remove per-glyph
 * instructions. write then lays the remaining tables out again with fresh checksums. When parsing
 * fails, rebuild returns null or an exception is thrown, and strip then falls back to the input.
 */
package stirling.software.officeconvert.fonts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Strips embedded TrueType hint tables from SFNT font files. */
public final class Unhinted {

    private static final int GLYF = 0x676C7966;
    private static final int LOCA = 0x6C6F6361;
    private static final int HEAD = 0x68656164;
    private static final int MAXP = 0x6D617870;
    /**
     * Tags of whole tables that are dropped outright when the font is rebuilt; tag builds each one
     * from its four characters.
     */
    private static final Set<Integer> HINTS =
            Set.of(
                    tag("fpgm"),
                    tag("prep"),
                    tag("cvt "),
                    tag("hdmx"),
                    tag("LTSH"),
                    tag("VDMX"),
                    tag("cvar"));

    private static final int NAME = 0x6E616D65;

    /**
     * Substrings of font names; a font whose face or embedded name contains any of them is
     * returned unchanged by strip.
     */
    private static final List<String> TRICKY =
            List.of(
                    "cpop",
                    "DFGirl-W6-WIN-BF",
                    "DFGothic-EB",
                    "DFGyoSho-Lt",
                    "DFHei",
                    "DFHSGothic-W5",
                    "DFHSMincho-W3",
                    "DFHSMincho-W7",
                    "DFKaiSho-SB",
                    "DFKaiShu",
                    "DFKai-SB",
                    "DFMing",
                    "DLC",
                    "HuaTianKaiTi",
                    "HuaTianSongTi",
                    "Ming(for ISO10646)",
                    "MingLiU",
                    "MingMedium",
                    "PMingLiU",
                    "MingLi43");

    /**
     * Bits of a composite glyph component's 16-bit flag word, used by glyph to size each component
     * record and to clear the instruction bit.
     */
    private static final int ARGS_ARE_WORDS = 1;
    private static final int HAS_SCALE = 1 << 3;
    private static final int MORE_COMPONENTS = 1 << 5;
    private static final int HAS_XY_SCALE = 1 << 6;
    private static final int HAS_TWO_BY_TWO = 1 << 7;
    private static final int HAS_INSTRUCTIONS = 1 << 8;

    private Unhinted() {}

    /** Returns a hint-free copy of a TrueType font, or the input if it should be left alone. */
    public static byte[] strip(byte[] sfnt, String... faces) {
        if (sfnt == null) {
            return null;
        }
        for (String face : faces) {
            if (tricky(face)) {
                return sfnt;
            }
        }
        try {
            for (String name : names(sfnt)) {
                if (tricky(name)) {
                    return sfnt;
                }
            }
            byte[] out = rebuild(sfnt);
            return out != null && out.length < sfnt.length ? out : sfnt;
        } catch (RuntimeException e) {
            return sfnt;
        }
    }

    /**
     * Case-sensitive substring test against every TRICKY entry; null never matches, and
     * "PMingLiU-Bold" matches through both "MingLiU" and "PMingLiU".
     */
    public static boolean tricky(String name) {
        if (name == null) {
            return false;
        }
        for (String hack : TRICKY) {
            if (name.contains(hack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects decoded strings with name IDs 1, 4, 6 and 16 from each directory record tagged
     * NAME. A font shorter than the 12-byte header, or a name table that runs past the array,
     * yields whatever was collected so far.
     */
    private static List<String> names(byte[] sfnt) {
        List<String> names = new ArrayList<>();
        if (sfnt.length < 12) {
            return names;
        }
        ByteBuffer in = ByteBuffer.wrap(sfnt);
        int tables = in.getShort(4) & 0xFFFF;
        // The loop also stops when a 16-byte directory record would run past the array, so a large
        // declared table count cannot read outside it.
        for (int index = 0; index < tables && 12 + 16 * index + 16 <= sfnt.length; index++) {
            int at = 12 + 16 * index;
            if (in.getInt(at) != NAME) {
                continue;
            }
            long offset = in.getInt(at + 8) & 0xFFFFFFFFL;
            long length = in.getInt(at + 12) & 0xFFFFFFFFL;
            if (offset + 6 > sfnt.length || offset + length > sfnt.length) {
                return names;
            }
            int table = (int) offset;
            int count = in.getShort(table + 2) & 0xFFFF;
            int data = table + (in.getShort(table + 4) & 0xFFFF);
            // Each name record is 12 bytes long and follows the 6-byte table header; the loop
            // stops at the declared count or when a record would cross the table's end.
            for (int record = 0; record < count && table + 6 + 12 * record + 12 <= offset + length; record++) {
                int name = table + 6 + 12 * record;
                int platform = in.getShort(name) & 0xFFFF;
                int nameId = in.getShort(name + 6) & 0xFFFF;
                int size = in.getShort(name + 8) & 0xFFFF;
                int start = data + (in.getShort(name + 10) & 0xFFFF);
                /**
                 * String offsets are relative to the storage start found at table + 4; for
                 * example, storage at 60 and a string offset of 8 give start = table + 68.
                 */
                if ((nameId != 1 && nameId != 4 && nameId != 6 && nameId != 16) || start + size > offset + length) {
                    continue;
                }
                /**
                 * Platform 1 strings are decoded as single-byte Latin-1, and every other platform
                 * as big-endian UTF-16.
                 */
                names.add(new String(sfnt, start, size, platform == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16BE));
            }
        }
        return names;
    }

    /**
     * Returns null whenever the font cannot be rewritten: wrong flavor, no tables, a directory or
     * table past the array end, duplicate tags, a missing or short head, or glyf without usable
     * maxp and loca. Kept tables are copies, so later in-place edits to head, maxp, glyf and loca
     * never touch the input.
     */
    private static byte[] rebuild(byte[] sfnt) {
        if (sfnt.length < 12) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(sfnt);
        int flavor = in.getInt(0);
        if (flavor != 0x00010000 && flavor != tag("true")) {
            return null;
        }
        int count = in.getShort(4) & 0xFFFF;
        if (count == 0 || 12L + 16L * count > sfnt.length) {
            return null;
        }

        // Unsigned comparison keeps the tables sorted by tag as unsigned 32-bit values, which is
        // the order in which write emits the directory.
        var tables = new TreeMap<Integer, byte[]>(Integer::compareUnsigned);
        for (int index = 0; index < count; index++) {
            int at = 12 + 16 * index;
            int tag = in.getInt(at);
            long offset = in.getInt(at + 8) & 0xFFFFFFFFL;
            long length = in.getInt(at + 12) & 0xFFFFFFFFL;
            // Bounds are checked before hint tables are skipped, so even dropped tables must lie
            // inside the array; a repeated tag rejects the font instead of one copy replacing the
            // other.
            if (offset + length > sfnt.length || tables.containsKey(tag)) {
                return null;
            }
            if (HINTS.contains(tag)) {
                continue;
            }
            byte[] data = new byte[(int) length];
            System.arraycopy(sfnt, (int) offset, data, 0, (int) length);
            tables.put(tag, data);
        }

        byte[] head = tables.get(HEAD);
        byte[] maxp = tables.get(MAXP);
        // head must be at least 54 bytes long, because glyphs reads and writes the loca format
        // short at offset 50 and write zeroes the int at offset 8.
        if (head == null || head.length < 54) {
            return null;
        }
        if (tables.containsKey(GLYF)) {
            if (maxp == null || maxp.length < 6 || !tables.containsKey(LOCA)) {
                return null;
            }
            int glyphs = ByteBuffer.wrap(maxp).getShort(4) & 0xFFFF;
            if (!glyphs(tables, head, glyphs)) {
                return null;
            }
            // With glyph instructions gone, the short at offset 26 of a maxp at least 28 bytes
            // long, which is the maximum instruction size in the TrueType layout, is set to zero.
            if (maxp.length >= 28) {
                ByteBuffer.wrap(maxp).putShort(26, (short) 0);
            }
        }
        return write(flavor, tables, head);
    }

    /**
     * Rebuilds glyf glyph by glyph and writes a matching loca, choosing short or long offsets for
     * the new size and setting the format flag in head to match. It returns false, with tables and
     * head not yet changed, if loca is too short or any glyph is malformed.
     */
    private static boolean glyphs(Map<Integer, byte[]> tables, byte[] head, int glyphs) {
        byte[] glyf = tables.get(GLYF);
        byte[] loca = tables.get(LOCA);
        ByteBuffer h = ByteBuffer.wrap(head);
        // A non-zero short at head offset 50 means loca holds 4-byte offsets; zero means 2-byte
        // entries that store half the byte offset.
        boolean longOffsets = h.getShort(50) != 0;
        if (loca.length < (glyphs + 1) * (longOffsets ? 4 : 2)) {
            return false;
        }
        ByteBuffer l = ByteBuffer.wrap(loca);
        // Each rewritten glyph is no longer than the original plus one padding byte, so
        // glyf.length + 2 * glyphs bytes is enough.
        ByteBuffer out = ByteBuffer.allocate(glyf.length + 2 * glyphs);
        int[] offsets = new int[glyphs + 1];
        for (int g = 0; g < glyphs; g++) {
            // Short loca entries are doubled, so an entry of 5 gives byte offset 10; long entries
            // are read as unsigned ints.
            long start = longOffsets ? l.getInt(4 * g) & 0xFFFFFFFFL : 2L * (l.getShort(2 * g) & 0xFFFF);
            long end = longOffsets ? l.getInt(4 * g + 4) & 0xFFFFFFFFL : 2L * (l.getShort(2 * g + 2) & 0xFFFF);
            offsets[g] = out.position();
            // A range whose end is not after its start is an empty glyph: no bytes are written and
            // its new offset equals the next glyph's.
            if (end <= start) {
                continue;
            }
            if (end > glyf.length) {
                return false;
            }
            if (!glyph(glyf, (int) start, (int) end, out)) {
                return false;
            }
            // Padding to an even length keeps every new offset divisible by 2, so short loca
            // entries can store offset / 2.
            if ((out.position() & 1) != 0) {
                out.put((byte) 0);
            }
        }
        offsets[glyphs] = out.position();
        byte[] newGlyf = new byte[out.position()];
        System.arraycopy(out.array(), 0, newGlyf, 0, newGlyf.length);
        // Short offsets are used while half the new glyf length fits in an unsigned short, that
        // is, up to 131071 bytes.
        boolean shortOffsets = newGlyf.length / 2 <= 0xFFFF;
        ByteBuffer newLoca = ByteBuffer.allocate((glyphs + 1) * (shortOffsets ? 2 : 4));
        for (int offset : offsets) {
            if (shortOffsets) {
                newLoca.putShort((short) (offset / 2));
            } else {
                newLoca.putInt(offset);
            }
        }
        h.putShort(50, (short) (shortOffsets ? 0 : 1));
        tables.put(GLYF, newGlyf);
        tables.put(LOCA, newLoca.array());
        return true;
    }

    /**
     * Copies one glyph from glyf[start, end) into out without its instructions. For a simple glyph
     * (non-negative contour count), the header and contour end points are kept, the instruction
     * length becomes 0, the instruction bytes are skipped, and the flags and coordinates up to
     * outlineEnd follow. For a composite (negative count), each component record is copied with
     * HAS_INSTRUCTIONS cleared, and any trailing instructions are not copied.
     */
    private static boolean glyph(byte[] glyf, int start, int end, ByteBuffer out) {
        if (end - start < 10) {
            return false;
        }
        // The buffer's limit is end, so an absolute read beyond this glyph throws instead of
        // reading into the next one.
        ByteBuffer g = ByteBuffer.wrap(glyf, 0, end);
        int contours = g.getShort(start);
        if (contours >= 0) {
            // After the 10-byte header come 2 bytes per contour end point and then the instruction
            // length; with 2 contours it sits at start + 14, and 5 instruction bytes put rest at
            // start + 21.
            int lengthAt = start + 10 + 2 * contours;
            if (lengthAt + 2 > end) {
                return false;
            }
            int instructions = g.getShort(lengthAt) & 0xFFFF;
            int rest = lengthAt + 2 + instructions;
            // The point count is the last contour end point plus one; a glyph with zero contours
            // has no points.
            int points = contours == 0 ? 0 : (g.getShort(lengthAt - 2) & 0xFFFF) + 1;
            int last = outlineEnd(glyf, rest, end, points);
            if (last < 0) {
                return false;
            }
            out.put(glyf, start, lengthAt - start);
            out.putShort((short) 0);
            out.put(glyf, rest, last - rest);
            return true;
        }
        int at = start + 10;
        int from = out.position();
        out.put(glyf, start, 10);
        int flags;
        do {
            if (at + 4 > end) {
                return false;
            }
            flags = g.getShort(at) & 0xFFFF;
            // A component record holds the flags and glyph index (4 bytes), two arguments of 1 or
            // 2 bytes each, then an optional scale of 2, 4 or 8 bytes; word arguments plus an x/y
            // scale give 4 + 4 + 4 = 12.
            int size = 4 + ((flags & ARGS_ARE_WORDS) != 0 ? 4 : 2);
            if ((flags & HAS_SCALE) != 0) {
                size += 2;
            } else if ((flags & HAS_XY_SCALE) != 0) {
                size += 4;
            } else if ((flags & HAS_TWO_BY_TWO) != 0) {
                size += 8;
            }
            if (at + size > end) {
                return false;
            }
            int componentAt = out.position();
            out.put(glyf, at, size);
            // The copied flag word is overwritten in out so that the component no longer declares
            // instructions that were not copied.
            out.putShort(componentAt, (short) (flags & ~HAS_INSTRUCTIONS));
            at += size;
        } while ((flags & MORE_COMPONENTS) != 0);
        return out.position() > from;
    }

    /**
     * Walks a simple glyph's flag array from at to find how many x and y bytes follow, and returns
     * the offset just past the coordinates. It returns -1 if the flags or coordinates run past
     * end, or if the repeats do not land exactly on the point count. Mask 8 adds a repeat byte, so
     * a flag with masks 2 and 8 and a repeat byte of 3 covers 4 points and adds 4 one-byte x
     * values.
     */
    private static int outlineEnd(byte[] glyf, int at, int end, int points) {
        int xBytes = 0;
        int yBytes = 0;
        int read;
        for (read = 0; read < points; ) {
            if (at >= end) {
                return -1;
            }
            int flag = glyf[at++] & 0xFF;
            int repeat = 1;
            if ((flag & 8) != 0) {
                if (at >= end) {
                    return -1;
                }
                repeat += glyf[at++] & 0xFF;
            }
            // Mask 2 (4 for y) means one byte per coordinate; otherwise mask 16 (32 for y) means
            // none; otherwise two bytes.
            int x = (flag & 2) != 0 ? 1 : (flag & 16) != 0 ? 0 : 2;
            int y = (flag & 4) != 0 ? 1 : (flag & 32) != 0 ? 0 : 2;
            xBytes += x * repeat;
            yBytes += y * repeat;
            read += repeat;
        }
        long last = (long) at + xBytes + yBytes;
        return read == points && last <= end ? (int) last : -1;
    }

    /**
     * Lays out the header, one 16-byte directory record per table in map order, then each table
     * padded to 4 bytes; it returns null if the total exceeds an int.
     */
    private static byte[] write(int flavor, Map<Integer, byte[]> tables, byte[] head) {
        int count = tables.size();
        long size = 12L + 16L * count;
        for (byte[] table : tables.values()) {
            size += (table.length + 3) & ~3;
        }
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        // The checksum adjustment in head is zeroed before the table checksums are taken, and
        // filled in only after the whole font has been summed.
        ByteBuffer.wrap(head).putInt(8, 0);
        // The largest power of two not above count yields the header's search fields; with 11
        // tables power is 8, giving 128, 3 and 176 - 128 = 48.
        int power = Integer.highestOneBit(count);
        ByteBuffer out = ByteBuffer.allocate((int) size);
        out.putInt(flavor)
                .putShort((short) count)
                .putShort((short) (power * 16))
                .putShort((short) Integer.numberOfTrailingZeros(power))
                .putShort((short) (count * 16 - power * 16));
        int offset = 12 + 16 * count;
        int headAt = -1;
        for (Map.Entry<Integer, byte[]> entry : tables.entrySet()) {
            byte[] table = entry.getValue();
            out.putInt(entry.getKey())
                    .putInt(checksum(table))
                    .putInt(offset)
                    .putInt(table.length);
            if (entry.getKey() == HEAD) {
                headAt = offset;
            }
            int at = out.position();
            out.position(offset);
            out.put(table);
            out.position(at);
            offset += (table.length + 3) & ~3;
        }
        byte[] font = out.array();
        if (headAt >= 0) {
            // The adjustment is the constant minus the checksum of the complete font, computed
            // while the field is still zero.
            ByteBuffer.wrap(font).putInt(headAt + 8, 0xB1B0AFBA - checksum(font));
        }
        return font;
    }

    /**
     * Sums the data as big-endian 32-bit words, padding a final partial word with zero bytes; int
     * overflow wraps, so the result is the sum modulo 2^32.
     */
    private static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i += 4) {
            int word = 0;
            for (int j = 0; j < 4; j++) {
                word = word << 8 | (i + j < data.length ? data[i + j] & 0xFF : 0);
            }
            sum += word;
        }
        return sum;
    }

    /**
     * Packs four characters big-endian into an int, one byte each, so "cvt " keeps its trailing
     * space as the low byte.
     */
    private static int tag(String name) {
        return name.charAt(0) << 24 | name.charAt(1) << 16 | name.charAt(2) << 8 | name.charAt(3);
    }
}
