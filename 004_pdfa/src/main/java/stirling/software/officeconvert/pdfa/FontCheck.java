package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/** Judges whether a font can stay as it is for PDF/A or has to be rebuilt or replaced. */
final class FontCheck {

    enum Verdict { OK, REBUILD, SUBSTITUTE }

    private FontCheck() {}

    /** Whether a font descriptor carries a font program. */
    static boolean embedded(PDFontDescriptor fd) {
        return fd != null && (fd.getCOSObject().getDictionaryObject(COSName.FONT_FILE) != null
                || fd.getCOSObject().getDictionaryObject(COSName.FONT_FILE2) != null
                || fd.getCOSObject().getDictionaryObject(COSName.FONT_FILE3) != null);
    }

    // The glyph a used code draws: through the strict mapping for a TrueType font, through the CID font for a
    // composite one; -1 where the font kind is not judged here.
    private static int gid(PDFont font, PDFontDescriptor fd, int code) throws IOException {
        if (font instanceof PDTrueTypeFont tt) {
            StrictGlyphs glyphs = StrictGlyphs.of(font.getCOSObject(), fd.isSymbolic(), tt.getTrueTypeFont());
            return glyphs == null ? 0 : glyphs.gid(code);
        }
        return font instanceof PDType0Font t0 && t0.getDescendantFont() instanceof PDCIDFontType2 cid
                ? cid.codeToGID(code) : -1;
    }

    /** Whether the program of a CID font could not be read. */
    static boolean isDamaged(PDCIDFont font) {
        return font.isDamaged();
    }

    /**
     * OK when the font is embedded, readable and has a glyph for every used code; SUBSTITUTE when it
     * has no program at all; REBUILD when the program it has is damaged or lacks used glyphs.
     */
    static Verdict check(PDFont font, Set<Integer> codes, PdfALevel level) throws IOException {
        PDFontDescriptor fd = font instanceof PDType0Font t0 && t0.getDescendantFont() != null
                ? t0.getDescendantFont().getFontDescriptor()
                : font.getFontDescriptor();
        if (!embedded(fd)) {
            return Verdict.SUBSTITUTE;
        }
        boolean damaged = font instanceof PDType0Font t0
                ? t0.getDescendantFont() == null || t0.getDescendantFont().isDamaged()
                : font.isDamaged();
        if (damaged) {
            return Verdict.REBUILD;
        }
        // From PDF/A-2 on, no used code may fall on the .notdef glyph.
        if (level.part() > 1) {
            for (int code : codes) {
                if (gid(font, fd, code) == 0) {
                    return Verdict.REBUILD;
                }
            }
        }
        return Verdict.OK;
    }
}
