/*
 * Reads a bare single-font CFF program by hand into INDEX spans and DICT entries. It then either
 * gathers the StandardEncoding codes that chosen glyphs' accented-character commands draw on, or
 * builds a smaller copy in which unwanted charstrings become endchar. For the copy, only the Top
 * DICT INDEX, the CharStrings INDEX and, when present, the FDArray are re-encoded; the other bytes
 * are copied in order and every offset operand is moved to match. Both public methods turn any
 * read or check failure into null, and hollow accepts its result only after FontBox's CFFParser
 * reads it back the same way.
 */
package stirling.software.officeconvert.fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.fontbox.cff.CFFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * Works on a bare CFF program's bytes: lists the StandardEncoding codes its accented glyphs build
 * on, and hollows it by emptying the charstrings of every glyph not kept, leaving the glyph count,
 * charset and every other table as they were.
 */
public final class CffSubset {

    /**
     * One-byte DICT operators, numbered as the dict parser below numbers them.
     */
    private static final int CHARSET = 15, ENCODING = 16, CHARSTRINGS = 17, PRIVATE = 18, SUBRS = 19;
    /**
     * Escaped operators are packed as 12 << 8 | second byte, matching the dict parser: the bytes
     * 12 36 become 3108.
     */
    private static final int ROS = 12 << 8 | 30, FDARRAY = 12 << 8 | 36, FDSELECT = 12 << 8 | 37;
    /** A Type 2 charstring that draws nothing: endchar. */
    private static final byte[] EMPTY = {14};

    private CffSubset() {}

    /** An INDEX's items as [start, end) pairs into the data, and where the INDEX ends. */
    private record Index(int start, int[] starts, int[] ends, int end) {
        byte[] item(byte[] data, int i) {
            return java.util.Arrays.copyOfRange(data, starts[i], ends[i]);
        }

        byte[][] items(byte[] data) {
            byte[][] out = new byte[starts.length][];
            for (int i = 0; i < out.length; i++) {
                out[i] = item(data, i);
            }
            return out;
        }
    }

    /** One DICT entry: its operator, operand values and the raw bytes of each operand. */
    private record Entry(int op, int[] values, int[][] raw) {}

    /**
     * Reads the INDEX at byte at. Offsets count from 1 at the byte before the data, so base is one
     * less than the data start. With at 10, count 2, offSize 1 and offsets 1, 4, 6, the offsets
     * sit at bytes 13..15 and base is 15. The items are then [16, 19) and [19, 21), ending at 21.
     */
    private static Index index(byte[] data, int at) throws IOException {
        if (at < 0 || at + 2 > data.length) {
            throw new IOException("INDEX outside the data");
        }
        int count = (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
        // An empty INDEX is just its two count bytes, with no offSize byte and no offsets.
        if (count == 0) {
            return new Index(at, new int[0], new int[0], at + 2);
        }
        int offSize = at + 2 < data.length ? data[at + 2] & 0xFF : 0;
        // Long arithmetic keeps a large count from wrapping before the bounds check.
        if (offSize < 1 || offSize > 4 || at + 3L + (count + 1L) * offSize > data.length) {
            throw new IOException("bad INDEX");
        }
        int base = at + 3 + (count + 1) * offSize - 1;
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            long v = 0;
            for (int k = 0; k < offSize; k++) {
                v = v << 8 | (data[at + 3 + i * offSize + k] & 0xFF);
            }
            // Offsets must never decrease and must stay within the data, so every [start, end)
            // pair lies in bounds.
            if (base + v > data.length || (i > 0 && v < offsets[i - 1])) {
                throw new IOException("bad INDEX offset");
            }
            offsets[i] = (int) v;
        }
        int[] starts = new int[count];
        int[] ends = new int[count];
        for (int i = 0; i < count; i++) {
            starts[i] = base + offsets[i];
            ends[i] = base + offsets[i + 1];
        }
        return new Index(at, starts, ends, base + offsets[count]);
    }

    /**
     * Operands pile up until an operator byte 0..21 closes them into one Entry; byte 12 takes the
     * next byte as an escaped operator. Each operand's byte range is kept so dicts can copy it
     * unchanged.
     */
    private static List<Entry> dict(byte[] data, int start, int end) throws IOException {
        if (start < 0 || end > data.length || start > end) {
            throw new IOException("DICT outside the data");
        }
        List<Entry> entries = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        List<int[]> raw = new ArrayList<>();
        int[] pos = {start};
        while (pos[0] < end) {
            int b0 = data[pos[0]] & 0xFF;
            if (b0 <= 21) {
                int op = b0;
                pos[0]++;
                if (b0 == 12) {
                    if (pos[0] >= end) {
                        throw new IOException("cut escape operator");
                    }
                    op = 12 << 8 | (data[pos[0]++] & 0xFF);
                }
                entries.add(new Entry(
                        op,
                        values.stream().mapToInt(Integer::intValue).toArray(),
                        raw.toArray(new int[0][])));
                values.clear();
                raw.clear();
            } else {
                int from = pos[0];
                values.add(CffCodec.dictOperand(data, pos, end));
                if (pos[0] > end) {
                    throw new IOException("cut operand");
                }
                raw.add(new int[] {from, pos[0]});
            }
        }
        return entries;
    }

    /**
     * The first entry with the operator and at least one operand wins; entries without operands
     * are passed over.
     */
    private static Entry find(List<Entry> entries, int op) {
        for (Entry e : entries) {
            if (e.op == op && e.values.length > 0) {
                return e;
            }
        }
        return null;
    }

    /** The parts of a single-font CFF program this class reads. */
    private record Font(Index top, List<Entry> topDict, Index globals, Index charStrings, byte[][] local) {}

    private static Font font(byte[] data) throws IOException {
        if (data.length < 4 || (data[0] & 0xFF) != 1) {
            throw new IOException("not a CFF program");
        }
        // Byte 2 is the header size, where the Name INDEX starts; the Top DICT, String and Global
        // Subr INDEXes then follow back to back.
        Index names = index(data, data[2] & 0xFF);
        Index top = index(data, names.end);
        if (names.starts.length != 1 || top.starts.length != 1) {
            throw new IOException("not a single-font CFF program");
        }
        List<Entry> topDict = dict(data, top.starts[0], top.ends[0]);
        Index strings = index(data, top.end);
        Index globals = index(data, strings.end);
        Entry cs = find(topDict, CHARSTRINGS);
        if (cs == null) {
            throw new IOException("no CharStrings");
        }
        Index charStrings = index(data, cs.values[0]);
        byte[][] local = new byte[0][];
        Entry priv = find(topDict, PRIVATE);
        if (priv != null && priv.values.length == 2) {
            // Private takes the size and then the offset; the local Subrs offset counts from the
            // Private DICT's start.
            List<Entry> privDict = dict(data, priv.values[1], priv.values[1] + priv.values[0]);
            Entry subrs = find(privDict, SUBRS);
            if (subrs != null) {
                local = index(data, priv.values[1] + subrs.values[0]).items(data);
            }
        }
        return new Font(top, topDict, globals, charStrings, local);
    }

    /**
     * The base and accent codes, in StandardEncoding, that the given glyphs' accented-character
     * commands draw through; null when the program cannot be read or is CID-keyed.
     */
    public static int[] seacComponents(byte[] data, Collection<Integer> gids) {
        try {
            Font font = font(data);
            // An ROS operator marks a CID-keyed program.
            if (find(font.topDict, ROS) != null) {
                return null;
            }
            byte[][] global = font.globals.items(data);
            var codes = new LinkedHashSet<Integer>();
            for (int gid : gids) {
                // Glyph IDs outside the CharStrings INDEX are skipped.
                if (gid < 0 || gid >= font.charStrings.starts.length) {
                    continue;
                }
                // The set keeps first-seen order and drops repeated codes.
                var result = CharStringExpansion.type2(font.charStrings.item(data, gid), global, font.local);
                for (int code : result.components()) {
                    codes.add(code);
                }
            }
            return codes.stream().mapToInt(Integer::intValue).toArray();
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** A span of the original program replaced by new bytes of a size fixed in advance. */
    private record Region(int start, int end, int size) {}

    /**
     * The program with every glyph outside gids (glyph 0 always kept) reduced to a bare endchar,
     * or null when it cannot be read, nothing would shrink, or the result does not read back with
     * the same glyph count.
     */
    public static byte[] hollow(byte[] data, Collection<Integer> gids) {
        try {
            Font font = font(data);
            Index cs = font.charStrings;
            int count = cs.starts.length;
            List<byte[]> glyphs = new ArrayList<>(count);
            boolean changed = false;
            for (int gid = 0; gid < count; gid++) {
                // Glyph 0 stays, and so does any charstring of one byte or none, since the
                // one-byte endchar would not shrink it.
                boolean keep = gid == 0 || gids.contains(gid) || cs.ends[gid] - cs.starts[gid] <= 1;
                glyphs.add(keep ? cs.item(data, gid) : EMPTY);
                changed |= !keep;
            }
            if (!changed) {
                return null;
            }
            byte[] newCs = CffCodec.index(glyphs);
            // The FDArray of a CID-keyed program holds Private offsets too, so it is rewritten as
            // well.
            Entry fdArray = find(font.topDict, FDARRAY);
            Index fds = fdArray == null ? null : index(data, fdArray.values[0]);
            List<List<Entry>> fdDicts = new ArrayList<>();
            if (fds != null) {
                for (int i = 0; i < fds.starts.length; i++) {
                    fdDicts.add(dict(data, fds.starts[i], fds.ends[i]));
                }
            }
            List<Region> regions = new ArrayList<>();
            // Sizes are worked out with every offset mapped to 0. Offsets are always written as
            // five-byte integers, so a DICT's length does not depend on where they point, which
            // breaks the loop between new offsets and new sizes.
            regions.add(new Region(font.top.start, font.top.end, index(dicts(data, List.of(font.topDict), o -> 0)).length));
            regions.add(new Region(cs.start, cs.end, newCs.length));
            if (fds != null) {
                regions.add(new Region(fds.start, fds.end, index(dicts(data, fdDicts, o -> 0)).length));
            }
            // Regions are spliced in start order; overlapping ones cannot both be replaced.
            regions.sort((a, b) -> Integer.compare(a.start, b.start));
            for (int i = 1; i < regions.size(); i++) {
                if (regions.get(i).start < regions.get(i - 1).end) {
                    return null;
                }
            }
            // Maps an old offset to its new place by adding the size change of each region ending
            // at or before it. With CharStrings at [100, 500) rewritten to 120 bytes, offset 600
            // becomes 220. An offset at a region's start stays where it is, and one strictly
            // inside a region throws, which hollow turns into null.
            java.util.function.IntUnaryOperator moved = o -> {
                int shift = 0;
                for (Region r : regions) {
                    if (o >= r.end) {
                        shift += r.size - (r.end - r.start);
                    } else if (o > r.start) {
                        throw new IllegalStateException("offset inside a rewritten region");
                    }
                }
                return o + shift;
            };
            // Subrs are found relative to their Private DICT, so no rewritten region may sit
            // between the two.
            List<List<Entry>> privates = new ArrayList<>(fdDicts);
            privates.add(font.topDict);
            for (List<Entry> owner : privates) {
                Entry priv = find(owner, PRIVATE);
                if (priv == null || priv.values.length != 2) {
                    continue;
                }
                // The two moved positions differ by the stored Subrs operand only when every
                // region's size change falls on both of them or on neither.
                Entry subrs = find(dict(data, priv.values[1], priv.values[1] + priv.values[0]), SUBRS);
                if (subrs != null
                        && moved.applyAsInt(priv.values[1] + subrs.values[0]) - moved.applyAsInt(priv.values[1])
                                != subrs.values[0]) {
                    return null;
                }
            }
            // Untouched bytes are copied between regions, and each region's replacement is picked
            // by which table started there.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            int at = 0;
            for (Region r : regions) {
                out.write(data, at, r.start - at);
                if (r.start == font.top.start) {
                    // Re-encoded with the real mapping; the length matches the size reserved above
                    // because the five-byte offsets keep it fixed.
                    out.writeBytes(index(dicts(data, List.of(font.topDict), moved)));
                } else if (r.start == cs.start) {
                    out.writeBytes(newCs);
                } else {
                    out.writeBytes(index(dicts(data, fdDicts, moved)));
                }
                at = r.end;
            }
            out.write(data, at, data.length - at);
            byte[] hollowed = out.toByteArray();
            // A result no smaller than the input is not returned.
            if (hollowed.length >= data.length) {
                return null;
            }
            // The result has to read back with the same glyphs, charset and kept charstrings.
            var before = new CFFParser().parse(new RandomAccessReadBuffer(data)).get(0);
            var read = new CFFParser().parse(new RandomAccessReadBuffer(hollowed));
            // The parsed copy must still hold one font with the same number of charstrings.
            if (read.size() != 1 || read.get(0).getNumCharStrings() != count) {
                return null;
            }
            var after = read.get(0);
            boolean cid = before.getCharset().isCIDFont();
            for (int gid = 0; gid < count; gid++) {
                // Only kept glyphs are compared, and the test is by identity: kept items are fresh
                // copies, never the EMPTY array. Each kept glyph must keep its bytes and its SID,
                // or its CID in a CID-keyed program.
                if (glyphs.get(gid) != EMPTY
                        && (!java.util.Arrays.equals(
                                        before.getCharStringBytes().get(gid), after.getCharStringBytes().get(gid))
                                || (cid
                                        ? before.getCharset().getCIDForGID(gid) != after.getCharset().getCIDForGID(gid)
                                        : before.getCharset().getSIDForGID(gid) != after.getCharset().getSIDForGID(gid)))) {
                    return null;
                }
            }
            return hollowed;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private static byte[] index(List<byte[]> items) {
        return CffCodec.index(items);
    }

    /**
     * The DICTs re-encoded, copying operands as they were except the offsets, which are written
     * as five-byte integers moved by the given mapping.
     */
    private static List<byte[]> dicts(
            byte[] data, List<List<Entry>> dicts, java.util.function.IntUnaryOperator moved) {
        // Operands are written before their operator, as DICTs store them.
        List<byte[]> out = new ArrayList<>();
        for (List<Entry> entries : dicts) {
            ByteArrayOutputStream dict = new ByteArrayOutputStream();
            for (Entry e : entries) {
                for (int i = 0; i < e.values.length; i++) {
                    // Charset values 0..2 and Encoding values 0..1 name predefined tables rather
                    // than offsets, so those are left alone. Private's offset is its second
                    // operand, after the size.
                    boolean offset =
                            (e.op == CHARSET && e.values[0] > 2)
                                    || (e.op == ENCODING && e.values[0] > 1)
                                    || e.op == CHARSTRINGS
                                    || e.op == FDARRAY
                                    || e.op == FDSELECT
                                    || (e.op == PRIVATE && i == 1);
                    // Only the last operand of an offset operator is rewritten; all other operands
                    // keep their raw bytes.
                    if (offset && i == e.values.length - 1) {
                        dict.writeBytes(CffCodec.int5(moved.applyAsInt(e.values[i])));
                    } else {
                        dict.write(data, e.raw[i][0], e.raw[i][1] - e.raw[i][0]);
                    }
                }
                // Packed escaped operators go out as 12 and then their low byte, so 3108 writes 12
                // 36.
                if (e.op > 0xFF) {
                    dict.write(12);
                }
                dict.write(e.op & 0xFF);
            }
            out.add(dict.toByteArray());
        }
        return out;
    }
}
