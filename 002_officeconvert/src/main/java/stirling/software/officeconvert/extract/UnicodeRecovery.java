/*
 * Supplies fallback text for glyph codes. privateUse flags text that contains any private-use
 * character. programText builds a per-font lookup that first turns a character code into a glyph
 * ID through the PDFBox font. It then turns that glyph ID into text through the embedded TrueType
 * program's Unicode cmap or, failing that, its post-table glyph name. Every failure along the way
 * yields null, either for the whole lookup or for one code.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/** Text for glyph codes that a font's own mapping leaves without usable Unicode. */
final class UnicodeRecovery {

    private UnicodeRecovery() {}

    /** Whether the text holds a private-use character, which says nothing about what is shown. */
    static boolean privateUse(String text) {
        return text.codePoints().anyMatch(c -> (c >= 0xE000 && c <= 0xF8FF) || c >= 0xF0000);
    }

    /**
     * Text read from an embedded TrueType program: the glyph's code point in the font's Unicode
     * cmap, else its name in the post table; null when the font has no embedded TrueType program.
     */
    static IntFunction<String> programText(PDFont font) {
        TrueTypeFont ttf;
        IntUnaryOperator gids;
        try {
            if (font instanceof PDTrueTypeFont tt && tt.isEmbedded()) {
                ttf = tt.getTrueTypeFont();
                // A failed lookup maps to glyph 0, which the returned function treats as no glyph.
                gids = code -> {
                    try {
                        return tt.codeToGID(code);
                    } catch (IOException e) {
                        return 0;
                    }
                };
            } else if (font instanceof PDType0Font t0 && t0.isEmbedded()
                    && t0.getDescendantFont() instanceof PDCIDFontType2 cid) {
                ttf = cid.getTrueTypeFont();
                gids = code -> {
                    try {
                        return t0.codeToGID(code);
                    } catch (IOException e) {
                        return 0;
                    }
                };
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            // Reading the font program can fail at run time; the font then counts as having none.
            return null;
        }
        if (ttf == null) {
            return null;
        }
        CmapLookup cmap;
        PostScriptTable post;
        try {
            cmap = ttf.getUnicodeCmapLookup(false);
            post = ttf.getPostScript();
        } catch (IOException | RuntimeException e) {
            return null;
        }
        // One table is enough; for each glyph the cmap is tried first and the post name only after
        // it.
        if (cmap == null && post == null) {
            return null;
        }
        GlyphList names = GlyphList.getAdobeGlyphList();
        return code -> {
            try {
                int gid = gids.applyAsInt(code);
                // Glyph 0 is .notdef, so it carries no text.
                if (gid <= 0) {
                    return null;
                }
                List<Integer> points = cmap == null ? null : cmap.getCharCodes(gid);
                if (points != null && !points.isEmpty()) {
                    // When several code points share a glyph the smallest wins, keeping the result
                    // stable: a glyph mapped from both U+2126 and U+03A9 gives U+03A9.
                    int best = points.stream().mapToInt(Integer::intValue).min().getAsInt();
                    return new String(Character.toChars(best));
                }
                String name = post == null ? null : post.getName(gid);
                return name == null || name.equals(".notdef") ? null : names.toUnicode(name);
            } catch (RuntimeException e) {
                // A failure is confined to this one code; other codes still resolve.
                return null;
            }
        };
    }
}
