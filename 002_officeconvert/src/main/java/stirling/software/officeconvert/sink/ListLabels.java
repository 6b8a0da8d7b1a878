package stirling.software.officeconvert.sink;

import java.util.HashMap;
import java.util.Map;

import stirling.software.officeconvert.model.Numbering;

/** Counts list items in document order and gives each its label, as Word numbers them. */
public final class ListLabels {

  private final Numbering numbering;
  /** The current number of each level, per list instance; 0 before the level's first item. */
  private final Map<Integer, int[]> counters = new HashMap<>();

  public ListLabels(Numbering numbering) {
    this.numbering = numbering;
  }

  /** Counts the next item of {@code level} in list {@code numId} and returns its label. */
  public String next(int numId, int level) {
    Numbering.Instance inst = numbering.get(numId);
    if (inst == null || level < 0 || level > 8) {
      return "";
    }
    int[] count = counters.computeIfAbsent(numId, k -> new int[9]);
    count[level] = count[level] == 0 ? inst.starts[level] : count[level] + 1;
    for (int deeper = level + 1; deeper < 9; deeper++) {
      count[deeper] = 0;
    }
    Numbering.Level lv = inst.definition.levels[level];
    if (lv == null) {
      return "";
    }
    if ("bullet".equals(lv.format())) {
      return lv.text();
    }
    StringBuilder sb = new StringBuilder();
    String text = lv.text();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) >= '1' && text.charAt(i + 1) <= '9') {
        int l = text.charAt(++i) - '1';
        int n = count[l] == 0 ? inst.starts[l] : count[l];
        Numbering.Level of = inst.definition.levels[l];
        sb.append(format(of == null ? "decimal" : of.format(), n));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The number the last item of {@code level} in list {@code numId} was given. */
  public int value(int numId, int level) {
    int[] count = counters.get(numId);
    return count == null || level < 0 || level > 8 ? 0 : count[level];
  }

  static String format(String format, int n) {
    return switch (format) {
      case "none" -> "";
      case "lowerLetter" -> letters(n, 'a');
      case "upperLetter" -> letters(n, 'A');
      case "lowerRoman" -> roman(n).toLowerCase(java.util.Locale.ROOT);
      case "upperRoman" -> roman(n);
      case "decimalZero" -> n < 10 ? "0" + n : Integer.toString(n);
      default -> Integer.toString(n);
    };
  }

  /** a..z, then aa..zz, as Word repeats the letter. */
  private static String letters(int n, char a) {
    if (n <= 0) {
      return Integer.toString(n);
    }
    char c = (char) (a + (n - 1) % 26);
    return String.valueOf(c).repeat((n - 1) / 26 + 1);
  }

  private static String roman(int n) {
    if (n <= 0 || n >= 4000) {
      return Integer.toString(n);
    }
    int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    String[] marks = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      while (n >= values[i]) {
        sb.append(marks[i]);
        n -= values[i];
      }
    }
    return sb.toString();
  }
}
