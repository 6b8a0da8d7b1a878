package stirling.software.officeconvert.sink;

import java.util.Locale;

import stirling.software.officeconvert.model.Inline;

/** Link targets the writers may put in their output. */
public final class Links {

  private Links() {}

  /**
   * The URL with surrounding space and control characters removed, or null when its scheme is not
   * one a document may link to (javascript:, data:, file: and the like). Fragments and relative
   * URLs are kept.
   */
  public static String safeUrl(String url) {
    if (url == null) {
      return null;
    }
    String u = url.strip().replaceAll("[\\x00-\\x1F\\x7F]", "");
    if (u.isEmpty()) {
      return null;
    }
    int colon = u.indexOf(':');
    int end = firstOf(u, "/?#");
    if (colon < 0 || (end >= 0 && end < colon)) {
      return u;
    }
    String scheme = u.substring(0, colon).toLowerCase(Locale.ROOT);
    return switch (scheme) {
      case "http", "https", "mailto", "ftp", "tel" -> u;
      default -> null;
    };
  }

  /** Where a text run links to: its URL, or the bookmark of the page it points at; null for none. */
  public static String target(Inline.Text text) {
    if (text.link() != null) {
      return text.link().startsWith("#") ? text.link() : safeUrl(text.link());
    }
    return text.anchorPage() >= 0 ? "#_Pg" + (text.anchorPage() + 1) : null;
  }

  private static int firstOf(String s, String chars) {
    int best = -1;
    for (char c : chars.toCharArray()) {
      int i = s.indexOf(c);
      if (i >= 0 && (best < 0 || i < best)) {
        best = i;
      }
    }
    return best;
  }
}
