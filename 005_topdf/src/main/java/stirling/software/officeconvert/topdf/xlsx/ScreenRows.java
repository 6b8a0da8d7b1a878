/*
 * Builds row-height tables in whole pixels for Arial and Helvetica at point sizes 1 to 100, with
 * one table per style. Each row sums three font metrics, rounds each one to pixels and adds
 * padding, then applies the listed corrections. Keys have the form family/grade, where grade is 1
 * for bold plus 2 for italic, and of rebuilds the same key from its flags.
 */
package stirling.software.officeconvert.topdf.xlsx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Whole-pixel row heights for Arial/Helvetica, indexed by size.
 *
 * <p>Each table is the sum of the rounded ascender, descender and line gap plus padding, with
 * sparse per-size overrides.
 */
final class ScreenRows {

  /** Highest size covered by each table. */
  private static final int MAX_POINTS = 100;

  /**
   * Declared above the static block so the map exists before hinted writes to it. Keys are the
   * lowercased family, a slash and the grade 0 to 3.
   */
  private static final Map<String, int[]> HEIGHTS = new HashMap<>();

  static {
    // Both families get identical metrics and overrides, so each lookup for one returns the same
    // heights as the other.
    for (String family : new String[] {"Arial", "Helvetica"}) {
      // variant: 0 regular, 1 bold, 2 italic, 3 bold-italic.
      hinted(family, 0, 1854, 434, 67, "9+1 10+1 11+1 21+1 24+1 30+1 35+1 38+1 39+1 40+1 43+1 44+1 49+1 52+1 53+1 54+1 56+1 57+1 58+1 63+1 67+1 68+1 70+1 71+1 72+1 73+1 77+1 81+1 82+1 84+1 85+1 86+1 87+1 88+1 89+1 91+1 95+1 96+1 98+1 99+1 100+1");
      hinted(family, 1, 1854, 434, 67, "11+1 15+1 16+1 20+1 21+1 24+1 25+1 27+1 28+1 29+1 30+1 34+1 35+2 36+1 37+1 38+1 39+1 40+1 42+1 43+2 44+2 45+1 46+1 47+1 48+1 49+1 50+1 51+1 52+1 53+2 54+2 55+1 56+1 57+1 58+2 59+1 60+1 61+1 62+2 63+2 64+1 65+2 66+2 67+2 68+2 69+1 70+1 71+1 72+2 73+3 74+2 75+2 76+2 77+2 78+1 79+1 80+1 81+3 82+2 83+1 84+1 85+1 86+1 87+1 88+1 89+1 90+1 91+1 92+1 93+1 94+1 95+1 96+2 97+1 98+1 99+1 100+1");
      hinted(family, 2, 1854, 434, 67, "8+1 9+1 10+1 11+1 18+1 19+1 20+1 21+1 22+1 23+1 24+1 25+1 29+1 30+1 32+1 33+1 34+1 35+1 37+1 38+1 39+1 40+1 41+1 42+1 43+1 44+1 45+1 46+1 47+1 48+1 49+1 52+2 53+2 54+2 55+1 56+1 57+1 58+1 59+1 60+1 61+1 62+1 63+1 64+1 65+1 66+2 67+1 68+1 70+1 71+1 72+1 73+2 74+1 75+1 76+1 77+1 81+1 82+1 83+1 84+1 85+1 86+2 87+2 88+1 89+1 90+1 91+1 95+2 96+2 97+1 98+1 99+2 100+2");
      hinted(family, 3, 1854, 434, 67, "19+1 20+1 21+1 24+1 29+1 30+1 34+1 35+1 38+1 39+1 40+1 42+1 43+1 44+1 49+1 51+1 52+1 53+1 54+1 56+1 57+1 58+1 62+1 63+1 64+1 65+1 66+1 67+1 68+1 70+1 71+1 72+1 73+1 74+1 75+1 76+1 77+1 79+1 80+1 81+1 82+1 84+1 85+1 86+1 87+2 88+1 89+1 90+1 91+1 94+1 95+1 96+2 97+1 98+1 99+1 100+1");
    }
  }

  private ScreenRows() {}

  /** {@code unhinted1..3} = ascender, descender and line gap in 1/2048 em; {@code overrides} = sparse {@code "size+delta"} cells. */
  private static void hinted(String family, int grade, int unhinted1, int unhinted2, int unhinted3, String overrides) {
    int[] lattice = new int[MAX_POINTS + 1];
    for (int size = 1; size <= MAX_POINTS; size++) {
      // Each metric rounded to whole pixels, plus 1 px padding up to size 9 and 2 px above.
      lattice[size] =
          (int) (round(unhinted1 * size / 2048.0) + round(unhinted2 * size / 2048.0)
              + round(unhinted3 * size / 2048.0) + (size <= 9 ? 1 : 2));
    }
    // There is no empty-string guard and only '+' is parsed, so every override list passed here
    // must be non-empty and use positive deltas.
    for (String override : overrides.split(" ")) {
      int sign = override.indexOf('+');
      // At size 10 regular, the metrics give 9 + 2 + 0 pixels plus 2 of padding, which is 13. The
      // override "10+1" raises this to 14.
      lattice[Integer.parseInt(override, 0, sign, 10)] += Integer.parseInt(override.substring(sign + 1));
    }
    HEIGHTS.put(family.toLowerCase(Locale.ROOT) + "/" + grade, lattice);
  }

  /** Rounds to 1/64 px first, then to the nearest whole pixel. */
  private static long round(double px) {
    // Adding 32 before the floor division rounds half up on the 1/64 grid. For 9.0527 px, 579
    // becomes 611, and floorDiv by 64 gives 9. Exactly half a pixel, 32/64, rounds up to 1.
    return Math.floorDiv(Math.round(px * 64) + 32, 64);
  }

  /** Row heights by size for the family and style, or null for a family this table does not know. */
  static int[] of(String family, boolean bold, boolean italic) {
    // Bold italic maps to grade 3, so "Arial" with both flags set looks up "arial/3".
    return family == null ? null : HEIGHTS.get(family.toLowerCase(Locale.ROOT).trim() + "/" + ((bold ? 1 : 0) + (italic ? 2 : 0)));
  }
}
