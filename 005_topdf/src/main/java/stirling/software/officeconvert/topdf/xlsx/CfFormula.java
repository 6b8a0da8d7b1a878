/*
 * Parses a conditional-formatting formula into a tree of lambdas once, then evaluates that tree
 * per cell. Parsing is recursive descent over the shared cursor `at`, from comparison down through
 * concat, additive, multiplicative and unary to primary; any grammar violation throws Unsupported,
 * which parse turns into null. Evaluation runs in a Context holding the cell's offset from the
 * anchor, the cell store and a Work budget. Nodes return raw Ref or Range objects that value or
 * flatten resolve to cell contents, and string and cell reads charge the budget. Any Unsupported
 * or ArithmeticException raised while evaluating makes test return null.
 */
package stirling.software.officeconvert.topdf.xlsx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.NumberComparer;

/**
 * Formula evaluator for conditional-formatting rules: a small recursive-descent parser and
 * evaluator covering comparisons, {@code + - * / &}, {@code AND/OR/NOT/IF}, the {@code IS*}
 * family, {@code MOD}, {@code ROW/COLUMN}, a few text functions, {@code SUM}, and cell and range
 * references. <b>Anything beyond that classifies as unparseable, and the caller treats that as
 * "the rule did not fire".</b> Evaluation is tri-state, so a condition that cannot be decided
 * exactly never paints a cell.
 *
 * <p>Relative axes of a reference shift by the offset of the evaluated cell from the rule's
 * anchor and wrap around the sheet (1048576 rows, 16384 columns); only {@code $} axes stay fixed.
 * References to other sheets, structured references, defined names and array formulas are not
 * parsed at all — each fails to match the grammar and the rule fails closed.
 */
final class CfFormula {

  /**
   * Evaluation environment: the deltas between a cell and the rule's anchor, the absolute
   * position under evaluation, the cell store, and a shared work budget.
   */
  record Context(int dRow, int dCol, int row, int col, Cells cells, Work work) {}

  /**
   * Cooperative execution budget for one rule's evaluation. One instance may span several cells,
   * so the budget bounds the rule as a whole.
   */
  static final class Work {

    /**
     * Remaining units; it can go negative after the charge that overspends, so spent stays true
     * from then on.
     */
    private long left;

    Work(long units) {
      left = units;
    }

    /** @return the budget is spent; the evaluation stops there */
    boolean spent() {
      return left <= 0;
    }

    /**
     * Charges a step; throwing {@link Unsupported} here fails the evaluation closed.
     *
     * @param units the step's estimated size
     */
    void charge(long units) {
      // Subtracts before checking, so a charge that exactly empties the budget passes and the next
      // positive charge throws: with 5 left, charge 5 leaves 0, then charge 1 leaves -1 and
      // throws.
      if ((left -= units) < 0) {
        throw new Unsupported();
      }
    }
  }

  /** Fails the evaluation closed; carries no stack trace. */
  private static final class Unsupported extends RuntimeException {
    Unsupported() {
      // With suppression and stack-trace capture disabled, each throw is cheap; the exception
      // serves only as control flow.
      super(null, null, false, false);
    }
  }

  /** One parsed term; evaluates to a Boolean, Double, String, BLANK, Ref or Range. */
  interface Node {
    /**
     * Results come back unresolved; a Ref or Range becomes cell contents only when the consumer
     * applies value or flatten.
     */
    Object eval(Context ctx);
  }

  interface Cells {
    /**
     * @return the cell at the position, or null when blank/absent
     */
    CellText at(int row, int col);
  }

  /** Sentinel for a definitely-empty operand (Excel treats blank as 0 / FALSE / ""). */
  private static final Object BLANK = new Object();

  /** Largest range a rule may read: a full-column range is a DoS, not a rule. */
  private static final int MAX_CELLS = 2000;

  /** String results are capped by the spreadsheet's own cell text limit. */
  static final int MAX_TEXT = 32767;

  /** Work budget of one rule test. */
  private static final long ONE_TEST_WORK = 10_000_000L;

  /** Deepest nesting of primary terms. */
  private static final int MAX_DEPTH = 64;

  /**
   * Sheet size, used both as the upper bound in ref and as the modulus for relative shifts.
   */
  private static final int ROWS = 1_048_576;

  private static final int COLS = 16_384;

  /** Decimal literals are deliberately narrower than Double.parseDouble's grammar. */
  private static final Pattern DECIMAL =
      Pattern.compile("[+-]?+(?>\\d++\\.?+\\d*+|\\.\\d++)(?>[eE][+-]?+\\d++)?+");

  /**
   * Formula text after stripping and removal of a leading '='; every parser method reads and
   * advances the same `at` cursor, so an instance serves exactly one parse.
   */
  private final String src;
  private int at;

  /** Recursion bound: a hostile rule text must not walk the call stack over a cliff. */
  private int depth;

  private CfFormula(String src) {
    this.src = src;
  }

  /**
   * Parses a rule formula (leading {@code =} optional) into an evaluable tree.
   *
   * @return the tree, or null when the text uses anything outside the supported vocabulary — the
   *     caller fails the rule closed
   */
  static Node parse(String raw) {
    // Overlong text is refused before any parsing, which bounds parse time.
    if (raw == null || raw.length() > 4096) {
      return null;
    }
    String body = raw.strip();
    if (body.startsWith("=")) {
      body = body.substring(1);
    }
    CfFormula parser = new CfFormula(body);
    try {
      // Only one comparison operator is taken per level, so "1<2<3" stops before "<3", and the
      // end-of-input check below rejects it.
      Node root = parser.comparison();
      parser.space();
      return parser.at == parser.src.length() ? root : null;
    } catch (Unsupported | IndexOutOfBoundsException | NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Standard entry point: a fresh budget sized for one rule test.
   *
   * @return tri-state outcome
   */
  static Boolean test(Node root, int anchorRow, int anchorCol, int row, int col, Cells cells) {
    // The budget here covers this one call only; sharing a budget across cells needs the
    // seven-argument overload.
    return test(root, anchorRow, anchorCol, row, col, cells, new Work(ONE_TEST_WORK));
  }

  /**
   * Evaluates a parsed rule against one cell.
   *
   * @return TRUE/false as the formula decides, or null when evaluation leaves the supported
   *     semantics (a range as a scalar, a division by zero, a non-finite result) — callers fail
   *     the rule closed
   */
  static Boolean test(
      Node root, int anchorRow, int anchorCol, int row, int col, Cells cells, Work work) {
    if (work.spent()) {
      // the shared budget is already spent
      return null;
    }
    try {
      // Deltas drive relative references: anchor (2,1) and cell (5,3) give dRow 3 and dCol 2, so
      // A1 evaluates as D4.
      Context context = new Context(row - anchorRow, col - anchorCol, row, col, cells, work);
      // value resolves a top-level Ref to its cell and throws for a top-level Range.
      Object result = value(root.eval(context), context);
      if (result instanceof Boolean b) {
        return b;
      }
      if (result instanceof Double d) {
        return d != 0.0;
      }
      // Text or blank results do not fire the rule but are a definite false, not null.
      return false;
    } catch (Unsupported | ArithmeticException unsupported) {
      return null;
    }
  }

  private Node comparison() {
    Node left = concat();
    space();
    // Two-character operators are tried first so "<>" and "<=" are not read as "<" followed by a
    // stray character.
    for (String op : new String[] {"<>", "<=", ">=", "=", "<", ">"}) {
      if (src.startsWith(op, at)) {
        at += op.length();
        Node right = concat();
        return context ->
            compare(op, value(left.eval(context), context), value(right.eval(context), context));
      }
    }
    return left;
  }

  private Node concat() {
    Node left = additive();
    space();
    while (at < src.length() && src.charAt(at) == '&') {
      at++;
      Node operand = left;
      Node right = additive();
      left =
          context -> {
            // Each side is charged by text as it is read, and the join is charged again below.
            String head = text(operand, context);
            String tail = text(right, context);
            // The cap is checked before the join, so an oversized result is never built.
            if (head.length() + tail.length() > MAX_TEXT) {
              throw new Unsupported();
            }
            // charge the joined copy
            context.work().charge(head.length() + tail.length());
            return head + tail;
          };
      space();
    }
    return left;
  }

  private Node additive() {
    Node left = multiplicative();
    space();
    // Left-associative: "1-2-3" builds (1-2)-3 and evaluates to -4.
    while (at < src.length() && (src.charAt(at) == '+' || src.charAt(at) == '-')) {
      char op = src.charAt(at++);
      // left is reassigned in the loop, so the lambda must capture this effectively-final copy.
      Node operand = left;
      Node right = multiplicative();
      left =
          context ->
              op == '+'
                  ? number(value(operand.eval(context), context))
                      + number(value(right.eval(context), context))
                  : number(value(operand.eval(context), context))
                      - number(value(right.eval(context), context));
      space();
    }
    return left;
  }

  private Node multiplicative() {
    Node left = unary();
    space();
    while (at < src.length() && (src.charAt(at) == '*' || src.charAt(at) == '/')) {
      char op = src.charAt(at++);
      Node operand = left;
      Node right = unary();
      left =
          context -> {
            double a = number(value(operand.eval(context), context));
            double b = number(value(right.eval(context), context));
            if (op == '/') {
              // A zero divisor raises ArithmeticException, which test maps to null; an overflowing
              // quotient becomes infinite and is caught later by value.
              if (b == 0.0) {
                throw new ArithmeticException();
              }
              return a / b;
            }
            return a * b;
          };
      space();
    }
    return left;
  }

  private Node unary() {
    space();
    // Empty input or a trailing operator like "1+" makes charAt throw IndexOutOfBoundsException,
    // which parse maps to null.
    if (src.charAt(at) == '-') {
      at++;
      Node operand = unary();
      // Unary binds tighter than '*': "-2*3" is (-2)*3, and "--1" recurses twice to give 1.
      return context -> -number(value(operand.eval(context), context));
    }
    if (src.charAt(at) == '+') {
      at++;
      return unary();
    }
    return primary();
  }

  private Node primary() {
    space();
    // Parentheses and function arguments both pass through here, so more than 64 nested levels
    // fail the parse.
    if (++depth > MAX_DEPTH) {
      throw new Unsupported();
    }
    try {
      return primary0();
    } finally {
      // Decremented on return so that only nesting depth counts, not the number of sibling terms.
      depth--;
    }
  }

  private Node primary0() {
    char c = src.charAt(at);
    if (c == '(') {
      at++;
      Node inner = comparison();
      expect(')');
      return inner;
    }
    if (c == '"') {
      StringBuilder sb = new StringBuilder();
      at++;
      while (true) {
        char ch = src.charAt(at++);
        // A doubled quote is an escaped quote: "a""b" yields a"b.
        if (ch == '"') {
          if (at < src.length() && src.charAt(at) == '"') {
            sb.append('"');
            at++;
            continue;
          }
          break;
        }
        sb.append(ch);
      }
      String literal = sb.toString();
      return context -> literal;
    }
    // Literals are never negative here; a leading minus is handled by unary.
    if (Character.isDigit(c) || c == '.') {
      int start = at;
      while (at < src.length()
          && (Character.isDigit(src.charAt(at))
              || src.charAt(at) == '.'
              || src.charAt(at) == 'E'
              || src.charAt(at) == 'e')) {
        at++;
        // A sign is consumed only directly after E and before a digit; "1e-x" leaves "1e", which
        // parseDouble rejects.
        if ((src.charAt(at - 1) == 'E' || src.charAt(at - 1) == 'e')
            && at + 1 < src.length()
            && (src.charAt(at) == '+' || src.charAt(at) == '-')
            && Character.isDigit(src.charAt(at + 1))) {
          at++;
        }
      }
      double literal = Double.parseDouble(src.substring(start, at));
      return context -> literal;
    }
    // identifier: reference, boolean, function, or a defined name (which we cannot follow)
    int start = at;
    // '.' is allowed so a name like "A1.B" is read whole and then fails in ref rather than leaving
    // a stray dot.
    while (at < src.length()
        && (Character.isLetterOrDigit(src.charAt(at))
            || src.charAt(at) == '$'
            || src.charAt(at) == '_'
            || src.charAt(at) == '.')) {
      at++;
    }
    String name = src.substring(start, at);
    // Empty when the term starts with an operator or punctuation, as in "*1" or ")".
    if (name.isEmpty()) {
      throw new Unsupported();
    }
    space();
    if (at < src.length() && src.charAt(at) == '(') {
      at++;
      // Unknown function names throw at parse time inside function, so parse returns null.
      return function(name.toUpperCase(Locale.ROOT), arguments());
    }
    // Bare TRUE or FALSE; with parentheses they go through the function cases instead.
    if (name.equalsIgnoreCase("TRUE") || name.equalsIgnoreCase("FALSE")) {
      boolean bool = name.equalsIgnoreCase("TRUE");
      return context -> bool;
    }
    Ref ref = ref(name);
    if (at < src.length() && src.charAt(at) == ':') {
      at++;
      space();
      int end = at;
      // The end corner accepts only letters, digits and '$', so '_' or '.' stops it and ref or the
      // end check rejects the rest.
      while (at < src.length()
          && (Character.isLetterOrDigit(src.charAt(at)) || src.charAt(at) == '$')) {
        at++;
      }
      Ref to = ref(src.substring(end, at));
      // Built once at parse time; the per-cell shift is applied later by r and c.
      Range range = new Range(ref, to);
      return context -> range;
    }
    return context -> ref;
  }

  private List<Node> arguments() {
    List<Node> nodes = new ArrayList<>();
    space();
    // "()" gives an empty list; otherwise arguments are comma-separated comparisons closed by ')'.
    if (src.charAt(at) == ')') {
      at++;
      return nodes;
    }
    while (true) {
      nodes.add(comparison());
      space();
      char c = src.charAt(at++);
      if (c == ')') {
        return nodes;
      }
      if (c != ',') {
        throw new Unsupported();
      }
    }
  }

  private record Range(Ref from, Ref to) {}

  /** One parsed reference with its per-axis absolute flags. */
  private record Ref(int row, int col, boolean absRow, boolean absCol) {
    /**
     * Relative rows wrap: row index 0 with dRow -1 gives floorMod(-1, 1048576) = 1048575, the last
     * row.
     */
    int r(Context ctx) {
      return absRow ? row : Math.floorMod(row + ctx.dRow(), ROWS);
    }

    int c(Context ctx) {
      return absCol ? col : Math.floorMod(col + ctx.dCol(), COLS);
    }
  }

  /**
   * Accepts [$]letters[$]digits with one to three letters; columns are bijective base 26, so "AB"
   * gives 1*26+2 = 28, index 27.
   */
  private static Ref ref(String text) {
    int at = 0;
    boolean absCol = false;
    boolean absRow = false;
    if (at < text.length() && text.charAt(at) == '$') {
      absCol = true;
      at++;
    }
    int letters = at;
    while (at < text.length() && Character.isLetter(text.charAt(at))) {
      at++;
    }
    // More than three letters would exceed the last column; this also rejects longer bare names.
    if (at == letters || at - letters > 3) {
      throw new Unsupported();
    }
    int col = 0;
    for (int i = letters; i < at; i++) {
      col = col * 26 + (Character.toUpperCase(text.charAt(i)) - 'A' + 1);
    }
    if (at < text.length() && text.charAt(at) == '$') {
      absRow = true;
      at++;
    }
    // a column without a row number is not a cell reference
    if (at == text.length()) {
      throw new Unsupported();
    }
    // Trailing non-digits such as "A1B" make parseInt throw NumberFormatException, which parse
    // maps to null.
    int row = Integer.parseInt(text.substring(at));
    // "XFD1" is the last valid column (24*676+6*26+4 = 16384); "XFE1" is rejected.
    if (row < 1 || row > ROWS || col > COLS) {
      // outside the sheet: degrade
      throw new Unsupported();
    }
    return new Ref(row - 1, col - 1, absRow, absCol);
  }

  /** Resolves a reference or range argument into its individual cell values, blanks as BLANK. */
  private static List<Object> flatten(Object value, Context ctx) {
    if (value instanceof Range range) {
      // Corners are normalized with min and max because shifting and wrapping can reverse their
      // order.
      int top = Math.min(range.from().r(ctx), range.to().r(ctx));
      int bottom = Math.max(range.from().r(ctx), range.to().r(ctx));
      int left = Math.min(range.from().c(ctx), range.to().c(ctx));
      int right = Math.max(range.from().c(ctx), range.to().c(ctx));
      // The product is computed in long to avoid int overflow; A1:A1048576 gives 1048576 cells and
      // is refused.
      long cells = (long) (bottom - top + 1) * (right - left + 1);
      if (cells > MAX_CELLS) {
        throw new Unsupported();
      }
      // The range is charged by its cell count up front, and each cell read charges again.
      ctx.work().charge(cells);
      List<Object> out = new ArrayList<>();
      for (int r = top; r <= bottom; r++) {
        for (int c = left; c <= right; c++) {
          out.add(cell(r, c, ctx));
        }
      }
      return out;
    }
    // a single value or reference yields one element
    return List.of(value(value, ctx));
  }

  /** A reference used as a scalar resolves to its one cell; a range as a scalar is unsupported. */
  private static Object value(Object node, Context ctx) {
    if (node instanceof Ref ref) {
      return cell(ref.r(ctx), ref.c(ctx), ctx);
    }
    if (node instanceof Range) {
      throw new Unsupported(); // a range in scalar position is ambiguous: degrade
    }
    // a TRUE verdict must never hang off an infinity
    if (node instanceof Double d && !Double.isFinite(d)) {
      throw new ArithmeticException();
    }
    // every string read is charged by its length
    if (node instanceof String s) {
      ctx.work().charge(s.length());
    }
    return node;
  }

  private static Object cell(int row, int col, Context ctx) {
    if (row < 0 || col < 0 || ctx == null) {
      throw new Unsupported();
    }
    // An absent cell costs one unit and reads as BLANK.
    var cell = ctx.cells().at(row, col);
    if (cell == null) {
      ctx.work().charge(1);
      return BLANK;
    }
    // a numeric cell reads its double directly at a constant charge
    if (cell.kind() == CellText.Kind.NUMBER) {
      ctx.work().charge(1);
      return cell.number();
    }
    String plain = cell.plain();
    ctx.work().charge(1 + plain.length());
    // a cell is text unless it is a boolean; errors doom the rule rather than comparing oddly
    return switch (cell.kind()) {
      // A boolean cell is true only when its trimmed text is "TRUE" in any case.
      case BOOLEAN -> "TRUE".equalsIgnoreCase(plain.strip());
      case ERROR -> throw new Unsupported();
      default -> plain;
    };
  }

  /**
   * Text is not a truth value here, so NOT("x") or IF("x",1,2) fails; AND and OR convert text
   * through logical first.
   */
  private static boolean truth(Object value) {
    if (value instanceof Boolean b) {
      return b;
    }
    if (value instanceof Double d) {
      return d != 0;
    }
    if (value == BLANK) {
      return false;
    }
    throw new Unsupported();
  }

  /** Numeric coercion; text must be a plain decimal number. */
  private static double number(Object value) {
    if (value instanceof Double d) {
      return d;
    }
    if (value instanceof Boolean b) {
      return b ? 1 : 0;
    }
    if (value == BLANK) {
      return 0;
    }
    // blank or non-numeric text in arithmetic is an error, and an error never fires a rule
    String numeric = ((String) value).strip();
    if (!DECIMAL.matcher(numeric).matches()) {
      throw new Unsupported();
    }
    return Double.parseDouble(numeric);
  }

  /** Evaluates a node as text; a blank cell reads as "". */
  private static String text(Node node, Context ctx) {
    // A string result is charged once inside value and again here by its length.
    String out = text(value(node.eval(ctx), ctx));
    ctx.work().charge(out.length());
    return out;
  }

  private static String text(Object value) {
    if (value == BLANK) {
      return "";
    }
    if (value instanceof Boolean b) {
      return b ? "TRUE" : "FALSE";
    }
    if (value instanceof Double d) {
      // Integral values below 1e15 print without a fraction (3.0 as "3"); others use
      // Double.toString, so 2.5 stays "2.5" and 1e20 prints "1.0E20".
      return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString(d.longValue()) : d.toString();
    }
    return (String) value;
  }

  private static boolean compare(String op, Object a, Object b) {
    // A blank takes the empty value of the other side's type: BLANK = "" and BLANK = 0 are both
    // true, and two blanks both become 0.0 and compare equal.
    if (a == BLANK) {
      a = b instanceof String ? "" : b instanceof Boolean ? Boolean.FALSE : 0.0;
    }
    if (b == BLANK) {
      b = a instanceof String ? "" : a instanceof Boolean ? Boolean.FALSE : 0.0;
    }
    int order;
    if (a instanceof Double x && b instanceof Double y) {
      // Doubles are compared through POI's Excel-style NumberComparer rather than Double.compare.
      order = NumberComparer.compare(x, y);
    } else if (a instanceof String x && b instanceof String y) {
      // Text comparison ignores case, so "abc" = "ABC" is true.
      order = x.compareToIgnoreCase(y);
    } else if (a instanceof Boolean x && b instanceof Boolean y) {
      order = Boolean.compare(x, y);
    } else {
      // mixed types order by type: numbers < text < logicals
      order = Integer.compare(rank(a), rank(b));
    }
    return switch (op) {
      case "=" -> order == 0;
      case "<>" -> order != 0;
      case "<" -> order < 0;
      case ">" -> order > 0;
      case "<=" -> order <= 0;
      // Only ">=" reaches this default, since comparison passes no other operator.
      default -> order >= 0;
    };
  }

  private static int rank(Object value) {
    return value instanceof Double ? 0 : value instanceof String ? 1 : 2;
  }

  /**
   * The switch runs once at parse time. Argument counts are checked only at evaluation, by arg,
   * and surplus arguments are ignored by most cases.
   */
  private Node function(String name, List<Node> args) {
    return switch (name) {
      case "AND", "OR" -> context -> {
        // The accumulator starts true for AND and false for OR, with no short circuit, so every
        // argument is evaluated.
        boolean acc = name.equals("AND");
        // blanks and referenced text are skipped; literal text must read as TRUE or FALSE
        boolean saw = false;
        for (Node arg : args) {
          Object value = arg.eval(context);
          // Cell text is skipped, but literal text goes through logical: AND(A1) with A1 holding
          // "x" skips it, while AND("x") fails.
          boolean referenced = value instanceof Ref || value instanceof Range;
          for (Object cell : flatten(value, context)) {
            if (cell == BLANK || (referenced && cell instanceof String)) {
              continue;
            }
            saw = true;
            boolean bool = truth(cell instanceof String text ? logical(text) : cell);
            acc = name.equals("AND") ? (acc && bool) : (acc || bool);
          }
        }
        // no logical value at all is an error, and an error never fires a rule
        if (!saw) {
          throw new Unsupported();
        }
        return acc;
      };
      case "NOT" -> context -> !truth(value(arg(args, 0).eval(context), context));
      // Only the chosen branch is evaluated; a missing branch yields TRUE or FALSE, so IF(A1) with
      // A1 = 0 gives FALSE.
      case "IF" ->
          context ->
              truth(value(arg(args, 0).eval(context), context))
                  ? (args.size() > 1 ? value(args.get(1).eval(context), context) : Boolean.TRUE)
                  : (args.size() > 2 ? value(args.get(2).eval(context), context) : Boolean.FALSE);
      case "TRUE" -> context -> true;
      case "FALSE" -> context -> false;
      // True only when the store returns null; a present cell with empty text reads as "" and is
      // not blank.
      case "ISBLANK" -> context -> value(arg(args, 0).eval(context), context) == BLANK;
      // Numeric text is a String here, so ISNUMBER("5") is false.
      case "ISNUMBER" -> context -> value(arg(args, 0).eval(context), context) instanceof Double;
      case "ISTEXT" -> context -> value(arg(args, 0).eval(context), context) instanceof String;
      case "ISLOGICAL" -> context -> value(arg(args, 0).eval(context), context) instanceof Boolean;
      case "ISEVEN", "ISODD" -> context -> {
        // Parity is taken after flooring the absolute value: ISODD(-3.7) floors 3.7 to 3, which is
        // odd.
        long n = (long) Math.floor(Math.abs(number(value(arg(args, 0).eval(context), context)))) % 2;
        return (n == 0) == name.equals("ISEVEN");
      };
      case "MOD" -> context -> {
        double n = number(value(arg(args, 0).eval(context), context));
        double d = number(value(arg(args, 1).eval(context), context));
        if (d == 0) {
          throw new ArithmeticException();
        }
        // MOD(-7,3) gives -7 - 3*floor(-2.33) = -7 + 9 = 2.
        return n - d * Math.floor(n / d); // MOD follows the divisor's sign, not the dividend's
      };
      case "ROW", "COLUMN" -> context -> {
        boolean rows = name.equals("ROW");
        if (args.isEmpty()) {
          // With no argument, the evaluated cell's own 1-based position: row index 4 gives 5.
          return (double) ((rows ? context.row() : context.col()) + 1);
        }
        // a range answers with its first cell; anything other than a reference is unsupported
        Object ref = args.get(0).eval(context);
        Ref target =
            ref instanceof Range range ? range.from() : ref instanceof Ref single ? single : null;
        if (target == null) {
          throw new Unsupported();
        }
        // Relative references are shifted by the cell's offset first, then made 1-based.
        return (double) ((rows ? target.r(context) : target.c(context)) + 1);
      };
      case "LEN" -> context -> (double) text(arg(args, 0), context).length();
      case "LEFT", "RIGHT" -> context -> {
        String text = text(arg(args, 0), context);
        // The int cast truncates toward zero, so 2.9 takes 2 characters; without a count, one
        // character is taken.
        int count = args.size() > 1 ? (int) number(value(args.get(1).eval(context), context)) : 1;
        if (count < 0) {
          throw new Unsupported();
        }
        count = Math.min(text.length(), count);
        return name.equals("LEFT") ? text.substring(0, count) : text.substring(text.length() - count);
      };
      case "MID" -> context -> {
        String text = text(arg(args, 0), context);
        // 1-based start: MID("abcdef",2,3) uses start index 1 and yields "bcd".
        int start = (int) number(value(arg(args, 1).eval(context), context)) - 1;
        int count = (int) number(value(arg(args, 2).eval(context), context));
        if (start < 0 || count < 0) {
          throw new Unsupported();
        }
        return start >= text.length()
            ? ""
            : text.substring(start, start + Math.min(count, text.length() - start));
      };
      case "UPPER" -> context -> text(arg(args, 0), context).toUpperCase(Locale.ROOT);
      case "LOWER" -> context -> text(arg(args, 0), context).toLowerCase(Locale.ROOT);
      // strip removes all surrounding whitespace, but only runs of spaces inside are collapsed.
      case "TRIM" -> context -> text(arg(args, 0), context).strip().replaceAll(" +", " ");
      case "ABS" -> context -> Math.abs(number(value(arg(args, 0).eval(context), context)));
      // Floors toward negative infinity: INT(-1.5) gives -2.
      case "INT" -> context -> Math.floor(number(value(arg(args, 0).eval(context), context)));
      case "SUM" -> context -> {
        // referenced cells add only numbers; direct arguments are coerced, blanks as zero
        double sum = 0;
        for (Node arg : args) {
          Object value = arg.eval(context);
          if (value instanceof Ref || value instanceof Range) {
            for (Object cell : flatten(value, context)) {
              if (cell instanceof Double d) {
                sum += d;
              }
            }
          } else {
            Object v = value(value, context);
            // SUM("5") adds 5 and SUM("x") fails, while "5" stored in a referenced cell is skipped
            // above.
            sum += v == BLANK ? 0 : number(v);
          }
        }
        return sum;
      };
      // Reached during parsing, so an unsupported function name fails the whole parse.
      default -> throw new Unsupported();
    };
  }

  /** Text as a logical value: only TRUE or FALSE, any case. */
  private static Boolean logical(String text) {
    if (!text.equalsIgnoreCase("TRUE") && !text.equalsIgnoreCase("FALSE")) {
      throw new Unsupported();
    }
    return text.equalsIgnoreCase("TRUE");
  }

  private static Node arg(List<Node> args, int index) {
    if (index >= args.size()) {
      throw new Unsupported(); // missing argument
    }
    return args.get(index);
  }

  /**
   * Called before each token, so "1 + 2" and " A1 " parse the same as without spaces.
   */
  private void space() {
    while (at < src.length() && Character.isWhitespace(src.charAt(at))) {
      at++;
    }
  }

  private void expect(char ch) {
    space();
    // Input that ends early, as in "(1", makes charAt throw IndexOutOfBoundsException, which parse
    // catches.
    if (src.charAt(at++) != ch) {
      throw new Unsupported();
    }
  }
}
