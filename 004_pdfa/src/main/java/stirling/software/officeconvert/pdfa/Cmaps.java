/*
 * Builds the bytes of a TrueType 'cmap' table from code-to-glyph maps. table first encodes every
 * subtable body, then writes the table header and one encoding record per subtable, with offsets
 * summed from the body lengths, and appends the bodies in the same order. Format 4 bodies come
 * from runs of consecutive codes that share one glyph-minus-code delta. Format 12 bodies come from
 * groups where codes and glyph ids both rise by one. Callers can use fitsFormat4 to decide whether
 * a map can be written in format 4.
 */
package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Writes the 'cmap' table of a TrueType font: format 4 for 16-bit encodings, format 12 beyond. */
final class Cmaps {

    /** The most bytes a format 4 subtable can hold. */
    private static final int MAX_FORMAT4 = 0xFFFF;

    private Cmaps() {}

    /**
     * One encoding record with its code to glyph map; encoding 10 is written in format 12, the others
     * in format 4.
     */
    record Subtable(int platform, int encoding, TreeMap<Integer, Integer> map) {}

    /** Whether the map fits a format 4 subtable. */
    static boolean fitsFormat4(TreeMap<Integer, Integer> map) {
        // Format 4 stores codes in 16-bit fields, so any code above 0xFFFF rules it out; an empty
        // map passes this check.
        if (!map.isEmpty() && map.lastKey() > 0xFFFF) {
            return false;
        }
        // The size is 16 header bytes plus 8 bytes per segment, counting the closing 0xFFFF
        // segment that format4 adds; 100 runs give 16 + 8 * 101 = 824 bytes.
        return 16 + 8 * (runs(map).size() + 1) <= MAX_FORMAT4;
    }

    /** The whole 'cmap' table for the subtables, in the order given. */
    static byte[] table(List<Subtable> subtables) {
        try {
            List<byte[]> bodies = new ArrayList<>();
            for (Subtable s : subtables) {
                bodies.add(s.encoding() == 10 ? format12(s.map()) : format4(s.map()));
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            // Table version 0, then the count of encoding records.
            out.writeShort(0);
            out.writeShort(subtables.size());
            // The first body starts after the 4-byte header and 8 bytes per record; with two
            // subtables the first body sits at 20 and the second at 20 plus the first body's
            // length.
            int offset = 4 + 8 * subtables.size();
            for (int i = 0; i < subtables.size(); i++) {
                out.writeShort(subtables.get(i).platform());
                out.writeShort(subtables.get(i).encoding());
                out.writeInt(offset);
                offset += bodies.get(i).length;
            }
            for (byte[] b : bodies) {
                out.write(b);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs of consecutive codes whose glyph ids are consecutive too, as {first, last, delta}. */
    private static List<int[]> runs(TreeMap<Integer, Integer> map) {
        List<int[]> out = new ArrayList<>();
        int[] cur = null;
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            int code = e.getKey();
            int delta = e.getValue() - code;
            // The map is sorted, so the scan stops at the first code of 0xFFFF or above; format4
            // keeps 0xFFFF for its closing segment.
            if (code >= 0xFFFF) {
                break;
            }
            // A run grows while codes stay consecutive and the delta stays the same; 65→3, 66→4
            // and 67→5 all have delta -62 and become {65, 67, -62}.
            if (cur != null && cur[1] == code - 1 && cur[2] == delta) {
                cur[1] = code;
            } else {
                cur = new int[] {code, code, delta};
                out.add(cur);
            }
        }
        return out;
    }

    private static byte[] format4(TreeMap<Integer, Integer> map) throws IOException {
        List<int[]> segments = runs(map);
        // The closing segment's delta of 1 maps code 0xFFFF to glyph 0, because 0xFFFF + 1 wraps
        // to 0 modulo 65536.
        segments.add(new int[] {0xFFFF, 0xFFFF, 1});
        int segCount = segments.size();
        // searchRange is twice the largest power of two not above segCount, and entrySelector is
        // that power's exponent; segCount 5 gives 8 and 2, and rangeShift 10 - 8 = 2.
        int searchRange = 2 * Integer.highestOneBit(segCount);
        int entrySelector = Integer.numberOfTrailingZeros(Integer.highestOneBit(segCount));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(4);
        out.writeShort(16 + 8 * segCount);
        out.writeShort(0);
        out.writeShort(2 * segCount);
        out.writeShort(searchRange);
        out.writeShort(entrySelector);
        out.writeShort(2 * segCount - searchRange);
        for (int[] s : segments) {
            out.writeShort(s[1]);
        }
        // The reserved pad between the endCode and startCode arrays.
        out.writeShort(0);
        for (int[] s : segments) {
            out.writeShort(s[0]);
        }
        for (int[] s : segments) {
            // Masking writes negative deltas in two's complement; a reader adds the delta to the
            // code modulo 65536.
            out.writeShort(s[2] & 0xFFFF);
        }
        // An idRangeOffset of 0 for every segment means the glyph comes from the delta alone, so
        // no glyph id array follows.
        for (int i = 0; i < segCount; i++) {
            out.writeShort(0);
        }
        return buf.toByteArray();
    }

    private static byte[] format12(TreeMap<Integer, Integer> map) throws IOException {
        List<int[]> groups = new ArrayList<>();
        int[] cur = null;
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            int code = e.getKey();
            int gid = e.getValue();
            // A group goes on while each step adds one to both code and glyph; cur[2] holds the
            // group's first glyph, so 0x1F600→10 and 0x1F601→11 form one group.
            if (cur != null && cur[1] == code - 1 && cur[2] + (code - cur[0]) == gid) {
                cur[1] = code;
            } else {
                cur = new int[] {code, code, gid};
                groups.add(cur);
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(12);
        out.writeShort(0);
        // The length is the 16-byte header (format, reserved 0, length, language, count) plus 12
        // bytes per group.
        out.writeInt(16 + 12 * groups.size());
        out.writeInt(0);
        out.writeInt(groups.size());
        for (int[] g : groups) {
            out.writeInt(g[0]);
            out.writeInt(g[1]);
            out.writeInt(g[2]);
        }
        return buf.toByteArray();
    }
}
