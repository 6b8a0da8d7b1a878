package stirling.software.officeconvert.topdf.xlsx;

import stirling.software.officeconvert.topdf.font.FontFace;
import stirling.software.officeconvert.topdf.font.FontLibrary;

/**
 * Screen measures of one font family and style: the hinted digit table for the common Office
 * families, else the library's matching face scaled to whole pixels.
 */
final class FontMeasure {
    /** Screen resolution that pixel measures are taken at. */
    private static final double SCREEN_DPI = 96;
    /** Digit width in ems assumed when neither a table nor a face is known. */
    private static final double DEFAULT_DIGIT_EM = 0.5;

    private final String family;
    private final FontFace face;

    private FontMeasure(String family, FontFace face) {
        this.family = family;
        this.face = face;
    }

    /** The measure of the family in the style, through the library's last-resort face when it lacks it. */
    static FontMeasure of(FontLibrary library, String family, boolean bold, boolean italic) {
        FontFace face = null;
        if (library != null) {
            face = library.find(family, bold, italic);
            if (face == null) {
                face = library.lastResort(bold, italic);
            }
        }
        return new FontMeasure(bold || italic ? null : family, face);
    }

    /** The widest digit's advance in whole screen pixels at the point size. */
    int screenDigit(double pt) {
        int ppem = (int) Math.round(pt * SCREEN_DPI / 72);
        int[] hinted = ScreenDigits.of(family);
        if (hinted != null && ppem >= 1 && ppem < hinted.length) {
            return hinted[ppem];
        }
        long widest = 0;
        if (face != null) {
            for (char digit = '0'; digit <= '9'; digit++) {
                int glyph = face.glyph(digit);
                if (glyph > 0) {
                    widest = Math.max(widest, Math.round((double) face.glyphAdvance(glyph) * ppem / face.unitsPerEm()));
                }
            }
        }
        return widest > 0 ? (int) widest : (int) Math.round(ppem * DEFAULT_DIGIT_EM);
    }
}
