/*
 * Computes cascaded SVG styles as a chain of links: root seeds the initial values, and child
 * derives each node's style from its parent's. child resolves the node's inherited properties into
 * its own map. It drops inherit, unset, unusable paints and some dominant-baseline keywords,
 * resets initial, and turns relative weights into numbers. Font size and color are computed
 * separately as numbers. get reads resolved inherited values, own reads the node's declarations
 * and follows inherit up the parent links, and validPaint checks fill and stroke values.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Style inheritance for SVG trees: the set of inheritable presentation properties and their initial
 * values, plus a link chain supporting the {@code inherit} keyword.
 */
final class SvgStyle {

    /**
     * Only properties in this set enter the inherited map in child; any others stay in the node's
     * own map and are read through own.
     */
    static final Set<String> INHERITED =
            Set.of(
                    "clip-rule",
                    "color",
                    "color-interpolation",
                    "color-interpolation-filters",
                    "direction",
                    "dominant-baseline",
                    "fill",
                    "fill-opacity",
                    "fill-rule",
                    "font-family",
                    "font-size",
                    "font-size-adjust",
                    "font-stretch",
                    "font-style",
                    "font-variant",
                    "font-weight",
                    "image-rendering",
                    "kerning",
                    "letter-spacing",
                    "marker-start",
                    "marker-mid",
                    "marker-end",
                    "paint-order",
                    "shape-rendering",
                    "stroke",
                    "stroke-dasharray",
                    "stroke-dashoffset",
                    "stroke-linecap",
                    "stroke-linejoin",
                    "stroke-miterlimit",
                    "stroke-opacity",
                    "stroke-width",
                    "text-anchor",
                    "text-rendering",
                    "visibility",
                    "word-spacing",
                    "writing-mode",
                    "white-space",
                    "glyph-orientation-vertical",
                    "font-kerning",
                    "font-variant-caps",
                    "text-orientation");

    /**
     * Initial values that seed the root style; inherited properties without an entry here are
     * absent from the root, and get reports them as the empty string until a node sets them.
     */
    private static final Map<String, String> INITIAL = new HashMap<>();
    /**
     * Resolves bolder or lighter against the parent's weight. The parent value becomes a number
     * (bold 700, normal 400, otherwise SvgDraw.number with 400 as fallback) and is then bucketed.
     * For example, bolder from 400 gives 700, bolder from 700 gives 900, and lighter from 700
     * gives 400.
     */
    private static int relativeWeight(String value, boolean bolder) {
        String v = value.strip().toLowerCase(Locale.ROOT);
        float weight =
                switch (v) {
                    case "bold" -> 700;
                    case "normal", "" -> 400;
                    default -> SvgDraw.number(v, 400);
                };
        if (bolder) {
            return weight < 350 ? 400 : weight < 550 ? 700 : 900;
        }
        return weight < 550 ? 100 : weight < 750 ? 400 : 700;
    }

    static {
        INITIAL.put("fill", "black");
        INITIAL.put("fill-opacity", "1");
        INITIAL.put("fill-rule", "nonzero");
        INITIAL.put("clip-rule", "nonzero");
        INITIAL.put("stroke", "none");
        INITIAL.put("stroke-width", "1");
        INITIAL.put("stroke-opacity", "1");
        INITIAL.put("stroke-linecap", "butt");
        INITIAL.put("stroke-linejoin", "miter");
        INITIAL.put("stroke-miterlimit", "4");
        INITIAL.put("stroke-dasharray", "none");
        INITIAL.put("stroke-dashoffset", "0");
        INITIAL.put("color", "black");
        INITIAL.put("font-family", "Times New Roman");
        INITIAL.put("font-style", "normal");
        INITIAL.put("font-weight", "normal");
        INITIAL.put("font-variant", "normal");
        INITIAL.put("text-anchor", "start");
        INITIAL.put("letter-spacing", "normal");
        INITIAL.put("word-spacing", "normal");
        INITIAL.put("visibility", "visible");
        INITIAL.put("marker-start", "none");
        INITIAL.put("marker-mid", "none");
        INITIAL.put("marker-end", "none");
        INITIAL.put("paint-order", "normal");
        INITIAL.put("direction", "ltr");
        INITIAL.put("writing-mode", "lr-tb");
        INITIAL.put("dominant-baseline", "auto");
        INITIAL.put("white-space", "");
        INITIAL.put("color-interpolation-filters", "linearrgb");
        INITIAL.put("image-rendering", "auto");
        INITIAL.put("shape-rendering", "auto");
    }

    /**
     * parent is null only at the root, and own follows it to resolve the inherit keyword.
     */
    final SvgStyle parent;
    /**
     * inherited holds the resolved inherited values. A node that sets none of them shares its
     * parent's map object, so the class only reads this map and never writes to it.
     */
    private final Map<String, String> inherited;
    /**
     * own is the map passed to child, with values as declared, including non-inherited properties
     * and unresolved keywords.
     */
    final Map<String, String> own;
    /**
     * fontSize is the computed size as a number, resolved apart from the font-size string, and
     * color is the resolved color property as an int.
     */
    final float fontSize;
    final int color;

    private SvgStyle(
            SvgStyle parent,
            Map<String, String> inherited,
            Map<String, String> own,
            float fontSize,
            int color) {
        this.parent = parent;
        this.inherited = inherited;
        this.own = own;
        this.fontSize = fontSize;
        this.color = color;
    }

    /**
     * Starts the chain with every initial value, no own declarations, font size 16 and color 0.
     */
    static SvgStyle root() {
        return new SvgStyle(null, Map.copyOf(INITIAL), Map.of(), 16, 0);
    }

    /**
     * Inherited properties are applied in the map's iteration order onto a copy of the parent's
     * values. The copy is made only on the first change, so nodes that set none share the parent's
     * map. Font size and color are computed from ownStyles afterwards, so they also cover values
     * the loop skips, such as font-size inherit.
     */
    SvgStyle child(Map<String, String> ownStyles) {
        Map<String, String> eff = null;
        for (Map.Entry<String, String> e : ownStyles.entrySet()) {
            String prop = e.getKey();
            if (!INHERITED.contains(prop)) continue;
            String v = e.getValue();
            String vl = v.toLowerCase(Locale.ROOT);
            // inherit/unset keep the inherited value; initial resets to the property's initial
            // value; illegal paint values are dropped so the inherited paint stays
            if (vl.equals("inherit")
                    || vl.equals("unset")
                    || (prop.equals("dominant-baseline")
                            && (vl.strip().equals("no-change") || vl.strip().equals("reset-size")))) {
                continue;
            }
            if (vl.equals("initial")) {
                // initial takes the value from INITIAL, or the empty string when that property has
                // no entry there.
                v = INITIAL.getOrDefault(prop, "");
            } else if ((prop.equals("fill") || prop.equals("stroke")) && !validPaint(vl)) {
                continue;
            } else if (prop.equals("font-weight")
                    && (vl.strip().equals("bolder") || vl.strip().equals("lighter"))) {
                // The relative weight uses the parent's inherited weight, defaulting to 400, and
                // is stored as a number string; for example bolder under bold becomes 900.
                v = String.valueOf(relativeWeight(inherited.getOrDefault(prop, "400"), vl.strip().equals("bolder")));
            }
            if (eff == null) eff = new HashMap<>(inherited);
            eff.put(prop, v);
        }
        Map<String, String> inH = eff == null ? inherited : eff;
        float fs = fontSize;
        String fsv = ownStyles.get("font-size");
        // font-size is computed from the raw value even when the loop skipped it; see fontSize for
        // keywords and units.
        if (fsv != null) fs = fontSize(fsv, fontSize);
        int col = color;
        String cv = ownStyles.get("color");
        if (cv != null) {
            if (cv.strip().equalsIgnoreCase("initial")) col = 0; // CSS color initial: black
            else {
                Integer c = Css.color(SvgDraw.percentAlpha(cv));
                if (c != null && c >= 0) col = c; // negative or unparsable values keep the inherited color
            }
        }
        return new SvgStyle(this, inH, ownStyles, fs, col);
    }

    /**
     * Resolves a font-size string against the parent's size. Keywords map to fixed sizes, and
     * larger or smaller scale by 1.2, so 16 becomes 19.2 or about 13.33. A percentage multiplies
     * the parent size: 150% of 16 is 24. Invalid, negative or overflowing results fall back to the
     * parent size.
     */
    private static float fontSize(String value, float parentSize) {
        String v = value.strip().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "xx-small" -> 9;
            case "x-small" -> 10;
            case "small" -> 13;
            case "medium", "initial" -> 16;
            case "large" -> 18;
            case "x-large" -> 24;
            case "xx-large" -> 32;
            case "larger" -> parentSize * 1.2f;
            case "smaller" -> parentSize / 1.2f;
            case "inherit" -> parentSize;
            default -> {
                if (v.endsWith("%")) {
                    // The product is taken in double so an overflowing float result fails the
                    // range check instead of becoming infinity.
                    double r = (double) parentSize * SvgDraw.number(v.substring(0, v.length() - 1), Float.NaN) / 100.0;
                    yield Double.isFinite(r) && r >= 0 && r <= Float.MAX_VALUE ? (float) r : parentSize;
                }
                float f = SvgDraw.length(v, parentSize, 0, Float.NaN); // non-finite/negative = invalid
                yield Float.isFinite(f) && f >= 0 ? f : parentSize;
            }
        };
    }

    /**
     * Whether a fill/stroke value is a usable paint: a paint keyword, a {@code url()} reference
     * with an optional color fallback, or a color that parses. {@code rgb()} values mixing
     * {@code %} and plain channels are rejected.
     */
    static boolean validPaint(String p) {
        // p is expected in lower case, as child passes it.
        if (p.contains("icc-color")) return false; // icc-color() paints are unsupported
        if (p.equals("none")
                || p.equals("currentcolor")
                || p.equals("context-fill")
                || p.equals("context-stroke")) {
            return true;
        }
        // For url(), the text after the first closing parenthesis is a fallback checked
        // recursively: "url(#g) red" is valid, "url(#g) url(#h)" is not, and a missing parenthesis
        // rejects the value.
        if (p.startsWith("url(")) {
            int close = p.indexOf(')');
            if (close < 0) return false;
            String fb = p.substring(close + 1).strip();
            // trailing junk or a nested url() fallback is a syntax error
            return fb.isEmpty() || (!fb.startsWith("url(") && validPaint(fb));
        }
        // Any other value must parse as a color after percentAlpha and must not mix percentage and
        // plain rgb channels.
        return !mixedChannels(p) && Css.color(SvgDraw.percentAlpha(p)) != null;
    }

    /**
     * Checks only the first three comma-separated channels of an rgb-prefixed value of at most 200
     * characters. For example, rgb(100%, 0, 0) has one percentage out of three and is mixed, while
     * all-percent or no-percent values pass. Values without commas are never flagged.
     */
    private static boolean mixedChannels(String p) {
        if (p.startsWith("rgb") && p.indexOf(',') >= 0 && p.length() <= 200) {
            int i = p.indexOf('('), j = p.lastIndexOf(')');
            if (i < 0 || j < i) return false;
            String[] parts = p.substring(i + 1, j).split(",");
            int pct = 0, n = Math.min(3, parts.length);
            for (int k = 0; k < n; k++) if (parts[k].strip().endsWith("%")) pct++;
            return pct > 0 && pct < n;
        }
        return false;
    }

    /** Inherited property value, "" when unknown. */
    String get(String prop) {
        // Reads only the resolved inherited map, so a value declared on this node shows here only
        // for properties in INHERITED.
        String v = inherited.get(prop);
        return v == null ? "" : v;
    }

    /** Value declared directly on this node, following {@code inherit} up the chain, else the fallback. */
    String own(String prop, String fallback) {
        String v = own.get(prop);
        if (v == null) return fallback;
        // inherit asks the parent for its own declaration, recursively, so a chain of inherit
        // values walks up until some node declares a value; reaching the root, whose own map is
        // empty, gives the fallback.
        if (v.equalsIgnoreCase("inherit")) return parent == null ? fallback : parent.own(prop, fallback);
        return v;
    }

    /**
     * hidden and collapse count as invisible, compared case-insensitively; any other value,
     * including an empty one, is visible.
     */
    boolean visible() {
        String vis = get("visibility").toLowerCase(Locale.ROOT);
        return !vis.equals("hidden") && !vis.equals("collapse");
    }
}
