/*
 * Decides whether a CSS media query list applies to a print renderer. The list is split on
 * top-level commas, and it matches if any one query matches. A query matches when its type is all
 * or print and every range and feature test passes, with negation applied last. Width tests
 * compare against the content width in CSS px, while other features get fixed print-like answers.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * CSS {@code @media} evaluation for a print renderer whose content is {@code contentWidth} px
 * wide.
 *
 * <p>Queries longer than {@link #MAX_QUERY_CHARS} fall back to a media-type-only test.
 */
final class Media {

  /**
   * This matches "(name)" or "(name: value)"; possessive quantifiers stop the regex from
   * backtracking on long inputs.
   */
  private static final java.util.regex.Pattern FEATURE =
      java.util.regex.Pattern.compile("\\(\\s*+([a-z-]++)\\s*+(?::\\s*+([^)]*+))?\\)");
  /**
   * Only the name-first range form, such as "(width >= 600px)", is recognised.
   */
  private static final java.util.regex.Pattern RANGE =
      java.util.regex.Pattern.compile(
          "\\(\\s*+(width|height)\\s*+(<=|>=|<|>|=)\\s*+([^)]*+)\\)");

  /** Longest query evaluated in full; longer strings reduce to their media-type check only. */
  static final int MAX_QUERY_CHARS = 1000;

  private Media() {}

  static boolean matches(String query, float contentWidth) {
    query = query.strip().toLowerCase(Locale.ROOT);
    // An empty query matches every medium.
    if (query.isEmpty()) return true;
    boolean full = query.length() <= MAX_QUERY_CHARS;
    for (String mq : Css.splitTopLevel(query, ',')) {
      if (oneQuery(mq.strip(), contentWidth, full)) return true;
    }
    return false;
  }

  private static boolean oneQuery(String mq, float w, boolean full) {
    boolean negated = mq.startsWith("not ");
    String rest = negated ? mq.substring(4).strip() : mq.startsWith("only ") ? mq.substring(5).strip() : mq;
    // A query that opens with "(" has an implied type of all; otherwise its first word is the
    // type, so "screen and (...)" is false.
    String type = rest.startsWith("(") ? "all" : rest.split("[\\s(]", 2)[0];
    boolean truth = "all".equals(type) || "print".equals(type);
    // For oversized queries no feature is checked, so "not print" still gives false and "print"
    // gives true.
    if (!full) return negated != truth; // oversized query: type-only degradation
    var r = RANGE.matcher(rest);
    while (r.find()) truth &= range(r.group(1), r.group(2), r.group(3), w);
    // Range groups are removed before the feature scan so that each parenthesised group is
    // evaluated once.
    var f = FEATURE.matcher(RANGE.matcher(rest).replaceAll(""));
    while (f.find()) truth &= feature(f.group(1), f.group(2) == null ? "" : f.group(2).strip(), w);
    return negated != truth;
  }

  private static boolean range(String feature, String op, String value, float w) {
    Float v = px(value);
    // height ranges always match; width ranges with an unparseable value never do
    if (v == null || !"width".equals(feature)) return "height".equals(feature);
    return switch (op) {
      case "<=" -> w <= v;
      case ">=" -> w >= v;
      case "<" -> w < v;
      case ">" -> w > v;
      // Equality allows half a pixel, so w=600 matches "(width = 600.3px)".
      default -> Math.abs(w - v) < 0.5f;
    };
  }

  private static boolean feature(String name, String value, float w) {
    Float v = px(value);
    return switch (name) {
      case "min-width" -> v != null && w >= v;
      case "max-width" -> v != null && w <= v;
      case "width" -> v != null && Math.abs(w - v) < 0.5f;
      // The output is always treated as portrait, with no pointer or hover.
      case "orientation" -> "portrait".equals(value);
      case "pointer", "any-pointer" -> "none".equals(value);
      case "hover", "any-hover" -> "none".equals(value);
      // Heights/resolutions/colors always match:
      case "min-height", "max-height", "height" -> true;
      case "min-resolution", "max-resolution", "resolution" -> true;
      case "color", "min-color" -> true;
      case "prefers-color-scheme" -> "light".equals(value);
      case "prefers-reduced-motion", "prefers-contrast" -> "no-preference".equals(value);
      case "scripting" -> "none".equals(value);
      default -> false; // unknown: conservative
    };
  }

  /** A media length to CSS px (16px basis for em/rem). */
  private static Float px(String s) {
    s = s.strip();
    // The suffix "em" also catches "rem", which strips three characters instead; "2em" or "2rem"
    // both give 32.
    if (s.endsWith("em")) {
      try {
        return Float.parseFloat(s.substring(0, s.length() - (s.endsWith("rem") ? 3 : 2))) * 16f;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    Float pt = Css.length(s, 12f, 0f);
    // Other lengths go through Css.length and are divided by 0.75, since CSS defines 1px as
    // 0.75pt.
    return pt == null ? null : pt / 0.75f;
  }
}
