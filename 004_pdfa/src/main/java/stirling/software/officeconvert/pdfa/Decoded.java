package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.pdfbox.cos.COSStream;

/** Decoded stream data read within a size limit, and the errors that must stop the whole job. */
final class Decoded {

    private Decoded() {}

    /** Thrown when decoded data or work would pass its limit. */
    static final class TooLarge extends IOException {

        TooLarge(String message) {
            super(message);
        }

        TooLarge(String what, long max) {
            super(what + " is larger than " + max + " bytes");
        }
    }

    /** Rethrows an error that must not be swallowed: a limit that was passed, or an interruption. */
    static void rethrowFatal(IOException e) throws IOException {
        if (e instanceof TooLarge || e instanceof InterruptedIOException) {
            throw e;
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Interrupted");
        }
    }

    /** The decoded bytes of a stream, at most {@code max} of them. */
    static byte[] bytes(COSStream stream, long max, String what) throws IOException {
        try (InputStream in = stream.createInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                if (total > max) {
                    throw new TooLarge(what, max);
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
