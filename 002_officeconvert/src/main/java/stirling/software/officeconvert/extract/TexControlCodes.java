package stirling.software.officeconvert.extract;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;
import org.apache.pdfbox.text.TextPosition;

/**
 * Control-code characters in TeX bitmap (Type 3) fonts. Such bytes are first replaced by a
 * placeholder; once the page's glyphs are known, each placeholder becomes the ligature or symbol
 * its neighbouring letters imply, or is dropped.
 */
final class TexControlCodes {

    /** Placeholders are this character plus the byte value. */
    private static final char BASE = '\uf700';

    /** ff fi fl ffi ffl, indexed by (code & 0xf) - 11. */
    private static final String[] LIGATURES = {"ff", "fi", "fl", "ffi", "ffl"};

    private TexControlCodes() {}

    /**
     * The placeholder for a single control byte of a bitmap Type 3 font whose Unicode is missing or
     * itself a control character; null otherwise.
     */
    static String placeholder(TextPosition tp, String unicode) {
        int[] codes = tp.getCharacterCodes();
        if (codes == null
                || codes.length != 1
                || !(tp.getFont() instanceof PDType3Font font)
                || !controlCode(codes[0])) {
            return null;
        }
        if (unicode != null
                && (unicode.length() != 1
                        || unicode.charAt(0) >= 0x20
                                && (unicode.charAt(0) < 0x80 || unicode.charAt(0) > 0x9f))) {
            return null;
        }
        return pkFont(font, codes[0]) ? String.valueOf((char) (BASE + codes[0])) : null;
    }

    private static boolean controlCode(int code) {
        return (code >= 0x0b && code <= 0x1f) || code == 0x88;
    }

    /** No ToUnicode, and the encoding names the code "a" followed by its number. */
    private static boolean pkFont(PDFont font, int code) {
        if (font.getCOSObject().containsKey(COSName.TO_UNICODE)) {
            return false;
        }
        try {
            String name = ((PDType3Font) font).getEncoding().getName(code);
            return ("a" + code).equals(name);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A Type 3 font without ToUnicode whose differences name only codes ("a" + number) or .notdef. */
    static boolean pkFont(PDFont font) {
        if (!(font instanceof PDType3Font t3) || font.getCOSObject().containsKey(COSName.TO_UNICODE)) {
            return false;
        }
        if (!(t3.getEncoding() instanceof DictionaryEncoding e)) {
            return false;
        }
        if (e.getDifferences().isEmpty()) {
            return false;
        }
        boolean named = false;
        for (Map.Entry<Integer, String> slot : e.getDifferences().entrySet()) {
            if (("a" + slot.getKey()).equals(slot.getValue())) {
                named = true;
            } else if (!".notdef".equals(slot.getValue())) {
                return false; // a real glyph name
            }
        }
        return named;
    }

    /**
     * Replaces control-byte placeholders with the text their neighbouring letters imply, and drops
     * those that imply none.
     */
    static void resolve(List<GlyphCollector.RawGlyph> glyphs, Set<Glyph> placeholders) {
        int kept = 0;
        for (int i = 0; i < glyphs.size(); i++) {
            GlyphCollector.RawGlyph r = glyphs.get(i);
            Glyph g = r.glyph();
            boolean placeholder = placeholders.contains(g) && g.text.length() == 1
                    && g.text.charAt(0) >= BASE && g.text.charAt(0) <= BASE + 0x88;
            if (!placeholder) {
                glyphs.set(kept++, r);
                continue;
            }
            int code = g.text.charAt(0) - BASE;
            boolean before = kept > 0 && letterAt(glyphs.get(kept - 1).glyph(), g, true);
            boolean after = i + 1 < glyphs.size() && letterAt(glyphs.get(i + 1).glyph(), g, false);
            String text = text(code, before, after);
            if (text != null) {
                glyphs.set(
                        kept++,
                        new GlyphCollector.RawGlyph(
                                g.withText(text), r.direction(), r.invisible(), r.originX(), r.originY()));
            }
        }
        glyphs.subList(kept, glyphs.size()).clear();
    }

    private static String text(int code, boolean before, boolean after) {
        boolean ligature = code >= 0x0b && code <= 0x0f || code >= 0x1b && code <= 0x1f;
        if (ligature) {
            if (!before && !after) {
                return code == 0x0f ? "•" : null; // No letter beside it
            }
            return LIGATURES[(code & 0xf) - 0x0b];
        }
        return switch (code) {
            case 0x10 -> before && after ? "ı" : "“"; // Dotless i between letters, else a quote
            case 0x11 -> before && after ? "ȷ" : "”"; // Dotless j between letters, else a quote
            case 0x15 -> "–";
            case 0x16 -> "—";
            case 0x88 -> !before && !after ? "•" : "Ł";
            default -> null;
        };
    }

    /** Whether n is a letter on the given side of g, on its baseline and close enough to join. */
    private static boolean letterAt(Glyph n, Glyph g, boolean before) {
        float gap = before ? g.x - n.right() : n.x - g.right();
        if (n.text.isEmpty()
                || Math.abs(n.baseline - g.baseline) > 0.2f * g.size
                || gap > 0.15f * g.size
                || gap < -0.5f * g.size) {
            return false;
        }
        int c = before ? n.text.codePointBefore(n.text.length()) : n.text.codePointAt(0);
        return Character.isLetter(c);
    }
}
