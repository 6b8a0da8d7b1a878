package stirling.software.officeconvert.pdfa;

import java.io.IOException;

import org.apache.pdfbox.cos.COSStream;

/** Colour data read for the PDF/A colour repairs. */
final class ColourFixer {

    /** The most decoded bytes an ICC profile stream is read to. */
    private static final long MAX_PROFILE = 64L * 1024 * 1024;

    private ColourFixer() {}

    /** The decoded data of a stream, or null when it cannot be read or is too large. */
    static byte[] read(COSStream s) {
        try {
            return Decoded.bytes(s, MAX_PROFILE, "The ICC profile");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
