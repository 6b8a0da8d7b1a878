/*
 * Turns glyph names that spell out text, such as ligature names joined by underscores and uniXXXX
 * or uXXXX forms, into the Unicode string they stand for, or null when a name cannot be read that
 * way. Each underscore-separated part is resolved alone and the results are joined.
 */
package stirling.software.officeconvert.extract;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

public final class LigatureNames {
    private static final int MAX_PARTS = 8;

    private LigatureNames() {}

    /**
     * Only simple fonts are handled, taking the code's name from the font encoding; any runtime
     * failure there gives null.
     */
    static String text(PDFont font, int code, GlyphList glyphs) {
        if (!(font instanceof PDSimpleFont simple)) {
            return null;
        }
        try {
            Encoding encoding = simple.getEncoding();
            return encoding == null ? null : text(encoding.getName(code), glyphs);
        } catch (RuntimeException missing) {
            return null;
        }
    }

    public static String text(String name, GlyphList glyphs) {
        if (name == null) {
            return null;
        }
        // A suffix after the first dot is dropped, so "f_i.alt" is read as "f_i".
        int dot = name.indexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        // Names without an underscore, a uni prefix or a u-plus-hex form are left alone.
        if (base.isEmpty()
                || (base.indexOf('_') < 0 && !base.startsWith("uni") && !codePointName(base))) {
            return null;
        }
        // The limit of MAX_PARTS + 1 lets a name with too many parts show up as a ninth element,
        // which is rejected.
        String[] parts = base.split("_", MAX_PARTS + 1);
        if (parts.length > MAX_PARTS || base.endsWith("_")) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            String piece = component(part, glyphs);
            if (piece == null) {
                return null;
            }
            text.append(piece);
        }
        return text.toString();
    }

    private static boolean codePointName(String base) {
        return base.length() >= 5
                && base.length() <= 7
                && base.charAt(0) == 'u'
                && hex(base.substring(1)) >= 0;
    }

    private static String component(String part, GlyphList glyphs) {
        if (part.isEmpty()) {
            return null;
        }
        // "uni" followed by groups of four hex digits gives one UTF-16 unit per group, so
        // "uni00660069" becomes "fi"; surrogate values are rejected.
        if (part.startsWith("uni") && part.length() > 3 && (part.length() - 3) % 4 == 0) {
            StringBuilder b = new StringBuilder();
            for (int i = 3; i < part.length(); i += 4) {
                int cp = hex(part.substring(i, i + 4));
                if (cp < 0 || (cp >= 0xD800 && cp <= 0xDFFF)) {
                    return null;
                }
                b.append((char) cp);
            }
            return b.toString();
        }
        // "u" with four to six hex digits names one code point, possibly beyond the BMP;
        // out-of-range or surrogate values fall through to the glyph list.
        if (part.length() >= 5 && part.length() <= 7 && part.charAt(0) == 'u') {
            int cp = hex(part.substring(1));
            if (cp >= 0 && cp <= 0x10FFFF && (cp < 0xD800 || cp > 0xDFFF)) {
                return new String(Character.toChars(cp));
            }
        }
        String u = glyphs.toUnicode(part);
        return u != null && !u.isEmpty() ? u : null;
    }

    private static int hex(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return -1;
            }
        }
        // -1 for an empty or non-hex string.
        return s.isEmpty() ? -1 : Integer.parseInt(s, 16);
    }
}
