/*
 * Reads book input under a byte limit, failing with an IOException that names the input and the
 * limit in MB. read checks the file's size before opening it and then reads through bounded, so
 * the limit is also enforced on the bytes actually read. bounded counts every byte that passes
 * through it and checks for interruption on each read.
 */
package stirling.software.officeconvert.topdf;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Size-bounded reads of book input. */
final class BookInput {
    private BookInput() {}

    /**
     * Rejects oversized files before reading any bytes. The bounded stream still guards the read
     * itself, in case the file changes size after the check.
     */
    static byte[] read(Path source, long limit, String what) throws IOException {
        OfficeToPdf.stopIfInterrupted();
        if (Files.size(source) > limit) {
            throw tooLarge(what, limit);
        }
        try (InputStream in = bounded(Files.newInputStream(source), limit, what)) {
            return in.readAllBytes();
        }
    }

    static InputStream bounded(InputStream input, long limit, String what) throws IOException {
        return new FilterInputStream(input) {
            private long count;

            @Override
            public int read() throws IOException {
                // Goes through the counting read below, so single-byte reads are counted and
                // limited too.
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                OfficeToPdf.stopIfInterrupted();
                if (count > limit) {
                    throw tooLarge(what, limit);
                }
                // Asks for at most one byte past the limit, which is enough to detect an overflow.
                // With limit 10 and count 8, up to 3 bytes are requested, and receiving all 3
                // makes count 11, which throws.
                int n = in.read(bytes, offset, (int) Math.min(length, limit - count + 1));
                if (n > 0 && (count += n) > limit) {
                    throw tooLarge(what, limit);
                }
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                // Reads and discards rather than delegating the skip, so skipped bytes count
                // toward the limit. Stops early at end of stream.
                byte[] bytes = new byte[8192];
                long skipped = 0;
                while (skipped < n) {
                    int read = read(bytes, 0, (int) Math.min(bytes.length, n - skipped));
                    if (read < 0) {
                        break;
                    }
                    skipped += read;
                }
                return skipped;
            }

            @Override
            public boolean markSupported() {
                return false;
            }

            @Override
            public synchronized void reset() throws IOException {
                throw new IOException("Mark/reset is not supported");
            }
        };
    }

    private static IOException tooLarge(String what, long limit) {
        // The limit is shown in whole MB, rounded down, so 128L << 20 reads as 128 MB.
        return new IOException(what + " is larger than " + (limit >> 20) + " MB");
    }
}
