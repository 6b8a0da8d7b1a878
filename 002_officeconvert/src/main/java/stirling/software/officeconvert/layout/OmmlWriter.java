/*
 * Converts a list of math tokens into an Office MathML string; marker tokens in the list bracket
 * fractions, radicals, n-ary operators, limits and stacked rows. of() picks a font size, then
 * sequence() walks the tokens with the shared cursor at in a recursive descent, building a tree of
 * Node records. attach() turns level changes into sub- and superscripts, and gatherOperands()
 * hands n-ary operators their bodies. write() and node() then emit the tree, pairing fence
 * characters into delimiters and grouping adjacent text into runs. Each writer is used for a
 * single pass, since the cursor is never reset.
 */
package stirling.software.officeconvert.layout;

import static stirling.software.officeconvert.layout.MathToken.Kind.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Turns a marked-up math line into Office MathML. */
public final class OmmlWriter {

    private static final float SIZE = 0.90f;
    /**
     * Characters that act as fence openers and closers; the bars appear in both strings, so a bar
     * fence can open or close a pair.
     */
    private static final String OPEN = "([{\u27E8|\u2016", CLOSE = ")]}\u27E9|\u2016";
    private final List<MathToken> toks;
    private final String runProps;

    /**
     * Cursor into toks shared by every recursive sequence() call; each call leaves it on the stop
     * marker it halted at, and the caller steps past that marker.
     */
    private int at;

    private OmmlWriter(List<MathToken> toks, float size) {
        this.toks = toks;
        // Word sizes are in half-points, so the point size is doubled and rounded, with a floor of
        // 2; a 12 pt base gives 12 × 0.9 = 10.8, and round(21.6) = 22.
        this.runProps = "<w:rPr><w:rFonts w:ascii=\"Cambria Math\" w:hAnsi=\"Cambria Math\"/>"
                + "<w:sz w:val=\"" + Math.max(2, Math.round(size * 2)) + "\"/>"
                + "<w:szCs w:val=\"" + Math.max(2, Math.round(size * 2)) + "\"/></w:rPr>";
    }

    static String of(List<MathToken> toks) {
        // The size comes from the largest source size among non-marker tokens at level 0 that have
        // a source; with none it falls back to 10 pt, and either way it is scaled by 0.9.
        float size = 0;
        for (MathToken t : toks)
            if (!t.marker() && t.level() == 0 && t.source() != null)
                size = Math.max(size, t.source().size);
        var w = new OmmlWriter(toks, (size > 0 ? size : 10) * 0.9f);
        // An empty stop set means the top-level sequence runs to the end of the tokens.
        var nodes = w.sequence(EnumSet.noneOf(MathToken.Kind.class));
        var sb = new StringBuilder(256);
        w.write(sb, nodes);
        return sb.toString();
    }

    /**
     * Reads nodes from the cursor until the tokens end or a marker whose kind is in stop is
     * reached; that marker is not consumed. Markers of other kinds fall to the default branch and
     * are skipped, as are linear text tokens. The result goes through attach(), so each nested
     * group gets its own script attachment.
     */
    private List<Node> sequence(Set<MathToken.Kind> stop) {
        var nodes = new ArrayList<Node>();
        while (at < toks.size()) {
            MathToken t = toks.get(at);
            if (t.marker() && stop.contains(t.kind())) break;
            at++;
            switch (t.kind()) {
                case FRAC_OPEN -> {
                    // Each at++ after a nested sequence() steps over the marker that ended it; at
                    // the end of the tokens the increment is harmless because the loop re-checks
                    // the bound.
                    var num = sequence(EnumSet.of(FRAC_MID));
                    at++;
                    var den = sequence(EnumSet.of(FRAC_CLOSE));
                    at++;
                    nodes.add(new Frac(num, den, t.level()));
                }
                case ROOT_OPEN -> {
                    var deg = sequence(EnumSet.of(ROOT_MID));
                    at++;
                    var body = sequence(EnumSet.of(ROOT_CLOSE));
                    at++;
                    nodes.add(new Rad(deg, body, t.level()));
                }
                case NARY_OPEN -> {
                    // The token right after the opener supplies the operator character, defaulting
                    // to a summation sign when none is left; the following at++ skips the next
                    // token without reading it.
                    String op = at < toks.size() ? toks.get(at++).text() : "\u2211";
                    at++;
                    var sub = sequence(EnumSet.of(NARY_SUP));
                    at++;
                    var sup = sequence(EnumSet.of(NARY_CLOSE));
                    at++;
                    // The body starts empty and is filled later by gatherOperands(), which takes
                    // the nodes after the operator.
                    nodes.add(new Nary(op, sub, sup, new ArrayList<>(), t.level()));
                }
                case LIM_OPEN -> {
                    var base = sequence(EnumSet.of(LIM_MID));
                    at++;
                    // The limit is drawn below the base when its first real token sits at or under
                    // the opener's level; for an opener at 0, a limit at -1 gives limLow and one
                    // at 1 gives limUpp.
                    int limitLevel = firstLevel();
                    var limit = sequence(EnumSet.of(LIM_CLOSE));
                    at++;
                    nodes.add(new Lim(base, limit, limitLevel <= t.level(), t.level()));
                }
                case STACK_OPEN -> {
                    var rows = new ArrayList<List<Node>>();
                    rows.add(sequence(EnumSet.of(STACK_ROW, STACK_CLOSE)));
                    // Rows are split at STACK_ROW markers; the loop ends at STACK_CLOSE, which the
                    // following at++ skips.
                    while (at < toks.size() && toks.get(at).kind() == STACK_ROW) {
                        at++;
                        rows.add(sequence(EnumSet.of(STACK_ROW, STACK_CLOSE)));
                    }
                    at++;
                    nodes.add(new Stack(rows, t.level()));
                }
                case TEXT -> { if (!t.linear()) nodes.add(new Text(t.text(),
                        upright(t),
                        t.level(), t.source() != null && t.source().bold, fence(t))); }
                default -> {}
            }
        }
        return attach(nodes);
    }

    /**
     * Returns the level of the first token from the cursor on that is not a marker, linear or a
     * space, without moving the cursor; 0 if there is none.
     */
    private int firstLevel() {
        for (int k = at; k < toks.size(); k++) {
            MathToken t = toks.get(k);
            if (!t.marker() && !t.linear() && !t.space()) return t.level();
        }
        return 0;
    }

    /**
     * A single opening or closing fence character counts as a fence only when its source has a
     * hang value that is not NaN; otherwise it is written as ordinary text.
     */
    private static boolean fence(MathToken t) {
        return t.source() != null && !Float.isNaN(t.source().hang)
                && t.text().length() == 1 && (OPEN.indexOf(t.text().charAt(0)) >= 0
                || CLOSE.indexOf(t.text().charAt(0)) >= 0);
    }

    private static boolean upright(MathToken t) {
        return t.source() == null || !t.source().italic;
    }

    private static int level(Node n) {
        return switch (n) {
            case Text t -> t.level();
            case Frac f -> f.level();
            case Rad r -> r.level();
            case Nary m -> m.level();
            case Lim l -> l.level();
            case Stack s -> s.level();
            case Script s -> s.level();
        };
    }

    /**
     * Merges neighbouring upright, all-letter Text nodes at the same level and boldness into one
     * word, so "s", "i", "n" become "sin"; the merged node is never a fence.
     */
    private static List<Node> words(List<Node> nodes) {
        var out = new ArrayList<Node>();
        for (Node n : nodes) {
            if (n instanceof Text t && letters(t) && !out.isEmpty()
                    && out.getLast() instanceof Text u && letters(u)
                    && u.level() == t.level() && u.bold() == t.bold())
                out.set(out.size() - 1, new Text(u.text() + t.text(), true, t.level(), t.bold(), false));
            else out.add(n);
        }
        return out;
    }

    private static boolean letters(Text t) {
        return t.upright() && !t.text().isEmpty() && t.text().chars().allMatch(Character::isLetter);
    }

    /**
     * Builds scripts from level changes: a run of nodes off the base level is split by
     * scriptSide() into subscript and superscript lists and hung on the node before it. A node at
     * the base level, at the start, or after blank text passes through unchanged. Each script list
     * is attached again on its own, so deeper levels nest.
     */
    private static List<Node> attach(List<Node> raw) {
        var nodes = words(raw);
        // the base level is the shallowest one present; blanks carry no script level
        int base = Integer.MAX_VALUE;
        for (Node n : nodes) {
            if (n instanceof Text t && t.text().isBlank()) continue;
            // Ties keep the first level met, since only a strictly smaller absolute value replaces
            // base; levels 1 then -1 give base 1.
            base = Math.abs(level(n)) < Math.abs(base) ? level(n) : base;
        }
        // With no non-blank node there is no base, and the list is returned without gathering
        // operands.
        if (base == Integer.MAX_VALUE) return nodes;

        var out = new ArrayList<Node>();
        int i = 0;
        while (i < nodes.size()) {
            Node n = nodes.get(i);
            if (level(n) == base || out.isEmpty() || out.getLast() instanceof Text t && t.text().isBlank()) {
                out.add(n);
                i++;
                continue;
            }
            var sub = new ArrayList<Node>();
            var sup = new ArrayList<Node>();
            while (i < nodes.size() && level(nodes.get(i)) != base) {
                Node s = nodes.get(i++);
                (scriptSide(level(s), base) < 0 ? sub : sup).add(s);
            }
            // The host is the last node already output, which may itself be a Script from an
            // earlier run.
            Node host = out.removeLast();
            out.add(new Script(host, attach(sub), attach(sup), base));
        }
        return gatherOperands(out);
    }

    /**
     * Returns negative for a subscript and positive for a superscript. With base 0 the sign of the
     * level decides. Otherwise, with base 1, level 3 goes below, level 2 above and level 0 below;
     * with base -1, level -3 goes above.
     */
    private static int scriptSide(int level, int base) {
        if (base == 0) return Integer.signum(level);
        // a level three times the base goes to the side opposite the base's sign
        if (level == 3 * base) return -Integer.signum(base);
        if (level < base || level == base && level < 0) return -1;
        return 1;
    }

    /**
     * Gives each Nary the nodes that follow it as its body, skipping blanks right after it and
     * stopping at the first binding node outside brackets, so in "∑ x_i + y" the body is x_i and
     * "+" stays outside. Skipped blanks are dropped. The body is appended to the Nary's own list
     * and is gathered too, so nested operators take their bodies.
     */
    private static List<Node> gatherOperands(List<Node> nodes) {
        var out = new ArrayList<Node>();
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            if (n instanceof Nary y) {
                int k = i + 1;
                while (k < nodes.size() && nodes.get(k) instanceof Text t && t.text().isBlank()) k++;
                var body = new ArrayList<Node>();
                int depth = 0;
                while (k < nodes.size() && (depth > 0 || !binding(nodes.get(k)))) {
                    Node b = nodes.get(k++);
                    // Depth is clamped at 0 so a stray closing bracket cannot make later binding
                    // nodes look bracketed.
                    depth = Math.max(0, depth + brackets(b));
                    body.add(b);
                }
                y.body().addAll(gatherOperands(body));
                out.add(y);
                // Resumes after the last consumed node; the loop's i++ lands on the binding node.
                i = k - 1;
            } else out.add(n);
        }
        return out;
    }

    /**
     * Net bracket count of a Text, or of a Script's Text base: "(a" gives 1, "b)]" gives -2; other
     * nodes give 0.
     */
    private static int brackets(Node n) {
        String text = n instanceof Text t ? t.text()
                : n instanceof Script s && s.base() instanceof Text u ? u.text() : "";
        int d = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            d += c == '(' || c == '[' ? 1 : c == ')' || c == ']' ? -1 : 0;
        }
        return d;
    }

    private static final String BINDING = "+-\u2212=<>\u2264\u2265\u2260\u2208\u2192,";
    private static final Set<String> WORDS = Set.of("and", "or", "for", "if", "else", "with",
            "where", "otherwise", "then", "when", "independent", "dependent");

    /**
     * A node ends an n-ary body if its stripped text starts with a sign, relation or comma from
     * BINDING, is one of WORDS, or is an upright word of two or more letters; blank text does not.
     */
    private static boolean binding(Node n) {
        if (!(n instanceof Text t) || t.text().isEmpty()) return false;
        String s = t.text().strip();
        return !s.isEmpty() && (BINDING.indexOf(s.charAt(0)) >= 0
                || WORDS.contains(s) || t.upright() && s.length() > 1
                && s.chars().allMatch(Character::isLetter));
    }

    /**
     * Emits nodes in order. An opening fence is matched by fenceEnd(): a match wraps everything
     * between in a delimiter, and an unmatched opener before a stack wraps only that stack.
     * Consecutive Text nodes sharing uprightWord() and boldness are joined into one run, stopping
     * before any fence except the first node.
     */
    private void write(StringBuilder sb, List<Node> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            int end = n instanceof Text f && f.fence()
                    && OPEN.indexOf(f.text().charAt(0)) >= 0 ? fenceEnd(nodes, i) : -1;
            if (end > i) {
                delimited(sb, (Text) n, nodes, i, end);
                i = end;
            } else if (end == i) {
                delimiter(sb, ((Text) n).text(), "", nodes.subList(i + 1, i + 2));
                i++;
            } else if (n instanceof Text t) {
                var run = new StringBuilder();
                boolean upright = uprightWord(t);
                for (; i < nodes.size() && nodes.get(i) instanceof Text u
                        && uprightWord(u) == upright && u.bold() == t.bold()
                        && (u == t || !u.fence()); i++)
                    run.append(u.text());
                if (t.bold()) boldRun(sb, run.toString(), upright);
                else words(sb, run.toString(), upright);
                // The run loop leaves i on the first node it did not take; the decrement lets the
                // outer i++ return to it.
                i--;
            } else node(sb, n);
        }
    }

    /**
     * Finds the index of the node that closes the opener at open, tracking nested fences on a
     * stack; a closing fence also counts when it is the base of a Script. Returns open when
     * nothing closes it but the next node is a Stack, and -1 otherwise.
     */
    private static int fenceEnd(List<Node> nodes, int open) {
        var stack = new ArrayDeque<Character>();
        stack.push(((Text) nodes.get(open)).text().charAt(0));
        for (int k = open + 1; k < nodes.size(); k++) {
            Node node = nodes.get(k);
            Text t = closer(node);
            boolean opener = node instanceof Text x && x.fence() && OPEN.indexOf(x.text().charAt(0)) >= 0;
            if (t != null && bar(t.text().charAt(0))) {
                // a bar closes a matching bar on top, otherwise opens a new pair or closes the nearest bracket
                char c = t.text().charAt(0);
                // peek() is not null here because the method returns as soon as the stack empties.
                if (stack.peek() == c) stack.pop();
                else if (opener) stack.push(c);
                else popBracket(stack);
            } else if (t != null) popBracket(stack);
            else if (opener) stack.push(((Text) node).text().charAt(0));
            if (stack.isEmpty()) return k;
        }
        return open + 1 < nodes.size() && nodes.get(open + 1) instanceof Stack ? open : -1;
    }

    private static boolean bar(char c) {
        return c == '|' || c == '\u2016';
    }

    /**
     * With "(" then "|" on the stack and the bar on top, a ")" pops the bar and then "(".
     */
    private static void popBracket(Deque<Character> stack) {
        // unmatched bars above the bracket are dropped along with it
        while (stack.size() > 1 && bar(stack.peek())) stack.pop();
        stack.pop();
    }

    /**
     * Returns the closing fence Text of a node, looking through a Script to its base, or null.
     */
    private static Text closer(Node n) {
        Node base = n instanceof Script s ? s.base() : n;
        return base instanceof Text t && t.fence() && CLOSE.indexOf(t.text().charAt(0)) >= 0 ? t : null;
    }

    private void delimited(StringBuilder sb, Text open, List<Node> nodes, int start, int end) {
        Node last = nodes.get(end);
        var inner = nodes.subList(start + 1, end);
        String close = closer(last).text();
        // When the closer carries a script, as in (a+b)², the whole delimiter becomes the script's
        // base so the exponent applies to the group.
        if (last instanceof Script s)
            script(sb, s, () -> delimiter(sb, open.text(), close, inner));
        else delimiter(sb, open.text(), close, inner);
    }

    /**
     * Writes an m:d element; the stack case passes an empty end so no closing character shows.
     */
    private void delimiter(StringBuilder sb, String begin, String end, List<Node> inner) {
        sb.append("<m:d><m:dPr><m:begChr m:val=\"");
        escape(sb, begin);
        sb.append("\"/><m:endChr m:val=\"");
        escape(sb, end);
        sb.append("\"/></m:dPr><m:e>");
        write(sb, inner);
        sb.append("</m:e></m:d>");
    }

    private void script(StringBuilder sb, Script s, Runnable base) {
        // A Script with no subscript becomes m:sSup, one with no superscript m:sSub, and one with
        // both m:sSubSup; the base is written by the callback between the tags.
        String tag = s.sub().isEmpty() ? "m:sSup" : s.sup().isEmpty() ? "m:sSub" : "m:sSubSup";
        sb.append('<').append(tag).append("><m:e>");
        base.run();
        sb.append("</m:e>");
        if (!s.sub().isEmpty()) {
            sb.append("<m:sub>");
            write(sb, s.sub());
            sb.append("</m:sub>");
        }
        if (!s.sup().isEmpty()) {
            sb.append("<m:sup>");
            write(sb, s.sup());
            sb.append("</m:sup>");
        }
        sb.append("</").append(tag).append('>');
    }

    // connective words such as "and" or "where" go into plain text runs
    private void words(StringBuilder sb, String text, boolean upright) {
        // For "x where y" this emits run "x ", plain "where" and run " y"; start marks the first
        // character not yet written.
        int start = 0, i = 0;
        while (i < text.length()) {
            if (!Character.isLetter(text.charAt(i))) {
                i++;
                continue;
            }
            int end = i;
            while (end < text.length() && Character.isLetter(text.charAt(end))) end++;
            if (WORDS.contains(text.substring(i, end))) {
                run(sb, text.substring(start, i), upright);
                plainRun(sb, text.substring(i, end));
                start = end;
            }
            i = end;
        }
        run(sb, text.substring(start), upright);
    }

    /**
     * Bold upright text uses style b, bold italic text bi; empty text writes nothing.
     */
    private void boldRun(StringBuilder sb, String text, boolean upright) {
        if (text.isEmpty()) return;
        sb.append("<m:r><m:rPr><m:sty m:val=\"").append(upright ? "b" : "bi").append("\"/></m:rPr>")
                .append(runProps).append("<m:t xml:space=\"preserve\">");
        escape(sb, text);
        sb.append("</m:t></m:r>");
    }

    private void plainRun(StringBuilder sb, String text) {
        sb.append("<m:r><m:rPr><m:nor/></m:rPr>").append(runProps)
                .append("<m:t xml:space=\"preserve\">");
        escape(sb, text);
        sb.append("</m:t></m:r>");
    }

    /**
     * Upright text with no letter, such as a digit, is not an upright word, so it joins runs with
     * italic text.
     */
    private static boolean uprightWord(Text t) {
        return t.upright() && t.text().chars().anyMatch(Character::isLetter);
    }

    /**
     * Non-upright text gets no m:rPr and keeps the default math italic; upright "cos" gets m:nor,
     * while upright "+" or "x" gets plain style p.
     */
    private void run(StringBuilder sb, String text, boolean upright) {
        if (text.isEmpty()) return;
        sb.append("<m:r>");
        if (upright) {
            // multi-letter words become normal text, other upright runs use the plain math style
            boolean word = text.strip().length() > 1 && text.strip().chars().allMatch(Character::isLetter);
            sb.append(word ? "<m:rPr><m:nor/></m:rPr>" : "<m:rPr><m:sty m:val=\"p\"/></m:rPr>");
        }
        sb.append(runProps).append("<m:t xml:space=\"preserve\">");
        escape(sb, text);
        sb.append("</m:t></m:r>");
    }

    private void node(StringBuilder sb, Node n) {
        switch (n) {
            case Frac f -> {
                sb.append("<m:f><m:num>");
                write(sb, f.num());
                sb.append("</m:num><m:den>");
                write(sb, f.den());
                sb.append("</m:den></m:f>");
            }
            case Rad r -> {
                sb.append("<m:rad>");
                // An empty degree hides the degree slot but still writes an empty m:deg.
                if (r.degree().isEmpty()) sb.append("<m:radPr><m:degHide m:val=\"1\"/></m:radPr><m:deg/>");
                else {
                    sb.append("<m:deg>");
                    write(sb, r.degree());
                    sb.append("</m:deg>");
                }
                sb.append("<m:e>");
                write(sb, r.body());
                sb.append("</m:e></m:rad>");
            }
            case Nary y -> {
                sb.append("<m:nary><m:naryPr><m:chr m:val=\"");
                escape(sb, y.operator());
                // Limits go under and over the operator; empty limits are hidden but their
                // elements are still written.
                sb.append("\"/><m:limLoc m:val=\"undOvr\"/>");
                if (y.sub().isEmpty()) sb.append("<m:subHide m:val=\"1\"/>");
                if (y.sup().isEmpty()) sb.append("<m:supHide m:val=\"1\"/>");
                sb.append("</m:naryPr><m:sub>");
                write(sb, y.sub());
                sb.append("</m:sub><m:sup>");
                write(sb, y.sup());
                sb.append("</m:sup><m:e>");
                write(sb, y.body());
                sb.append("</m:e></m:nary>");
            }
            case Lim l -> {
                String tag = l.below() ? "m:limLow" : "m:limUpp";
                sb.append('<').append(tag).append("><m:e>");
                write(sb, l.base());
                sb.append("</m:e><m:lim>");
                write(sb, l.limit());
                sb.append("</m:lim></").append(tag).append('>');
            }
            case Stack s -> {
                sb.append("<m:eqArr>");
                for (var row : s.rows()) {
                    sb.append("<m:e>");
                    write(sb, row);
                    sb.append("</m:e>");
                }
                sb.append("</m:eqArr>");
            }
            // The base is written through write() so a Text base gets its run formatting.
            case Script s -> script(sb, s, () -> write(sb, List.of(s.base())));
            case Text t -> write(sb, List.of(t));
        }
    }

    /**
     * Escapes the XML special characters and drops what XML 1.0 text cannot hold: lone surrogates,
     * control characters below space other than tab (newlines included), and U+FFFE and U+FFFF.
     * Paired surrogates are copied as a pair.
     */
    public static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                default -> {
                    if (Character.isHighSurrogate(c)) {
                        if (i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
                            sb.append(c).append(s.charAt(++i));
                        // else: lone surrogate, drop
                    } else if ((c >= 0x20 || c == '\t') && !Character.isLowSurrogate(c)
                            && c != '\uFFFE' && c != '\uFFFF') sb.append(c);
                }
            }
        }
    }

    /**
     * Sealed so level() and node() can switch over every record without a default branch.
     */
    private sealed interface Node {}

    /**
     * level is the token's script level; fence marks a bracket character that write() pairs into a
     * delimiter.
     */
    private record Text(String text, boolean upright, int level, boolean bold, boolean fence)
            implements Node {
        Text(String text, boolean upright, int level) {
            this(text, upright, level, false, false);
        }
    }

    private record Frac(List<Node> num, List<Node> den, int level)
            implements Node {}

    private record Rad(List<Node> degree, List<Node> body, int level)
            implements Node {}

    private record Nary(String operator, List<Node> sub, List<Node> sup,
                        List<Node> body, int level)
            implements Node {}

    private record Lim(List<Node> base, List<Node> limit, boolean below, int level)
            implements Node {}

    private record Stack(List<List<Node>> rows, int level) implements Node {}

    /**
     * level holds the base level the script was attached at.
     */
    private record Script(Node base, List<Node> sub, List<Node> sup, int level)
            implements Node {}
}
