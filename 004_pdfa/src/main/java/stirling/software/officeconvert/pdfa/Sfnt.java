/*
 * Builds one TrueType file image from a map of tag to table bytes. The map is re-sorted by tag,
 * and one buffer is sized for the 12-byte header, a 16-byte directory entry per table and every
 * table padded to 4 bytes. The directory and table bodies are then filled in one pass, and the
 * 'head' checksum adjustment is patched last, over the finished image.
 */
package stirling.software.officeconvert.pdfa;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/** Assembles a TrueType font file from its tables. */
final class Sfnt {

    private Sfnt() {}

    /**
     * The font file holding the tables, sorted by tag, each 4-byte aligned, with checksums and the
     * 'head' checksum adjustment set.
     */
    static byte[] write(Map<String, byte[]> tables) {
        TreeMap<String, byte[]> sorted = new TreeMap<>(tables);
        int count = sorted.size();
        int size = 12 + 16 * count;
        for (byte[] t : sorted.values()) {
            size += (t.length + 3) & ~3;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(0x00010000);
        b.putShort((short) count);
        // pow is the largest power of two not above the table count; for 5 tables it is 4, giving
        // searchRange 64, entrySelector 2 and rangeShift 16.
        int pow = Integer.highestOneBit(Math.max(1, count));
        b.putShort((short) (pow * 16));
        b.putShort((short) Integer.numberOfTrailingZeros(pow));
        b.putShort((short) (count * 16 - pow * 16));
        int offset = 12 + 16 * count;
        int headOffset = -1;
        int dir = 12;
        for (Map.Entry<String, byte[]> e : sorted.entrySet()) {
            byte[] data = e.getValue();
            // head is cloned and its adjustment field zeroed first, because the table and file
            // sums must be taken with that field at zero.
            if ("head".equals(e.getKey()) && data.length >= 12) {
                data = data.clone();
                ByteBuffer.wrap(data).putInt(8, 0);
                headOffset = offset;
            }
            byte[] tag = (e.getKey() + "    ").substring(0, 4).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            b.put(dir, tag);
            b.putInt(dir + 4, checksum(data, 0, data.length));
            b.putInt(dir + 8, offset);
            b.putInt(dir + 12, data.length);
            b.put(offset, data);
            offset += (data.length + 3) & ~3;
            dir += 16;
        }
        byte[] out = b.array();
        if (headOffset >= 0) {
            ByteBuffer.wrap(out).putInt(headOffset + 8, 0xB1B0AFBA - checksum(out, 0, out.length));
        }
        return out;
    }

    /**
     * Sums big-endian 32-bit words with int wrap-around, zero-padding a short last word; the bytes
     * 01 02 03 sum to 0x01020300.
     */
    private static int checksum(byte[] data, int from, int length) {
        int sum = 0;
        for (int i = 0; i < length; i += 4) {
            int v = 0;
            for (int k = 0; k < 4; k++) {
                int at = from + i + k;
                v = (v << 8) | (at < from + length ? data[at] & 0xFF : 0);
            }
            sum += v;
        }
        return sum;
    }
}
