/*
 * Rewrites raw CFF bytes so the FontBox parser accepts them, through two independent repairs that
 * each return a new array, or null when they do not apply. header() drops zero padding after a
 * four-byte header and pulls each offset operand in the top dicts and FDArray font dicts back by
 * the removed length. realNumbers() walks the top dicts, their Private dicts and the FDArray font
 * dicts with theirs, blanking real-number operands that Java cannot parse. Both use the shared
 * INDEX and dict decoders below, and a RuntimeException during either walk, such as a read past
 * the end, yields null.
 */
package stirling.software.officeconvert.pdfa;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import stirling.software.officeconvert.fonts.CffCodec;

// Repairs CFF programs whose header size or real-number dictionary entries the parser rejects
final class CffRepair {

    private CffRepair() {}

    // A header longer than four bytes and padded with zeros is cut to four bytes, and the offsets in the top and font dicts are shifted back by the removed length
    static byte[] header(byte[] cff) {
        try {
            int size = cff[2] & 0xFF;
            // Only major version 1 qualifies, with a header longer than four bytes but shorter
            // than the data.
            if (cff[0] != 1 || size <= 4 || size >= cff.length) {
                return null;
            }
            for (int i = 4; i < size; i++) {
                if (cff[i] != 0) {
                    return null;
                }
            }
            // e.g. a header size of 8 gives a shift of 4: the first four bytes are kept with the
            // size byte set to 4, and the rest follows from byte 8.
            int shift = size - 4;
            byte[] out = new byte[cff.length - shift];
            System.arraycopy(cff, 0, out, 0, 4);
            out[2] = 4;
            System.arraycopy(cff, size, out, 4, cff.length - size);
            ByteBuffer b = ByteBuffer.wrap(out);
            // Skipping the Name INDEX at offset 4 reaches the Top DICT INDEX.
            int at = skipIndex(b, 4);
            int[] top = index(b, at);
            for (int i = 0; i + 1 < top.length; i++) {
                if (!shiftOffsets(b, top[i], top[i + 1], shift, true)) {
                    return null;
                }
                // CID-keyed fonts keep further private dict offsets in the font dicts of the FDArray
                int[] fdArray = operands(b, top[i], top[i + 1], 3108);
                if (fdArray != null && fdArray.length == 1) {
                    int[] fds = index(b, fdArray[0]);
                    for (int k = 0; k + 1 < fds.length; k++) {
                        if (!shiftOffsets(b, fds[k], fds[k + 1], shift, false)) {
                            return null;
                        }
                    }
                }
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Walks one dict, remembering each operand's position and integer value. At each offset
     * operator it rewrites the last operand before it, minus the shift: 18 (Private, whose last
     * operand is the offset) in every dict, and also 15, 16, 17, 12 36 and 12 37 (charset,
     * Encoding, CharStrings, FDArray, FDSelect) in top dicts. Returns false when a value cannot be
     * written back in its existing form.
     */
    private static boolean shiftOffsets(ByteBuffer b, int start, int end, int shift, boolean top) {
        int at = start;
        List<int[]> operands = new ArrayList<>();
        while (at < end) {
            int b0 = b.get(at) & 0xFF;
            // Bytes 0 to 21 are operators; 12 starts a two-byte escape, coded here as 0xC00 plus
            // the second byte, so 12 36 becomes 3108.
            if (b0 <= 21) {
                int key = b0 == 12 ? (0xC00 | (b.get(at + 1) & 0xFF)) : b0;
                boolean offset = key == 18 || (top && (key == 15 || key == 16 || key == 17 || key == 3108 || key == 3109));
                if (offset && !operands.isEmpty()) {
                    int[] last = operands.get(operands.size() - 1);
                    // charset and encoding values 0..2 name predefined tables, not offsets
                    if ((key != 15 && key != 16 || last[1] > 2) && !rewrite(b, last[0], last[1] - shift)) {
                        return false;
                    }
                }
                operands.clear();
                at += b0 == 12 ? 2 : 1;
                continue;
            }
            if (b0 == 28) {
                operands.add(new int[]{at, b.getShort(at + 1)});
                at += 3;
                continue;
            }
            if (b0 == 29) {
                operands.add(new int[]{at, b.getInt(at + 1)});
                at += 5;
                continue;
            }
            if (b0 == 30) {
                at = realEnd(b, at, end);
                // A real is recorded with no position, so rewrite refuses it as an offset.
                operands.add(new int[]{-1, 0});
                continue;
            }
            if (b0 >= 32 && b0 <= 246) {
                operands.add(new int[]{at, b0 - 139});
                at++;
                continue;
            }
            if (b0 >= 247 && b0 <= 254) {
                operands.add(new int[]{at, CffCodec.twoByteInt(b0, b.get(at + 1) & 0xFF)});
                at += 2;
                continue;
            }
            // Bytes outside the operand and operator ranges are stepped over one at a time.
            at++;
        }
        return true;
    }

    /**
     * Writes the value back in the operand's existing byte form, so the dict length and all later
     * positions stay unchanged; it fails for negative values, for reals and for values too large
     * for that form.
     */
    private static boolean rewrite(ByteBuffer b, int at, int value) {
        if (at < 0 || value < 0) {
            return false;
        }
        int b0 = b.get(at) & 0xFF;
        if (b0 == 29) {
            b.putInt(at + 1, value);
            return true;
        }
        if (b0 == 28) {
            if (value > Short.MAX_VALUE) {
                return false;
            }
            b.putShort(at + 1, (short) value);
            return true;
        }
        if (b0 >= 32 && b0 <= 246) {
            if (value > 107) {
                return false;
            }
            b.put(at, (byte) (value + 139));
            return true;
        }
        if (b0 >= 247 && b0 <= 250) {
            if (value < 108 || value > 1131) {
                return false;
            }
            // e.g. 500 gives v = 392, stored as 248 and 136, which decodes as (248 - 247) * 256 +
            // 136 + 108 = 500.
            int v = value - 108;
            b.put(at, (byte) (247 + v / 256));
            b.put(at + 1, (byte) (v % 256));
            return true;
        }
        return false;
    }

    static byte[] realNumbers(byte[] cff) {
        byte[] out;
        boolean changed;
        try {
            // The work is done on a copy, so the input bytes stay untouched.
            out = cff.clone();
            ByteBuffer b = ByteBuffer.wrap(out);
            // The header size byte gives the start of the Name INDEX.
            int at = out[2] & 0xFF;
            at = skipIndex(b, at);
            int[] top = index(b, at);
            changed = false;
            for (int i = 0; i + 1 < top.length; i++) {
                changed |= dict(b, top[i], top[i + 1]);
                int[] priv = operands(b, top[i], top[i + 1], 18);
                if (priv != null && priv.length == 2) {
                    // Private's operands are size then offset, so the private dict spans offset to
                    // offset plus size.
                    changed |= dict(b, priv[1], priv[1] + priv[0]);
                }
                // CID-keyed private dicts live in a FDArray indexed by the FDArray operator
                int[] fdArray = operands(b, top[i], top[i + 1], 3108);
                if (fdArray != null && fdArray.length == 1) {
                    int[] fds = index(b, fdArray[0]);
                    for (int k = 0; k + 1 < fds.length; k++) {
                        changed |= dict(b, fds[k], fds[k + 1]);
                        int[] p = operands(b, fds[k], fds[k + 1], 18);
                        if (p != null && p.length == 2) {
                            changed |= dict(b, p[1], p[1] + p[0]);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Null means no real needed repair.
        return changed ? out : null;
    }

    private static int skipIndex(ByteBuffer b, int at) {
        int[] entries = index(b, at);
        // An empty INDEX is just its two-byte count; otherwise the last offset marks its end.
        return entries.length == 0 ? at + 2 : entries[entries.length - 1];
    }

    /**
     * Returns the absolute positions of the count + 1 offsets, or an empty array for a count of 0.
     */
    private static int[] index(ByteBuffer b, int at) {
        int count = b.getShort(at) & 0xFFFF;
        if (count == 0) {
            return new int[0];
        }
        int offSize = b.get(at + 2) & 0xFF;
        // Offsets count from 1 at the byte before the data, e.g. at 4 with count 1 and offSize 1
        // the data starts at 9 and base is 8, so offset 1 maps to 9.
        int base = at + 3 + (count + 1) * offSize - 1;
        int[] out = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            int v = 0;
            for (int k = 0; k < offSize; k++) {
                v = (v << 8) | (b.get(at + 3 + i * offSize + k) & 0xFF);
            }
            out[i] = base + v;
        }
        return out;
    }

    /**
     * Returns the integer operands that precede the first occurrence of operator op in the range,
     * with reals counted as 0, or null when op does not occur.
     */
    private static int[] operands(ByteBuffer b, int start, int end, int op) {
        List<Integer> stack = new ArrayList<>();
        int at = start;
        while (at < end) {
            int b0 = b.get(at) & 0xFF;
            if (b0 <= 21) {
                int key = b0 == 12 ? (0xC00 | (b.get(at + 1) & 0xFF)) : b0;
                if (key == op) {
                    return stack.stream().mapToInt(Integer::intValue).toArray();
                }
                stack.clear();
                at += b0 == 12 ? 2 : 1;
                continue;
            }
            if (b0 == 28) {
                stack.add((int) b.getShort(at + 1));
                at += 3;
                continue;
            }
            if (b0 == 29) {
                stack.add(b.getInt(at + 1));
                at += 5;
                continue;
            }
            if (b0 == 30) {
                at = realEnd(b, at, end);
                stack.add(0);
                continue;
            }
            if (b0 >= 32 && b0 <= 246) {
                stack.add(b0 - 139);
                at++;
                continue;
            }
            if (b0 >= 247 && b0 <= 254) {
                stack.add(CffCodec.twoByteInt(b0, b.get(at + 1) & 0xFF));
                at += 2;
                continue;
            }
            at++;
        }
        return null;
    }

    /**
     * Returns the position just after the byte holding the first 0xF nibble, or end if there is
     * none.
     */
    private static int realEnd(ByteBuffer b, int at, int end) {
        int p = at + 1;
        while (p < end) {
            int v = b.get(p++) & 0xFF;
            if ((v & 0xF) == 15 || (v >> 4) == 15) {
                break;
            }
        }
        return p;
    }

    /**
     * Scans a dict range, blanks each real that fails to parse, and reports whether any byte
     * changed.
     */
    private static boolean dict(ByteBuffer b, int start, int end) {
        boolean changed = false;
        int at = start;
        while (at < end) {
            int b0 = b.get(at) & 0xFF;
            if (b0 == 30) {
                int stop = realEnd(b, at, end);
                if (!valid(b, at + 1, stop)) {
                    // an invalid real is overwritten in place with zeros ending in the end nibble, keeping its length
                    for (int p = at + 1; p < stop; p++) {
                        // e.g. the bytes 1D 5F read as "1?" and become 00 0F, which reads as 0.
                        b.put(p, (byte) (p == stop - 1 ? 0xF : 0x00));
                    }
                    if (stop - 1 == at + 1) {
                        b.put(at + 1, (byte) 0xF);
                    }
                    changed = true;
                }
                at = stop;
                continue;
            }
            // skip operands so the scanner cannot land on a real inside them
            if (b0 == 12) {
                at += 2;
                continue;
            }
            if (b0 == 28) {
                at += 3;
                continue;
            }
            if (b0 == 29) {
                at += 5;
                continue;
            }
            if (b0 >= 247 && b0 <= 254) {
                at += 2;
                continue;
            }
            at++;
        }
        return changed;
    }

    /**
     * Turns the nibbles into text up to the first end nibble, writing reserved nibble 13 as '?' so
     * it cannot parse, then lets Double.parseDouble decide.
     */
    private static boolean valid(ByteBuffer b, int start, int stop) {
        StringBuilder s = new StringBuilder();
        for (int p = start; p < stop; p++) {
            int v = b.get(p) & 0xFF;
            for (int nibble : new int[]{v >> 4, v & 0xF}) {
                switch (nibble) {
                    case 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 -> s.append((char) ('0' + nibble));
                    case 10 -> s.append('.');
                    case 11 -> s.append('E');
                    case 12 -> s.append("E-");
                    case 13 -> s.append('?');
                    case 14 -> s.append('-');
                    case 15 -> {
                        return parses(s.toString());
                    }
                }
            }
        }
        return parses(s.toString());
    }

    private static boolean parses(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
