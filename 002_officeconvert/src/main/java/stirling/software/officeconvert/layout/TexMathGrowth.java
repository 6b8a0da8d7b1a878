package stirling.software.officeconvert.layout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stirling.software.officeconvert.extract.Glyph;
import stirling.software.officeconvert.extract.PageGraphics;

/**
 * Grows seed math glyphs into the rest of their TeX formula. A glyph joins by its spacing and
 * height next to a member, as part of a letter run, or as a neighbour of a fraction bar that a
 * member touches or stands beside.
 */
final class TexMathGrowth {

  /* Single characters treated as operators, which may be spaced wider than other symbols. */
  private static final String OPERATORS = "+-−=<>≤≥≠±∓×·÷/*:|!′'";
  private static final String BRACKETS = "()[]{}";
  private static final String PUNCTUATION = ",.;";

  /* Named operators and functions. */
  private static final Set<String> FUNCTIONS =
      Set.of(
          "lim",
          "liminf",
          "limsup",
          "sup",
          "inf",
          "max",
          "min",
          "arg",
          "argmax",
          "argmin",
          "det",
          "dim",
          "ker",
          "deg",
          "gcd",
          "lcm",
          "hom",
          "exp",
          "log",
          "ln",
          "lg",
          "sin",
          "cos",
          "tan",
          "cot",
          "sec",
          "csc",
          "sinh",
          "cosh",
          "tanh",
          "coth",
          "arcsin",
          "arccos",
          "arctan",
          "Pr",
          "mod",
          "tr",
          "Tr",
          "diag",
          "rank",
          "sgn",
          "erf",
          "Var",
          "Cov",
          "softmax");

  /* Words that can appear in both prose and a display, told apart by their spacing. */
  private static final Set<String> PROSE = Set.of("if", "otherwise", "and", "or", "for", "else", "when", "where", "with", "then", "s.t.");

  /* Spacing thresholds, as fractions of the point size. */
  private static final float TIGHT = 0.15f;
  private static final float SPACED = 0.4f;
  private static final float GLUED = 0.05f;
  private static final float QUAD = 0.6f;
  private static final float FAR = 2.5f;
  private static final float SCRIPT = 0.85f;

  /* Limits on the search, and the longest fraction bar in ems. */
  private static final int MAX_CANDIDATES = 20_000;
  private static final int MAX_BARS = 2_000;
  private static final float LONGEST_BAR = 15f;

  private TexMathGrowth() {}

  /**
   * Absorb glyphs into the formulas the seeds belong to.
   *
   * <p>Returns only the glyphs added here, not the seeds themselves.
   */
  static Set<Glyph> absorb(
      List<Glyph> glyphs,
      Set<Glyph> seeds,
      List<PageGraphics.Rule> rules,
      List<PageGraphics.Fill> fills) {
    Set<Glyph> grown = Collections.newSetFromMap(new IdentityHashMap<>());
    if (seeds.isEmpty()) return grown;

    float cell = 0;
    for (Glyph g : seeds) cell = Math.max(cell, g.size);
    cell = Math.max(cell * 2, 4f);

    Map<Long, List<Glyph>> grid = new HashMap<>();
    int count = 0;
    for (Glyph g : glyphs) {
      if (!(seeds.contains(g) || candidate(g))) continue;
      if (count++ >= MAX_CANDIDATES) continue;
      grid.computeIfAbsent(
              key((int) Math.floor(g.x / cell), (int) Math.floor(g.baseline / cell)),
              k -> new ArrayList<>())
          .add(g);
    }
    Map<Glyph, List<Glyph>> words = words(grid);
    List<Bar> bars = bars(rules, fills);
    // Too many bars to search; skip fraction detection.
    if (bars.size() > MAX_BARS) bars = List.of();

    // A bar is used once, and only after it is confirmed as a fraction.
    Set<Bar> usedBars = Collections.newSetFromMap(new IdentityHashMap<>());

    Set<Glyph> members = Collections.newSetFromMap(new IdentityHashMap<>());
    members.addAll(seeds);
    Deque<Glyph> queue = new ArrayDeque<>(seeds);

    while (!queue.isEmpty()) {
      Glyph m = queue.poll();
      int cx = (int) Math.floor(m.x / cell);
      int cy = (int) Math.floor(m.baseline / cell);

      for (int dx = -2; dx <= 2; dx++)
        for (int dy = -1; dy <= 1; dy++)
          for (Glyph c : grid.getOrDefault(key(cx + dx, cy + dy), List.of())) {
            if (members.contains(c)) continue;
            List<Glyph> word = words.getOrDefault(c, List.of(c));
            if (!joins(m, c, word, members)) continue;
            if (word.size() >= 2 && PROSE.contains(text(word)) && !clear(grid, cell, m, word))
              continue;
            for (Glyph w : word) if (members.add(w)) {
              grown.add(w);
              queue.add(w);
            }
          }

      for (Bar b : bars) {
        if (usedBars.contains(b)) continue;
        // A bar is reached from a member touching it, or from an operator member beside it.
        boolean touched = touches(b, m);
        if (!touched) {
          if (!(operator(m.text) && besideBar(b, m))) continue;
        }
        List<Glyph> near = underOrOver(b, grid, cell);
        // A touched bar must be spanned by the glyphs around it; one reached from the side needs
        // glyphs both above and below it.
        if (touched ? !spanned(b, m, grid, cell) : !fraction(b, near)) continue;
        usedBars.add(b);
        near.addAll(beside(b, grid, cell));

        for (Glyph c : near) {
          List<Glyph> word = words.getOrDefault(c, List.of(c));
          if (members.contains(c) || !mathLike(word)) continue;
          for (Glyph w : word) if (members.add(w)) {
            grown.add(w);
            queue.add(w);
          }
        }
      }
    }
    return grown;
  }

  /** Whether no other glyph stands on the word's line between m and the word. */
  private static boolean clear(Map<Long, List<Glyph>> grid, float cell, Glyph m, List<Glyph> word) {
    float left = m.right();
    float right = wordLeft(word);
    float y = word.getFirst().baseline;
    int cy = (int) Math.floor(y / cell);
    for (int x = (int) Math.floor(left / cell); x <= (int) Math.floor(right / cell); x++)
      for (int dy = -1; dy <= 1; dy++)
        for (Glyph g : grid.getOrDefault(key(x, cy + dy), List.of())) {
          if (g != m
              && g.x >= left - 0.01f
              && g.right() <= right + 0.01f
              && Math.abs(g.baseline - y) <= 0.3f * g.size) return false;
        }
    return true;
  }

  /** Glyphs just left or right of the bar, at the height of the math axis. */
  private static List<Glyph> beside(Bar b, Map<Long, List<Glyph>> grid, float cell) {
    List<Glyph> out = new ArrayList<>();
    int cy = (int) Math.floor(b.y() / cell);
    int left = (int) Math.floor(b.x() / cell);
    int right = (int) Math.floor(b.right() / cell);
    for (int x : new int[] {left - 1, left, right, right + 1})
      for (int y = cy - 1; y <= cy + 1; y++)
        for (Glyph c : grid.getOrDefault(key(x, y), List.of())) {
          float size = c.size;
          boolean before = c.right() <= b.x() + 0.1f * size && b.x() - c.right() <= 0.8f * size;
          boolean after = c.x >= b.right() - 0.1f * size && c.x - b.right() <= 0.8f * size;
          boolean axis = Math.abs(c.baseline - 0.25f * size - b.y()) <= 0.5f * size;
          if ((!before && !after) || !axis || out.contains(c)) continue;
          out.add(c);
        }
    return out;
  }

  /**
   * Rules that can still be fraction bars: a horizontal rule is dropped when it is too long, meets
   * a vertical, or ends in an arrowhead. Other rules are kept.
   */
  static List<PageGraphics.Rule> fractionRules(
      List<PageGraphics.Rule> rules,
      List<PageGraphics.Fill> fills,
      List<PageGraphics.VectorMark> marks,
      float em) {
    List<PageGraphics.Rule> out = new ArrayList<>();
    for (PageGraphics.Rule r : rules) {
      if (!r.horizontal()
          || (r.length() <= LONGEST_BAR * em
              && !meetsVertical(r.start(), r.end(), r.pos(), rules, fills)
              && !arrow(r.start(), r.end(), r.pos(), marks))) {
        out.add(r);
      }
    }
    return out;
  }

  /** The drawn fraction bars kept alongside {@link #fractionRules}, decided by the same tests. */
  static List<PageGraphics.Fill> fractionFills(
      List<PageGraphics.Rule> rules,
      List<PageGraphics.Fill> fills,
      List<PageGraphics.VectorMark> marks,
      float em) {
    List<PageGraphics.Fill> out = new ArrayList<>();
    for (PageGraphics.Fill f : fills) {
      float y = (f.top() + f.bottom()) / 2;
      boolean bar = f.right() - f.x() >= 2;
      if (!bar
          || (f.right() - f.x() <= LONGEST_BAR * em
              && !meetsVertical(f.x(), f.right(), y, rules, fills)
              && !arrow(f.x(), f.right(), y, marks))) {
        out.add(f);
      }
    }
    return out;
  }

  /**
   * A diagonal or curved mark is an arrowhead when it meets either end of the bar on the bar's own
   * line and is narrower than a quarter of the bar plus six points.
   */
  private static boolean arrow(
      float start, float end, float y, List<PageGraphics.VectorMark> marks) {
    for (PageGraphics.VectorMark m : marks) {
      boolean atEnd =
          (m.x() <= start + 1.5f && m.right() >= start - 1.5f)
              || (m.x() <= end + 1.5f && m.right() >= end - 1.5f);
      if (!(m.diagonal() || m.curved())
          || !atEnd
          || !(m.top() <= y + 1.5f && m.bottom() >= y - 1.5f)
          || !(m.width() < 0.25f * (end - start) + 6f)) {
        continue;
      }
      return true;
    }
    return false;
  }

  private static boolean meetsVertical(
      float start,
      float end,
      float y,
      List<PageGraphics.Rule> rules,
      List<PageGraphics.Fill> fills) {
    for (PageGraphics.Rule v : rules)
      if (!v.horizontal()
          && v.pos() >= start - 1.5f
          && v.pos() <= end + 1.5f
          && y >= v.start() - 1.5f
          && y <= v.end() + 1.5f) return true;
    for (PageGraphics.Fill v : fills) {
      float x = (v.x() + v.right()) / 2;
      if (v.right() - v.x() <= 1.5f
          && v.bottom() - v.top() > 2
          && x >= start - 1.5f
          && x <= end + 1.5f
          && y >= v.top() - 1.5f
          && y <= v.bottom() + 1.5f) return true;
    }
    return false;
  }

  private static boolean candidate(Glyph g) {
    return g.font != null
        && g.icon == null
        && !g.invisible
        && !g.text.isBlank()
        // Glyphs already assigned to a formula are left alone.
        && g.math == null;
  }

  private static long key(int x, int y) {
    return ((long) x << 32) ^ (y & 0xffffffffL);
  }

  /** Whether glyph c, or the letter run it belongs to, joins the formula at member m. */
  private static boolean joins(Glyph m, Glyph c, List<Glyph> word, Set<Glyph> members) {
    float size = Math.max(m.size, c.size);
    float gap = Math.max(m.x, wordLeft(word)) - Math.min(m.right(), wordRight(word));
    float dy = Math.abs(c.baseline - m.baseline);
    boolean script = Math.min(m.size, c.size) < SCRIPT * size;

    if (word.size() <= 1 && !Character.isLetter(c.text.codePointAt(0))) {
      // A symbol must sit on the member's line, with more offset allowed for scripts.
      if (dy > (script ? 0.65f : 0.3f) * size) return false;
      // Operators may be spaced wider than other symbols.
      boolean spaced = operator(c.text) || operator(m.text);
      return gap <= (spaced ? SPACED : TIGHT) * size;
    }
    return wordJoins(m, word, gap, dy, size, script, members);
  }

  /** Whether a letter run touching the one in hand is part of the same formula. */
  private static boolean wordJoins(
      Glyph m, List<Glyph> word, float gap, float dy, float size, boolean script, Set<Glyph> members) {
    String text = text(word);
    // Scripts may sit further off the line.
    boolean sameLine = dy <= (script ? 0.65f : 0.3f) * size;

    if (FUNCTIONS.contains(text)) {
      boolean beside = sameLine && gap <= SPACED * size;
      // A function name overlapping a smaller glyph set near it, as with a limit's subscript.
      boolean limit =
          m.size < SCRIPT * word.getFirst().size && gap < 0 && dy <= 1.3f * size;
      return beside || limit;
    }

    if (!sameLine) return false;

    if (word.size() == 1) {
      return gap <= TIGHT * size || (operator(m.text) && gap <= SPACED * size) || (script && gap <= TIGHT * size);
    }

    // Short italic runs are variables set side by side.
    if (italicWord(word) && (gap <= TIGHT * size || (operator(m.text) && gap <= SPACED * size)))
      return true;

    boolean level =
        m.size >= SCRIPT * word.getFirst().size
            && Math.abs(m.baseline - word.getFirst().baseline) <= 0.1f * size;

    // A word set right before an opening bracket or a member, like a function applied to its
    // argument.
    boolean appliedTo =
        level && m.x >= wordRight(word) && gap <= GLUED * size && (m.text.equals("(") || members.contains(m));
    // A prose word such as "if" set a quad or more after the formula.
    boolean quadBefore = PROSE.contains(text) && m.right() <= wordLeft(word) && gap >= QUAD * size && gap <= FAR * size;
    return appliedTo || quadBefore;
  }

  /** An all-italic run of at most four letters. */
  private static boolean italicWord(List<Glyph> word) {
    for (Glyph g : word) if (!g.italic) return false;
    return word.size() <= 4;
  }

  private static boolean mathLike(List<Glyph> word) {
    if (word.size() <= 1) return true;
    return FUNCTIONS.contains(text(word));
  }

  private static boolean operator(String text) {
    return text.length() == 1 && OPERATORS.indexOf(text.charAt(0)) >= 0;
  }

  static boolean bracket(String text) {
    return text.length() == 1 && BRACKETS.indexOf(text.charAt(0)) >= 0;
  }

  static boolean punctuation(String text) {
    return text.length() == 1 && PUNCTUATION.indexOf(text.charAt(0)) >= 0;
  }

  private static String text(List<Glyph> word) {
    StringBuilder sb = new StringBuilder();
    for (Glyph g : word) sb.append(g.text);
    return sb.toString();
  }

  private static float wordLeft(List<Glyph> word) {
    return word.getFirst().x;
  }

  private static float wordRight(List<Glyph> word) {
    return word.getLast().right();
  }

  /**
   * Letters setting a word, each keyed to the whole word. A run of close letters of one font on
   * one line is one word; a wider gap, another font or another line closes it. Single letters are
   * not keyed.
   */
  private static Map<Glyph, List<Glyph>> words(Map<Long, List<Glyph>> grid) {
    List<Glyph> letters = new ArrayList<>();
    for (List<Glyph> cell : grid.values())
      for (Glyph g : cell)
        if (g.text.length() == 1 && Character.isLetter(g.text.charAt(0))) letters.add(g);
    letters.sort(
        (a, b) ->
            a.baseline != b.baseline
                ? Float.compare(a.baseline, b.baseline)
                : Float.compare(a.x, b.x));

    Map<Glyph, List<Glyph>> out = new IdentityHashMap<>();
    List<Glyph> run = new ArrayList<>();
    for (Glyph g : letters) {
      if (!run.isEmpty()) {
        Glyph last = run.getLast();
        boolean glued =
            last.font == g.font
                && Math.abs(last.baseline - g.baseline) < 0.1f * g.size
                && g.x - last.right() < 0.08f * g.size
                && g.x >= last.x;
        if (!glued) close(run, out);
      }
      run.add(g);
    }
    close(run, out);
    return out;
  }

  private static void close(List<Glyph> run, Map<Glyph, List<Glyph>> out) {
    if (run.size() > 1) {
      List<Glyph> word = List.copyOf(run);
      for (Glyph g : word) out.put(g, word);
    }
    run.clear();
  }

  private record Bar(Object source, float x, float right, float y) {}

  private static List<Bar> bars(
      List<PageGraphics.Rule> rules, List<PageGraphics.Fill> fills) {
    List<Bar> out = new ArrayList<>();
    for (PageGraphics.Rule r : rules)
      if (r.horizontal() && r.thickness() <= 1.5f && r.length() >= 2)
        out.add(new Bar(r, r.start(), r.end(), r.pos()));
    for (PageGraphics.Fill f : fills) {
      if (f.bottom() - f.top() <= 1.5f && f.right() - f.x() >= 2)
        out.add(new Bar(f, f.x(), f.right(), (f.top() + f.bottom()) / 2));
    }
    return out;
  }

  private static boolean touches(Bar b, Glyph m) {
    float size = m.size;
    if (b.right() - b.x() > 25f * size) return false;
    if (!Float.isNaN(m.hang) && m.text.equals("√")) {
      return Math.abs(b.y() - m.baseline) <= 0.3f * size + 1f
          && b.x() >= m.x
          && b.x() <= m.right() + 0.5f * size;
    }
    float cx = (m.x + m.right()) / 2;
    if (cx < b.x() - 0.2f * size || cx > b.right() + 0.2f * size) return false;
    float above = b.y() - (m.baseline + m.descent);
    float below = m.baseline - 0.75f * size - b.y();
    return (above >= -0.3f * size && above <= 0.6f * size)
        || (below >= -0.3f * size && below <= 0.6f * size);
  }

  private static boolean spanned(
      Bar b, Glyph m, Map<Long, List<Glyph>> grid, float cell) {
    if (m.text.equals("√")) return true;
    boolean over = m.baseline < b.y();
    float left = m.x, right = m.right();
    int x0 = (int) Math.floor(b.x() / cell) - 1;
    int x1 = (int) Math.floor(b.right() / cell) + 1;
    int cy = (int) Math.floor(b.y() / cell);
    for (int cx = x0; cx <= x1; cx++)
      for (int dy = -1; dy <= 2; dy++)
        for (Glyph c : grid.getOrDefault(key(cx, cy + dy), List.of())) {
          float mid = (c.x + c.right()) / 2;
          float reach = over ? b.y() - c.baseline : c.baseline - c.size * 0.75f - b.y();
          if (mid < b.x() || mid > b.right()) continue;
          if (reach < -0.3f * m.size || reach > 1.5f * m.size) continue;
          left = Math.min(left, c.x);
          right = Math.max(right, c.right());
        }
    return right - left >= 0.6f * (b.right() - b.x());
  }

  /** Whether the glyph sits just left or right of the bar, at the height of the math axis. */
  private static boolean besideBar(Bar b, Glyph m) {
    float size = m.size;
    boolean before = m.right() <= b.x() + 0.1f * size && b.x() - m.right() <= 0.8f * size;
    boolean after = m.x >= b.right() - 0.1f * size && m.x - b.right() <= 0.8f * size;
    return (before || after) && Math.abs(m.baseline - 0.25f * size - b.y()) <= 0.5f * size;
  }

  private static boolean fraction(Bar b, List<Glyph> near) {
    float aboveLeft = Float.MAX_VALUE, aboveRight = -Float.MAX_VALUE;
    float belowLeft = Float.MAX_VALUE, belowRight = -Float.MAX_VALUE;
    for (Glyph c : near) {
      if (c.baseline < b.y()) {
        aboveLeft = Math.min(aboveLeft, c.x);
        aboveRight = Math.max(aboveRight, c.right());
      } else {
        belowLeft = Math.min(belowLeft, c.x);
        belowRight = Math.max(belowRight, c.right());
      }
    }
    float widest = Math.max(aboveRight - aboveLeft, belowRight - belowLeft);
    return aboveRight > aboveLeft
        && belowRight > belowLeft
        && widest >= 0.6f * (b.right() - b.x());
  }

  /** The glyphs touching the bar from above or below. */
  private static List<Glyph> underOrOver(Bar b, Map<Long, List<Glyph>> grid, float cell) {
    List<Glyph> out = new ArrayList<>();
    int x0 = (int) Math.floor(b.x() / cell) - 1;
    int x1 = (int) Math.floor(b.right() / cell) + 1;
    int cy = (int) Math.floor(b.y() / cell);
    for (int cx = x0; cx <= x1; cx++)
      for (int dy = -1; dy <= 2; dy++)
        for (Glyph c : grid.getOrDefault(key(cx, cy + dy), List.of())) {
          if (touches(b, c)) out.add(c);
        }
    return out;
  }
}
