/*
 * Shortens a decoded page content stream by tokenizing it into Op records, running a fixed
 * sequence of passes over that one list, and re-emitting the ops that survive. The passes only
 * mark ops removed or attach replacement bytes, and each one skips ops already removed, so every
 * pass sees the deletions of the passes before it. The order is: nested q pairs collapse, clipping
 * shows are flagged on the result, sibling groups merge using those flags, redundant setters drop,
 * adjacent text objects join, and Tm moves are relativized. Unchanged ops keep their source byte
 * range and are copied verbatim from the input.
 */
package stirling.software.officeconvert.optimize;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites a decoded page content stream into a shorter equivalent one. The stream is tokenized into
 * top-level operators; nested and adjacent sibling {@code q ... Q} groups are collapsed, text-state and
 * colour setters that re-establish the value already in effect are dropped, and in aggressive mode
 * adjacent text objects are joined and absolute {@code Tm} moves become relative {@code Td} moves.
 *
 * <p>Any stream that does not tokenize cleanly (inline images, operators inside arrays or dictionaries,
 * unbalanced brackets, trailing operands) is left untouched.
 */
final class ContentRewrite {

    /** Streams larger than this are not rewritten. */
    static final long MAX_INPUT_BYTES = Math.max(1024 * 1024, Recoder.MAX_DECODED_BYTES / 32);

    /** Per-stream operator cap. */
    private static final int MAX_OPS = 1 << 20;

    /** Maximum number of decimals in a rewritten {@code Td} operand. */
    private static final int MAX_DECIMALS = 6;

    /**
     * Each of these operators is its own state key. Tf's operands (font name and size) are
     * compared as literal text; the others are compared as canonical numbers.
     */
    private static final Set<String> TEXT_STATE =
            Set.of("Tc", "Tw", "Tz", "TL", "Tf", "Tr", "Ts");

    /**
     * All fill setters share one "fill" key, and value() prefixes the operator, so "0 g" followed
     * by "0 0 0 rg" still counts as a change.
     */
    private static final Set<String> FILL = Set.of("g", "rg", "k");

    /**
     * Stroke counterpart of FILL, tracked under the single key "stroke".
     */
    private static final Set<String> STROKE = Set.of("G", "RG", "K");

    /**
     * Inside a mergeable group these only move text and are passed over, except T*, which
     * footprint treats like a show because it reads the leading.
     */
    private static final Set<String> POSITIONING = Set.of("Tm", "Td", "TD", "T*");

    /**
     * ' and " also advance to the next line, so relativeMoves moves the line matrix for them just
     * as it does for T*.
     */
    private static final Set<String> SHOWING = Set.of("Tj", "TJ", "'", "\"");

    // Initial text-state values assumed in aggressive mode.
    private static final Map<String, String> DEFAULTS =
            Map.of(
                    "Tc", "0",
                    "Tw", "0",
                    "Tz", "100",
                    "TL", "0",
                    "Tr", "0",
                    "Ts", "0");

    /**
     * One top-level operator; start to end spans its first operand token through the operator
     * itself. Only removed and replacement change after parsing, and rewrite reads them when
     * emitting.
     */
    private static final class Op {
        final String name;
        final int start;
        final int end;
        final List<String> operands;
        byte[] replacement; // re-emitted op, e.g. a Tm rewritten as Td
        boolean removed;

        Op(String name, int start, int end, List<String> operands) {
            this.name = name;
            this.start = start;
            this.end = end;
            this.operands = operands;
        }

        /**
         * Removed ops never match, so pair matching and pattern checks see only live ops.
         */
        boolean is(String n) {
            return !removed && name.equals(n);
        }
    }

    private ContentRewrite() {}

    /**
     * Rewrites a decoded content stream.
     *
     * @param aggressive also assume the initial text state and colours, join text objects and relativize moves
     * @return the rewritten stream, or {@code null} when the stream was declined or nothing changed
     */
    static byte[] rewrite(byte[] data, boolean aggressive) {
        // Declined before tokenizing, so very large streams cost no parsing work.
        if (data.length > MAX_INPUT_BYTES) {
            return null;
        }
        List<Op> ops = parse(data);
        if (ops == null) return null;
        // Runs first so that clippingShows and the merge work on the collapsed pairs;
        // clippingShows skips removed ops.
        collapseNestedSaves(ops);
        mergeSiblingGroups(ops, clippingShows(ops, aggressive));
        dropRedundantState(ops, aggressive);
        joinTextObjects(ops, aggressive);
        relativeMoves(ops, aggressive);

        boolean changed = false;
        // Any removal or replacement counts as a change; a stream the passes leave as it was
        // returns null instead of a byte-identical copy.
        for (Op op : ops) changed |= op.removed || op.replacement != null;
        if (!changed) {
            return null;
        }

        Bytes out = new Bytes(data.length);
        for (Op op : ops) {
            if (op.removed) continue;
            // Whatever lay between one op's end and the next op's start is replaced by a single
            // newline; spacing inside an op's own range is kept.
            if (out.size() > 0) {
                out.write('\n');
            }
            if (op.replacement != null) {
                out.write(op.replacement, 0, op.replacement.length);
            } else {
                // Untouched ops are copied byte for byte from the source range, operands included.
                out.write(data, op.start, op.end - op.start);
            }
        }
        // Terminate the last op with a newline.
        out.write('\n');
        return out.toByteArray();
    }

    /**
     * Tokenizes into top-level operators with their operands. Number and name operands keep their text,
     * every other operand (strings, arrays, dictionaries, ...) is recorded as {@code null}. Returns
     * {@code null} for inline images, operators inside arrays or dictionaries, unbalanced brackets,
     * trailing operands, too many operators, or any lexer error.
     */
    private static List<Op> parse(byte[] data) {
        List<Op> ops = new ArrayList<>();
        List<String> operands = new ArrayList<>();
        // -1 means no token of the current op has been seen yet, so the op's range starts at its
        // first operand.
        int opStart = -1;
        // Count of open array and dictionary brackets; only tokens at depth 0 become operands.
        int depth = 0;
        try {
            ContentLexer lx = new ContentLexer(data);
            while (lx.next()) {
                ContentLexer.Kind kind = lx.kind();
                if (opStart < 0) {
                    opStart = lx.start();
                }
                switch (kind) {
                    case OPEN_ARRAY, OPEN_DICT -> depth++;

                    case CLOSE_ARRAY, CLOSE_DICT -> {
                        // A closer with no matching opener.
                        if (--depth < 0) {
                            return null;
                        }
                        // A whole nested structure becomes one opaque operand when its outermost
                        // bracket closes: in "[1 [2] 3] TJ" the inner ] leaves depth 1 and adds
                        // nothing, and the outer ] adds one null.
                        if (depth == 0) {
                            operands.add(null); // compound operand (array or dictionary)
                        }
                    }

                    case OPERATOR -> {
                        if (depth != 0) {
                            return null; // an operator inside an array or dictionary
                        }
                        String op = lx.text();
                        if ("BI".equals(op) || "ID".equals(op) || "EI".equals(op)) {
                            return null; // inline images are not modelled
                        }
                        if (ops.size() >= MAX_OPS) {
                            return null;
                        }
                        // The operand list is reused for the next op, so a copy is stored; ops
                        // with no operands share one empty immutable list.
                        ops.add(
                                new Op(
                                        op,
                                        opStart,
                                        lx.end(),
                                        operands.isEmpty() ? List.of() : new ArrayList<>(operands)));
                        operands.clear();
                        opStart = -1;
                    }

                    default -> {
                        // Tokens inside brackets are skipped here; the closing bracket accounts
                        // for them.
                        if (depth == 0) {
                            // numbers and names keep their text, any other operand is opaque
                            operands.add(
                                    kind == ContentLexer.Kind.NUMBER || kind == ContentLexer.Kind.NAME
                                            ? lx.text()
                                            : null);
                        }
                    }
                }
            }
        } catch (ContentLexer.Malformed | RuntimeException e) {
            // Runtime exceptions from the lexer are treated the same as a lexer error, so the
            // stream is declined.
            return null;
        }
        // Trailing operands with no operator, or an unterminated array, means unfamiliar content.
        if (!operands.isEmpty() || depth != 0) {
            return null;
        }
        return ops;
    }

    // ---------- enclosing-pair bookkeeping (live ops only) -------------------

    /** Maps each live {@code q} index to its matching live {@code Q} index and back (-1 when none). */
    private static int[] matches(List<Op> ops) {
        // The array holds pairs in both directions. For live "q q Q Q" at 0..3 it becomes [3, 2,
        // 1, 0]. A Q with no open q, and a q that is never closed, keep -1.
        int[] close = new int[ops.size()];
        Arrays.fill(close, -1);
        Deque<Integer> stack = new ArrayDeque<>();
        for (int i = 0; i < ops.size(); i++) {
            Op op = ops.get(i);
            if (op.is("q")) {
                stack.push(i);
            } else if (op.is("Q") && !stack.isEmpty()) {
                int q = stack.pop();
                close[q] = i;
                close[i] = q;
            }
        }
        return close;
    }

    /** Indices of the ops not yet removed. */
    private static List<Integer> live(List<Op> ops) {
        List<Integer> live = new ArrayList<>();
        for (int i = 0; i < ops.size(); i++) if (!ops.get(i).removed) live.add(i);
        return live;
    }

    // ---------- collapse 0: q q ... Q Q -> q ... Q ---------------------------

    /** Two matched groups that nest with nothing live between their brackets ({@code q q ... Q Q}) act as one; the inner pair is deleted. Iterates, since the outer pair may then nest again. */
    private static void collapseNestedSaves(List<Op> ops) {
        boolean again = true;
        while (again) {
            again = false;
            // Pairs are recomputed each round from live ops only.
            int[] close = matches(ops);
            for (int q = 0; q < ops.size(); q++) {
                if (!ops.get(q).is("q") || close[q] < 0) {
                    continue;
                }
                // The inner pair goes only when the op right after the outer q is a matched q, and
                // the op right after that inner Q is the outer Q. For "q q q x Q Q Q" the first
                // round removes the middle-level pair; the next round sees "q q x Q Q" and removes
                // the inner pair again, leaving "q x Q".
                int next = nextLive(ops, q);
                if (next < 0
                        || !ops.get(next).is("q")
                        || close[next] < 0
                        || nextLive(ops, close[next]) != close[q]) {
                    continue;
                }
                ops.get(next).removed = true;
                ops.get(close[next]).removed = true;
                again = true;
            }
        }
    }

    /**
     * Index of the first live op after from, or -1 when none follows.
     */
    private static int nextLive(List<Op> ops, int from) {
        for (int i = from + 1; i < ops.size(); i++) if (!ops.get(i).removed) return i;
        return -1;
    }

    // ---------- clip tracking ------------------------------------------------

    /**
     * Marks the showing ops whose text rendering mode is not known to be one of 0-3, i.e. that may add
     * to the clip. The mode is tracked through {@code Tr} and saved/restored with {@code q}/{@code Q};
     * in aggressive mode it starts as 0, otherwise as unknown.
     */
    private static boolean[] clippingShows(List<Op> ops, boolean aggressive) {
        boolean[] glyphs = new boolean[ops.size()];
        // Tracks the operand of the latest Tr. Outside aggressive mode, shows before any Tr count
        // as possibly clipping.
        String clip = aggressive ? "0" : null; // current Tr; null = unknown
        Deque<String> stack = new ArrayDeque<>();
        for (int i = 0; i < ops.size(); i++) {
            Op op = ops.get(i);
            if (op.removed) {
                continue;
            }
            switch (op.name) {
                case "q":
                    // ArrayDeque rejects null elements, so an unknown mode is saved as "".
                    stack.push(clip == null ? "" : clip);
                    break;
                case "Q":
                    // A Q with nothing saved, or one restoring "", leaves the mode unknown.
                    String e = stack.isEmpty() ? "" : stack.pop();
                    clip = e.isEmpty() ? null : e;
                    break;
                case "Tr":
                    // The operand is canonicalized, so "0.0 Tr" is seen as 0. A Tr without exactly
                    // one operand, or with a name or opaque operand, makes the mode unknown.
                    clip = op.operands.size() == 1 ? canonical(op.operands.get(0)) : null;
                    break;
                default:
                    // Only show ops can be flagged, and only while the mode is unknown or outside
                    // 0-3.
                    glyphs[i] = SHOWING.contains(op.name) && !unclipped(clip);
            }
        }
        return glyphs;
    }

    // ---------- collapse 1: runs of sibling q ... Q -> one q ... Q -----------

    /**
     * Merges runs of adjacent sibling {@code q ... Q} groups that only hold text-state, colour,
     * positioning and showing ops. A following group joins the run when it sets, before its first show,
     * every key the run so far has set; the closing {@code Q} of the run and the opening {@code q} of the
     * next group are then deleted.
     */
    private static void mergeSiblingGroups(List<Op> ops, boolean[] clipped) {
        // Pairs and the live list are built once, before any merging. pos maps an op index to its
        // place in live, so neighbouring groups can be found by position.
        int[] close = matches(ops);
        List<Integer> live = live(ops);
        Map<Integer, Integer> pos = new HashMap<>();
        for (int i = 0; i < live.size(); i++) pos.put(live.get(i), i);

        for (int i = 0; i < live.size(); i++) {
            int start = live.get(i);
            if (!ops.get(start).is("q") || close[start] < 0) {
                continue;
            }
            // Null means the first group holds something unmodelled, so no run starts at it.
            Set<String> base = footprint(ops, live, i, pos.get(close[start]), close, clipped);
            if (base == null) {
                continue;
            }
            // The closing Q of the run so far; the next group must begin on the very next live op.
            int openQ = close[start];
            while (base != null) {
                int next = pos.get(openQ) + 1;
                if (next >= live.size()) break;
                int q2 = live.get(next);
                if (!ops.get(q2).is("q") || close[q2] < 0) break;
                int q2Close = close[q2];
                Set<String> carried = new HashSet<>();
                Set<String> fp = footprint(ops, live, next, pos.get(q2Close), close, carried, clipped);
                // the next group must overwrite everything the run has set before it shows anything
                if (fp == null || !carried.containsAll(base)) break;
                ops.get(openQ).removed = true; // first Q
                ops.get(q2).removed = true; // second q
                // Later groups must overwrite every key set anywhere in the run, not just in the
                // last group.
                Set<String> merged = new HashSet<>(base);
                merged.addAll(fp);
                base = merged;
                openQ = q2Close;
            }
            // Scanning resumes after the run's last Q. When no run started (base null), i just
            // advances by one, so groups nested inside a rejected group are still examined.
            i = pos.get(openQ); // continue scanning at the end of the collapsed run
        }
    }

    /**
     * The state keys written inside one group's interior (live positions {@code from} and {@code to}
     * exclusive), or {@code null} when the interior holds a possibly clipping show or any op outside the
     * modelled text state, colours and positioning. Keys written before the first show are also added
     * to {@code carried}.
     */
    private static Set<String> footprint(
            List<Op> ops,
            List<Integer> live,
            int from,
            int to,
            int[] close,
            boolean[] clipped) {
        // Used for the first group of a run, where only the written keys matter, so the carried
        // set is thrown away.
        return footprint(ops, live, from, to, close, new HashSet<>(), clipped);
    }

    private static Set<String> footprint(
            List<Op> ops,
            List<Integer> live,
            int from,
            int to,
            int[] close,
            Set<String> carried,
            boolean[] clipped) {
        Set<String> net = new HashSet<>();
        boolean showSeen = false; // keys written after a show are not carried
        for (int i = from + 1; i < to; i++) {
            Op op = ops.get(live.get(i));
            // The live list was built before merging, so it can hold ops removed since.
            if (op.removed) continue;
            // clipped is indexed by op position, not live position.
            if (clipped[live.get(i)]) {
                return null;
            }
            String key = stateKey(op.name);
            if (key != null) {
                net.add(key);
                if (!showSeen) {
                    carried.add(key);
                }
                continue;
            }
            // Writes after a show or T* are not carried, since the show already used the run's
            // values and T* read the leading.
            if (SHOWING.contains(op.name) || "T*".equals(op.name)) {
                showSeen = true;
                // " writes Tw and Tc, but only as it shows, so they enter net and not carried.
                if ("\"".equals(op.name)) { // " also sets Tw and Tc
                    net.add("Tw");
                    net.add("Tc");
                }
                continue;
            }
            if ("TD".equals(op.name)) {
                net.add("TL");
                if (!showSeen) {
                    carried.add("TL"); // TD also sets TL
                }
                continue;
            }
            // Tm, Td, BT and ET only position text; anything else is unmodelled
            if (POSITIONING.contains(op.name) || "BT".equals(op.name) || "ET".equals(op.name)) {
                continue;
            }
            // Any other op, including a nested q or Q, cm, paths and XObjects, makes the group
            // unmergeable.
            return null;
        }
        return net;
    }

    /** The state slot an operator writes: the text-state operator itself, "fill", "stroke", or null. */
    private static String stateKey(String name) {
        if (TEXT_STATE.contains(name)) return name;
        if (FILL.contains(name)) {
            return "fill";
        }
        if (STROKE.contains(name)) {
            return "stroke";
        }
        return null;
    }

    // ---------- redundant text-state and colour setters ----------------------

    private static void dropRedundantState(List<Op> ops, boolean aggressive) {
        // Outside aggressive mode nothing is known at first, so the first setter of each key is
        // always kept. Tf has no default, so the first Tf is always kept in both modes.
        Map<String, String> state = new HashMap<>(aggressive ? DEFAULTS : Map.of());
        if (aggressive) {
            // initial colours: black fill and stroke
            state.put("fill", "g 0");
            state.put("stroke", "G 0");
        }
        Deque<Map<String, String>> depth = new ArrayDeque<>();
        for (Op op : ops) {
            if (op.removed) continue;
            switch (op.name) {
                // Each q saves a copy, so changes inside the group do not reach the saved map.
                case "q" -> depth.push(new HashMap<>(state));
                // A Q with nothing saved forgets every value.
                case "Q" -> state = depth.isEmpty() ? new HashMap<>() : depth.pop();
                case "gs" -> state.remove("Tf"); // an ExtGState may set the font
                // These change colour in ways value() does not model, so the slot becomes unknown
                // and the next setter is kept.
                case "cs", "sc", "scn" -> state.remove("fill");
                case "CS", "SC", "SCN" -> state.remove("stroke");
                case "\"" -> { // " sets Tw and Tc from its operands
                    // The raw operand text is stored without canonicalizing, so a later Tw is
                    // dropped only when it is spelled the same way; a missing operand stores null.
                    state.put("Tw", op.operands.size() > 0 ? op.operands.get(0) : null);
                    state.put("Tc", op.operands.size() > 1 ? op.operands.get(1) : null);
                }
                case "TD" -> // TD sets TL to -ty
                state.put("TL", negated(op.operands.size() > 1 ? op.operands.get(1) : null));
                default -> {
                    String key = stateKey(op.name);
                    // This continue skips to the next op; ops that write no state leave the map
                    // unchanged.
                    if (key == null) continue;
                    String now = value(op);
                    // A null value (from an opaque operand) is stored as unknown, so it never
                    // causes a later drop.
                    if (now != null && now.equals(state.get(key))) {
                        op.removed = true; // re-sets the value already in effect
                    } else {
                        state.put(key, now);
                    }
                }
            }
        }
    }

    /**
     * The value an op sets, or {@code null} when an operand is opaque. Numeric text-state operands
     * (all but {@code Tf}) are canonicalized so equal numbers compare equal; colour values keep their
     * operand text and are prefixed with the operator, since the operator selects the colour space.
     */
    private static String value(Op op) {
        StringBuilder sb = new StringBuilder(op.name);
        for (String operand : op.operands) {
            if (operand == null) return null; // unknowable: never trust "equal"
            // Tf's font name and size are kept literal; other text-state numbers are
            // canonicalized.
            sb.append(' ').append(TEXT_STATE.contains(op.name) && !"Tf".equals(op.name) ? canonical(operand) : operand);
        }
        // Text-state values drop the operator: "1.50 Tc" gives "1.5", while colours keep it: "1 0
        // 0 rg" gives "rg 1 0 0".
        return "fill".equals(stateKey(op.name)) || "stroke".equals(stateKey(op.name))
                ? sb.toString()
                : sb.substring(op.name.length()).strip();
    }

    /**
     * Non-numbers, such as names, come back unchanged. For example "2.50" gives "2.5", and "1E2"
     * gives "100" because toPlainString avoids exponent form.
     */
    private static String canonical(String operand) {
        BigDecimal d = toDecimal(operand);
        return d == null ? operand : d.stripTrailingZeros().toPlainString();
    }

    /**
     * Null for a non-numeric operand, which leaves TL unknown.
     */
    private static String negated(String operand) {
        BigDecimal d = toDecimal(operand);
        return d == null ? null : d.negate().stripTrailingZeros().toPlainString();
    }

    // ---------- join: ET BT -> (nothing) -------------------------------------

    private static void joinTextObjects(List<Op> ops, boolean aggressive) {
        if (!aggressive) {
            return;
        }
        // Recomputed because earlier passes removed ops; aggressive mode assumes rendering mode 0
        // at the start.
        boolean[] clipping = clippingShows(ops, true);
        // clippedPending collects the flags of every op since the last ET; pendingEt is the ET
        // that a directly following BT may join.
        boolean clippedPending = false;
        Op pendingEt = null;
        for (int i = 0; i < ops.size(); i++) {
            Op op = ops.get(i);
            if (op.removed) continue;
            if ("gs".equals(op.name)) {
                return; // any ExtGState disables joining for the whole stream
            }
            clippedPending |= clipping[i]; // a text object with a possibly clipping show is never joined
            if (op.is("ET")) {
                pendingEt = clippedPending ? null : op;
                clippedPending = false;
            } else {
                // BT resets the text matrix, so dropping "ET BT" is only allowed when the new
                // object sets it with Tm before using it. "ET BT /F1 9 Tf 1 0 0 1 72 700 Tm"
                // joins, while "ET BT 10 0 Td" does not.
                if (op.is("BT") && pendingEt != null && placedBeforeUse(ops, i)) {
                    pendingEt.removed = true;
                    op.removed = true;
                }
                pendingEt = null; // only a BT directly after the ET is joined
            }
        }
    }

    /** Whether the text rendering mode is known to be 0-3, which do not add to the clip. */
    private static boolean unclipped(String tr) {
        // Modes 4-7 add glyph outlines to the clipping path; an unknown mode (null) is not treated
        // as unclipped.
        return "0".equals(tr) || "1".equals(tr) || "2".equals(tr) || "3".equals(tr);
    }

    /** Whether the op after the BT at {@code btIndex} sets the text matrix with {@code Tm} before anything but state setters. */
    private static boolean placedBeforeUse(List<Op> ops, int btIndex) {
        for (int i = btIndex + 1; i < ops.size(); i++) {
            Op op = ops.get(i);
            if (op.removed) continue;
            if ("Tm".equals(op.name)) return true;
            if (stateKey(op.name) == null) return false; // anything else comes before the matrix is set
        }
        // Reaching the end of the stream without a Tm does not count as placed.
        return false;
    }

    // ---------- move relativization ------------------------------------------

    /**
     * Replaces an absolute {@code Tm} by an equivalent {@code Td} when the tracked text line matrix
     * differs from the new one by a translation that is exactly expressible.
     */
    private static void relativeMoves(List<Op> ops, boolean aggressive) {
        // The six matrix entries a b c d e f as exact decimals.
        BigDecimal[] ctm = null; // text line matrix; null = unknown
        BigDecimal leading = aggressive ? BigDecimal.ZERO : null; // TL; null = unknown
        // ArrayDeque rejects null, so the sentinel stands in for an unknown leading. q saves only
        // the leading, not the line matrix.
        Deque<BigDecimal> frames = new ArrayDeque<>(); // saved TL per q; Long.MIN_VALUE marks unknown

        for (Op op : ops) {
            if (op.removed) {
                continue;
            }
            switch (op.name) {
                case "q" -> frames.push(leading == null ? BigDecimal.valueOf(Long.MIN_VALUE) : leading);
                case "Q" -> {
                    // A Q with nothing saved leaves the leading unknown.
                    BigDecimal saved = frames.isEmpty() ? null : frames.pop();
                    leading = saved == null || saved.equals(BigDecimal.valueOf(Long.MIN_VALUE)) ? null : saved;
                }
                // BT starts from the identity matrix; after ET the matrix is unknown until the
                // next BT.
                case "BT" -> ctm = identity();
                case "ET" -> ctm = null;
                case "TL" -> leading = op.operands.size() == 1 ? toDecimal(op.operands.get(0)) : null;
                case "Tm" -> {
                    BigDecimal[] next = numbers(op.operands, 6);
                    if (next != null && ctm != null) {
                        // A replacement needs the previous matrix. Because join ran first, a Tm
                        // whose BT was removed is measured against the previous object's matrix.
                        byte[] rebuilt = move(ctm, next);
                        if (rebuilt != null) {
                            op.replacement = rebuilt;
                        }
                    }
                    // The new matrix is adopted whether or not the op was rewritten, since the Td
                    // produces the same matrix.
                    ctm = next; // a non-numeric Tm makes the matrix unknown
                }
                case "Td", "TD" -> {
                    BigDecimal[] delta = numbers(op.operands, 2);
                    // The offset is applied in line-matrix coordinates, and an unknown matrix or
                    // non-numeric operand stays unknown.
                    ctm = delta == null || ctm == null ? null : translate(ctm, delta[0], delta[1]);
                    if ("TD".equals(op.name)) {
                        // TD also sets the leading to -ty, mirroring dropRedundantState.
                        leading = delta == null ? null : delta[1].negate();
                    }
                }
                case "T*", "'", "\"" -> {
                    // These move down one line, that is, translate by (0, -TL); this is unknown
                    // when either the matrix or the leading is.
                    BigDecimal[] step = ctm == null || leading == null ? null : translate(ctm, BigDecimal.ZERO, leading.negate());
                    ctm = step;
                }
                default -> {
                }
            }
        }
    }

    /**
     * The {@code Td} that moves line matrix {@code m} to {@code next}, or {@code null} when the 2x2 parts
     * differ, {@code m} is not a non-degenerate scale, or the translation has no exact short decimal form.
     */
    private static byte[] move(BigDecimal[] m, BigDecimal[] next) {
        // compareTo ignores scale, so 1 and 1.0 count as equal.
        for (int i = 0; i < 4; i++) {
            if (m[i].compareTo(next[i]) != 0) {
                return null;
            }
        }
        // With b = c = 0, x and y move independently and each can be divided by its own scale. For
        // example m = [2 0 0 2 100 700] and next = [2 0 0 2 110 690] give tx = 10/2 = 5 and ty =
        // -10/2 = -5, so the op becomes "5 -5 Td".
        if (m[1].signum() != 0 || m[2].signum() != 0 || m[0].signum() == 0 || m[3].signum() == 0) {
            return null;
        }
        BigDecimal tx = exactQuotient(next[4].subtract(m[4]), m[0]);
        BigDecimal ty = exactQuotient(next[5].subtract(m[5]), m[3]);
        if (tx != null && ty != null) {
            return (format(tx) + " " + format(ty) + " Td").getBytes(StandardCharsets.US_ASCII);
        }
        return null;
    }

    /** Exact division, or null when the quotient has no finite-decimal form within {@link #MAX_DECIMALS}. */
    private static BigDecimal exactQuotient(BigDecimal numerator, BigDecimal denominator) {
        try {
            // For example 10/4 gives 2.5, while 1/3 throws; 1/128 = 0.0078125 has seven decimals
            // and is rejected below.
            BigDecimal q = numerator.divide(denominator); // exact, or ArithmeticException
            return q.stripTrailingZeros().scale() > MAX_DECIMALS ? null : q;
        } catch (ArithmeticException e) {
            return null;
        }
    }

    /**
     * Computes the row vector [tx ty 1] times m. Only e and f change, and the 2x2 part is copied.
     */
    private static BigDecimal[] translate(BigDecimal[] m, BigDecimal tx, BigDecimal ty) {
        BigDecimal[] out = m.clone();
        out[4] = tx.multiply(m[0]).add(ty.multiply(m[2])).add(m[4]);
        out[5] = tx.multiply(m[1]).add(ty.multiply(m[3])).add(m[5]);
        return out;
    }

    private static BigDecimal[] identity() {
        return new BigDecimal[] {
            BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO
        };
    }

    /** Exactly {@code count} operands as decimals, or {@code null} when the count differs or any is not a number. */
    private static BigDecimal[] numbers(List<String> operands, int count) {
        if (operands.size() != count) {
            return null;
        }
        BigDecimal[] out = new BigDecimal[count];
        for (int i = 0; i < count; i++) {
            out[i] = toDecimal(operands.get(i));
            if (out[i] == null) return null;
        }
        return out;
    }

    private static BigDecimal toDecimal(String operand) {
        // Names start with '/', and opaque operands are null; neither is a number.
        if (operand == null || operand.isEmpty() || operand.charAt(0) == '/') return null;
        try {
            return new BigDecimal(operand.startsWith("+") ? operand.substring(1) : operand);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Shortest plain decimal form of a number. */
    private static String format(BigDecimal d) {
        // For example 100 gives "100", not "1E+2", and -0.25 gives "-.25".
        String s = d.stripTrailingZeros().toPlainString();
        if (s.startsWith("0.")) {
            return s.substring(1); // ".5" instead of "0.5"
        }
        if (s.startsWith("-0.")) {
            return "-" + s.substring(2);
        }
        return "-0".equals(s) ? "0" : s;
    }
}
