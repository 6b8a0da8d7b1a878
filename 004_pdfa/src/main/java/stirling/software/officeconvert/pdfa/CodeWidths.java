/*
 * Finds how many bytes each character code takes in a composite font and returns a per-code
 * function. Fonts that are not Type 0, single-byte callers, fonts without a CMap and
 * Identity-named encodings get the fixed width; for all other fonts each code is checked against
 * the CMap.
 */
package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.IntUnaryOperator;

import org.apache.fontbox.cmap.CMap;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

// Byte widths of character codes in composite fonts, read from the font's CMap
final class CodeWidths {

    private CodeWidths() {}

    static IntUnaryOperator of(PDFont font, int bytesPerCode) {
        if (!(font instanceof PDType0Font t0) || bytesPerCode == 1 || t0.getCMap() == null) {
            return code -> bytesPerCode;
        }
        // Identity encodings keep the fixed width
        if (t0.getCOSObject().getDictionaryObject(COSName.ENCODING) instanceof COSName n
                && n.getName().startsWith("Identity-")) {
            return code -> bytesPerCode;
        }
        CMap cmap = t0.getCMap();
        return code -> width(cmap, code, bytesPerCode);
    }

    static int width(CMap cmap, int code, int fallback) {
        for (int n = 1; n <= 4; n++) {
            // Widths too small to hold the code are skipped; the code is treated as unsigned, so 4
            // bytes always fits.
            if (Integer.toUnsignedLong(code) >= (1L << (8 * n))) {
                continue;
            }
            byte[] bytes = new byte[n];
            for (int i = 0; i < n; i++) {
                bytes[i] = (byte) (code >>> (8 * (n - 1 - i)));
            }
            Bounded in = new Bounded(bytes);
            try {
                // A width counts only when the CMap reads those bytes back as the same code, using
                // all of them and no more, e.g. 0x41 is tried as 41 and then as 00 41 when the
                // CMap wants two bytes.
                if (cmap.readCode(in) == code && !in.overrun && in.available() == 0) {
                    return n;
                }
            } catch (IOException | RuntimeException e) {
                // A read that throws ends the search with the fallback.
                return fallback;
            }
        }
        // no width reads back as the same code
        return fallback;
    }

    /**
     * Records whether the CMap tried to read past the supplied bytes.
     */
    private static final class Bounded extends ByteArrayInputStream {
        private boolean overrun;

        Bounded(byte[] bytes) {
            super(bytes);
        }

        @Override
        public synchronized int read() {
            int b = super.read();
            overrun |= b < 0;
            return b;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            int n = super.read(b, off, len);
            overrun |= n < len;
            return n;
        }
    }
}
