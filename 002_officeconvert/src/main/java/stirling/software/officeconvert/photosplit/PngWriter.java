/*
 * Encodes a Picture as a PNG stream: the signature, an IHDR header, the pixel rows and a closing
 * IEND chunk. Each row gets the Sub filter and is sent through a Deflater set to fastest,
 * Huffman-only compression. The compressed bytes go into the inner Chunks stream, which cuts them
 * into IDAT chunks of at most CHUNK bytes. Every chunk, header ones included, is framed by the
 * shared chunk method. Both the image and the deflater must be finished before IEND is written.
 */
package stirling.software.officeconvert.photosplit;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Minimal PNG encoder: 8-bit grayscale or RGB rows with the Sub filter, deflated at the fastest
 * level with the Huffman-only strategy and written as IDAT chunks of bounded size.
 */
final class PngWriter {

    /**
     * The fixed eight-byte signature that opens every PNG stream.
     */
    private static final byte[] SIGNATURE = {
        (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A
    };

    /**
     * Serves as both the deflater's buffer size and the largest IDAT body that Chunks will write.
     */
    private static final int CHUNK = 64 * 1024;

    /**
     * PNG filter type byte placed at the start of each row; Sub stores each byte as its difference
     * from the same channel one pixel to the left.
     */
    private static final int SUB = 1;

    private PngWriter() {}

    static void write(BufferedImage image, OutputStream to) throws IOException {
        write(Source.of(image), to);
    }

    static void write(Picture picture, OutputStream to) throws IOException {
        final int width = picture.width();
        final int height = picture.height();
        final boolean gray = picture.gray();
        final int channels = gray ? 1 : 3;
        DataOutputStream out = new DataOutputStream(to);
        out.write(SIGNATURE);
        byte[] header = new byte[13];
        int[] dims = {width, height};
        for (int k = 0; k < 2; k++) {
            header[4 * k] = (byte) (dims[k] >>> 24);
            header[4 * k + 1] = (byte) (dims[k] >>> 16);
            header[4 * k + 2] = (byte) (dims[k] >>> 8);
            header[4 * k + 3] = (byte) dims[k];
        }
        header[8] = 8; // bit depth
        // Bytes 10 to 12 (compression, filter, interlace) stay zero, which selects deflate,
        // standard filtering and no interlacing.
        header[9] = (byte) (gray ? 0 : 2); // colour type: grayscale / RGB
        chunk(out, "IHDR", header, header.length);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setStrategy(Deflater.HUFFMAN_ONLY);
        try (DeflaterOutputStream z = new DeflaterOutputStream(new Chunks(out), deflater, CHUNK)) {
            byte[] row = new byte[1 + width * channels];
            row[0] = SUB;
            for (int y = 0; y < height; y++) {
                PhotoSplitter.checkpoint();
                // Starting at 0 makes the first pixel of each row store its own value, as Sub
                // requires.
                int previous = 0;
                for (int x = 0; x < width; x++) {
                    int p = picture.rgb(x, y);
                    if (gray) {
                        int v = p & 0xFF;
                        // The byte cast keeps the difference mod 256; for gray levels 10, 250, 5
                        // this writes 10, 240, 11, and a decoder recovers 5 as 250 + 11 − 256.
                        row[1 + x] = (byte) (v - (previous & 0xFF));
                        previous = v;
                    } else {
                        int i = 1 + 3 * x;
                        // Only the low 8 bits survive each cast, so any bits above a channel's
                        // byte in p cancel out of the difference.
                        row[i] = (byte) ((p >> 16) - (previous >> 16));
                        row[i + 1] = (byte) ((p >> 8) - (previous >> 8));
                        row[i + 2] = (byte) (p - previous);
                        previous = p;
                    }
                }
                z.write(row);
            }
        } finally {
            // Runs after the try-with-resources has closed z, which finishes the deflate stream
            // and makes Chunks emit its last IDAT; the explicit end releases the deflater's native
            // memory.
            deflater.end();
        }
        chunk(out, "IEND", new byte[0], 0);
        out.flush();
    }

    /**
     * Writes one chunk as length, ASCII type, body, then a CRC-32 over type and body.
     */
    private static void chunk(DataOutputStream out, String type, byte[] body, int length)
            throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body, 0, length);
        out.writeInt(length);
        out.write(name);
        out.write(body, 0, length);
        out.writeInt((int) crc.getValue());
    }

    /** Present the deflated stream as a sequence of IDAT chunks of bounded size. */
    private static final class Chunks extends OutputStream {
        private final DataOutputStream out;
        private final byte[] buffer = new byte[CHUNK];
        private int size;

        Chunks(DataOutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            // A buffer is flushed only when another byte arrives, so full chunks never leave an
            // empty IDAT behind.
            if (size == buffer.length) {
                flushChunk();
            }
            buffer[size++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (size == buffer.length) {
                    flushChunk();
                }
                int n = Math.min(len, buffer.length - size);
                System.arraycopy(b, off, buffer, size, n);
                size += n;
                off += n;
                len -= n;
            }
        }

        @Override
        public void close() throws IOException {
            // Emits the remaining bytes as the final IDAT; the underlying stream is left open, so
            // write can still add IEND.
            flushChunk();
        }

        private void flushChunk() throws IOException {
            if (size > 0) {
                chunk(out, "IDAT", buffer, size);
                size = 0;
            }
        }
    }
}
