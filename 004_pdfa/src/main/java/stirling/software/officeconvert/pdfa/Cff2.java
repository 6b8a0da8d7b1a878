/*
 * Parses a CFF2 font table into its charstrings, global and per-font-dict local subroutines,
 * glyph-to-font-dict mapping, region counts from the variation store, and font matrix. All parsing
 * happens in the constructor, and any out-of-range read is turned into an IOException. After that,
 * the accessors only index arrays, and path() passes one glyph's data to Type2Outline for drawing.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stirling.software.officeconvert.fonts.CffCodec;

final class Cff2 {

    /**
     * Wraps the whole table. Reads are absolute and big-endian, so the buffer position is never
     * moved.
     */
    private final ByteBuffer data;

    private final byte[][] charStrings;

    private final byte[][] globalSubrs;

    private final byte[][][] localSubrs;

    private final int[] fdSelect;

    private final int[] regionCounts;

    private final int[] defaultVsindex;

    private final List<Number> fontMatrix;

    Cff2(byte[] table) throws IOException {
        try {
            this.data = ByteBuffer.wrap(table);
            // The header is a version byte, a minor version byte, the header size at offset 2, and
            // the top dictionary length as a 16-bit value at offset 3.
            if ((table[0] & 0xff) != 2) {
                throw new IOException("The CFF2 table has version " + (table[0] & 0xff));
            }
            int headerSize = table[2] & 0xff;
            int topLength = data.getShort(3) & 0xffff;
            Map<Integer, List<Number>> top = dict(headerSize, headerSize + topLength);
            int at = headerSize + topLength;
            // The global subroutine index starts right after the top dictionary.
            this.globalSubrs = index(at);

            this.charStrings = index(offset(top, 17));
            if (charStrings.length < 1) {
                throw new IOException("The CFF2 table has no glyphs");
            }
            // The font matrix operands, or null if the top dictionary has no such entry.
            this.fontMatrix = top.get(12 << 8 | 7);
            this.regionCounts =
                    top.containsKey(24) ? regions(offset(top, 24)) : new int[0];
            // Each entry of this index is one font dictionary. Its position i is the value
            // fdSelect maps glyphs to.
            byte[][] fonts = index(offset(top, 12 << 8 | 36));
            this.localSubrs = new byte[fonts.length][][];
            this.defaultVsindex = new int[fonts.length];
            Map<Long, Integer> privates = new HashMap<>();
            Map<Integer, byte[][]> subrs = new HashMap<>();
            long privateBytes = 0;
            for (int i = 0; i < fonts.length; i++) {
                ByteBuffer f = ByteBuffer.wrap(fonts[i]);
                Map<Integer, List<Number>> fd = dict(f, 0, fonts[i].length);
                List<Number> priv = fd.get(18);
                if (priv == null || priv.size() < 2) {
                    this.localSubrs[i] = new byte[0][];
                    continue;
                }
                int size = priv.get(0).intValue();
                int start = priv.get(1).intValue();
                // Packs the private dictionary offset and size into one long key. Font dicts
                // naming the same pair reuse the first one's results.
                Integer same = privates.putIfAbsent((long) start << 32 | (size & 0xffffffffL), i);
                if (same != null) {
                    // Font dicts sharing one private dictionary share its subroutines.
                    this.localSubrs[i] = localSubrs[same];
                    this.defaultVsindex[i] = defaultVsindex[same];
                    continue;
                }

                // Sums each private dictionary's size, clipped to the table. If the total exceeds
                // the table length, the private dictionaries must overlap, and parsing stops.
                privateBytes +=
                        Math.max(0, Math.min(size, table.length - start));
                if (privateBytes > table.length) {
                    throw new IOException("The CFF2 private dictionaries overlap");
                }
                Map<Integer, List<Number>> p = dict(start, start + size);
                // The local subroutine offset is relative to the private dictionary. The subrs map
                // parses each absolute offset once.
                this.localSubrs[i] =
                        p.containsKey(19)
                                ? subrs.computeIfAbsent(
                                        start + p.get(19).get(0).intValue(), this::index)
                                : new byte[0][];
                this.defaultVsindex[i] = p.containsKey(22) ? p.get(22).get(0).intValue() : 0;
            }
            this.fdSelect = top.containsKey(12 << 8 | 37)
                    ? fdSelect(offset(top, 12 << 8 | 37), charStrings.length)
                    : new int[charStrings.length];
        } catch (RuntimeException e) {
            throw new IOException("The CFF2 table cannot be read: " + e.getMessage(), e);
        }
    }

    int count() {
        return charStrings.length;
    }

    List<Number> fontMatrix() {
        return fontMatrix;
    }

    byte[] charString(int gid) {
        return charStrings[gid];
    }

    byte[][] globalSubrs() {
        return globalSubrs;
    }

    byte[][] localSubrs(int gid) {
        // A glyph mapped to a font dict outside the array gets no local subroutines, not an
        // exception.
        int fd = fdSelect[gid];
        return fd >= 0 && fd < localSubrs.length ? localSubrs[fd] : new byte[0][];
    }

    GeneralPath path(int gid) throws IOException {
        int fd = fdSelect[gid];
        return Type2Outline.path(
                charStrings[gid],
                globalSubrs,
                localSubrs(gid),
                regionCounts,
                fd >= 0 && fd < defaultVsindex.length ? defaultVsindex[fd] : 0,
                null);
    }

    private int offset(Map<Integer, List<Number>> dict, int op) throws IOException {
        List<Number> v = dict.get(op);
        if (v == null || v.isEmpty()) {
            throw new IOException("The CFF2 top dictionary lacks operator " + op);
        }
        // Takes the last operand because the offset is the final value pushed before the operator.
        return v.get(v.size() - 1).intValue();
    }

    /**
     * Reads an INDEX with a 32-bit count, a one-byte offset size, count+1 offsets and then the
     * data. For example, at 0 with count 2 and offSize 1, the offsets start at 5 and base is
     * 5+3-1=7, so the first object begins at byte 8.
     */
    private byte[][] index(int at) {
        long count = data.getInt(at) & 0xffffffffL;
        if (count == 0) {
            return new byte[0][];
        }

        // A count larger than the table is rejected before arrays are sized from it.
        if (count > data.capacity()) {
            throw new IllegalArgumentException("index count " + count);
        }
        int offSize = data.get(at + 4) & 0xff;
        if (offSize < 1 || offSize > 4) {
            throw new IllegalArgumentException("index offset size " + offSize);
        }

        int offsets = at + 5;
        // Offsets are 1-based and relative to the byte before the object data.
        long base = offsets + (count + 1) * offSize - 1;

        if (base >= data.capacity()) {
            throw new IllegalArgumentException("index count " + count);
        }

        long start = readOffset(offsets, offSize);

        if (start != 1) {
            throw new IllegalArgumentException("index first offset " + start);
        }
        byte[][] out = new byte[(int) count][];
        for (int i = 0; i < count; i++) {
            long end = readOffset(offsets + (i + 1) * offSize, offSize);
            // Offsets must not decrease and must stay within the table, so each slice copy is
            // bounded.
            if (end < start || base + end > data.capacity()) {
                throw new IllegalArgumentException("index entry " + i);
            }
            out[i] = new byte[(int) (end - start)];
            data.get((int) (base + start), out[i]);
            start = end;
        }
        return out;
    }

    private long readOffset(int at, int size) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            v = (v << 8) | (data.get(at + i) & 0xff);
        }
        return v;
    }

    private Map<Integer, List<Number>> dict(int start, int end) {
        return dict(data, start, end);
    }

    // Two-byte operators are keyed as 12 << 8 | second byte.
    private static Map<Integer, List<Number>> dict(ByteBuffer b, int start, int end) {
        Map<Integer, List<Number>> out = new HashMap<>();
        List<Number> operands = new ArrayList<>();
        for (int at = start; at < end; ) {
            int b0 = b.get(at) & 0xff;
            if (b0 == 12) {
                out.put(12 << 8 | (b.get(at + 1) & 0xff), operands);
                operands = new ArrayList<>();
                at += 2;
            } else if (b0 == 23) {
                operands = new ArrayList<>();
                at++;
            } else if (b0 <= 24) {
                out.put(b0, operands);
                operands = new ArrayList<>();
                at++;
            } else if (b0 == 28) {
                operands.add((int) b.getShort(at + 1));
                at += 3;
            } else if (b0 == 29) {
                operands.add(b.getInt(at + 1));
                at += 5;
            } else if (b0 == 30) {
                StringBuilder s = new StringBuilder();
                at++;
                boolean done = false;
                while (!done && at < end) {
                    int v = b.get(at++) & 0xff;
                    for (int nibble : new int[] {v >> 4, v & 0xf}) {
                        switch (nibble) {
                            case 10 -> s.append('.');
                            case 11 -> s.append('E');
                            case 12 -> s.append("E-");
                            case 13 -> {}
                            case 14 -> s.append('-');
                            case 15 -> done = true;
                            default -> s.append((char) ('0' + nibble));
                        }
                        if (done) {
                            break;
                        }
                    }
                }
                double d;
                try {
                    d = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                    d = 0;
                }
                operands.add(d);
            } else if (b0 >= 32 && b0 <= 246) {
                // One-byte integers are biased by 139. For example, 139 gives 0, 32 gives -107 and
                // 246 gives 107.
                operands.add(b0 - 139);
                at++;
            } else if (b0 >= 247 && b0 <= 254) {
                operands.add(CffCodec.twoByteInt(b0, b.get(at + 1) & 0xff));
                at += 2;
            } else {
                at++;
            }
        }
        return out;
    }

    private int[] regions(int at) {
        // The variation store data begins two bytes past the offset. The item variation data count
        // sits at +6 and the 32-bit offsets start at +8. Each data block's region count is read
        // from 4 bytes into the block.
        int store = at + 2;
        int dataCount = data.getShort(store + 6) & 0xffff;
        int[] counts = new int[dataCount];
        for (int i = 0; i < dataCount; i++) {
            int item = store + data.getInt(store + 8 + 4 * i);
            counts[i] = data.getShort(item + 4) & 0xffff;
        }
        return counts;
    }

    /**
     * Maps each glyph to a font dict index. Format 0 stores one byte per glyph. Formats 3 and 4
     * store ranges, and every other format leaves all glyphs on font dict 0.
     */
    private int[] fdSelect(int at, int glyphs) {
        int[] out = new int[glyphs];
        int format = data.get(at) & 0xff;
        if (format == 0) {
            for (int g = 0; g < glyphs; g++) {
                out[g] = data.get(at + 1 + g) & 0xff;
            }
        } else if (format == 3 || format == 4) {
            boolean wide = format == 4;
            int ranges = wide ? data.getInt(at + 1) : data.getShort(at + 1) & 0xffff;
            int rec = wide ? 6 : 3;
            int first = at + (wide ? 5 : 3);
            for (int r = 0; r < ranges; r++) {
                int p = first + r * rec;
                int start = wide ? data.getInt(p) : data.getShort(p) & 0xffff;
                int fd = wide ? data.getShort(p + 4) & 0xffff : data.get(p + 2) & 0xff;
                // A range ends where the next record starts, so the last range reads the sentinel
                // that follows the records. For example, format 3 with ranges (0, fd 1) and (5, fd
                // 0) and a sentinel of 9 sets glyphs 0–4 to 1 and glyphs 5–8 to 0.
                int end = wide ? data.getInt(p + rec) : data.getShort(p + rec) & 0xffff;
                if (start < 0 || end <= start || end > glyphs) {
                    throw new IllegalArgumentException("FDSelect range " + r);
                }
                for (int g = start; g < end; g++) {
                    out[g] = fd;
                }
            }
        }
        return out;
    }
}
