package stirling.software.jpdfium.doc;

import java.io.IOException;
import java.nio.file.Path;

import stirling.software.jpdfium.panama.QpdfLib;

/**
 * Structural inspection of a PDF document via qpdf.
 *
 * <p>Where {@code PdfDocument} represents a PDF as the
 * <em>rendering-relevant view</em> PDFium exposes, this class exposes the
 * <em>structural view</em> of the same file as produced by qpdf.
 *
 * <p>All methods delegate to {@link QpdfLib}; {@link #isSupported()} reports
 * whether the inspect bridge is available in this process.
 */
public final class PdfStructuralInspector {

    private PdfStructuralInspector() {}

    /** {@code true} when the inspect bridge is available in this process. */
    public static boolean isSupported() {
        return QpdfLib.isInspectSupported();
    }

    /**
     * Inspect a PDF supplied as raw bytes. Equivalent to calling
     * {@code QpdfLib.inspect(input)}.
     */
    public static String inspect(byte[] input) {
        return QpdfLib.inspect(input);
    }

    /** Inspect a password-protected PDF supplied as raw bytes. */
    public static String inspect(byte[] input, String password) {
        return QpdfLib.inspect(input, password);
    }

    /** Inspect a PDF loaded from disk. */
    public static String inspect(Path path) throws IOException {
        return QpdfLib.inspect(path);
    }

    /** Inspect a password-protected PDF loaded from disk. */
    public static String inspect(Path path, String password) throws IOException {
        return QpdfLib.inspect(path, password);
    }
}
