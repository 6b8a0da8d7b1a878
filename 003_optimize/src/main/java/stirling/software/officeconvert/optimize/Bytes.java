/*
 * An OutputStream over a byte array that grows by doubling up to a cap just under 2 GB, with
 * accessors that expose the raw array and let callers rewind or truncate the written length.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Growable byte buffer with a hard size cap. */
final class Bytes extends OutputStream {
    private byte[] data;
    private int size;

    Bytes() {
        this(256);
    }

    Bytes(int hint) {
        data = new byte[Math.max(16, hint)];
    }

    private void room(int more) {
        // Computes the length as a long so size plus more cannot wrap; past the cap it throws
        // OutOfMemoryError instead of allocating.
        long needed = (long) size + more;
        if (needed > data.length) {
            if (needed > 2147483631L) {
                throw new OutOfMemoryError("A buffer would pass 2 GB");
            }
            data = Arrays.copyOf(data, (int) Math.min(2147483631L,
                    Math.max(needed, data.length * 2L)));
        }
    }

    @Override
    public void write(int b) {
        room(1);
        data[size++] = (byte) b;
    }

    @Override
    public void write(byte[] from, int offset, int len) {
        room(len);
        System.arraycopy(from, offset, data, size, len);
        size += len;
    }

    @Override
    public void write(byte[] from) {
        write(from, 0, from.length);
    }

    void ascii(String s) {
        write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    int size() {
        return size;
    }

    byte at(int i) {
        return data[i];
    }

    /**
     * Returns the internal array itself, not a copy; only the first size() bytes are meaningful.
     */
    byte[] array() {
        return data;
    }

    void reset() {
        size = 0;
    }

    /**
     * Sets the written length without clearing bytes; Content.minify uses it to rewind to an
     * earlier mark.
     */
    void size(int newSize) {
        size = newSize;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }

    void writeTo(OutputStream out) throws IOException {
        out.write(data, 0, size);
    }
}
