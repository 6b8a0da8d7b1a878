/*
 * Turns an HTML element's tag and legacy presentational attributes into CSS-style properties in a
 * caller-supplied map. apply writes the tag's default styles first, then quirks-mode table resets
 * and link styling, then the attribute-derived values, so any later put replaces an earlier
 * default for the same property. Custom "-oc-" keys carry the element's language and mark margins
 * that came from the default styles. Colors are parsed with the legacy color algorithm, and
 * lengths are parsed by reading their leading digits.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Presentational HTML mapped to {@code <style>} vocabulary: the focused UA stylesheet plus the tag's presentational attributes ({@code align}, sized {@code width}/{@code height}, {@code bgcolor}/{@code color} hex colors). */
final class Presentation {
    /** Tags whose legacy {@code background} attribute becomes a background image. */
    private static final Set<String> BACKGROUND_ELEMENTS = Set.of("body", "table", "tr", "td", "th"); /** The seven legacy {@code <font size>} steps. */

    private static final String[] FONT_SIZES = { "10px", "13px", "16px", "18px", "24px", "32px", "48px" };
    /**
     * Key under which the element's lang or xml:lang value is stored.
     */
    static final String LANG = "-oc-lang"; /** Markers for margins set by the default stylesheet rather than by the author. */

    static final String DEFAULT_TOP = "-oc-default-margin-top";
    static final String DEFAULT_BOTTOM = "-oc-default-margin-bottom";

    private Presentation() {}

    /**
     * Later puts overwrite earlier ones, so the order of steps sets precedence: attributes win
     * over tag defaults. For example, an h1 with align=left keeps font-size 2em but gets
     * text-align -webkit-left.
     */
    static void apply(Element element, Map<String, String> map) {
        tag(element.normalName(), map);
        // lang is preferred over xml:lang when both are present, and a value longer than 35
        // characters is dropped.
        if (element.hasAttr("lang") || element.hasAttr("xml:lang")) {
            String lang = element.hasAttr("lang") ? element.attr("lang") : element.attr("xml:lang");
            if (lang.length() <= 35) map.put(LANG, lang);
        }
        // In quirks or limited-quirks documents a table resets the text properties listed below.
        // An element with no owner document is skipped.
        if (
            "table".equals(element.normalName()) && element.ownerDocument() != null &&
            element.ownerDocument().quirksMode() != Document.QuirksMode.noQuirks ) { map.put("text-align", "start");
            map.put("font-size", "medium");
            map.put("font-weight", "normal");
            map.put("font-style", "normal");
            map.put("line-height", "normal");
            map.put("white-space", "normal"); }
        // Only anchors that carry an href get the link color and underline.
        if ("a".equals(element.normalName()) && element.hasAttr("href")) {
            map.put("color", "#0000ee");
            map.put("text-decoration", "underline");
        }
        attributes(element, map);
    }

    /**
     * Unlisted tags add nothing. Margins set here go through vertical, so they carry the
     * DEFAULT_TOP marker.
     */
    private static void tag(String name, Map<String, String> map) {
        switch (name) {
            case "h1" -> heading(map, "2em", "0.67em");
            case "h2" -> heading(map, "1.5em", "0.83em");
            case "h3" -> heading(map, "1.17em", "1em");
            case "h4" -> heading(map, "1em", "1.33em");
            case "h5" -> heading(map, "0.83em", "1.67em");
            case "h6" -> heading(map, "0.67em", "2.33em");
            case "p" -> {
                vertical(map, "1em");
                // Only p adds the bottom marker, because vertical sets just DEFAULT_TOP.
                map.put(DEFAULT_BOTTOM, "1");
            }
            case "dl" -> vertical(map, "1em");
            case "ul", "ol" -> {
                vertical(map, "1em");
                map.put("padding-inline-start", "40px");
            }
            case "blockquote", "figure" -> {
                vertical(map, "1em");
                map.put("margin-left", "40px");
                map.put("margin-right", "40px");
            }
            case "dd" -> map.put("margin-inline-start", "40px");
            case "pre", "listing", "xmp", "plaintext" -> {
                vertical(map, "1em");
                map.put("font-family", "monospace");
                map.put("white-space", "pre");
            }
            case "code", "kbd", "samp", "tt" -> map.put("font-family", "monospace");
            case "b", "strong" -> map.put("font-weight", "bold");
            case "i", "em", "cite", "dfn", "var", "address" -> map.put("font-style", "italic");
            case "u", "ins" -> map.put("text-decoration", "underline");
            case "s", "strike", "del" -> map.put("text-decoration", "line-through");
            case "small" -> map.put("font-size", "smaller");
            case "big" -> map.put("font-size", "larger");
            case "sub" -> map.put("vertical-align", "sub");
            case "sup" -> map.put("vertical-align", "super");
            case "mark" -> map.put("background-color", "yellow");
            case "th" -> {
                map.put("font-weight", "bold");
                map.put("text-align", "center");
            }
            case "center" -> map.put("text-align", "-webkit-center");
            case "hr" -> vertical(map, "0.5em");
            default -> {
            }
        }
    }

    private static void heading(Map<String, String> map, String fontSize, String margin) {
        map.put("font-size", fontSize);
        map.put("font-weight", "bold");
        vertical(map, margin);
    }

    /**
     * Writes equal top and bottom margins and flags the top one as a default.
     */
    private static void vertical(Map<String, String> map, String margin) {
        map.put("margin-top", margin);
        map.put("margin-bottom", margin);
        map.put(DEFAULT_TOP, "1");
    }

    private static void attributes(Element element, Map<String, String> map) {
        // align is ignored on table and img. center and middle become -webkit-center, left and
        // right gain a -webkit- prefix, and any other value such as justify is passed through
        // lowercased.
        String align = element.attr("align").toLowerCase(Locale.ROOT);
        if (
            !align.isEmpty() && !"table".equals(element.normalName()) &&
            !"img".equals(element.normalName()) ) { map.put(
                "text-align",
                switch (align) {
                    case "center", "middle" -> "-webkit-center";
                    case "left", "right" -> "-webkit-" + align;
                    default -> align;
                }
            ); }
        String dir = element.attr("dir").strip().toLowerCase(Locale.ROOT);
        // Only the exact values rtl and ltr, after trimming and lowercasing, set direction.
        if (dir.equals("rtl") || dir.equals("ltr")) map.put("direction", dir);
        String valign = element.attr("valign").toLowerCase(Locale.ROOT);
        if (!valign.isEmpty()) map.put("vertical-align", valign);
        if (element.hasAttr("bgcolor")) putColor(map, "background-color", element.attr("bgcolor"));
        String background = element.attr("background").strip();
        // The raw attribute value is kept under background-url, and only the tags in
        // BACKGROUND_ELEMENTS get it.
        if (
            !background.isEmpty() && BACKGROUND_ELEMENTS.contains(element.normalName()) ) { map.put("background-image", "picture"); // placeholder
            map.put("background-url", background);
        }
        // Values without leading digits yield null and are skipped. For example, width="auto" adds
        // nothing.
        for (String attrName : new String[] { "width", "height" }) {
            String value = dimension(element.attr(attrName));
            if (value != null) map.put(attrName, value);
        }
        if ("font".equals(element.normalName())) {
            if (element.hasAttr("color")) putColor(map, "color", element.attr("color"));
            if (element.hasAttr("face")) map.put("font-family", element.attr("face"));
            fontSize(element.attr("size"), map);
        }
        // cellpadding is read from the enclosing table, not from the cell.
        if ("td".equals(element.normalName()) || "th".equals(element.normalName())) cellPadding(element, map);
        if ("body".equals(element.normalName()) && element.hasAttr("text")) putColor(map, "color", element.attr("text"));
    }

    /** A legacy length attribute: leading digits with an optional fraction, in px unless followed by {@code %}; null without leading digits. */
    static String dimension(String value) {
        // At most 12 integer digits are read. A dot with no digits after it is left out, so
        // "12.abc" gives "12px", "50%" stays "50%" and "100.5" gives "100.5px".
        String trimmed = value.strip();
        int digits = 0;
        while (
            digits < trimmed.length() && digits < 12 &&
            Character.isDigit(trimmed.charAt(digits)) ) digits++;
        if (digits == 0) return null;
        int end = digits;
        // The fraction loop stops at index 20 of the trimmed string.
        if (end < trimmed.length() && trimmed.charAt(end) == '.') {
            int fractionEnd = end + 1;
            while (
                fractionEnd < trimmed.length() && fractionEnd < 20 &&
                Character.isDigit(trimmed.charAt(fractionEnd)) ) fractionEnd++;
            if (fractionEnd > end + 1) end = fractionEnd;
        }
        boolean percent = end < trimmed.length() && trimmed.charAt(end) == '%';
        return trimmed.substring(0, end) + (percent ? "%" : "px");
    }

    private static void putColor(Map<String, String> map, String property, String value) {
        String converted = legacyColor(value);
        if (converted != null) map.put(property, converted);
    }

    /** The parsing algorithm for legacy color attributes; null when no color results. */
    static String legacyColor(String value) {
        // Empty input and "transparent" give null, so putColor leaves the property unset.
        String trimmed = value.strip();
        if (
            trimmed.isEmpty() || trimmed.equalsIgnoreCase("transparent") )return null;
        // Named colors are looked up by their lowercased name before any hex parsing.
        Integer named = NamedColors.get(trimmed.toLowerCase(Locale.ROOT));
        if (named != null) return Css.hex(named);
        // The #rgb form doubles each ASCII hex digit, because d*17 equals 0xdd. For example,
        // "#abc" gives 170, 187 and 204, which is 0xaabbcc.
        if (
            trimmed.length() == 4 && trimmed.charAt(0) == '#' &&
            hexDigits(trimmed.substring(1)) ) return Css.hex(Character.digit(trimmed.charAt(1), 16) * 17 << 16 | Character.digit(trimmed.charAt(2), 16) * 17 << 8 |
            Character.digit(trimmed.charAt(3), 16) * 17 );
        StringBuilder builder = new StringBuilder();
        // Each code point becomes one character: an ASCII hex digit is kept, any other BMP
        // character becomes "0", and a supplementary code point becomes "00". The loop stops once
        // 128 characters have been built.
        for (int index = 0; index < trimmed.length() && builder.length() < 128;) {
            int codePoint = trimmed.codePointAt(index);
            index += Character.charCount(codePoint);
            builder.append(
                codePoint > 0xFFFF ? "00" : Character.digit(codePoint, 16) >= 0 && codePoint < 0x80 ? String.valueOf((char) codePoint) : "0"
            ); // non-ASCII hex digits => "0"
        }
        if (builder.length() > 128) builder.setLength(128);
        // A leading '#' has been mapped to "0" at position 0, so removing that character discards
        // it.
        if (trimmed.charAt(0) == '#') builder.deleteCharAt(0);
        while (
            builder.length() == 0 || builder.length() % 3 != 0 )builder.append('0');
        int partLength = builder.length() / 3;
        String[] parts = new String[] { builder.substring(0, partLength), builder.substring(partLength, 2 * partLength), builder.substring(2 * partLength) };
        // Parts longer than 8 keep only their last 8 characters.
        if (partLength > 8) {
            for (int j = 0; j < 3; j++)parts[j] = parts[j].substring(partLength - 8);
            partLength = 8;
        }
        // Removes leading characters while all three parts start with '0' and are longer than 2.
        // For example, "0a0b0c0d0e0f" gives parts 0a0b, 0c0d and 0e0f, which become a0b, c0d and
        // e0f, and then the result is a0c0e0.
        for (; partLength > 2 && parts[0].charAt(0) == '0' && parts[1].charAt(0) == '0' && parts[2].charAt(0) == '0'; partLength--) {
            for (int j = 0; j < 3; j++)parts[j] = parts[j].substring(1);
        }
        int rgb = 0;
        // Each channel comes from the first two characters of its part, or from one character when
        // partLength is 1.
        for (String part : parts)rgb = rgb << 8 | Integer.parseInt(part.substring(0, Math.min(2, partLength)), 16);
        return Css.hex(rgb);
    }

    private static boolean hexDigits(String text) {
        // Accepts only ASCII hex digits, so non-ASCII digits that Character.digit accepts are
        // rejected.
        for (int index = 0; index < text.length(); index++)if (
            Character.digit(text.charAt(index), 16) < 0 || text.charAt(index) >= 0x80 )return false;
        return true;
    }

    /** The legacy {@code cellpadding} attribute (lives on {@code <table>}, applies to cells), mapped to the cells' {@code padding}. */
    private static void cellPadding(Element element, Map<String, String> map) {
        // Checks the parent, the grandparent and the great-grandparent for a table, which covers a
        // cell that sits in a tr inside a tbody.
        Element ancestor = element.parent();
        for (int depth = 0; depth < 2 && ancestor != null && !"table".equals(ancestor.normalName()); depth++)ancestor = ancestor.parent();
        String padding = ancestor != null && "table".equals(ancestor.normalName()) ? dimension(ancestor.attr("cellpadding")) : null;
        if (
            padding != null && padding.endsWith("px") ) for (String side : new String[] { "top", "right", "bottom", "left" })map.put("padding-" + side, padding);
    }

    /** The legacy {@code <font size>} attribute: 1 to 7, or relative to 3 when signed; clamped to the seven steps. */
    private static void fontSize(String value, Map<String, String> map) {
        String trimmed = value.strip();
        if (trimmed.isEmpty()) return;
        try {
            // A signed value is relative to 3, and a NumberFormatException leaves font-size unset.
            // For example, "+2" gives 5 and then "24px", "-5" clamps to 1 and gives "10px", and
            // "9" clamps to 7 and gives "48px".
            int size = trimmed.startsWith("+") || trimmed.startsWith("-") ? 3 + Integer.parseInt(trimmed) : Integer.parseInt(trimmed);
            map.put("font-size", FONT_SIZES[Math.max(1, Math.min(7, size)) - 1]);
        } catch (NumberFormatException ignored) {}
    }
}
