package stirling.software.officeconvert.html;

import java.util.Locale;
import java.util.Map;

import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.sink.ColourHex;

/** Escaping and small formatting helpers shared by the HTML export pieces. */
final class HtmlText {

    /**
     * The metric-compatible stand-in to try before any generic family, so a substitute font keeps
     * the original glyph widths.
     */
    private static final Map<String, String> SAME_WIDTHS =
            Map.of(
                    "calibri", "'Carlito', ",
                    "cambria", "'Caladea', ",
                    "arial", "'Liberation Sans', 'Arimo', ",
                    "helvetica", "'Liberation Sans', 'Arimo', ",
                    "arial narrow", "'Liberation Sans Narrow', ",
                    "times new roman", "'Liberation Serif', 'Tinos', ",
                    "times", "'Liberation Serif', 'Tinos', ",
                    "courier new", "'Liberation Mono', 'Cousine', ",
                    "courier", "'Liberation Mono', 'Cousine', ");

    private HtmlText() {}

    /** Markup-significant characters, converted before text is allowed into the markup. */
    static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                // Dropped: soft hyphens, non-characters, NUL and carriage returns.
                case '\u00ad', '\ufffe', '\uffff', '\0', '\r' -> {}
                default -> {
                    if (c >= ' ' || c == '\t' || c == '\n') sb.append(c);
                }
            }
        }
    }

    /** A CSS length in points. */
    static String pt(float v) {
        // Rounded to a tenth of a point; whole values print without a fraction.
        float r = Math.round(v * 10f) / 10f;
        return (r == Math.rint(r) ? Long.toString((long) r) : Float.toString(r)) + "pt";
    }

    /** A number rounded to two decimals, printed without a fraction when whole. */
    static String ratio(float v) {
        float r = Math.round(v * 100f) / 100f;
        return r == Math.rint(r) ? Long.toString((long) r) : Float.toString(r);
    }

    /** A size as a multiple of {@code base}, in em; 1em when {@code base} is not positive. */
    static String em(float size, float base) {
        return ratio(base > 0f ? size / base : 1f) + "em";
    }

    static String hex(int rgb) {
        return '#' + ColourHex.lower(rgb);
    }

    /** Strips characters that could end or escape a CSS string or declaration. */
    static String name(String font) {
        return font == null ? "" : font.replaceAll("[\"'\\\\;{}<>]", "");
    }

    /** A quoted family list with a generic fallback, for the given source font. */
    static String family(String font) {
        if (font == null || font.isBlank()) return "sans-serif";
        String clean = name(font);
        String lower = clean.toLowerCase(Locale.ROOT);
        return "'"
                + clean
                + "', "
                + SAME_WIDTHS.getOrDefault(lower, "")
                + generic(lower);
    }

    private static String generic(String n) {
        if (n.contains("mono") || n.contains("courier") || n.contains("consol")) return "monospace";
        if (n.contains("sans")
                || n.contains("arial")
                || n.contains("helvet")
                || n.contains("calibri")) return "sans-serif";
        boolean serif =
                n.contains("times")
                        || n.contains("serif")
                        || n.contains("georgia")
                        || n.contains("garamond")
                        || n.contains("cambria")
                        || n.contains("roman")
                        || n.contains("book");
        return serif ? "serif" : "sans-serif";
    }

    /** CSS declarations describing a run's character formatting. */
    static String css(RunStyle s) {
        return css(s, 0f);
    }

    /**
     * CSS declarations describing a run's character formatting. With a positive {@code base} the
     * size is written in em relative to it; otherwise in points.
     */
    static String css(RunStyle s, float base) {
        var sb = new StringBuilder();
        sb.append("font-family:").append(family(s.font()));
        sb.append(";font-size:").append(base > 0f ? em(s.size(), base) : pt(s.size()));
        sb.append(";font-weight:").append(s.bold() ? "bold" : "normal");
        sb.append(";font-style:").append(s.italic() ? "italic" : "normal");
        if ((s.rgb() & 0xFFFFFF) != 0) sb.append(";color:").append(hex(s.rgb()));
        return sb.toString();
    }

    /** CSS for a run expressed relative to the paragraph default (only what differs). */
    static String diff(RunStyle s, RunStyle base, boolean relative) {
        var sb = new StringBuilder();
        if (s.font() != null && !s.font().equals(base.font()))
            sb.append("font-family:").append(family(s.font())).append(';');
        if (Math.abs(s.size() - base.size()) > 0.05f && s.vertAlign() == 0) {
            sb.append("font-size:");
            sb.append(relative ? em(s.size(), base.size()) : pt(s.size()));
            sb.append(';');
        }
        if (!s.bold() && base.bold()) sb.append("font-weight:normal;");
        if (!s.italic() && base.italic()) sb.append("font-style:normal;");
        if ((s.rgb() & 0xFFFFFF) != (base.rgb() & 0xFFFFFF))
            sb.append("color:").append(hex(s.rgb())).append(';');
        if (s.highlight() >= 0)
            sb.append("background-color:").append(hex(s.highlight())).append(';');
        if (s.smallCaps()) sb.append("font-variant:small-caps;");
        if (Math.abs(s.spacing()) >= 0.05f)
            sb.append("letter-spacing:").append(pt(s.spacing())).append(';');
        return sb.toString();
    }
}
