/*
 * Packs bit fields least-significant-bit first into a byte array that doubles when full, and
 * toByteArray returns a copy trimmed to the bytes written.
 */
package stirling.software.officeconvert.optimize;

import java.util.Arrays;

/** Writes bits LSB-first into a growable byte buffer. */
final class BitWriter {
    private byte[] buf;
    private int size;
    private long acc;
    private int count;

    BitWriter(int hint) {
        buf = new byte[hint];
    }

    void bits(int value, int n) {
        // Keeps only the low n bits of value and places them above the count bits already pending.
        acc |= (long) (value & ((1 << n) - 1)) << count;
        count += n;
        while (count >= 8) {
            put((int) acc);
            acc >>>= 8;
            count -= 8;
        }
    }

    void huffman(int code, int len) {
        // Huffman codes are stored most-significant-bit first, so the code is reversed: code 6
        // (110) with len 3 becomes 3 (011).
        bits(Integer.reverse(code) >>> (32 - len), len);
    }

    void align() {
        if (count > 0) {
            put((int) acc);
            acc = 0;
            count = 0;
        }
    }

    void writeByte(int value) {
        put(value);
    }

    void writeBytes(byte[] src, int from, int len) {
        if (size + len > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(size + len, buf.length * 2));
        }
        System.arraycopy(src, from, buf, size, len);
        size += len;
    }

    private void put(int b) {
        if (size == buf.length) {
            buf = Arrays.copyOf(buf, buf.length * 2);
        }
        buf[size++] = (byte) b;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(buf, size);
    }
}
