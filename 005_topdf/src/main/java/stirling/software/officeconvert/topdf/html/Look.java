/*
 * Holds the inherited text and paragraph styling that is tracked while HTML is walked. Each
 * element gets a new Look from child, which copies its parent and then overrides only the
 * properties present in that element's declaration map. run, visualAlign, transform and hyphenates
 * answer questions for layout from that state. Font-family resolution reads per-thread predicates
 * and a generic-family map set through drawable, ownFace and generics. Those must be set on the
 * converting thread before any Look is built, since the font field's initializer already reads
 * them, and removed afterwards with clearDrawable and clearGenerics.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.RunStyle;

final class Look {

    /**
     * Matches only a whole value such as "-webkit-center", and sets legacyAlign.
     */
    private static final Pattern WEBKIT_ALIGN =
            Pattern.compile("-webkit-(left|center|right)");
    /**
     * An unsigned unitless number such as "1.5" or ".5"; anything with a sign or unit goes on to
     * Css.length instead.
     */
    private static final Pattern PLAIN_NUMBER =
            Pattern.compile("[0-9]*[.]?[0-9]+");
    /**
     * One to four digits, so "600" or "1000" are numeric weights while "600.5" keeps the inherited
     * boldness.
     */
    private static final Pattern WEIGHT = Pattern.compile("[0-9]{1,4}");
    /**
     * Only em and percent values can scale a parent's keyword-derived pixel size.
     */
    private static final Pattern RELATIVE =
            Pattern.compile("[0-9]*[.]?[0-9]+(em|%)");
    /**
     * Removes at most one leading and one trailing quote character, in either style.
     */
    private static final Pattern QUOTES = Pattern.compile("^[\"']|[\"']$");

    /**
     * In points; it equals the 16px "medium" keyword times 0.75.
     */
    static final float ROOT_SIZE = 12f;
    /**
     * Upper bound for widows and orphans.
     */
    private static final int MAX_LINES = 20;

    String font = generic("serif");
    float size = ROOT_SIZE;
    boolean bold;
    boolean italic;
    boolean underline;
    boolean strike;
    int color;
    /**
     * -1 means no highlight; block-level children reset to it.
     */
    int highlight = -1;
    /**
     * 1 for superscript, -1 for subscript, 0 for baseline.
     */
    int vertAlign;
    boolean smallCaps;

    float spacing;
    Paragraph.Align align = Paragraph.Align.LEFT;
    /**
     * True when the alignment is physical (left or right), which stops visualAlign from mirroring
     * it for right-to-left text.
     */
    boolean alignFixed;

    /**
     * At most one of lineMultiple and linePoints is non-zero; both zero means normal line height.
     */
    float lineMultiple;
    float linePoints;
    float textIndent;

    String whiteSpace = "normal";
    boolean rightToLeft;
    String transform = "none";
    String listStyle;
    boolean hidden;
    boolean legacyAlign;
    Vars.Scope vars = Vars.Scope.root();

    /**
     * The size in CSS pixels while the font size is still keyword-based, or 0 once an absolute
     * length was set; child uses it to recompute size.
     */
    float keywordPx = 16f;
    /**
     * True only when font-family was exactly "monospace".
     */
    boolean monoOnly;

    float opacity = 1f;
    boolean hyphens;

    boolean autoSpaceLetters;
    boolean autoSpaceDigits;

    String lang = "";
    int widows = 2;
    int orphans = 2;

    /**
     * Copies the fields one by one; a field left out here would silently fall back to its
     * initializer in every child. vars is shared by reference until child replaces it.
     */
    Look copy() {
        Look look = new Look();
        look.font = font;
        look.size = size;
        look.bold = bold;
        look.italic = italic;
        look.underline = underline;
        look.strike = strike;
        look.color = color;
        look.highlight = highlight;
        look.vertAlign = vertAlign;
        look.smallCaps = smallCaps;
        look.spacing = spacing;
        look.align = align;
        look.alignFixed = alignFixed;
        look.lineMultiple = lineMultiple;
        look.hyphens = hyphens;
        look.autoSpaceLetters = autoSpaceLetters;
        look.autoSpaceDigits = autoSpaceDigits;
        look.lang = lang;
        look.widows = widows;
        look.orphans = orphans;
        look.linePoints = linePoints;
        look.textIndent = textIndent;
        look.whiteSpace = whiteSpace;
        look.rightToLeft = rightToLeft;
        look.transform = transform;
        look.listStyle = listStyle;
        look.hidden = hidden;
        look.legacyAlign = legacyAlign;
        look.vars = vars;
        look.keywordPx = keywordPx;
        look.monoOnly = monoOnly;
        look.opacity = opacity;
        return look;
    }

    /**
     * Derives a child style from the element's declarations. box is the containing width passed to
     * text-indent resolution. With inlineContext false, vertical alignment and highlight are reset
     * and the background-color and vertical-align declarations are ignored. Font size is settled
     * before letter-spacing, line-height and text-indent, because those resolve against the new
     * look.size.
     */
    Look child(Map<String, String> decls, float box, boolean inlineContext) {
        Look look = copy();
        look.vars = Vars.scope(vars, decls);
        // Opacity multiplies down the tree: a parent at 0.5 with a child at 0.5 gives 0.25.
        look.opacity *= Css.opacity(decls.get("opacity"));
        if (!inlineContext) {
            look.vertAlign = 0;
            look.highlight = -1;
        }

        String value;
        // The unprefixed property wins when both are present.
        if ((value = decls.get("hyphens")) != null
                || (value = decls.get("-webkit-hyphens")) != null) {
            String h = value.strip().toLowerCase(Locale.ROOT);
            // "auto" turns hyphenation on, "manual" and "none" turn it off, and any other value
            // keeps the parent's setting.
            look.hyphens =
                    h.equals("auto")
                            || (!h.equals("manual") && !h.equals("none") && hyphens);
        }
        if ((value = decls.get("text-autospace")) != null) {
            autoSpace(look, value.strip().toLowerCase(Locale.ROOT));
        }

        look.widows = lines(decls.get("widows"), widows);
        look.orphans = lines(decls.get("orphans"), orphans);
        if ((value = decls.get("-oc-lang")) != null) {
            look.lang = value.strip().toLowerCase(Locale.ROOT);
        }

        if ((value = decls.get("font-family")) != null) {
            String family = family(value);
            // When no listed family is usable, the parent's font stays, but monoOnly is still
            // updated.
            if (family != null) look.font = family;
            look.monoOnly = value.strip().equalsIgnoreCase("monospace");
        }
        if ((value = decls.get("font-size")) != null) {
            // Computed from the parent's keywordPx before size, so "larger" or "2em" can scale a
            // keyword size.
            look.keywordPx = keywordPx(value, keywordPx);
            look.size =
                    Math.max(1f, Math.min(400f, fontSize(value, size)));
        }
        // Keyword-based sizes are recomputed, shrinking lone monospace text
        boolean sizeChanged =
                look.monoOnly != monoOnly || decls.containsKey("font-size");
        // Runs whenever monoOnly flips, even without a font-size declaration: keywordPx 16 gives
        // 12pt, or 16 × 0.75 × 0.8125 = 9.75pt for lone monospace. It overrides the clamped value
        // set just above.
        if (look.keywordPx > 0f && sizeChanged) {
            look.size = look.keywordPx * 0.75f * (look.monoOnly ? 0.8125f : 1f);
        }
        if ((value = decls.get("font-weight")) != null) {
            look.bold = weight(value, bold);
        }
        if ((value = decls.get("font-style")) != null) {
            // Any value not starting with "normal", such as "oblique", counts as italic.
            look.italic = !value.toLowerCase(Locale.ROOT).startsWith("normal");
        }
        if ((value = decls.get("font-variant")) != null) {
            look.smallCaps = value.toLowerCase(Locale.ROOT).contains("small-caps");
        }
        if ((value = decls.get("text-decoration")) != null) {
            String deco = value.toLowerCase(Locale.ROOT);
            // A value without "none" adds to the parent's decorations: an underlined parent with
            // "line-through" keeps both. "none" clears them unless the same value also names one.
            look.underline = deco.contains("underline") || (!deco.contains("none") && underline);
            look.strike = deco.contains("line-through") || (!deco.contains("none") && strike);
        }

        Integer parsedColor = Css.color(decls.get("color"));
        // Only a non-null, non-negative color replaces the inherited one.
        if (parsedColor != null && parsedColor >= 0) {
            look.color = parsedColor;
        }
        if (inlineContext) {
            Integer bg = Css.color(decls.get("background-color"));
            if (bg != null) look.highlight = bg;
        }
        if (inlineContext && (value = decls.get("vertical-align")) != null) {
            look.vertAlign =
                    switch (value.strip().toLowerCase(Locale.ROOT)) {
                        // "text-top" is treated as superscript; "baseline" and all other values
                        // reset to 0.
                        case "super", "text-top" -> 1;
                        case "sub" -> -1;
                        default -> 0;
                    };
        }

        if ((value = decls.get("letter-spacing")) != null) {
            Float p = Css.length(value, look.size, look.size);
            // An unparseable value gives 0, not the parent's spacing, and the result is clamped to
            // ±20.
            look.spacing = p == null ? 0f : Math.max(-20f, Math.min(20f, p));
        }

        if ((value = decls.get("text-align")) != null) {
            look.align = align(value, align);
            String a = value.strip().toLowerCase(Locale.ROOT);
            // "left" and "right" (including the -webkit- forms) fix the alignment, and "start" and
            // "end" unfix it. Other values keep the parent's flag only when the alignment did not
            // change, so "center" under a LEFT parent is not fixed.
            look.alignFixed =
                    a.contains("left")
                            || a.contains("right")
                            || (!a.equals("start") && !a.equals("end") && look.align == align
                                    && alignFixed);
            look.legacyAlign = WEBKIT_ALIGN.matcher(a).matches();
        }
        if ((value = decls.get("line-height")) != null) {
            lineHeight(look, value.strip().toLowerCase(Locale.ROOT));
        }
        if ((value = decls.get("text-indent")) != null) {
            Float indent = Css.length(value, look.size, box);
            // An unparseable indent resets to 0 rather than inheriting.
            look.textIndent = indent == null ? 0f : indent;
        }
        if ((value = decls.get("white-space")) != null) {
            look.whiteSpace = value.strip().toLowerCase(Locale.ROOT);
        }
        if ((value = decls.get("direction")) != null) {
            // Only "rtl" sets right-to-left; "ltr" or anything else clears it.
            look.rightToLeft = "rtl".equalsIgnoreCase(value.strip());
        }
        if ((value = decls.get("text-transform")) != null) {
            look.transform = value.strip().toLowerCase(Locale.ROOT);
        }
        if ((value = decls.get("list-style-type")) != null) {
            look.listStyle = value.strip().toLowerCase(Locale.ROOT);
        }
        if ((value = decls.get("visibility")) != null) {
            // Any other visibility value, such as "visible", makes the text shown again.
            look.hidden = "hidden".equalsIgnoreCase(value.strip()) || "collapse".equalsIgnoreCase(value.strip());
        }
        return look;
    }

    /**
     * Expects a stripped, lowercased value. "ideograph-alpha punctuation" turns letter spacing on
     * and digit spacing off; a value naming neither ideograph keyword leaves both inherited flags
     * as they were.
     */
    private static void autoSpace(Look look, String value) {
        switch (value) {
            case "normal", "auto" -> {
                look.autoSpaceLetters = true;
                look.autoSpaceDigits = true;
            }
            case "no-autospace", "initial" -> {
                look.autoSpaceLetters = false;
                look.autoSpaceDigits = false;
            }
            default -> {
                if (value.contains("ideograph-alpha")
                        || value.contains("ideograph-numeric")) {
                    look.autoSpaceLetters = value.contains("ideograph-alpha");
                    look.autoSpaceDigits = value.contains("ideograph-numeric");
                }
            }
        }
    }

    private static void lineHeight(Look look, String value) {
        if (value.equals("normal") || value.isEmpty()) {
            look.lineMultiple = 0f;
            look.linePoints = 0f;
            return;
        }
        if (PLAIN_NUMBER.matcher(value).matches()) {
            // Unitless values become a multiplier clamped to 0.5–10, so "1.5" stays 1.5 and "20"
            // becomes 10.
            look.lineMultiple = Math.max(0.5f, Math.min(10f, Float.parseFloat(value)));
            look.linePoints = 0f;
            return;
        }
        Float resolved = Css.length(value, look.size, look.size);
        // A non-positive or unparseable length leaves both inherited values untouched.
        if (resolved != null && resolved > 0f) {
            look.linePoints = resolved;
            look.lineMultiple = 0f;
        }
    }

    private static boolean weight(String value, boolean current) {
        String numeric = value.strip().toLowerCase(Locale.ROOT);
        return switch (numeric) {
            case "bold", "bolder" -> true;
            case "normal", "lighter" -> false;
            // A numeric weight of 600 or more is bold; unknown words keep the current state.
            default ->
                    WEIGHT.matcher(numeric).matches()
                            ? Integer.parseInt(numeric) >= 600
                            : current;
        };
    }

    private static Paragraph.Align align(String value, Paragraph.Align fallback) {
        return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "center", "-webkit-center", "middle" -> Paragraph.Align.CENTER;
            // "end" maps to RIGHT and "start" to LEFT here; because child leaves them unfixed,
            // visualAlign still mirrors them for right-to-left text.
            case "right", "end", "-webkit-right" -> Paragraph.Align.RIGHT;
            case "justify" -> Paragraph.Align.JUSTIFY;
            case "left", "start", "-webkit-left" -> Paragraph.Align.LEFT;
            default -> fallback;
        };
    }

    /**
     * Returns the new keyword-tracked pixel size, or 0 when the size stops being keyword-based. A
     * keyword always wins. Once the parent is 0, only a keyword can restart tracking. Otherwise an
     * em or percent value scales the parent by its value resolved against a reference of 1, capped
     * at 400.
     */
    private static float keywordPx(String value, float parent) {
        String numeric = value.strip().toLowerCase(Locale.ROOT);
        float keyword = keywordPx(numeric);
        if (keyword > 0f || parent <= 0f) {
            return keyword;
        }
        if (RELATIVE.matcher(numeric).matches()) {
            Float scale = Css.length(numeric, 1f, 1f);
            return scale == null || scale <= 0f ? 0f : Math.min(400f, parent * scale);
        }
        return 0f;
    }

    /**
     * Pixel sizes for the CSS absolute-size keywords; 0 means the value is not one of them.
     */
    private static float keywordPx(String value) {
        return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "xx-small" -> 9f;
            case "x-small" -> 10f;
            case "small" -> 13f;
            case "medium" -> 16f;
            case "large" -> 18f;
            case "x-large" -> 24f;
            case "xx-large" -> 32f;
            case "xxx-large" -> 48f;
            default -> 0f;
        };
    }

    /**
     * Returns points: "small" gives 13 × 0.75 = 9.75. With a 12pt parent, "smaller" gives 10 and
     * "larger" 14.4. Other values resolve against the parent, and unparseable or non-positive ones
     * keep it.
     */
    private static float fontSize(String value, float parent) {
        String numeric = value.strip().toLowerCase(Locale.ROOT);
        float keyword = keywordPx(numeric);
        if (keyword > 0f) {
            return keyword * 0.75f;
        }
        if (numeric.equals("smaller")) {
            return parent / 1.2f;
        }
        if (numeric.equals("larger")) {
            return parent * 1.2f;
        }
        Float parsed = Css.length(numeric, parent, parent);
        return parsed == null || parsed <= 0f ? parent : parsed;
    }

    /**
     * Per-thread test for whether a family name can be drawn; the default accepts every name.
     */
    private static final ThreadLocal<Predicate<String>> DRAWABLE =
            ThreadLocal.withInitial(() -> name -> true);

    static Predicate<String> drawable() {
        return DRAWABLE.get();
    }

    static void drawable(Predicate<String> test) {
        DRAWABLE.set(test);
    }

    /**
     * Removes both per-thread predicates, so the next use on a pooled thread gets the accept-all
     * defaults again.
     */
    static void clearDrawable() {
        DRAWABLE.remove();
        OWN_FACE.remove();
    }

    /**
     * Per-thread test that family uses to prefer a name over the first drawable fallback; it also
     * accepts every name by default.
     */
    private static final ThreadLocal<Predicate<String>> OWN_FACE =
            ThreadLocal.withInitial(() -> name -> true);

    static Predicate<String> ownFace() {
        return OWN_FACE.get();
    }

    static void ownFace(Predicate<String> test) {
        OWN_FACE.set(test);
    }

    boolean hyphenates() {
        // Needs both the hyphens flag and an English language tag such as "en", "en-us" or
        // "en_gb"; child stores lang lowercased.
        return hyphens && (lang.equals("en") || lang.startsWith("en-") || lang.startsWith("en_"));
    }

    private static int lines(String value, int fallback) {
        if (value == null) return fallback;
        String numeric = value.strip().toLowerCase(Locale.ROOT);
        // "initial" and "unset" give the CSS default of 2, not the parent's value.
        if (numeric.equals("initial") || numeric.equals("unset")) return 2;
        try {
            int parsed = Integer.parseInt(numeric);
            // Values below 1 and unparseable ones keep the fallback, and "50" is capped to 20.
            return parsed < 1 ? fallback : Math.min(parsed, MAX_LINES);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Walks the comma-separated list, ignoring commas inside brackets or quotes as
     * Css.splitTopLevel decides. An unquoted generic name returns its mapped face at once: for
     * "Foo, sans-serif" with Foo not drawable, the result is "Arial" unless overridden. A quoted
     * generic word is skipped. The first drawable name that also passes ownFace is returned;
     * otherwise the first drawable name, or null when none is usable.
     */
    static String family(String value) {
        String fallback = null;
        for (String raw : Css.splitTopLevel(value, ',')) {
            String name = QUOTES.matcher(raw.strip()).replaceAll("").strip();
            if (name.isEmpty()
                    || name.startsWith("-")
                    || name.equalsIgnoreCase("inherit")
                    || name.equalsIgnoreCase("initial")) {
                continue;
            }
            // The value counts as quoted when stripping quote characters changed it.
            boolean quoted = !raw.strip().equals(name);
            String generic = quoted ? null : generic(name.toLowerCase(Locale.ROOT));
            if (generic != null) return generic;
            if (quoted && generic(name.toLowerCase(Locale.ROOT)) != null) {
                continue;
            }
            if (name.length() > 64 || !DRAWABLE.get().test(name)) continue;
            if (OWN_FACE.get().test(name)) return name;
            if (fallback == null) fallback = name;
        }
        return fallback;
    }

    /**
     * Per-thread overrides keyed by the canonical generic name; an empty map by default, so the
     * built-in faces below apply.
     */
    private static final ThreadLocal<Map<String, String>> GENERICS =
            ThreadLocal.withInitial(Map::of);

    /**
     * Candidate face names in preference order for each of the three generic families.
     */
    static final Map<String, List<String>> FONTCONFIG_ORDER =
            Map.of(
                    "serif", List.of("Times New Roman", "Liberation Serif", "Tinos", "Noto Serif",
                            "DejaVu Serif", "Thorndale AMT", "Luxi Serif",
                            "Nimbus Roman No9 L", "Nimbus Roman", "Times"),
                    "sans-serif", List.of("Arial", "Liberation Sans", "Arimo", "Noto Sans",
                            "DejaVu Sans", "Verdana", "Albany AMT", "Luxi Sans",
                            "Nimbus Sans L", "Nimbus Sans", "Helvetica", "Lucida Sans Unicode",
                            "Tahoma"),
                    "monospace", List.of("Noto Sans Mono", "DejaVu Sans Mono", "Inconsolata",
                            "Andale Mono", "Courier New", "Cumberland AMT",
                            "Luxi Mono", "Nimbus Mono L", "Nimbus Mono", "Nimbus Mono PS",
                            "Courier"));

    static void generics(Map<String, String> map) {
        GENERICS.set(map);
    }

    static void clearGenerics() {
        GENERICS.remove();
    }

    /**
     * Collapses aliases first, so "system-ui" and "blinkmacsystemfont" both look up "sans-serif",
     * then checks the per-thread override and finally the built-in face. Names that are neither
     * generic nor overridden return null.
     */
    private static String generic(String key) {
        key =
                switch (key) {
                    case "serif", "ui-serif" -> "serif";
                    case "sans-serif", "system-ui", "ui-sans-serif", "ui-rounded",
                            "blinkmacsystemfont" -> "sans-serif";
                    case "monospace", "ui-monospace" -> "monospace";
                    default -> key;
                };
        String override = GENERICS.get().get(key);
        if (override != null) return override;

        return switch (key) {
            case "serif" -> "Times New Roman";
            case "sans-serif" -> "Arial";
            case "monospace" -> "Courier New";
            case "cursive" -> "Comic Sans MS";
            case "fantasy" -> "Impact";
            default -> null;
        };
    }

    /**
     * Mirrors only unfixed LEFT and RIGHT for right-to-left text: "start" stored as LEFT displays
     * as RIGHT, while an explicit "left" stays LEFT. CENTER and JUSTIFY never change.
     */
    Paragraph.Align visualAlign() {
        if (!rightToLeft || alignFixed) return align;
        return switch (align) {
            case LEFT -> Paragraph.Align.RIGHT;
            case RIGHT -> Paragraph.Align.LEFT;
            default -> align;
        };
    }

    /**
     * Packs only the character-level fields; paragraph fields such as align and line height are
     * not part of the result.
     */
    RunStyle run() {
        return new RunStyle(
                font,
                size,
                bold,
                italic,
                underline,
                strike,
                color,
                highlight,
                vertAlign,
                false,
                spacing,
                100,
                smallCaps);
    }

    String transform(String text) {
        return switch (transform) {
            case "uppercase" -> text.toUpperCase(Locale.ROOT);
            case "lowercase" -> text.toLowerCase(Locale.ROOT);
            case "capitalize" -> capitalize(text);
            // Values such as "none", or ones not listed here, return the text unchanged.
            default -> text;
        };
    }

    /**
     * Uppercases a letter only at the start of the text or right after whitespace, so "hello
     * world" becomes "Hello World" while "(hello" is unchanged, since the bracket clears the start
     * flag.
     */
    private static String capitalize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean start = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(start && Character.isLetter(c) ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c);
        }
        return out.toString();
    }
}
