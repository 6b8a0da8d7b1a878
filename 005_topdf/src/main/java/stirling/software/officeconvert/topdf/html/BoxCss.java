/*
 * Turns a box's CSS declarations, given as a property-to-value map, into the numbers and flags
 * block layout needs: column gap, count and rule width, per-side border widths, padding, heights,
 * vertical clipping, relative offsets, and shadow and background tests. Border width resolution is
 * the most involved path. border reads a side's style, shorthand and width properties, splits the
 * shorthand through shorthand, and converts widths through width; both of these memoise into
 * shared concurrent maps bounded in size and key length. columnRule reuses that path by renaming
 * the column-rule properties to a synthetic side.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** CSS property interpretation for boxes. */
final class BoxCss {

    /**
     * One to three ASCII digits and nothing else; used for column and line-clamp counts, so
     * "1000", "2.5" or signed values are never read as counts.
     */
    private static final Pattern SMALL_COUNT = Pattern.compile("[0-9]{1,3}");

    /** Border colour marking a shadow edge. */
    static final int SHADOW_EDGE = 0xD9D9D9;

    /** Least border width that renders a double border's two rules legibly. */
    private static final float DOUBLE_LEAST = 2.25f;

    /**
     * Entry limit for each of the SHORTHANDS and WIDTHS caches; once a cache holds this many
     * values, new values are parsed on every call instead of stored.
     */
    private static final int MAX_SHORTHANDS = 1024;

    /**
     * Values longer than this many characters are parsed but never cached, which bounds the size
     * of any single key.
     */
    private static final int MAX_SHORTHAND_LENGTH = 128;

    private BoxCss() {}

    /** The declared column gap in points, defaulting to one em and capped at 144. */
    static float columnGap(Map<String, String> declarations, Look look) {
        String raw = declarations.getOrDefault("column-gap", "normal").strip();
        Float parsed = raw.equalsIgnoreCase("normal") ? null : Css.length(raw, look.size, 0);
        // Null covers both "normal" and a value Css.length cannot parse, and each gives one em
        // (look.size); a parsed value is clamped to 0..144, so a negative gap becomes 0.
        return parsed == null ? look.size : Math.max(0, Math.min(parsed, 144f));
    }

    /** The number of columns a run of text should flow into, never more than a dozen. */
    static int columnCount(
            Map<String, String> declarations, Look look, float width, float gap) {
        // Both stay null when nothing sets them; the longhands read after the shorthand loop
        // overwrite whatever the columns shorthand set.
        Integer requested = null;
        Float idealWidth = null;
        for (String token :
                Css.tokens(declarations.getOrDefault("columns", ""))) {
            // In the columns shorthand a bare small integer is the count, and any other non-auto
            // token is taken as the column width; an unparsable width token sets idealWidth back
            // to null.
            if (SMALL_COUNT.matcher(token).matches()) {
                requested = Integer.parseInt(token);
            } else if (!token.equalsIgnoreCase("auto")) {
                idealWidth = Css.length(token, look.size, 0);
            }
        }
        String countValue = declarations.getOrDefault("column-count", "").strip();
        if (SMALL_COUNT.matcher(countValue).matches()) {
            requested = Integer.parseInt(countValue);
        }
        String widthValue = declarations.getOrDefault("column-width", "").strip();
        if (!widthValue.isEmpty() && !widthValue.equalsIgnoreCase("auto")) {
            idealWidth = Css.length(widthValue, look.size, 0);
        }
        // MAX_VALUE marks "no count requested", so a width alone can still set the count through
        // the min below.
        int count = requested == null ? Integer.MAX_VALUE : requested;
        if (idealWidth != null && idealWidth > 0) {
            // Converts a column width into how many columns fit: each column takes idealWidth plus
            // one gap, and the last gap is absent, hence width + gap. Example: width 500, gap 20
            // and ideal 150 give 520 / 170 = 3.06, truncated to 3, then limited by any requested
            // count.
            count =
                    Math.min(
                            count,
                            Math.max(1, (int) ((width + gap) / (idealWidth + gap))));
        }
        // With neither a count nor a width, MAX_VALUE is left and one column results; otherwise
        // the result is clamped to 1..12, so "column-count: 0" gives 1 and "40" gives 12.
        return count == Integer.MAX_VALUE ? 1 : Math.max(1, Math.min(count, 12));
    }

    /** The width of the column rule, or zero when none is drawn. */
    static float columnRule(Map<String, String> declarations) {
        // Copies column-rule, column-rule-style and column-rule-width under border-rule names so
        // that the side "rule" can go through the border path; any colour in the rule is not used
        // here.
        Map<String, String> rule = new HashMap<>();
        for (String suffix : new String[] {"", "-style", "-width"}) {
            String value = declarations.get("column-rule" + suffix);
            if (value != null) {
                rule.put("border-rule" + suffix, value);
            }
        }
        // "rule" is not a SIDES key, so border builds the property names itself. As with borders,
        // a width without a style or shorthand gives 0, and a bare column-rule shorthand without a
        // style defaults to solid.
        return border(rule, "rule");
    }

    static boolean avoidsBreaks(Map<String, String> declarations) {
        String value =
                declarations
                        .getOrDefault("break-inside", declarations.getOrDefault("page-break-inside", ""))
                        .strip()
                        .toLowerCase(Locale.ROOT);
        // break-inside takes precedence over page-break-inside; any value starting with "avoid"
        // counts, which covers avoid, avoid-page and avoid-column.
        return value.startsWith("avoid");
    }

    /** True when the colour's luma exceeds 200. */
    static boolean light(int background) {
        // Weighted sum of the red, green and blue bytes, with weights summing to 1; the top byte
        // is ignored. Example: 0xD9D9D9 has every channel at 217, so luma is 217 and light is
        // true; 0x808080 gives 128 and false.
        double luma =
                0.299 * ((background >> 16) & 0xFF)
                        + 0.587 * ((background >> 8) & 0xFF)
                        + 0.114 * (background & 0xFF);
        return luma > 200;
    }

    /** True when any side declares positive padding. */
    static boolean hasPadding(Map<String, String> declarations) {
        for (String side : new String[] {"top", "right", "bottom", "left"}) {
            // Each side is read with a fixed 12-point em and relative base 0; absent, "auto" and
            // unparsable sides count as 0, so only a positive parsed length returns true.
            if (length(declarations.get("padding-" + side), 12f, 0) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A positive width or height, or null for auto, none, content-sized or calc values and
     * for anything that does not parse.
     */
    static Float boxLength(String raw, Look look, float relativeBase) {
        if (raw == null) {
            return null;
        }
        // Keywords are compared after stripping and lower-casing; the "content" test rejects
        // min-content, max-content and fit-content alike.
        String value = raw.strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty()
                || value.equals("auto")
                || value.equals("none")
                || value.contains("content")
                || value.startsWith("calc")) {
            return null;
        }
        Float result = Css.length(value, look.size, relativeBase);
        // Zero and negative lengths are treated like auto, so a caller never receives a
        // non-positive size.
        return result == null || result <= 0 ? null : result;
    }

    /** A padding length, treating percentages as unresolvable. */
    static float padding(String raw, float em, float relativeBase) {
        // Percent paddings return 0 instead of resolving against relativeBase; other values go
        // through length, where null, auto and unparsable text also give 0.
        if (raw == null || raw.contains("%")) {
            return 0;
        }
        return length(raw, em, relativeBase);
    }

    /**
     * Rounded-corner radius for the box, with look.size passed as the em that em-relative radii
     * resolve against.
     */
    static float corner(
            Map<String, String> declarations, Look look, float width, float height) {
        return BoxPaint.corner(declarations, look.size, width, height);
    }

    /** True when the box casts an outer (non-inset) shadow. */
    static boolean shadowed(Map<String, String> declarations) {
        String value =
                declarations.getOrDefault("box-shadow", "none").strip().toLowerCase(Locale.ROOT);
        // Only text that begins with "inset" is rejected; an inset keyword placed later, or inset
        // shadows later in a list, still count as shadowed.
        return !value.isEmpty() && !value.equals("none") && !value.startsWith("inset");
    }

    /** True when at least two sides draw a border. */
    static boolean hasEdges(Map<String, String> declarations) {
        // Counts the sides whose resolved border width from border is positive; a single bordered
        // side is not enough.
        int edges = 0;
        for (String side : new String[] {"top", "bottom", "left", "right"}) {
            edges += border(declarations, side) > 0 ? 1 : 0;
        }
        return edges >= 2;
    }

    /** True for break values that force a page break. */
    static boolean isPageBreak(String value) {
        if (value == null) {
            return false;
        }
        String keyword = value.strip().toLowerCase(Locale.ROOT);
        return keyword.equals("page")
                || keyword.equals("always")
                || keyword.equals("left")
                || keyword.equals("right");
    }

    /** The first token that parses as a colour, or null. */
    static String colorOf(String value) {
        // Null input and a value without any colour token both give null; the matching token is
        // returned as written, not as RGB.
        if (value == null) {
            return null;
        }
        for (String token : Css.tokens(value)) {
            if (Css.color(token) != null) {
                return token;
            }
        }
        return null;
    }

    /**
     * Parts of a border shorthand: width as the lower-cased token, possibly a keyword such as
     * thin; the style keyword; and the colour as an RGB int. Each part absent from the value is
     * null.
     */
    record Shorthand(String width, String style, Integer color) {}

    /**
     * Memo of shorthand parses keyed by the exact raw value and shared by all callers; bounded by
     * MAX_SHORTHANDS and MAX_SHORTHAND_LENGTH.
     */
    private static final Map<String, Shorthand> SHORTHANDS = new ConcurrentHashMap<>();

    static Shorthand shorthand(String value) {
        Shorthand cached = SHORTHANDS.get(value);
        if (cached != null) {
            return cached;
        }
        String width = null;
        String style = null;
        Integer color = null;
        // Each token is tested as a colour and then classified as none/hidden, as a length or
        // width keyword, or else as a style unless it was a colour. The first width and the first
        // style win, while a later colour replaces an earlier one. Example: "1px solid red" gives
        // width "1px", style "solid" and red's RGB.
        for (String tokenRaw : Css.tokens(value)) {
            String token = tokenRaw.toLowerCase(Locale.ROOT);
            Integer rgb = Css.color(tokenRaw);
            if (rgb != null) {
                color = rgb;
            }
            // none or hidden set the style to "none" only when no style came earlier; hidden is
            // stored as "none".
            if (token.equals("none") || token.equals("hidden")) {
                style = style == null ? "none" : style;
            } else if (Css.length(token, 12f, 0f) != null || !keyword(token).equals(token)) {
                width = width == null ? token : width;
            } else if (rgb == null) {
                style = style == null ? token : style;
            }
        }
        Shorthand result = new Shorthand(width, style, color);
        // Values containing "rem" in any case are never cached, and neither are overlong values or
        // values arriving after the cache is full; these are re-parsed on each call.
        if (value.length() <= MAX_SHORTHAND_LENGTH
                && SHORTHANDS.size() < MAX_SHORTHANDS
                && !relative(value)) {
            SHORTHANDS.put(value, result);
        }
        return result;
    }

    /** Side property names, precomputed for the four sides. */
    private static final Map<String, String[]> SIDES =
            Map.of(
                    "top",
                            new String[] {
                                "border-top-style", "border-top", "border-top-width"
                            },
                    "right",
                            new String[] {
                                "border-right-style",
                                "border-right",
                                "border-right-width"
                            },
                    "bottom",
                            new String[] {
                                "border-bottom-style",
                                "border-bottom",
                                "border-bottom-width"
                            },
                    "left",
                            new String[] {
                                "border-left-style", "border-left", "border-left-width"
                            });

    /**
     * Memo of width strings to points; unparsable widths are stored as NaN so that failures are
     * cached too, and width turns NaN back into null.
     */
    private static final Map<String, Float> WIDTHS = new ConcurrentHashMap<>();

    private static Float width(String value) {
        Float cached = WIDTHS.get(value);
        if (cached != null) {
            return cached.isNaN() ? null : cached;
        }
        // Width keywords first become pixel lengths (thin 1px, medium 3px, thick 5px), then parse
        // with a fixed 12-point em.
        Float result = Css.length(keyword(value), 12f, 0f);
        if (value.length() <= MAX_SHORTHAND_LENGTH
                && WIDTHS.size() < MAX_SHORTHANDS
                && !relative(value)) {
            WIDTHS.put(value, result == null ? Float.NaN : result);
        }
        return result;
    }

    /**
     * Case-insensitive search for "rem" at any position, including inside other words; a match
     * keeps the value out of both caches.
     */
    private static boolean relative(String value) {
        for (int index = 0; index + 3 <= value.length(); index++) {
            if (value.regionMatches(true, index, "rem", 0, 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolved border width of one side in points, or 0 when no border is drawn.
     */
    static float border(Map<String, String> declarations, String side) {
        return border(declarations, side, false);
    }

    /**
     * True only for a double style whose width reaches DOUBLE_LEAST; a thinner double border
     * reports false.
     */
    static boolean doubled(Map<String, String> declarations, String side) {
        return border(declarations, side, true) >= DOUBLE_LEAST;
    }

    private static float border(
            Map<String, String> declarations, String side, boolean doubleOnly) {
        String[] names = SIDES.get(side);
        if (names == null) {
            // Sides outside SIDES, such as the "rule" used by columnRule, get their names built in
            // the same style, shorthand, width order that the indexes below expect.
            names =
                    new String[] {
                        "border-" + side + "-style",
                        "border-" + side,
                        "border-" + side + "-width"
                    };
        }
        String style = declarations.get(names[0]);
        String shorthandValue = declarations.get(names[1]);
        String widthValue = declarations.get(names[2]);
        // Longhands win over the shorthand's parts, and a shorthand with no style anywhere implies
        // solid. Without a shorthand a side needs an explicit style longhand, so a lone
        // border-top-width gives 0.
        if (shorthandValue != null) {
            Shorthand parts = shorthand(shorthandValue);
            widthValue = widthValue == null ? parts.width() : widthValue;
            style = style == null ? parts.style() : style;
            style = style == null ? "solid" : style;
        }
        if (style == null
                || style.equalsIgnoreCase("none")
                || style.equalsIgnoreCase("hidden")) {
            return 0;
        }
        // In doubled mode every non-double style reads as 0, so the width test fails.
        if (doubleOnly && !style.equalsIgnoreCase("double")) {
            return 0;
        }
        // A missing width defaults to DOUBLE_LEAST for double and 0.75 for other styles. Example:
        // "border-bottom: double" resolves to 2.25, so doubled is true; "border-left: solid" gives
        // 0.75.
        Float value =
                widthValue == null
                        ? Float.valueOf(style.equalsIgnoreCase("double") ? DOUBLE_LEAST : 0.75f)
                        : width(widthValue);
        // An unparsable width falls back to 0.75; parsed widths are clamped to 0..12 points.
        return value == null ? 0.75f : Math.max(0, Math.min(12, value));
    }

    /**
     * Unrecognised values come back unchanged, neither stripped nor lower-cased, which the
     * keyword(token).equals(token) test in shorthand relies on.
     */
    private static String keyword(String value) {
        return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "thin" -> "1px";
            case "medium" -> "3px";
            case "thick" -> "5px";
            default -> value;
        };
    }

    static float length(String raw, float em, float base) {
        // Absent and "auto" give 0, as does unparsable text below; the auto test compares the raw,
        // unstripped text.
        if (raw == null || raw.equalsIgnoreCase("auto")) {
            return 0;
        }
        Float value = Css.length(raw, em, base);
        return value == null ? 0 : value;
    }

    /** True when horizontal overflow is anything but visible. */
    static boolean scrolls(Map<String, String> declarations) {
        // overflow-x takes precedence over overflow; a missing value means visible.
        String value =
                declarations
                        .getOrDefault(
                                "overflow-x", declarations.getOrDefault("overflow", "visible"))
                        .strip()
                        .toLowerCase(Locale.ROOT);
        // hidden, clip, scroll and auto all count; an empty value does not.
        return !value.isEmpty() && !value.startsWith("visible");
    }

    /** A width or height whose absolute length needs no relative base. */
    static Float absolute(String raw, Look look) {
        // Percent and vw values give null; everything else goes to Css.length with relative base
        // 0, and its null passes through.
        if (raw == null || raw.contains("%") || raw.contains("vw")) {
            return null;
        }
        return Css.length(raw, look.size, 0);
    }

    /**
     * Maximum visible height for vertical clipping, or negative when overflow remains
     * visible. Line clamps use line-height times count; otherwise the max-height or height.
     */
    static float clipHeight(Map<String, String> declarations, Look look) {
        // overflow-y overrides overflow; only values starting with hidden or clip clip vertically,
        // and everything else returns -1.
        String overflow =
                declarations
                        .getOrDefault(
                                "overflow-y", declarations.getOrDefault("overflow", ""))
                        .strip()
                        .toLowerCase(Locale.ROOT);
        if (!overflow.startsWith("hidden") && !overflow.startsWith("clip")) {
            return -1;
        }
        // The -webkit- prefixed clamp takes precedence over line-clamp; it is used only when it is
        // a positive count of one to three digits.
        String clamp =
                declarations
                        .getOrDefault(
                                "-webkit-line-clamp",
                                declarations.getOrDefault("line-clamp", ""))
                        .strip();
        if (SMALL_COUNT.matcher(clamp).matches() && Integer.parseInt(clamp) > 0) {
            // Example: a clamp of 3 with font size 10 and no line settings gives 3 × 12 = 36
            // points.
            return Integer.parseInt(clamp) * lineHeight(look);
        }
        // max-height wins over height; when both are missing, raw is null and there is no clip.
        String raw = declarations.getOrDefault("max-height", declarations.get("height"));
        Float value = raw == null || raw.contains("%") ? null : Css.length(raw, look.size, 0);
        // Percent heights, unparsable values and heights of 1 point or less all leave overflow
        // visible (-1).
        return value == null || value <= 1 ? -1 : value;
    }

    /**
     * A fixed line height in points wins; otherwise the multiple times the font size is used, and
     * without either, 1.2 times the font size.
     */
    private static float lineHeight(Look look) {
        if (look.linePoints > 0) {
            return look.linePoints;
        }
        return look.size * (look.lineMultiple > 0 ? look.lineMultiple : 1.2f);
    }

    /** Transform offset plus relative-position displacement, clamped to the frame. */
    static float[] relativeShift(
            Map<String, String> declarations,
            Look look,
            Flow.Frame frame,
            Transform transform) {
        // Starts from the transform's translation so that both displacements add up.
        float dx = transform.dx();
        float dy = transform.dy();
        // Only position: relative adds offsets. left beats right and top beats bottom, with right
        // and bottom acting in the negative direction.
        if (Positioned.position(declarations).equals("relative")) {
            Float left = shiftBy(declarations.get("left"), look, frame.width());
            Float right = shiftBy(declarations.get("right"), look, frame.width());
            // Vertical offsets get basis 0, so shiftBy drops percentage top and bottom values.
            Float top = shiftBy(declarations.get("top"), look, 0);
            Float bottom = shiftBy(declarations.get("bottom"), look, 0);
            dx += left != null ? left : right != null ? -right : 0;
            dy += top != null ? top : bottom != null ? -bottom : 0;
        }
        // dx is kept between moving the box back to the frame's left edge and half the frame
        // width, and dy stays within ±400 points. Example: frame left 50, width 400 and left -80
        // give dx -80, clamped to -50.
        return new float[] {
            Math.max(-frame.left(), Math.min(dx, frame.width() / 2)),
            Math.max(-400, Math.min(dy, 400))
        };
    }

    /**
     * Null for missing or auto offsets, and for percentages when no positive basis exists;
     * otherwise Css.length gets basis as the relative base, and its null passes through.
     */
    private static Float shiftBy(String value, Look look, float basis) {
        if (value == null
                || value.strip().equalsIgnoreCase("auto")
                || basis <= 0 && value.contains("%")) {
            return null;
        }
        return Css.length(value, look.size, basis);
    }

    /** A declared height, or zero when it is absent, relative, or unparsable. */
    static float height(Map<String, String> declarations, Look look) {
        return height(declarations.get("height"), look);
    }

    /**
     * Same rules as height, applied to min-height.
     */
    static float minHeight(Map<String, String> declarations, Look look) {
        return height(declarations.get("min-height"), look);
    }

    private static float height(String raw, Look look) {
        // Percentages and auto give 0, as does an absent value.
        if (raw == null || raw.contains("%") || raw.strip().equalsIgnoreCase("auto")) {
            return 0;
        }
        Float value = Css.length(raw, look.size, 0);
        // Values of 1 point or less count as absent; larger ones are capped at 14400 points.
        return value == null || value <= 1 ? 0 : Math.min(value, 14400f);
    }

    /**
     * True when the background covers the whole box: sized to `cover` or `100% 100%`, or
     * repeated on both axes.
     */
    static boolean covers(Map<String, String> declarations) {
        // A missing background-size means auto, which on its own does not cover.
        String size =
                declarations.getOrDefault("background-size", "auto").strip().toLowerCase(Locale.ROOT);
        boolean[] repeat = Backgrounds.repeat(declarations.get("background-repeat"));
        // The size must match exactly, so "100% 100%" with extra spaces fails; repeat counts only
        // when both flags returned by Backgrounds.repeat are true.
        return size.equals("cover") || size.equals("100% 100%") || (repeat[0] && repeat[1]);
    }
}
