/*
 * Estimates a position scale for embedded TrueType fonts whose declared cap height disagrees with
 * their outlines. of maps character codes through toUnicode to find flat capitals, turns those
 * codes into glyph ids via gid, and collects their outline tops. It then compares the median top
 * with the OS/2 cap height. Any unsupported font, sparse sample or failure yields 1.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Compares the outline height of flat capital letters with the declared OS/2 cap height of an
 * embedded TrueType font. Returns a scale to apply to positions; 1.0 unless the declared metrics are
 * reliably inconsistent.
 */
final class OutlineScale {

    // Distinct capital letters whose ink top is flat, so their y-maximum is the cap height; rounded
    // letters (O, Q, C...) overshoot and are excluded.
    private static final String FLAT_CAPITALS = "HEFIKLTNMZXUVWYBDPR";
    /**
     * At most SAMPLE tops are gathered, and at least AGREEING must lie within AGREEMENT of the
     * median; scales within TOLERANCE of 1 or outside LOW to HIGH are reported as 1.
     */
    private static final int SAMPLE = 7;
    private static final int AGREEING = 3;
    private static final float AGREEMENT = 0.03f;
    private static final float TOLERANCE = 0.08f;
    private static final float LOW = 0.5f;
    private static final float HIGH = 1.6f;
    // Codes scanned for simple fonts, and the lower bound of the scan for Type0 fonts.
    private static final int SIMPLE_CODES = 256;
    private static final int MAX_CODES = 65536;

    private OutlineScale() {}

    static float of(PDFont font) {
        if (font == null || !font.isEmbedded()) return 1f;
        try {
            TrueTypeFont ttf = trueType(font);
            if (ttf == null) return 1f;
            OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
            GlyphTable glyphs = ttf.getGlyph();
            // Cap height exists only from OS/2 version 2 onward, so older tables or a non-positive
            // value give 1.
            if (os2 == null || os2.getVersion() < 2 || os2.getCapHeight() <= 0 || glyphs == null) {
                return 1f;
            }
            List<Integer> tops = new ArrayList<>();
            // Type0 fonts scan twice the glyph count, clamped to 256 to 65536; with 1000 glyphs,
            // codes 0 to 1999 are scanned.
            int count = font instanceof PDType0Font ? Math.min(MAX_CODES, Math.max(SIMPLE_CODES, ttf.getNumberOfGlyphs() * 2)) : SIMPLE_CODES;
            for (int code = 0; code < count && tops.size() < SAMPLE; code++) {
                String value = font.toUnicode(code);
                if (value == null || value.length() != 1 || FLAT_CAPITALS.indexOf(value.charAt(0)) < 0) continue;
                int gid = gid(font, code);
                // Glyph id 0 and out-of-range ids are skipped, and glyphs with no contours or a
                // non-positive top add nothing.
                GlyphData glyph = gid > 0 && gid < ttf.getNumberOfGlyphs() ? glyphs.getGlyph(gid) : null;
                if (glyph != null && glyph.getNumberOfContours() > 0 && glyph.getYMaximum() > 0) tops.add((int) glyph.getYMaximum());
            }
            if (tops.size() < AGREEING) return 1f;
            tops.sort(null);
            // Median of the sorted tops: for 700, 700, 705, 712, 740 the reference is 705 and the
            // window is 21.15, so four values agree and 740 does not.
            int reference = tops.get(tops.size() / 2);
            long agreeing = tops.stream().filter(top -> Math.abs(top - reference) <= reference * AGREEMENT).count();
            if (agreeing < AGREEING) return 1f;
            // Reference 705 against a cap height of 1400 gives about 0.504, inside LOW and beyond
            // TOLERANCE, so it is returned; against 700 it gives about 1.007, within tolerance, so
            // 1.
            float scale = reference / (float) os2.getCapHeight();
            if (scale >= 1f - TOLERANCE && scale <= 1f + TOLERANCE) return 1f;
            if (scale < LOW || scale > HIGH) return 1f;
            return scale;
        } catch (IOException | RuntimeException ignored) {
            return 1f;
        }
    }

    private static TrueTypeFont trueType(PDFont font) {
        if (font instanceof PDTrueTypeFont tt) return tt.getTrueTypeFont();
        if (font instanceof PDType0Font t0 && t0.getDescendantFont() instanceof PDCIDFontType2 cid) return cid.getTrueTypeFont();
        return null;
    }

    /**
     * Only reached for fonts that trueType accepted, so any font that is not a PDTrueTypeFont here
     * is a Type0 with a CIDFontType2 descendant.
     */
    private static int gid(PDFont font, int code) throws IOException {
        return font instanceof PDTrueTypeFont tt ? tt.codeToGID(code) : ((PDCIDFontType2) ((PDType0Font) font).getDescendantFont()).codeToGID(code);
    }
}
