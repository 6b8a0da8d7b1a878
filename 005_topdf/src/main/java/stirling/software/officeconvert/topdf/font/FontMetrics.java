package stirling.software.officeconvert.topdf.font;

import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * The vertical metrics of a face in font units, from its OS/2, hhea and post tables; a table the
 * face lacks leaves its values 0. Descenders are negative, the Windows descent positive.
 */
public record FontMetrics(
        int unitsPerEm,
        boolean useTypoMetrics,
        int typoAscender,
        int typoDescender,
        int typoLineGap,
        int winAscent,
        int winDescent,
        int hheaAscender,
        int hheaDescender,
        int hheaLineGap,
        int xHeight,
        int underlinePosition,
        int underlineThickness,
        int strikeoutPosition,
        boolean eastAsian) {

    /** OS/2 fsSelection bit 7: line spacing comes from the typographic values. */
    private static final int USE_TYPO_METRICS = 1 << 7;
    /** OS/2 code page bits 17 to 21: Japanese, Simplified and Traditional Chinese, Korean. */
    private static final long EAST_ASIAN_PAGES = 0x1FL << 17;

    static FontMetrics read(TrueTypeFont font, int unitsPerEm) {
        OS2WindowsMetricsTable os2 = null;
        HorizontalHeaderTable hhea = null;
        PostScriptTable post = null;
        try {
            os2 = font.getOS2Windows();
        } catch (java.io.IOException | RuntimeException missing) {
            // No usable OS/2 table: its values stay 0.
        }
        try {
            hhea = font.getHorizontalHeader();
        } catch (java.io.IOException | RuntimeException missing) {
            // No usable hhea table.
        }
        try {
            post = font.getPostScript();
        } catch (java.io.IOException | RuntimeException missing) {
            // No usable post table.
        }
        return new FontMetrics(
                unitsPerEm,
                os2 != null && (os2.getFsSelection() & USE_TYPO_METRICS) != 0,
                os2 == null ? 0 : os2.getTypoAscender(),
                os2 == null ? 0 : os2.getTypoDescender(),
                os2 == null ? 0 : os2.getTypoLineGap(),
                os2 == null ? 0 : os2.getWinAscent(),
                os2 == null ? 0 : os2.getWinDescent(),
                hhea == null ? 0 : hhea.getAscender(),
                hhea == null ? 0 : hhea.getDescender(),
                hhea == null ? 0 : hhea.getLineGap(),
                os2 == null || os2.getVersion() < 2 ? 0 : os2.getHeight(),
                post == null ? 0 : post.getUnderlinePosition(),
                post == null ? 0 : post.getUnderlineThickness(),
                os2 == null ? 0 : os2.getStrikeoutPosition(),
                os2 != null && (os2.getCodePageRange1() & EAST_ASIAN_PAGES) != 0);
    }

    /** The line height from the typographic ascender, descender and line gap, at a font size. */
    public float typoLineHeight(float size) {
        return (typoAscender - typoDescender + typoLineGap) * size / unitsPerEm;
    }

    /**
     * The line height Windows GDI gives: the Windows ascent and descent plus the external leading,
     * the part of the hhea line gap the Windows extent does not already cover.
     */
    public float gdiLineHeight(float size) {
        int height = winAscent + winDescent;
        int leading = Math.max(0, hheaLineGap - (height - (hheaAscender - hheaDescender)));
        return (height + leading) * size / unitsPerEm;
    }

    /** The line height from the hhea ascender, descender and line gap, at a font size. */
    public float hheaLineHeight(float size) {
        return (hheaAscender - hheaDescender + hheaLineGap) * size / unitsPerEm;
    }
}
