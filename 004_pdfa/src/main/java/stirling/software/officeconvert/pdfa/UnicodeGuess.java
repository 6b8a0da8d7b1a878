package stirling.software.officeconvert.pdfa;

import java.io.IOException;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/** The text a character code of a font stands for, from its ToUnicode map, its glyph names or its encoding. */
final class UnicodeGuess {

    private UnicodeGuess() {}

    /** The text the font's own /ToUnicode stream gives a code, or null. */
    static String declared(PDFont font, int code) {
        if (!(font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE) instanceof COSStream s)) {
            return null;
        }
        try (var in = s.createInputStream()) {
            CMap map = new CMapParser().parse(new RandomAccessReadBuffer(in));
            return map.toUnicode(code);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The text the glyph name of a simple font's code spells through the Adobe Glyph List, or null. */
    static String nameText(PDFont font, int code) {
        if (!(font instanceof PDSimpleFont simple) || simple.getEncoding() == null) {
            return null;
        }
        String name = simple.getEncoding().getName(code);
        if (name == null || ".notdef".equals(name)) {
            return null;
        }
        return GlyphList.getAdobeGlyphList().toUnicode(name);
    }

    /** The best guess at a code's text: the declared map, then what PDFBox derives, then the glyph name. */
    static String of(PDFont font, int code, int bytesPerCode) {
        String t = declared(font, code);
        if (t != null && !t.isEmpty()) {
            return t;
        }
        t = extracted(font, code);
        if (t != null && !t.isEmpty()) {
            return t;
        }
        if (font instanceof PDType0Font type0 && bytesPerCode == 2 && type0.getCMap() != null
                && type0.getCMap().hasCIDMappings() && type0.getCMapUCS2() != null) {
            return type0.getCMapUCS2().toUnicode(type0.codeToCID(code));
        }
        return nameText(font, code);
    }

    /** The text to write for a code. */
    static String text(PDFont font, int code, int bytesPerCode) {
        return of(font, code, bytesPerCode);
    }

    /** What PDFBox's text extraction reads for a code, or null. */
    static String extracted(PDFont font, int code) {
        try {
            return font.toUnicode(code);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The text made findable: a ligature glyph's name spells its letters when the text is a presentation form. */
    static String searchable(PDFont font, int code, String text) {
        if (text != null && text.codePointCount(0, text.length()) == 1) {
            String decomposed = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFKC);
            int cp = text.codePointAt(0);
            // Only the alphabetic presentation forms (ligatures) are spelled out.
            if (cp >= 0xFB00 && cp <= 0xFB4F && !decomposed.isEmpty()) {
                return decomposed;
            }
        }
        return text;
    }

    /** Whether a font is a stand-in PDFBox made up for a non-embedded font, whose own codes mean nothing. */
    static boolean standIn(PDFont font) {
        return !font.isEmbedded() && font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE) == null;
    }
}
