/*
 * Decides whether an element's CSS declarations hide it visually. Any element counts as hidden
 * when its opacity is zero or when overflow clipping meets a zero height or max-height. Only
 * absolute or fixed elements are further checked for collapsed clip rectangles or insets, offsets
 * of -500 or less, or a width and height each of at most 1pt. Each length is resolved by
 * Css.length with the given width, and percentage heights and sizes are never treated as zero or
 * tiny.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.Locale;
import java.util.Map;

/** Detection of CSS declarations that hide an element visually. */
final class Hidden {

    private Hidden() {}

    /** Whether these declarations hide the element visually. */
    static boolean visually(Map<String, String> declarations, float width) {
        String opacity = declarations.get("opacity");
        // Matches zero spellings such as "0", "0.0", "0%", "0." and ".0"; any non-zero digit fails
        // the match.
        if (opacity != null && opacity.strip().matches("0+([.]0*)?%?|[.]0+")) {
            return true;
        }
        if (collapsed(declarations, width)) {
            return true;
        }
        String position = declarations.getOrDefault("position", "").strip().toLowerCase(Locale.ROOT);
        if (!position.equals("absolute") && !position.equals("fixed")) {
            return false;
        }
        // Spaces are removed so "rect(0 0 0 0)" and "rect(1px, 1px, ...)" reach the prefix tests
        // in one form.
        String clip = declarations.getOrDefault("clip", "").toLowerCase(Locale.ROOT).replace(" ", "");
        String path =
                declarations.getOrDefault("clip-path", "").toLowerCase(Locale.ROOT).replace(" ", "");
        if (clip.startsWith("rect(0")
                || clip.startsWith("rect(1px,1px")
                || path.startsWith("inset(50%")
                || path.startsWith("inset(100%")) {
            return true;
        }
        // && binds tighter than ||, so this is true for a far left or a far top offset, or when
        // width and height are both tiny.
        return far(declarations.get("left"), width)
                || far(declarations.get("top"), width)
                || tiny(declarations.get("width"), width)
                        && tiny(declarations.get("height"), width);
    }

    /** {@code overflow: hidden} or {@code clip} with a zero height or max-height. */
    private static boolean collapsed(Map<String, String> declarations, float width) {
        // "overflow" takes precedence, and "overflow-y" is read only when "overflow" is absent.
        String overflow =
                declarations.getOrDefault("overflow", declarations.getOrDefault("overflow-y", ""))
                        .strip()
                        .toLowerCase(Locale.ROOT);
        boolean clipped = overflow.equals("hidden") || overflow.equals("clip");
        String height = declarations.get("height");
        String maxHeight = declarations.get("max-height");
        return clipped && (zero(height, width) || zero(maxHeight, width));
    }

    private static boolean zero(String value, float width) {
        // A missing value or a percentage yields null, so it never counts as zero.
        Float point = value != null && !value.strip().endsWith("%") ? Css.length(value, width, 0f) : null;
        return point != null && point <= 0.01f;
    }

    private static boolean tiny(String value, float width) {
        Float point = value != null && !value.strip().endsWith("%") ? Css.length(value, width, 0f) : null;
        return point != null && point <= 1f; // the screen-reader cut-out measures 1px
    }

    private static boolean far(String value, float width) {
        Float point = value == null ? null : Css.length(value, width, 0f);
        // Catches off-screen offsets such as "left: -9999px"; a value that Css.length cannot
        // resolve does not count.
        return point != null && point <= -500f;
    }
}
