package stirling.software.jpdfium.doc;

import java.io.IOException;
import java.io.InputStream;

import stirling.software.jpdfium.exception.JPDFiumException;

/** Bundled ICC profiles used by JPDFium transformations. */
public final class PdfIccProfiles {

    /** Output condition identifier of the compact CMYK profile. */
    public static final String COMPACT_CMYK_CONDITION = "JPDFium Compact CMYK";

    private static final String COMPACT_CMYK_RESOURCE = "/icc/JPDFiumCompactCmyk.icc";

    private PdfIccProfiles() {}

    /** Returns a copy of the bundled compact CMYK profile. */
    public static byte[] compactCmyk() {
        return Holder.COMPACT_CMYK.clone();
    }

    private static byte[] load(String resource) {
        try (InputStream in = PdfIccProfiles.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new JPDFiumException("Bundled ICC profile is missing: " + resource);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new JPDFiumException("Failed to read bundled ICC profile: " + resource, e);
        }
    }

    private static final class Holder {
        private static final byte[] COMPACT_CMYK = load(COMPACT_CMYK_RESOURCE);
    }
}
