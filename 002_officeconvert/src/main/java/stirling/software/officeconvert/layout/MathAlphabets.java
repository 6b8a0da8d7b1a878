/*
 * Converts a single character drawn in a TeX math font into the matching Unicode mathematical
 * letter, chosen by the prefix of the lowercased PostScript name. Anything else is returned
 * unchanged.
 */
package stirling.software.officeconvert.layout;

import java.util.Locale;
import java.util.Map;

import stirling.software.officeconvert.extract.FontInfo;
import stirling.software.officeconvert.extract.FontNames;

/** Maps LaTeX math-font blackboard, Fraktur and script letters to Unicode chars. Pure function. */
final class MathAlphabets {

    private static final Map<Character, Character> DOUBLE_STRUCK = Map.of(
            'C', '\u2102',
            'H', '\u210d',
            'N', '\u2115',
            'P', '\u2119',
            'Q', '\u211a',
            'R', '\u211d',
            'Z', '\u2124');

    private static final Map<Character, Character> FRAKTUR = Map.of(
            'C', '\u212d',
            'H', '\u210c',
            'I', '\u2111',
            'R', '\u211c',
            'Z', '\u2128');

    private static final Map<Character, Character> SCRIPT = Map.of(
            'B', '\u212c',
            'E', '\u2130',
            'F', '\u2131',
            'H', '\u210b',
            'I', '\u2110',
            'L', '\u2112',
            'M', '\u2133',
            'R', '\u211b');

    private MathAlphabets() {}

    static String of(String text, FontInfo font) {
        // The text layer reports the micro sign (U+00B5) where math means mu.
        if (text.equals("\u00b5")) return "\u03bc";
        // The micro-sign check above runs first, so it applies to text in any font.
        if (text.length() != 1 || font == null || !FontNames.isTexMath(font.postScriptName())) return text;
        char c = text.charAt(0);
        String ps = FontNames.stripSubset(font.postScriptName()).toLowerCase(Locale.ROOT);
        // Uppercase letters are offset from the alphabet's base. For 'B' in an msbm font this
        // gives 0x1D538 + 1 = 0x1D539.
        if (ps.startsWith("msbm") && c >= 'A' && c <= 'Z') return mapped(c, DOUBLE_STRUCK, 0x1D538);
        if (ps.startsWith("eufm") || ps.startsWith("eufb")) {
            return c >= 'A' && c <= 'Z'
                    ? mapped(c, FRAKTUR, 0x1D504)
                    : c >= 'a' && c <= 'z' ? Character.toString(0x1D51E + (c - 'a')) : text;
        }
        // This alphabet has no override map, so every uppercase letter takes base plus offset.
        if (ps.startsWith("eusb") && c >= 'A' && c <= 'Z') return Character.toString(0x1D4D0 + (c - 'A'));
        boolean script = ps.startsWith("rsfs")
                || ps.startsWith("eusm")
                || ps.startsWith("cmsy")
                || ps.startsWith("cmbsy")
                || ps.startsWith("lmmathsymbols");
        if (script && c >= 'A' && c <= 'Z') return mapped(c, SCRIPT, 0x1D49C);
        return text;
    }

    /**
     * Letters listed in the map take their fixed code point from it, and all others take base plus
     * their distance from 'A'.
     */
    private static String mapped(char c, Map<Character, Character> holes, int base) {
        Character hole = holes.get(c);
        return hole != null ? hole.toString() : Character.toString(base + (c - 'A'));
    }
}
