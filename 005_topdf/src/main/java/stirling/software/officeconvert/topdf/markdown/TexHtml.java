/*
 * Converts a LaTeX math string to HTML in a single recursive-descent pass over the source. One
 * cursor, pos, is shared by every parsing method. html builds an instance and calls sequence,
 * which loops over atom; atom handles one character and hands backslashes to command, which tries
 * the lookup tables before its own switch. Environments are cut into cells, and each cell is
 * rendered by a fresh instance that shares the one-element cells counter. In block mode
 * environments become tables and a final pass puts text and top-level tables into one row;
 * otherwise rows are joined inline with "; ".
 */
package stirling.software.officeconvert.topdf.markdown;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** * Renders a practical subset of LaTeX math into HTML, so formulas get built-up HTML layout * instead of raw source. Handles symbols, fractions, roots, scripts, * environments (matrix, cases, align), accents and font commands; anything * unsupported falls back to escaped source. */

final class TexHtml {

    /**
     * Maps a command name (the letters after the backslash, or the single non-letter character
     * after it) to HTML text that is appended as it stands. Entries whose output needs it are
     * already escaped, such as "&amp;" and "&lt;". Map.ofEntries rejects duplicate keys when the
     * class loads, so each name may appear only once. Entries with empty output, such as "!", make
     * the command vanish.
     */
    private static final Map<String, String> SYMBOLS =
            Map.ofEntries(
                    Map.entry("alpha", "α"),
                    Map.entry("beta", "β"),
                    Map.entry("gamma", "γ"),
                    Map.entry("delta", "δ"),
                    Map.entry("epsilon", "ϵ"),
                    Map.entry("varepsilon", "ε"),
                    Map.entry("zeta", "ζ"),
                    Map.entry("eta", "η"),
                    Map.entry("theta", "θ"),
                    Map.entry("vartheta", "ϑ"),
                    Map.entry("iota", "ι"),
                    Map.entry("kappa", "κ"),
                    Map.entry("lambda", "λ"),
                    Map.entry("mu", "\u03bc"),
                    Map.entry("nu", "ν"),
                    Map.entry("xi", "ξ"),
                    Map.entry("pi", "π"),
                    Map.entry("varpi", "ϖ"),
                    Map.entry("rho", "ρ"),
                    Map.entry("varrho", "ϱ"),
                    Map.entry("sigma", "σ"),
                    Map.entry("varsigma", "ς"),
                    Map.entry("tau", "τ"),
                    Map.entry("upsilon", "υ"),
                    Map.entry("phi", "ϕ"),
                    Map.entry("varphi", "φ"),
                    Map.entry("chi", "χ"),
                    Map.entry("psi", "ψ"),
                    Map.entry("omega", "ω"),
                    Map.entry("Gamma", "Γ"),
                    Map.entry("Delta", "Δ"),
                    Map.entry("Theta", "Θ"),
                    Map.entry("Lambda", "Λ"),
                    Map.entry("Xi", "Ξ"),
                    Map.entry("Pi", "Π"),
                    Map.entry("Sigma", "Σ"),
                    Map.entry("Upsilon", "Υ"),
                    Map.entry("Phi", "Φ"),
                    Map.entry("Psi", "Ψ"),
                    Map.entry("Omega", "\u03a9"),
                    Map.entry("times", "×"),
                    Map.entry("cdot", "⋅"),
                    Map.entry("div", "÷"),
                    Map.entry("pm", "±"),
                    Map.entry("mp", "∓"),
                    Map.entry("ast", "∗"),
                    Map.entry("star", "⋆"),
                    Map.entry("circ", "∘"),
                    Map.entry("bullet", "∙"),
                    Map.entry("oplus", "⊕"),
                    Map.entry("otimes", "⊗"),
                    Map.entry("wedge", "∧"),
                    Map.entry("land", "∧"),
                    Map.entry("vee", "∨"),
                    Map.entry("lor", "∨"),
                    Map.entry("neg", "¬"),
                    Map.entry("lnot", "¬"),
                    Map.entry("leq", "≤"),
                    Map.entry("le", "≤"),
                    Map.entry("geq", "≥"),
                    Map.entry("ge", "≥"),
                    Map.entry("neq", "≠"),
                    Map.entry("ne", "≠"),
                    Map.entry("approx", "≈"),
                    Map.entry("equiv", "≡"),
                    Map.entry("sim", "∼"),
                    Map.entry("simeq", "≃"),
                    Map.entry("cong", "≅"),
                    Map.entry("propto", "∝"),
                    Map.entry("ll", "≪"),
                    Map.entry("gg", "≫"),
                    Map.entry("prec", "≺"),
                    Map.entry("succ", "≻"),
                    Map.entry("in", "∈"),
                    Map.entry("notin", "∉"),
                    Map.entry("ni", "∋"),
                    Map.entry("subset", "⊂"),
                    Map.entry("supset", "⊃"),
                    Map.entry("subseteq", "⊆"),
                    Map.entry("supseteq", "⊇"),
                    Map.entry("cup", "∪"),
                    Map.entry("cap", "∩"),
                    Map.entry("setminus", "∖"),
                    Map.entry("emptyset", "∅"),
                    Map.entry("varnothing", "∅"),
                    Map.entry("forall", "∀"),
                    Map.entry("exists", "∃"),
                    Map.entry("nexists", "∄"),
                    Map.entry("partial", "∂"),
                    Map.entry("nabla", "∇"),
                    Map.entry("infty", "∞"),
                    Map.entry("aleph", "ℵ"),
                    Map.entry("hbar", "ℏ"),
                    Map.entry("ell", "ℓ"),
                    Map.entry("Re", "ℜ"),
                    Map.entry("Im", "ℑ"),
                    Map.entry("angle", "∠"),
                    Map.entry("perp", "⊥"),
                    Map.entry("parallel", "∥"),
                    Map.entry("mid", "∣"),
                    Map.entry("to", "→"),
                    Map.entry("rightarrow", "→"),
                    Map.entry("leftarrow", "←"),
                    Map.entry("gets", "←"),
                    Map.entry("leftrightarrow", "↔"),
                    Map.entry("Rightarrow", "⇒"),
                    Map.entry("Leftarrow", "⇐"),
                    Map.entry("Leftrightarrow", "⇔"),
                    Map.entry("implies", "⟹"),
                    Map.entry("iff", "⟺"),
                    Map.entry("mapsto", "↦"),
                    Map.entry("uparrow", "↑"),
                    Map.entry("downarrow", "↓"),
                    Map.entry("longrightarrow", "⟶"),
                    Map.entry("longleftarrow", "⟵"),
                    Map.entry("sum", "∑"),
                    Map.entry("prod", "∏"),
                    Map.entry("coprod", "∐"),
                    Map.entry("int", "∫"),
                    Map.entry("iint", "∬"),
                    Map.entry("iiint", "∭"),
                    Map.entry("oint", "∮"),
                    Map.entry("bigcup", "⋃"),
                    Map.entry("bigcap", "⋂"),
                    Map.entry("bigoplus", "⨁"),
                    Map.entry("bigotimes", "⨂"),
                    Map.entry("ldots", "…"),
                    Map.entry("dots", "…"),
                    Map.entry("cdots", "⋯"),
                    Map.entry("vdots", "⋮"),
                    Map.entry("ddots", "⋱"),
                    Map.entry("prime", "′"),
                    Map.entry("degree", "°"),
                    Map.entry("therefore", "∴"),
                    Map.entry("because", "∵"),
                    Map.entry("langle", "⟨"),
                    Map.entry("rangle", "⟩"),
                    Map.entry("lceil", "⌈"),
                    Map.entry("rceil", "⌉"),
                    Map.entry("lfloor", "⌊"),
                    Map.entry("rfloor", "⌋"),
                    Map.entry("vert", "|"),
                    Map.entry("Vert", "‖"),
                    Map.entry("lvert", "|"),
                    Map.entry("rvert", "|"),
                    Map.entry("lVert", "‖"),
                    Map.entry("rVert", "‖"),
                    Map.entry("backslash", "∖"),
                    Map.entry("dagger", "†"),
                    Map.entry("top", "⊤"),
                    Map.entry("bot", "⊥"),
                    Map.entry("vdash", "⊢"),
                    Map.entry("models", "⊨"),
                    Map.entry("checkmark", "✓"),
                    Map.entry("{", "{"),
                    Map.entry("}", "}"),
                    Map.entry("$", "$"),
                    Map.entry("%", "%"),
                    Map.entry("&", "&amp;"),
                    Map.entry("#", "#"),
                    Map.entry("_", "_"),
                    Map.entry("|", "‖"),
                    Map.entry(",", "\u2009"),
                    Map.entry(":", "\u2005"),
                    Map.entry(";", "\u2004"),
                    Map.entry("!", ""),
                    Map.entry(" ", " "),
                    Map.entry("quad", "\u2003"),
                    Map.entry("qquad", "\u2003\u2003"),
                    Map.entry("enspace", "\u2002"),
                    Map.entry("lbrace", "{"),
                    Map.entry("rbrace", "}"),
                    Map.entry("colon", ":"),
                    Map.entry("lparen", "("),
                    Map.entry("rparen", ")"),
                    Map.entry("lbrack", "["),
                    Map.entry("rbrack", "]"),
                    Map.entry("lt", "&lt;"),
                    Map.entry("gt", "&gt;"),
                    Map.entry("ulcorner", "\u250c"),
                    Map.entry("urcorner", "\u2510"),
                    Map.entry("llcorner", "\u2514"),
                    Map.entry("lrcorner", "\u2518"),
                    Map.entry("lgroup", "⟮"),
                    Map.entry("rgroup", "⟯"),
                    Map.entry("lmoustache", "⎰"),
                    Map.entry("rmoustache", "⎱"),
                    Map.entry("llbracket", "⟦"),
                    Map.entry("rrbracket", "⟧"),
                    Map.entry("lBrace", "⦃"),
                    Map.entry("rBrace", "⦄"),
                    Map.entry("Uparrow", "⇑"),
                    Map.entry("Downarrow", "⇓"),
                    Map.entry("updownarrow", "↕"),
                    Map.entry("Updownarrow", "⇕"),
                    Map.entry("cdotp", "·"),
                    Map.entry("longmapsto", "⟼"),
                    Map.entry("hookrightarrow", "↪"),
                    Map.entry("nearrow", "↗"),
                    Map.entry("searrow", "↘"),
                    Map.entry("leadsto", "⇝"),
                    Map.entry("square", "□"),
                    Map.entry("triangle", "△"),
                    Map.entry("diamond", "⋄"),
                    Map.entry("sharp", "♯"),
                    Map.entry("flat", "♭"),
                    Map.entry("natural", "♮"),
                    Map.entry("leqslant", "⩽"),
                    Map.entry("geqslant", "⩾"),
                    Map.entry("lesssim", "≲"),
                    Map.entry("gtrsim", "≳"),
                    Map.entry("nleq", "≰"),
                    Map.entry("ngeq", "≱"),
                    Map.entry("subsetneq", "⊊"),
                    Map.entry("supsetneq", "⊋"),
                    Map.entry("sqcup", "⊔"),
                    Map.entry("sqcap", "⊓"),
                    Map.entry("uplus", "⊎"),
                    Map.entry("odot", "⊙"),
                    Map.entry("ominus", "⊖"),
                    Map.entry("oslash", "⊘"),
                    Map.entry("amalg", "⨿"),
                    Map.entry("wp", "℘"),
                    Map.entry("mho", "℧"),
                    Map.entry("Finv", "Ⅎ"),
                    Map.entry("beth", "ℶ"),
                    Map.entry("gimel", "ℷ"),
                    Map.entry("digamma", "ϝ"),
                    Map.entry("varkappa", "ϰ"),
                    Map.entry("varpropto", "∝"),
                    Map.entry("asymp", "≍"),
                    Map.entry("doteq", "≐"),
                    Map.entry("bowtie", "⋈"),
                    Map.entry("smile", "⌣"),
                    Map.entry("frown", "⌢"),
                    Map.entry("dashv", "⊣"),
                    Map.entry("Vdash", "⊩"),
                    Map.entry("nmid", "∤"),
                    Map.entry("nparallel", "∦"),
                    Map.entry("complement", "∁"),
                    Map.entry("surd", "√"),
                    Map.entry("clubsuit", "♣"),
                    Map.entry("diamondsuit", "♢"),
                    Map.entry("heartsuit", "♡"),
                    Map.entry("spadesuit", "♠"),
                    Map.entry("blacksquare", "■"),
                    Map.entry("lozenge", "◊"),
                    Map.entry("bigstar", "★"),
                    Map.entry("idotsint", "∫⋯∫"),
                    Map.entry("intop", "∫"),
                    Map.entry("smallint", "∫"));

    /**
     * Each value is a combining mark that command appends directly after the rendered HTML of the
     * accent's argument.
     */
    private static final Map<String, String> ACCENTS =
            Map.of(
                    "hat", "\u0302",
                    "widehat", "\u0302",
                    "bar", "\u0304",
                    "overline", "\u0305",
                    "vec", "\u20D7",
                    "dot", "\u0307",
                    "ddot", "\u0308",
                    "tilde", "\u0303",
                    "widetilde", "\u0303",
                    "underline", "\u0332");

    /**
     * Letters that \mathbb replaces one by one; any other character in its argument is escaped and
     * kept.
     */
    private static final Map<Character, String> BLACKBOARD =
            Map.of(
                    'R', "ℝ",
                    'N', "ℕ",
                    'Z', "ℤ",
                    'Q', "ℚ",
                    'C', "ℂ",
                    'P', "ℙ",
                    'H', "ℍ",
                    'E', "\ud835\udd3c");

    /**
     * Names written upright as plain text, followed by a thin space, or by a normal space for mod
     * and bmod.
     */
    private static final Set<String> FUNCTIONS =
            Set.of(
                    "sin",
                    "cos",
                    "tan",
                    "cot",
                    "sec",
                    "csc",
                    "arcsin",
                    "arccos",
                    "arctan",
                    "sinh",
                    "cosh",
                    "tanh",
                    "log",
                    "ln",
                    "lg",
                    "exp",
                    "lim",
                    "liminf",
                    "limsup",
                    "max",
                    "min",
                    "sup",
                    "inf",
                    "det",
                    "dim",
                    "ker",
                    "deg",
                    "gcd",
                    "arg",
                    "Pr",
                    "hom",
                    "mod",
                    "bmod");

    /**
     * The whole input of this instance; cell() gives each nested instance only its cell's text.
     */
    private final String source;
    /**
     * Chooses table output for environments and <br> for line breaks, rather than inline text
     * joined with "; ".
     */
    private final boolean block;
    /**
     * Read position in source. Every branch of atom and command moves it forward at least one
     * character, so the loop in sequence always ends.
     */
    private int pos;
    /** limit on total matrix cells rendered, shared across nested environments */
    static final int MAX_CELLS = 10_000;

    /**
     * A one-element array so that every nested instance made by cell() adds to the same running
     * count of rendered matrix cells.
     */
    private long[] cells = {0};

    private TexHtml(String source, boolean block) {
        this.source = source;
        this.block = block;
    }

    /**
     * Inline rendering: environments become flat text with rows separated by "; ".
     */
    static String html(String latex) {
        return html(latex, false);
    }

    /** @param block render environments as HTML tables and line breaks as {@code <br>} */
    static String html(String latex, boolean block) {
        // Input longer than 20,000 characters is not parsed at all and comes back as escaped
        // source.
        if (latex.length() > 20_000) return escape(latex);
        TexHtml t = new TexHtml(latex, block);
        StringBuilder out = new StringBuilder();
        // Called with braced false, so a stray top-level '}' is skipped instead of ending the
        // parse early.
        t.sequence(out, 0, false);
        return block ? inline(out.toString()) : out.toString();
    }

    /** Lays out text and top-level tables side by side in a single table row. */
    private static String inline(String out) {
        // This marker only matches a table opened by environment(). Output without one is returned
        // unchanged.
        String marker = "<table class=\"tex\">";
        if (!out.contains(marker)) return out;
        java.util.List<String> parts = new java.util.ArrayList<>();
        int i = 0;
        int start = out.indexOf(marker);
        while (start >= 0) {
            parts.add(out.substring(i, start));
            // Counts every "<table" and "</table>" from the marker onward, so tables of nested
            // environments stay inside the outer chunk. Adding 8 steps past the closing tag's
            // length.
            int depth = 0;
            int end = start;
            while (end < out.length()) {
                if (out.startsWith("<table", end)) depth++;
                else if (out.startsWith("</table>", end)) {
                    depth--;
                    if (depth == 0) {
                        end += 8;
                        break;
                    }
                }
                end++;
            }
            parts.add(out.substring(start, end));
            i = end;
            start = out.indexOf(marker, i);
        }
        parts.add(out.substring(i));
        StringBuilder sb = new StringBuilder("<table class=\"tex\"><tr>");
        // Blank chunks are dropped and each remaining chunk becomes its own cell. For example, "x
        // = " followed by a table and an empty tail gives a row of two cells.
        for (String p : parts) if (!p.isBlank()) sb.append("<td>").append(p.strip()).append("</td>");
        return sb.append("</tr></table>").toString();
    }

    /**
     * Renders atoms until the source ends. When braced is true it also stops at the matching '}'
     * and consumes it, which is how a group called from atom or argument ends. Unbraced, a '}' is
     * skipped.
     */
    private void sequence(StringBuilder out, int depth, boolean braced) {
        while (pos < source.length()) {
            char c = source.charAt(pos);
            if (c == '}') {
                if (braced) {
                    pos++;
                    return;
                }
                pos++;
                continue;
            }
            atom(out, depth);
        }
    }

    private void atom(StringBuilder out, int depth) {
        char c = source.charAt(pos);
        // Each brace group, script argument and environment cell adds one level. Past 40 levels
        // the rest of the input is emitted as escaped source and parsing stops.
        if (depth > 40) {
            out.append(escape(source.substring(pos)));
            pos = source.length();
            return;
        }
        switch (c) {
            case '\\' -> command(out, depth);
            case '{' -> {
                pos++;
                sequence(out, depth + 1, true);
            }
            // The script takes one operand, so x^10 puts only "1" in the superscript, and "0" is
            // rendered after it.
            case '^', '_' -> {
                pos++;
                String tag = c == '^' ? "sup" : "sub";
                out.append('<')
                        .append(tag)
                        .append('>')
                        .append(argument(depth))
                        .append("</")
                        .append(tag)
                        .append('>');
            }
            case '~' -> {
                pos++;
                out.append('\u00a0');
            }
            // Only an '&' that environment() did not use as a cell separator gets here, for
            // example one inside braces in a cell or one outside any environment.
            case '&' -> {
                pos++;
                out.append("\u2003");
            }
            case '-' -> {
                pos++;
                out.append('−');
            }
            case '*' -> {
                pos++;
                out.append('∗');
            }
            case '\'' -> {
                pos++;
                out.append('′');
            }
            // Raw angle brackets must be escaped before they go into HTML; they are padded like
            // relations.
            case '<' -> {
                pos++;
                out.append(" &lt; ");
            }
            case '>' -> {
                pos++;
                out.append(" &gt; ");
            }
            // Source whitespace is dropped; spacing in the output comes only from the padding
            // rules.
            case ' ', '\n', '\r', '\t' -> pos++;
            default -> {
                // Works on whole code points so that a surrogate pair is neither split nor
                // italicised half at a time. Letters become italic, '=' and '+' are padded, and
                // everything else is escaped.
                int cp = source.codePointAt(pos);
                pos += Character.charCount(cp);
                if (Character.isLetter(cp)) out.append("<i>").appendCodePoint(cp).append("</i>");
                else if (cp == '=' || cp == '+')
                    out.append(' ').appendCodePoint(cp).append(' ');
                else out.append(escape(new String(Character.toChars(cp))));
            }
        }
    }

    /** A single operand: a braced group, a command, or one plain character. */
    private String argument(int depth) {
        while (pos < source.length() && source.charAt(pos) == ' ') pos++;
        StringBuilder sb = new StringBuilder();
        // Leading spaces are skipped first. At the end of input the operand is empty.
        if (pos >= source.length()) return "";
        // A braced group is rendered up to its matching '}'. Otherwise one atom is taken, which
        // may be a whole command with its own arguments, as in \frac\alpha b.
        if (source.charAt(pos) == '{') {
            pos++;
            sequence(sb, depth + 1, true);
        } else {
            atom(sb, depth + 1);
        }
        return sb.toString();
    }

    /** Raw braced text, for commands whose argument is not math (\text, \texttt). */
    private String rawArgument() {
        while (pos < source.length() && source.charAt(pos) == ' ') pos++;
        // The text is returned unrendered. Without a brace only one code point is taken, so \text
        // x yields "x".
        if (pos >= source.length()) return "";
        if (source.charAt(pos) != '{') {
            int cp = source.codePointAt(pos);
            pos += Character.charCount(cp);
            return new String(Character.toChars(cp));
        }
        // Counting starts at 0 and rises to 1 on the opening brace itself. A backslash skips the
        // next character, so {a\}b} returns "a\}b". An unclosed group returns the rest of the
        // source and leaves pos at the end.
        int depth = 0;
        int start = pos + 1;
        while (pos < source.length()) {
            char ch = source.charAt(pos);
            if (ch == '\\') {
                pos++;
            } else if (ch == '{') depth++;
            else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    String value = source.substring(start, pos++);
                    return value;
                }
            }
            pos++;
        }
        return source.substring(start);
    }

    private void command(StringBuilder out, int depth) {
        // Skips the backslash. A backslash at the very end of the input produces nothing.
        pos++;
        if (pos >= source.length()) return;
        int start = pos;
        // A name is either a run of letters or exactly one other character, so \\, \, and \{ are
        // all one-character names.
        if (Character.isLetter(source.charAt(pos)))
            while (pos < source.length() && Character.isLetter(source.charAt(pos))) pos++;
        else pos++;
        String name = source.substring(start, pos);

        // Lookups go in a fixed order, SYMBOLS, then FUNCTIONS, then ACCENTS, then the switch. A
        // name found in an earlier table never reaches the later ones.
        String symbol = SYMBOLS.get(name);
        if (symbol != null) {
            // Only names longer than one character whose symbol appears in this list of relations,
            // arrows and operators are padded with spaces. For example, \leq gives " ≤ ", while
            // \alpha is not padded.
            boolean padded =
                    name.length() > 1
                            && "≤≥≠≈≡∼≃≅∝∈∉⊂⊃⊆⊇→←↔⇒⇐⇔⟹⟺↦×⋅±∓÷∧∨".contains(symbol);
            out.append(padded ? " " + symbol + " " : symbol);
            return;
        }
        if (FUNCTIONS.contains(name)) {
            out.append(name).append(name.equals("mod") || name.equals("bmod") ? " " : "\u2009");
            return;
        }
        String accent = ACCENTS.get(name);
        if (accent != null) {
            out.append(argument(depth)).append(accent);
            return;
        }

        switch (name) {
            // All four variants give a linear num/den. wrap adds parentheses around non-atomic
            // parts, so \frac{a+b}{2} becomes "(<i>a</i> + <i>b</i>)/2".
            case "frac", "dfrac", "tfrac", "cfrac" -> {
                String num = argument(depth);
                String den = argument(depth);
                out.append(wrap(num)).append('/').append(wrap(den));
            }
            case "binom" -> {
                String n = argument(depth);
                String k = argument(depth);
                out.append('(').append(n).append(" choose ").append(k).append(')');
            }
            // The index is read only if '[' comes right after the name. It runs to the first ']',
            // is taken as raw escaped text and set as a superscript. Without a ']', indexOf
            // returns -1 and the '[' is left to be parsed as an ordinary character.
            case "sqrt" -> {
                String index = "";
                if (pos < source.length() && source.charAt(pos) == '[') {
                    int close = source.indexOf(']', pos);
                    if (close > 0) {
                        index = "<sup>" + escape(source.substring(pos + 1, close)) + "</sup>";
                        pos = close + 1;
                    }
                }
                // Indices 3 and 4 use the dedicated cube-root and fourth-root signs in place of a
                // superscript before √.
                out.append(
                                index.equals("<sup>3</sup>")
                                        ? "∛"
                                        : (index.equals("<sup>4</sup>") ? "∜" : index + "√"))
                        .append(wrap(argument(depth)));
            }
            // The argument is escaped text and is not parsed, so commands inside \text{...} appear
            // literally.
            case "text", "textrm", "textnormal", "mathrm", "operatorname", "mbox", "textup",
                            "mathsf", "textsf" ->
                    out.append("<span class=\"up\">")
                            .append(escape(rawArgument()))
                            .append("</span>");
            case "mathbf", "textbf", "boldsymbol", "bm" ->
                    out.append("<b>").append(argument(depth)).append("</b>");
            case "mathit", "textit", "emph" ->
                    out.append("<i>").append(argument(depth)).append("</i>");
            case "mathtt", "texttt" ->
                    out.append("<code>").append(escape(rawArgument())).append("</code>");
            case "mathbb" -> {
                StringBuilder sb = new StringBuilder();
                // The mapping works per UTF-16 char of the raw argument, not per code point.
                for (char ch : rawArgument().toCharArray()) {
                    String mapped = BLACKBOARD.get(ch);
                    sb.append(mapped != null ? mapped : escape(String.valueOf(ch)));
                }
                out.append(sb);
            }
            // These font styles have no distinct output; the argument is rendered as ordinary
            // math.
            case "mathcal", "mathscr", "mathfrak" -> out.append(argument(depth));
            // Sizing commands output nothing. The delimiter after them is rendered as the next
            // atom, except '.', which is consumed so that an empty delimiter leaves no trace.
            case "left", "right", "bigl", "bigr", "Bigl", "Bigr", "big", "Big", "bigg", "Bigg",
                            "middle" -> {
                if (pos < source.length() && source.charAt(pos) == '.') pos++;
            }
            case "displaystyle", "textstyle", "scriptstyle", "limits", "nolimits", "nonumber",
                            "notag", "label", "tag" -> {
                // label and tag also take their argument, so that it does not show up as math.
                if (name.equals("label") || name.equals("tag")) rawArgument();
            }
            // The environment name is read raw. environment() then takes in everything up to the
            // matching \end.
            case "begin" -> environment(out, rawArgument(), depth);
            // An \end found here matches no \begin read by environment(); its name is consumed and
            // dropped.
            case "end" -> rawArgument();
            case "hline", "hdashline" -> {}
            case "\\", "newline", "cr" -> {
                // A bracketed spacing argument after the break, such as [2pt], is dropped.
                skipSpacing();
                out.append(block ? "<br>" : "; ");
            }
            case "not" -> out.append('\u0338');
            // Unknown commands are output as their escaped source, backslash included.
            default -> out.append(escape("\\" + name));
        }
    }

    private void skipSpacing() {
        // Spaces are skipped only while looking ahead. pos moves only if a ']' closes the bracket
        // within 16 characters of the '['.
        int i = pos;
        while (i < source.length() && source.charAt(i) == ' ') i++;
        if (i < source.length() && source.charAt(i) == '[') {
            int close = source.indexOf(']', i);
            if (close > 0 && close - i < 16) pos = close + 1;
        }
    }

    private void environment(StringBuilder out, String name, int depth) {
        // A starred name shares all layout choices with its unstarred base.
        String base = name.endsWith("*") ? name.substring(0, name.length() - 1) : name;
        // These environments take a column specification, which is consumed and ignored.
        if (base.equals("array")
                || base.equals("tabular")
                || base.equals("alignat")
                || base.equals("subarray")) rawArgument();
        String body = body(name);
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        int braces = 0;
        int nested = 0;
        int from = 0;
        // The loop runs one step past the end, with c set to 0, so that the last cell is flushed
        // without a separate step after the loop.
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : 0;
            boolean atEnd = i == body.length();
            // '&' and "\\" split cells only at brace depth 0 and outside nested environments.
            // Inner matrices and groups therefore stay whole inside one cell.
            boolean cell = !atEnd && c == '&' && braces == 0 && nested == 0;
            boolean lineBreak =
                    !atEnd
                            && c == '\\'
                            && i + 1 < body.length()
                            && body.charAt(i + 1) == '\\'
                            && braces == 0
                            && nested == 0;
            if (cell || lineBreak || atEnd) {
                row.add(cell(body.substring(from, i), depth));
                from = i + 1;
                if (lineBreak || atEnd) {
                    rows.add(row);
                    row = new ArrayList<>();
                }
                if (lineBreak) {
                    // Skips the second backslash of the row break.
                    i++;
                    from = i + 1;
                    int look = from;
                    while (look < body.length() && body.charAt(look) == ' ') look++;
                    // An optional [..] after a row break is dropped when its ']' lies within 16
                    // characters of the '['.
                    if (look < body.length() && body.charAt(look) == '[') {
                        int close = body.indexOf(']', look);
                        if (close > 0 && close - look < 16) {
                            i = close;
                            from = close + 1;
                        }
                    }
                }
                continue;
            }
            // A backslash also skips the next character, so \& and \{ neither split cells nor
            // change brace depth. \begin{ and \end{ change the nesting count.
            if (c == '\\') {
                if (body.startsWith("begin{", i + 1)) nested++;
                else if (body.startsWith("end{", i + 1)) nested = Math.max(0, nested - 1);
                i++;
            } else if (c == '{') braces++;
            else if (c == '}') braces = Math.max(0, braces - 1);
        }
        // Removes the empty rows left by a trailing "\\" but always keeps one row. For example,
        // "a&b\\c&d\\" yields rows [a,b], [c,d], [""], and the last is removed.
        while (rows.size() > 1
                && rows.getLast().size() == 1
                && rows.getLast().getFirst().isBlank()) rows.removeLast();

        // Fences depend only on the base name. cases and dcases get just a left brace, and rcases
        // gets just a right one.
        String open =
                switch (base) {
                    case "pmatrix", "psmallmatrix" -> "(";
                    case "bmatrix", "bsmallmatrix" -> "[";
                    case "Bmatrix", "Bsmallmatrix", "cases", "dcases" -> "{";
                    case "vmatrix", "vsmallmatrix" -> "|";
                    case "Vmatrix", "Vsmallmatrix" -> "‖";
                    default -> "";
                };
        String close =
                switch (base) {
                    case "pmatrix", "psmallmatrix" -> ")";
                    case "bmatrix", "bsmallmatrix" -> "]";
                    case "Bmatrix", "Bsmallmatrix", "rcases" -> "}";
                    case "vmatrix", "vsmallmatrix" -> "|";
                    case "Vmatrix", "Vsmallmatrix" -> "‖";
                    default -> "";
                };
        // Aligned environments alternate right- and left-aligned columns. The names of the cases
        // family set left alignment for every column.
        boolean aligned =
                base.startsWith("align") || base.equals("split") || base.equals("eqnarray");
        boolean leftCases = base.endsWith("cases");

        // Inline layout. For example, a pmatrix with a&b\\c&d gives "(<i>a</i> <i>b</i>; <i>c</i>
        // <i>d</i>)". Aligned rows join their cells without a space.
        if (!block) {
            out.append(open);
            for (int r = 0; r < rows.size(); r++) {
                if (r > 0) out.append("; ");
                out.append(String.join(aligned ? "" : " ", rows.get(r)));
            }
            out.append(close);
            return;
        }

        int columns = 0;
        long total = 0;
        for (List<String> r : rows) {
            columns = Math.max(columns, r.size());
            total += r.size();
        }
        // The grid is padded to the widest row, so its size can be far above the number of real
        // cells.
        long rectangle = (long) rows.size() * columns;
        // The grid is added to the shared total before the check, so an environment that falls
        // back still counts toward MAX_CELLS.
        cells[0] += rectangle;
        // A ragged grid falls back to escaped source. For example, one row of 100 cells plus 100
        // one-cell rows gives total 199 and a grid of 10,100, which is above 4*199+64 = 860.
        if (cells[0] > MAX_CELLS || rectangle > 4 * total + 64) {
            out.append(escape("\\begin{" + name + "}" + body + "\\end{" + name + "}"));
            return;
        }
        // The fence cell spans all rows, and its font grows by 1.2em per row up to four rows. Two
        // rows give 2.4em.
        String delimiter =
                "<td class=\"fence\" rowspan=\""
                        + rows.size()
                        + "\" style=\"font-size: "
                        + (Math.min(4, Math.max(1, rows.size())) * 1.2f)
                        + "em\">";
        out.append("<table class=\"tex\">");
        for (int r = 0; r < rows.size(); r++) {
            out.append("<tr>");
            // Fences are added only on the first row, because rowspan already stretches them over
            // the rest.
            if (r == 0 && !open.isEmpty())
                out.append(delimiter).append(open).append("</td>");
            List<String> cellRow = rows.get(r);
            for (int k = 0; k < columns; k++) {
                // In aligned mode even columns are right-aligned and odd ones left-aligned, so "x
                // &= 1" puts "x" against the "= 1".
                String align =
                        aligned ? (k % 2 == 0 ? "right" : "left") : (leftCases ? "left" : "center");
                // Short rows are padded with empty cells up to the widest row.
                String content = k < cellRow.size() ? cellRow.get(k) : "";
                out.append("<td style=\"text-align: ")
                        .append(align)
                        .append("\">")
                        .append(content)
                        .append("</td>");
            }
            if (r == 0 && !close.isEmpty())
                out.append(delimiter).append(close).append("</td>");
            out.append("</tr>");
        }
        out.append("</table>");
    }

    private String cell(String text, int depth) {
        // The nested instance keeps this block mode and shares the cells array, so MAX_CELLS
        // applies to the whole render. depth + 1 carries the nesting limit into the cell.
        TexHtml nested = new TexHtml(text, block);
        nested.cells = cells;
        StringBuilder sb = new StringBuilder();
        nested.sequence(sb, depth + 1, false);
        return sb.toString();
    }

    /**
     * Scans for \end{name} at nesting level 0 and moves pos past it. The extra 6 covers the "end{"
     * and "}" around the name plus the backslash that pos points at. Inner \begin/\end pairs are
     * counted, so an inner environment with the same name does not end the body early.
     */
    private String body(String name) {
        int start = pos;
        int depth = 0;
        while (pos < source.length()) {
            if (source.charAt(pos) == '\\') {
                if (source.startsWith("begin{", pos + 1)) depth++;
                else if (source.startsWith("end{", pos + 1)) {
                    if (depth == 0 && source.startsWith("end{" + name + "}", pos + 1)) {
                        String body = source.substring(start, pos);
                        pos += name.length() + 6;
                        return body;
                    }
                    depth = Math.max(0, depth - 1);
                }
                // After a backslash the next character is skipped too, so an escaped "\\" is never
                // taken as the start of a command.
                pos++;
            }
            pos++;
        }
        // An unclosed environment takes the rest of the source as its body and leaves pos at the
        // end.
        return source.substring(start);
    }

    private static String wrap(String rendered) {
        // Tags are stripped before the check. Entities such as "&lt;" remain as several
        // characters, so they count as non-atomic.
        String text = rendered.replaceAll("<[^>]*>", "");
        // A part is atomic if it is at most one code point or only letters and digits. For
        // example, "<i>x</i>" and "10" stay bare, while "x + 1" gets parentheses.
        boolean atomic =
                text.codePointCount(0, text.length()) <= 1
                        || text.chars().allMatch(Character::isLetterOrDigit);
        return atomic ? rendered : "(" + rendered + ")";
    }

    /**
     * Replaces &, <, > and " with entities. Every other character, including the single quote, is
     * copied as it is.
     */
    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
