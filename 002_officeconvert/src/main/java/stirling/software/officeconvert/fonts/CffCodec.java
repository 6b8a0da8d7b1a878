package stirling.software.officeconvert.fonts;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Number and INDEX encodings shared by the CFF readers and writers (CFF spec, Type 2 charstrings). */
public final class CffCodec {

    private CffCodec() {}

    /** An INDEX: count, offset size, offsets from 1, then the data; an empty one is two zero bytes. */
    public static byte[] index(List<byte[]> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = items.size();
        out.write(count >> 8);
        out.write(count);
        if (count == 0) {
            return out.toByteArray();
        }
        long last = 1;
        for (byte[] item : items) {
            last += item.length;
        }
        int offSize = last <= 0xFF ? 1 : last <= 0xFFFF ? 2 : last <= 0xFFFFFF ? 3 : 4;
        out.write(offSize);
        long offset = 1;
        writeOffset(out, offset, offSize);
        for (byte[] item : items) {
            offset += item.length;
            writeOffset(out, offset, offSize);
        }
        for (byte[] item : items) {
            out.writeBytes(item);
        }
        return out.toByteArray();
    }

    private static void writeOffset(ByteArrayOutputStream out, long offset, int size) {
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) (offset >> (8 * i)));
        }
    }

    public static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** The five-byte DICT integer: 29 and four bytes, big-endian. */
    public static byte[] int5(int v) {
        return new byte[] {29, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * The shortest integer form both DICTs and charstrings read: one byte up to 107 in magnitude,
     * two up to 1131, otherwise 28 and a 16-bit value.
     */
    public static void writeShortInt(ByteArrayOutputStream out, int v) {
        if (v >= -107 && v <= 107) {
            out.write(v + 139);
        } else if (v >= 108 && v <= 1131) {
            int w = v - 108;
            out.write((w >> 8) + 247);
            out.write(w);
        } else if (v >= -1131 && v <= -108) {
            int w = -v - 108;
            out.write((w >> 8) + 251);
            out.write(w);
        } else {
            out.write(28);
            out.write(v >> 8);
            out.write(v);
        }
    }

    /** A charstring 16.16 fixed number: 255 and four bytes. */
    public static void writeFixed(ByteArrayOutputStream out, int fixed) {
        out.write(255);
        out.write(fixed >> 24);
        out.write(fixed >> 16);
        out.write(fixed >> 8);
        out.write(fixed);
    }

    /** The value of a two-byte operand with lead byte 247 to 254. */
    public static int twoByteInt(int b0, int b1) {
        return b0 <= 250 ? (b0 - 247) * 256 + b1 + 108 : -(b0 - 251) * 256 - b1 - 108;
    }

    /** The bias added to a subroutine number, by the number of subroutines. */
    public static int subrBias(int count) {
        return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
    }

    /**
     * Reads one DICT operand at pos[0] (before end) and moves pos[0] past it; a real number is
     * returned truncated to an int, a reserved byte as 0.
     */
    public static int dictOperand(byte[] data, int[] pos, int end) {
        int at = pos[0];
        int b0 = data[at] & 0xFF;
        if (b0 >= 32 && b0 <= 246) {
            pos[0] = at + 1;
            return b0 - 139;
        }
        if (b0 >= 247 && b0 <= 254) {
            pos[0] = at + 2;
            return twoByteInt(b0, data[at + 1] & 0xFF);
        }
        if (b0 == 28) {
            pos[0] = at + 3;
            return (short) (((data[at + 1] & 0xFF) << 8) | (data[at + 2] & 0xFF));
        }
        if (b0 == 29) {
            pos[0] = at + 5;
            return ((data[at + 1] & 0xFF) << 24) | ((data[at + 2] & 0xFF) << 16)
                    | ((data[at + 3] & 0xFF) << 8) | (data[at + 4] & 0xFF);
        }
        if (b0 == 30) {
            StringBuilder s = new StringBuilder();
            int i = at + 1;
            boolean done = false;
            while (i < end && !done) {
                int b = data[i++] & 0xFF;
                for (int nibble : new int[] {b >> 4, b & 0xF}) {
                    if (nibble <= 9) {
                        s.append((char) ('0' + nibble));
                    } else if (nibble == 0xA) {
                        s.append('.');
                    } else if (nibble == 0xB) {
                        s.append('E');
                    } else if (nibble == 0xC) {
                        s.append("E-");
                    } else if (nibble == 0xE) {
                        s.append('-');
                    } else if (nibble == 0xF) {
                        done = true;
                        break;
                    }
                }
            }
            pos[0] = i;
            try {
                return (int) Double.parseDouble(s.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        pos[0] = at + 1;
        return 0;
    }
}
