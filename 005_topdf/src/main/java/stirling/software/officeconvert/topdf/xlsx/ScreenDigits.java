/*
 * Builds pixel-width tables for a digit glyph, one per font family, indexed by ppem from 1 to 100.
 * The static block calls hinted once per family: it scales the advance to each ppem, applies the
 * listed pixel corrections and stores the array under the lowercased name. of is the only lookup.
 */
package stirling.software.officeconvert.topdf.xlsx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Whole-pixel digit advance widths for common Office fonts, indexed by ppem.
 *
 * <p>Each table is stored as the unhinted advance scaled to the ppem and rounded, plus sparse
 * per-ppem overrides where hinting moves the width by whole pixels.
 */
final class ScreenDigits {

  /** Highest ppem covered by each table. */
  private static final int MAX_PPEM = 100;

  private ScreenDigits() {}

  /** Keyed by lowercased family; index = ppem. */
  private static final Map<String, int[]> HINTED = new HashMap<>();

  /** {@code unhinted} = digit advance in 1/2048 em; {@code overrides} = sparse
   * "ppem(+|-)delta" lattice cells. */
  private static void hinted(String family, int unhinted, String overrides) {
    // Slot 0 is never written and stays 0, so a caller indexing with ppem 0 gets a width of zero.
    int[] lattice = new int[MAX_PPEM + 1];
    for (int ppem = 1; ppem <= MAX_PPEM; ppem++) {
      // Unhinted advance scaled to this ppem, rounded half-up.
      lattice[ppem] = (int) Math.round(unhinted * ppem / 2048.0);
    }
    // String.split on an empty string yields one empty element, which parseInt would reject, so
    // empty override lists are skipped.
    for (String override : overrides.isEmpty() ? new String[0] : overrides.split(" ")) {
      // Only one of the two indexOf calls finds a sign, so max picks its position. For "15-1" on
      // Calibri: sign is 2, the ppem is 15, and "-1" parses to -1. 1038*15/2048 is 7.60, which
      // rounds to 8 and becomes 7. A ppem above 100 would throw during class initialization.
      int sign = Math.max(override.indexOf('+'), override.indexOf('-'));
      lattice[Integer.parseInt(override, 0, sign, 10)] += Integer.parseInt(override.substring(sign));
    }
    HINTED.put(family.toLowerCase(Locale.ROOT), lattice);
  }

  /** The hinted lattice, or null for a family this table does not know. */
  static int[] of(String family) {
    // Lowercases and trims the caller's name to match the stored keys. The stored array itself is
    // returned, so writing to it changes the table for every later caller.
    return family == null ? null : HINTED.get(family.toLowerCase(Locale.ROOT).trim());
  }

  static {
    hinted("Aptos", 1094, "");
    hinted("Aptos Narrow", 1038, "15-1 72+1");
    hinted("Aptos Light", 1094, "");
    hinted("Arial", 1139, "80+1 89+1");
    hinted("Helvetica", 1139, "80+1 89+1");
    hinted("Arial Narrow", 934, "");
    hinted("Calibri", 1038, "15-1 72+1");
    hinted("Calibri Light", 1038, "72+1");
    hinted("Cambria", 1134, "93+1");
    hinted("Candara", 1130, "3+1 4+1 6+1 8+2 9+1 11+1 13+1 19+1 23-1 25-1 26+1 27+1 28+1 31+1 38-1 39-1 40-1 41-1 43+1 44+1 45+1 46+1 48+1 52-1 58-1 59-1 60+1 62+1 64+1 66+1 70-1 72-1 74-1 76-1 77+1 78+1 79+1 80+1 82+1 88-1 90-1 92-1 93-1 94+1 95+1 96+1");
    hinted("Century Gothic", 1135, "46+1");
    hinted("Consolas", 1126, "10+1 30+1");
    hinted("Constantia", 1119, "3+1 4+2 5+1 6+1 7+1 8+2 9+1 10+2 11+1 12+1 13+1 15+1 16+1 17+1 18+1 19+1 21+1 26+1 33-1 36-1 37+1 39+1 41+1 43+1 46+1 48+1 50+1 52+1 54-1 56-1 60-1 66+1 70+1 72+1 85+1 86+1 90+1 96+1");
    hinted("Corbel", 1074, "5+1 6+1 7+1 8+2 9+1 10+1 11+1 12+1 13+1 14+1 16+1 18+1 20+1 30-1 31+1 32+1 33+1 35+1 37+1 39+1 41-1 43-1 51+1 52+1 54+1 56+1 58+1 60+1 62-1 64-1 72+1 73+1 75+1 79+1 84+1 91-1 92+1 96+1");
    hinted("Courier New", 1229, "");
    hinted("Franklin Gothic Book", 1201, "52+1");
    hinted("Garamond", 960, "");
    hinted("Georgia", 1257, "11+1 12+1 13+1");
    hinted("Gill Sans MT", 1024, "");
    hinted("Book Antiqua", 1024, "");
    hinted("Palatino Linotype", 1024, "");
    hinted("Tahoma", 1118, "87+1 98+1");
    hinted("Times New Roman", 1024, "13-1 15-1 19-1 23-1 25-1 29-1");
    hinted("Trebuchet MS", 1074, "");
    hinted("Verdana", 1302, "9+1 10+1 81+1");
    hinted("Microsoft Sans Serif", 1139, "19-1 80+1 89+1");
    hinted("Lucida Sans", 1295, "34+1");
    hinted("Century", 1139, "80+1 89+1");
    hinted("Bookman Old Style", 1270, "");
    hinted("Lucida Console", 1234, "39+1");
    hinted("Comic Sans MS", 1250, "9+1");
  }
}
