package stirling.software.officeconvert.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import stirling.software.officeconvert.extract.FontInfo;
import stirling.software.officeconvert.extract.FontNames;
import stirling.software.officeconvert.extract.Glyph;
import stirling.software.officeconvert.extract.PageGraphics;

/**
 * Extractors hand equations over as scattered positioned symbols — a sum's index below its sign, a
 * fraction's line between two rows, subscripts offset from their anchors. This module recognises
 * the whole symbolic cluster by its geometry, writes it as an OMML math block and replaces the
 * scattered glyphs with one linear run carrying that block. A cluster it cannot read is left
 * untouched.
 */
public final class FormulaLines {

    /** The page's glyphs with each recognised cluster replaced, and the bars the blocks used. */
    public record Rebuilt(List<Glyph> glyphs, Set<Object> consumed) {}

    /** Web math fonts, which label the glyphs of an equation. */
    private static final Pattern WEB_MATH =
            Pattern.compile(".*(mathjax|katex|mjxtex|mjxzero|mjxc-tex).*");

    /** A web math font serving operators at a larger size. */
    private static final Pattern LARGE_FONT = Pattern.compile(".*(size[1-4]|-s[1-4]).*");

    /** Large n-ary operators, which may carry limits above and below. */
    private static final String BIG_OPERATORS = "∑∏∐∫∬∭∮⋃⋂⋁⋀⨁⨂⨀";

    /** The radical sign. */
    private static final String ROOT = "√";

    /**
     * Operators and separators: a run of upright letters gets no space next to them, and at the
     * top level they make a group non-atomic.
     */
    private static final String OPERATORS = "+-−=∗*/·×<>≤≥≠∈→,:";

    /** Separator written between the rows of a stack. */
    private static final String STACK = "¦";

    /** Most math items a page is rebuilt with. */
    private static final int MAX_MATH = 4000;

    /** Most bar candidates added to the items; past this none are added. */
    private static final int MAX_BARS = 2000;

    /**
     * Bound on paths × (paths + marks) past which the rules and fills are not searched for TeX
     * fraction bars.
     */
    private static final long MAX_BAR_WORK = 20_000_000L;

    /** Largest cluster rewritten as a formula. */
    private static final int MAX_CLUSTER = 800;

    /** Nesting depth past which a row is read flat. */
    private static final int MAX_DEPTH = 12;

    /** A row is main at this portion of the largest glyph; below, it is script to its anchors. */
    private static final float MAIN_SHARE = 0.85F;

    /** A gap between columns of at least this share of the size is written as a space. */
    private static final float WORD_GAP = 0.15F;

    /** The same after an italic letter or digit, whose slant takes part of the gap. */
    private static final float ITALIC_GAP = 0.21F;

    /** The same after a comma. */
    private static final float COMMA_GAP = 0.08F;

    /** How far an emitted line may be squeezed into the cluster's width. */
    private static final float MIN_SQUEEZE = 0.35F;

    /** How far above the baseline the math axis sits, in sizes. */
    private static final float AXIS = 0.25F;

    /** Full-size ink further apart than this share of the size stands on separate lines. */
    private static final float STACK_GAP = 0.9F;

    /** Words split back out of a run of letters glued together. */
    private static final List<String> GLUED_WORDS =
            List.of(
                    "and", "or", "for", "if", "with", "where", "then", "else", "when",
                    "otherwise", "independent", "dependent");

    /** Vertical reach, in sizes, across which overlapping full-size glyphs link as one stack. */
    private static final float STACKED_ROWS = 1.45F;

    /** The same for TeX glyphs under one fence. */
    private static final float FENCED_ROWS = 2.2F;

    /** Script reach, as a share of the size. */
    private static final float SCRIPT_SHARE = 0.6F;

    /** How far after a big operator its full-size operand may start, in sizes. */
    private static final float OPERAND_GAP = 1.6F;

    private FormulaLines() {}

    static Rebuilt rebuild(List<Glyph> glyphs, List<PageGraphics.Rule> rules,
            List<PageGraphics.Fill> fills) {
        return rebuild(glyphs, rules, fills, List.of());
    }

    /**
     * Rewrites the formulas readable in {@code glyphs}; the graphics are the page's rules and area
     * fills, read for fraction bars, and the marks its strokes, read to tell diagram labels apart.
     */
    public static Rebuilt rebuild(List<Glyph> glyphs, List<PageGraphics.Rule> rules,
            List<PageGraphics.Fill> fills, List<PageGraphics.VectorMark> marks) {
        Map<FontInfo, Integer> known = new IdentityHashMap<>();
        List<Item> items = new ArrayList<>();
        // glyphs set in TeX math fonts
        Set<Glyph> tex = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean capped = false;
        for (Glyph g : glyphs) {
            int kind = kind(g.font, known);
            if (kind > 0 && !g.text.isEmpty() && g.math == null) {
                // kinds 2 and 4 are the large-operator fonts
                items.add(new Item(g, kind == 2 || kind == 4, kind >= 3, false));
                if (kind >= 3) {
                    tex.add(g);
                }
            }
        }
        if (!tex.isEmpty() && tex.size() <= MAX_MATH) {
            float em = 0;
            for (Glyph g : tex) {
                em = Math.max(em, g.size);
            }
            // comparing every path with every other is quadratic; past the bound the rules and
            // fills are left out
            long paths = (long) rules.size() + fills.size();
            capped = paths * (paths + marks.size()) > MAX_BAR_WORK;
            List<PageGraphics.Rule> lines = capped ? List.of() : rules;
            List<PageGraphics.Fill> areas = capped ? List.of() : fills;
            // rules and fills that may be TeX fraction bars
            List<PageGraphics.Rule> texRules = TexMathGrowth.fractionRules(lines, areas, marks, em);
            List<PageGraphics.Fill> texFills = TexMathGrowth.fractionFills(lines, areas, marks, em);
            // glyphs in other fonts that belong to the TeX formulas
            for (Glyph g : TexMathGrowth.absorb(glyphs, tex, texRules, texFills)) {
                items.add(new Item(g, false, true, true));
            }
            if (!capped) {
                rules = texRules;
                fills = texFills;
            }
            fences(items);
        }
        // glyphs already taken as items
        Set<Glyph> inItems = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Item i : items) {
            inItems.add(i.glyph);
        }
        if (items.size() < 2 || items.size() > MAX_MATH) {
            return new Rebuilt(glyphs, Set.of());
        }
        float largest = 0;
        for (Item i : items) {
            largest = Math.max(largest, i.size);
        }

        // the area bars are searched in; when capped, TeX items do not widen it
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (Item i : items) {
            if (capped && i.tex) {
                continue;
            }
            left = Math.min(left, i.x);
            right = Math.max(right, i.right);
            top = Math.min(top, i.y - 2 * largest);
            bottom = Math.max(bottom, i.y + 2 * largest);
        }

        // gather the thin horizontal strokes as fraction bars
        List<Item> bars = new ArrayList<>();
        for (PageGraphics.Rule r : rules) {
            if (!r.horizontal() || r.thickness() > 0.2F * largest + 0.5F
                    || r.length() < 2 || r.pos() < top || r.pos() > bottom
                    || r.end() < left || r.start() > right) {
                continue;
            }
            bars.add(new Item(r, r.start(), r.end(), r.pos(), r.rgb()));
        }
        // thin filled areas can be bars too
        for (PageGraphics.Fill f : fills) {
            float y = (f.top() + f.bottom()) / 2;
            if (f.bottom() - f.top() > 0.2F * largest + 0.5F || f.right() - f.x() < 2
                    || y < top || y > bottom || f.right() < left || f.x() > right) {
                continue;
            }
            bars.add(new Item(f, f.x(), f.right(), y, f.rgb()));
        }
        // too many candidates are left out altogether
        if (bars.size() <= MAX_BARS) {
            items.addAll(bars);
        }

        List<List<Item>> clusters = joinStacks(clusters(items, largest));
        Set<Glyph> replaced = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Glyph> added = new ArrayList<>();
        for (List<Item> cluster : clusters) {
            if (cluster.stream().anyMatch(i -> i.tex)) {
                fillHoles(cluster, glyphs, inItems);
            }
            trimEdges(cluster);
            // a formula needs two visible glyphs, one of them not absorbed, and a TeX cluster
            // must not be a diagram's label
            if (cluster.size() > MAX_CLUSTER
                    || cluster.stream().filter(i -> i.glyph != null && !i.space()).count() < 2
                    || cluster.stream().noneMatch(i -> i.glyph != null && !i.absorbed)
                    || cluster.stream().anyMatch(i -> i.tex)
                            && inDiagram(cluster, marks)) {
                continue;
            }
            List<MathToken> toks = spacedWords(gluedWords(row(cluster, 0)));
            List<Glyph> line = emit(cluster, toks);
            if (line.isEmpty() || cluster.stream().anyMatch(i -> i.tex)
                    && crossesText(cluster, line, glyphs)) {
                continue; // the line would overlap prose
            }
            String math = OmmlWriter.of(toks);
            for (Glyph g : line) {
                g.math = math;
            }
            for (Item i : cluster) {
                if (i.glyph != null) {
                    replaced.add(i.glyph);
                }
            }
            // the bars the block used
            for (MathToken t : toks) {
                if (t.bar() != null) {
                    consumed.add(t.bar());
                }
            }
            added.addAll(line);
        }
        if (replaced.isEmpty()) {
            return new Rebuilt(glyphs, Set.of());
        }
        List<Glyph> out = new ArrayList<>(glyphs.size());
        for (Glyph g : glyphs) {
            if (!replaced.contains(g)) {
                out.add(g);
            }
        }
        out.addAll(added);
        return new Rebuilt(out, consumed);
    }

    /** 0 = no math font, 1/2 = web math at normal/large size, 3/4 = TeX math / TeX extension. */
    private static int kind(FontInfo font, Map<FontInfo, Integer> known) {
        if (font == null) {
            return 0;
        }
        return known.computeIfAbsent(font, f -> {
            String ps = f.postScriptName() == null ? "" : f.postScriptName().toLowerCase(Locale.ROOT);
            if (WEB_MATH.matcher(ps).matches()) {
                return LARGE_FONT.matcher(ps).matches() ? 2 : 1;
            }
            if (FontNames.isTexMath(f.postScriptName())) {
                return FontNames.isTexExtension(f.postScriptName()) ? 4 : 3;
            }
            return 0;
        });
    }

    /** Groups linked items with a union-find, scanning them in x order. */
    private static List<List<Item>> clusters(List<Item> items, float largest) {
        int[] parent = new int[items.size()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingDouble(i -> items.get(i).x));
        float reach = largest * 2;
        for (int a = 0; a < order.size(); a++) {
            Item p = items.get(order.get(a));
            for (int b = a + 1; b < order.size(); b++) {
                Item q = items.get(order.get(b));
                if (q.x > p.right + reach) {
                    break;
                }
                if (linked(p, q, largest)) {
                    union(parent, order.get(a), order.get(b));
                }
            }
        }
        Map<Integer, List<Item>> byRoot = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            byRoot.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(items.get(i));
        }
        return new ArrayList<>(byRoot.values());
    }

    /**
     * Joins a cluster into an earlier one to its left when both hold the same two or more lines of
     * full-size ink and the gap between them is at most four sizes.
     */
    private static List<List<Item>> joinStacks(List<List<Item>> clusters) {
        List<List<Item>> sorted = new ArrayList<>(clusters);
        sorted.sort(Comparator.comparingDouble(FormulaLines::left));
        List<List<Item>> out = new ArrayList<>();
        // lines and size of each joined cluster
        List<List<Float>> outLines = new ArrayList<>();
        List<Float> outSizes = new ArrayList<>();

        for (List<Item> c : sorted) {
            float[] main = mainLine(c);
            List<Float> own = plainLines(c, main);
            int host = -1;
            if (own != null) {
                for (int k = out.size() - 1; k >= 0 && host < 0; k--) {
                    List<Float> lines = outLines.get(k);
                    float size = outSizes.get(k);
                    float gap = left(c) - right(out.get(k));
                    if (lines != null && gap >= -size && gap <= 4 * size
                            && sameLines(own, lines, new float[] {0, size})) {
                        host = k;
                    }
                }
            }
            if (host >= 0) {
                out.get(host).addAll(c);
            } else {
                out.add(new ArrayList<>(c));
                outLines.add(own);
                outSizes.add(main[1]);
            }
        }
        return out;
    }

    /**
     * The baselines of the cluster's full-size, non-structural glyphs when there are two or more;
     * {@code null} otherwise.
     */
    private static List<Float> plainLines(List<Item> cluster, float[] main) {
        List<Item> full = new ArrayList<>();
        for (Item i : cluster) {
            if (i.glyph == null || i.space() || i.structural()
                    || i.size < MAIN_SHARE * main[1]) {
                continue;
            }
            full.add(i);
        }
        full.sort(Comparator.comparingDouble(i -> i.y));
        List<Float> lines = new ArrayList<>();
        for (Item i : full) {
            if (lines.isEmpty() || i.y - lines.getLast() > STACK_GAP * main[1]) {
                lines.add(i.y);
            }
        }
        return lines.size() >= 2 ? lines : null;
    }

    private static float left(List<Item> items) {
        float v = Float.MAX_VALUE;
        for (Item i : items) {
            v = Math.min(v, i.x);
        }
        return v;
    }

    private static float right(List<Item> items) {
        float v = -Float.MAX_VALUE;
        for (Item i : items) {
            v = Math.max(v, i.right);
        }
        return v;
    }

    /** A math item: a glyph, or a horizontal bar (a rule or a fill) with its colour. */
    private static final class Item {

        final Glyph glyph;
        final Object bar;
        final boolean large;
        final boolean tex;
        // added to a TeX formula rather than read from a math font
        final boolean absorbed;
        final float x;
        final float right;
        final float y;
        final float size;
        final int rgb;
        // the fence bracketing an operand, settled once the fences are gathered
        Item fence;

        Item(Glyph g, boolean large, boolean tex, boolean absorbed) {
            glyph = g;
            bar = null;
            this.large = large;
            this.tex = tex;
            this.absorbed = absorbed;
            x = g.x;
            right = g.right();
            // a hanging glyph is placed by the middle of its ink
            y = hanging() ? g.baseline + g.hang + 0.3F * g.size : g.baseline;
            size = g.size;
            rgb = g.rgb;
        }

        /** Whether the glyph has a hang value. */
        boolean hanging() {
            return glyph != null && !Float.isNaN(glyph.hang);
        }

        Item(Object source, float x, float right, float y, int rgb) {
            glyph = null;
            bar = source;
            large = false;
            tex = false;
            absorbed = false;
            this.x = x;
            this.right = right;
            this.y = y;
            this.size = 0;
            this.rgb = rgb;
        }

        /** Top of the item: a bar's y, a hanging glyph's baseline, else 0.75 size above it. */
        float top() {
            return glyph == null ? y
                    : hanging() ? glyph.baseline
                    : y - 0.75F * size;
        }

        float bottom() {
            return glyph == null ? y
                    : hanging() ? glyph.baseline + 2 * glyph.hang
                    : y + 0.25F * size;
        }

        float centreX() {
            return (x + right) / 2;
        }

        /** Vertical centre: 0.3 size above the item's y for a glyph. */
        float centreY() {
            return glyph == null ? y : y - 0.3F * size;
        }

        boolean bigOperator() {
            return glyph != null && glyph.text.length() == 1
                    && BIG_OPERATORS.indexOf(glyph.text.charAt(0)) >= 0;
        }

        boolean root() {
            return glyph != null && glyph.text.equals(ROOT);
        }

        /** Whitespace, including a no-break space. */
        boolean space() {
            return glyph != null && glyph.text.chars().allMatch(c ->
                    Character.isWhitespace(c) || c == '\u00a0');
        }

        /** A large-font glyph, a big operator or a root. */
        boolean structural() {
            return large || bigOperator() || root();
        }
    }

    private static boolean linked(Item p, Item q, float largest) {
        if (p.bar != null && q.bar != null) {
            return false; // two bars never link directly
        }
        if (p.bar == null && q.bar == null) {
            float size = Math.max(p.size, q.size);
            float gap = Math.max(p.x, q.x) - Math.min(p.right, q.right);
            float dy = Math.abs(p.y - q.y);
            boolean script = Math.min(p.size, q.size) < MAIN_SHARE * size;
            if (p.structural() || q.structural()) {
                return structuralLink(p.structural() ? p : q, p.structural() ? q : p, gap);
            }
            // neighbours on one row, a script allowed a larger drop
            if (gap <= 0.6F * size && dy <= (script ? 0.65F : 0.3F) * size) {
                return true;
            }
            // full-size glyphs overlapping horizontally stack; TeX ones only under one fence
            float narrower = Math.min(p.right - p.x, q.right - q.x);
            if (!script && size >= MAIN_SHARE * largest && -gap >= 0.5F * narrower) {
                boolean fenced = p.fence != null && p.fence == q.fence;
                if (p.tex || q.tex
                        ? fenced && dy <= FENCED_ROWS * size
                        : dy <= STACKED_ROWS * size) {
                    return true;
                }
            }
            // a script close beside its neighbour
            return gap <= 0.2F * size && script
                            && dy <= (p.tex || q.tex ? 0.65F : 0.9F) * size;
        }
        Item bar = p.bar != null ? p : q;
        Item g = p.bar != null ? q : p;
        return barLinked(bar, g) || barBeside(bar, g);
    }

    /** Links a glyph to a structural one: a large glyph, a big operator or a root. */
    private static boolean structuralLink(Item s, Item o, float gap) {
        float size = s.size;
        float margin = (o.size < MAIN_SHARE * size ? 1.0F : 0.5F) * size;
        // beside a hanging glyph, the other must sit within its height
        if (s.hanging() && (o.centreY() < s.top() - margin
                || o.centreY() > s.bottom() + margin)) {
            return false;
        }
        float drop = o.y - s.y;
        if (o.structural()) {
            return gap <= 0.6F * size && Math.abs(drop) <= 1.2F * size;
        }
        boolean small = o.size < MAIN_SHARE * size;
        if (s.bigOperator()) {
            // small glyphs may be its limits; a full-size one is its operand
            if (small) {
                return gap <= 0.6F * size && drop >= -1.4F * size && drop <= 2.0F * size;
            }
            return gap <= 1.6F * size && Math.abs(drop) <= 0.6F * size;
        }
        return gap <= (small ? 0.6F : 1.0F) * size && Math.abs(drop) <= 1.5F * size;
    }

    /** Links a bar to a glyph it covers or underlines, or to the root whose arm it is. */
    private static boolean barLinked(Item bar, Item g) {
        if (g.space() || g.rgb != bar.rgb) {
            return false;
        }
        float size = g.size;
        if (g.root()) {
            return bar.x >= g.x + 0.3F * (g.right - g.x) && bar.x <= g.right + 0.5F * size
                    && bar.y < g.y && bar.y > g.y - 4.0F * size;
        }
        // the glyph's centre must lie within the bar's span
        float cx = g.centreX();
        if (cx < bar.x - 0.2F * size || cx > bar.right + 0.2F * size) {
            return false;
        }
        // the glyph sits just above or just below the bar
        float above = bar.y - g.bottom();
        float below = g.top() - bar.y;
        return (above >= -0.3F * size && above <= 0.6F * size)
                || (below >= -0.3F * size && below <= 0.6F * size);
    }

    /** Links a bar to a glyph of its colour just before or after it, near the math axis. */
    private static boolean barBeside(Item bar, Item g) {
        if (g.rgb != bar.rgb) {
            return false;
        }
        float size = g.size;
        boolean before = g.right <= bar.x + 0.1F * size && bar.x - g.right <= 0.8F * size;
        boolean after = g.x >= bar.right - 0.1F * size && g.x - bar.right <= 0.8F * size;
        return (before || after)
                && Math.abs(g.y - 0.25F * size - bar.y) <= 0.5F * size;
    }

    /**
     * Marks each non-large TeX item with the nearest tall TeX fence on its left whose height
     * covers it.
     */
    private static void fences(List<Item> items) {
        List<Item> fences = new ArrayList<>();
        for (Item i : items) {
            if (i.tex && i.large && i.hanging() && i.bottom() - i.top() >= 1.5F * i.size
                    && "([{⟨|‖".contains(i.glyph.text)) {
                fences.add(i);
            }
        }
        for (Item i : items) {
            if (i.tex && !i.large) {
                float cy = i.centreY();
                for (Item f : fences) {
                    if (f.right <= i.x + 0.1F * i.size
                            && i.x - f.right <= 20 * i.size // across a wide operand
                            && cy >= f.top() && cy <= f.bottom()
                            && (i.fence == null || f.x > i.fence.x)) {
                        i.fence = f;
                    }
                }
            }
        }
    }

    /**
     * Whether a curved or diagonal vector mark lies near the cluster's ink without enclosing it,
     * as around a diagram's labels.
     */
    private static boolean inDiagram(List<Item> cluster, List<PageGraphics.VectorMark> marks) {
        float l = Float.MAX_VALUE;
        float r = -Float.MAX_VALUE;
        float t = Float.MAX_VALUE;
        float b = -Float.MAX_VALUE;
        float size = 0;
        for (Item i : cluster) {
            if (i.glyph != null && !i.space()) {
                l = Math.min(l, i.x);
                r = Math.max(r, i.right);
                t = Math.min(t, i.top());
                b = Math.max(b, i.bottom());
                size = Math.max(size, i.size);
            }
        }
        float pad = 0.6F * size;
        for (PageGraphics.VectorMark m : marks) {
            boolean encloses = m.x() <= l - 1 && m.right() >= r + 1
                    && m.top() <= t - 1 && m.bottom() >= b + 1;
            boolean near = m.x() <= r + pad && m.right() >= l - pad
                    && m.top() <= b + pad && m.bottom() >= t - pad;
            if (near && !encloses && (m.curved() || m.diagonal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds to the cluster the other glyphs inside its box that cluster glyphs flank on both sides
     * on the same baseline.
     */
    private static void fillHoles(List<Item> cluster, List<Glyph> glyphs,
            Set<Glyph> inItems) {
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (Item i : cluster) {
            if (i.glyph != null && !i.space()) {
                left = Math.min(left, i.x);
                right = Math.max(right, i.right);
                top = Math.min(top, i.top());
                bottom = Math.max(bottom, i.bottom());
            }
        }
        List<Item> added = new ArrayList<>();
        for (Glyph g : glyphs) {
            float cy = g.baseline - 0.3F * g.size;
            if (!inItems.contains(g) && g.math == null && !g.text.isBlank()
                    && g.x >= left && g.right() <= right && cy >= top && cy <= bottom
                    && flanked(cluster, g)) {
                added.add(new Item(g, false, true, true));
                inItems.add(g);
            }
        }
        cluster.addAll(added);
    }

    /** Whether a visible non-math glyph outside the cluster overlaps the emitted line. */
    private static boolean crossesText(List<Item> cluster, List<Glyph> line,
            List<Glyph> glyphs) {
        Set<Glyph> own = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Item i : cluster) {
            own.add(i.glyph);
        }
        float left = line.get(0).x;
        float right = line.get(line.size() - 1).right();
        float y = line.get(0).baseline;
        float size = line.get(0).size;
        for (Glyph g : glyphs) {
            if (!own.contains(g) && g.math == null && !g.text.isBlank()
                    && g.right() > left + 0.5F && g.x < right - 0.5F
                    && Math.abs(g.baseline - y) <= 0.4F * Math.max(size, g.size)) {
                return true;
            }
        }
        return false;
    }

    /** Whether cluster glyphs on the same baseline stand close before and after {@code g}. */
    private static boolean flanked(List<Item> cluster, Glyph g) {
        boolean before = false;
        boolean after = false;
        for (Item i : cluster) {
            if (i.glyph == null || i.space()
                    || Math.abs(i.glyph.baseline - g.baseline) > 0.3F * g.size) {
                continue; // not on the glyph's baseline
            }
            before |= i.right <= g.x + 0.1F * g.size && g.x - i.right <= 1.5F * g.size;
            after |= i.x >= g.right() - 0.1F * g.size && i.x - g.right() <= 1.5F * g.size;
        }
        return before && after;
    }

    /**
     * Strips absorbed punctuation, and unbalanced absorbed brackets, off either end of a cluster.
     */
    private static void trimEdges(List<Item> cluster) {
        boolean changed = true;
        while (changed) {
            changed = false;
            Item first = null;
            Item last = null;
            int depth = 0;
            for (Item i : cluster) {
                if (i.glyph == null || i.space()) {
                    continue;
                }
                depth += "([{".contains(i.glyph.text) ? 1 : ")]}".contains(i.glyph.text) ? -1 : 0;
                if (first == null || i.x < first.x) {
                    first = i;
                }
                if (last == null || i.right > last.right) {
                    last = i;
                }
            }
            if (last != null && last.absorbed
                    && (TexMathGrowth.punctuation(last.glyph.text)
                            || depth < 0 && ")]}".contains(last.glyph.text))) {
                cluster.remove(last);
                changed = true;
            } else if (first != null && first.absorbed
                    && (TexMathGrowth.punctuation(first.glyph.text)
                            || depth > 0 && "([{".contains(first.glyph.text))) {
                cluster.remove(first);
                changed = true;
            }
        }
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        parent[find(parent, a)] = find(parent, b);
    }

    /**
     * Whether a small glyph stands further than 0.6 size from every full-size glyph vertically.
     */
    private static boolean farScripts(List<Item> cluster) {
        float largest = 0;
        for (Item i : cluster) {
            if (i.glyph != null && !i.space() && !i.structural()) {
                largest = Math.max(largest, i.size);
            }
        }
        for (Item s : cluster) {
            if (s.glyph == null || s.space() || s.structural()
                    || s.size >= MAIN_SHARE * largest) {
                continue;
            }
            float nearest = Float.MAX_VALUE;
            for (Item f : cluster) {
                if (f.glyph != null && !f.space() && !f.structural()
                        && f.size >= MAIN_SHARE * largest) {
                    nearest = Math.min(nearest, Math.abs(f.y - s.y));
                }
            }
            if (nearest != Float.MAX_VALUE && nearest > 0.6F * largest) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the cluster arranges its glyphs in two dimensions: a fraction or root, a far
     * script, a large glyph, or glyphs overlapping horizontally at different heights.
     */
    private static boolean twoDimensional(List<Item> cluster) {
        int glyphs = 0;
        boolean bar = false;
        for (Item i : cluster) {
            if (i.glyph != null) {
                glyphs++;
            } else {
                bar = true;
            }
        }
        if (glyphs < 2) {
            return false;
        }
        if (bar && hasFractionOrRoot(cluster) || farScripts(cluster)
                || cluster.stream().anyMatch(i -> i.large && i.glyph != null)) {
            return true;
        }
        for (Item a : cluster) {
            for (Item b : cluster) {
                if (a == b || a.glyph == null || b.glyph == null || a.space() || b.space()) {
                    continue;
                }
                float overlap = Math.min(a.right, b.right) - Math.max(a.x, b.x);
                float size = Math.max(a.size, b.size);
                if (overlap > 0.2F * Math.min(a.right - a.x, b.right - b.x)
                        && Math.abs(a.y - b.y) > 0.5F * size) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a bar has ink both above and below it, or is linked to a root. */
    private static boolean hasFractionOrRoot(List<Item> cluster) {
        for (Item bar : cluster) {
            if (bar.bar == null) {
                continue;
            }
            boolean over = false;
            boolean under = false;
            for (Item g : cluster) {
                if (g.glyph == null || g.space()) {
                    continue;
                }
                if (g.root() && barLinked(bar, g)) {
                    return true;
                }
                if (g.centreX() >= bar.x - 1 && g.centreX() <= bar.right + 1) {
                    over |= g.centreY() < bar.y;
                    under |= g.centreY() > bar.y;
                }
            }
            if (over && under) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads items as one row of tokens: columns left to right, each column read as a fraction, a
     * radical, an n-ary operator, a stack or plain glyphs.
     */
    private static List<MathToken> row(List<Item> items, int depth) {
        List<MathToken> out = new ArrayList<>();
        if (items.isEmpty()) {
            return out;
        }
        List<List<Item>> columns = columns(items);
        if (depth > MAX_DEPTH) {
            // too deep: keep the glyphs, drop the structure
            for (Item i : sorted(items)) {
                if (i.glyph != null) {
                    out.add(i.space() ? space(i.size) : glyphTok(i, 0));
                }
            }
            return out;
        }
        float[] main = main(items, columns);
        List<MathToken> cases = cases(items, columns, main, depth);
        if (cases != null) {
            return cases;
        }
        columns = mergeStacks(mergeLimits(columns, main), main);
        float lastRight = Float.NaN;
        boolean afterDelimiter = false;
        for (List<Item> column : columns) {
            float left = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            for (Item i : column) {
                left = Math.min(left, i.x);
                right = Math.max(right, i.right);
            }
            boolean gapBefore = !Float.isNaN(lastRight) && !scripts(column, main)
                    && spaced(out, left - lastRight, main[1]);
            lastRight = right;
            if (column.size() == 1 && column.get(0).space()) {
                addSpace(out, main[1]);
                continue;
            }
            int level = columnLevel(column, main);
            List<MathToken> part = column(column, main, depth, afterDelimiter);
            if (gapBefore && !part.isEmpty() && !closing(part.get(0))) {
                addSpace(out, main[1]);
            }
            for (MathToken t : part) {
                if (t.space()) {
                    addSpace(out, main[1]);
                    continue;
                }
                // the column's level applies to its tokens that have none of their own
                out.add(level != 0 && t.level() == 0 ? withLevel(t, level) : t);
            }
            // a column that is a lone large opening bracket
            afterDelimiter = column.size() == 1 && column.get(0).large
                    && opening(column.get(0).glyph.text);
        }
        return nested(scriptsInOrder(tidy(out)));
    }

    /** Markers that open a group their partner closes. */
    private static boolean opens(MathToken t) {
        return switch (t.kind()) {
            case FRAC_OPEN, ROOT_OPEN, NARY_OPEN, LIM_OPEN, STACK_OPEN -> true;
            default -> false;
        };
    }

    private static boolean closes(MathToken t) {
        return switch (t.kind()) {
            case FRAC_CLOSE, ROOT_CLOSE, NARY_CLOSE, LIM_CLOSE, STACK_CLOSE -> true;
            default -> false;
        };
    }

    /**
     * Combines an outer script level with a token's own: on the same side it doubles, on the
     * other side it triples.
     */
    private static int compose(int outer, int inner) {
        if (inner == 0) {
            return outer;
        }
        return Integer.signum(inner) == outer ? 2 * outer : 3 * outer;
    }

    /**
     * Within each run of scripts, moves a smaller token that sits off the run's own baseline one
     * level further: on the same side as the run it doubles, on the other it triples.
     */
    private static List<MathToken> nested(List<MathToken> toks) {
        List<MathToken> out = new ArrayList<>(toks);
        int i = 0;
        while (i < out.size()) {
            if (out.get(i).level() == 0) {
                i++;
                continue;
            }
            int end = i;
            float largest = 0;
            float sum = 0;
            int n = 0;
            int side = Integer.signum(out.get(i).level());
            while (end < out.size() && Integer.signum(out.get(end).level()) == side) {
                MathToken t = out.get(end++);
                if (t.source() != null && !t.marker()) {
                    largest = Math.max(largest, t.source().size);
                }
            }
            for (int k = i; k < end; k++) {
                MathToken t = out.get(k);
                if (t.source() != null && !t.marker()
                        && t.source().size >= MAIN_SHARE * largest) {
                    sum += t.source().baseline;
                    n++;
                }
            }
            // the run's baseline, from its largest tokens
            float baseline = n == 0 ? Float.NaN : sum / n;
            int inside = 0;
            for (int k = i; k < end; k++) {
                MathToken t = out.get(k);
                inside += opens(t) ? 1 : closes(t) ? -1 : 0;
                if (inside > 0 || Float.isNaN(baseline) || t.source() == null
                        || t.marker() || t.source().size >= MAIN_SHARE * largest
                        || Math.abs(t.level()) != 1) {
                    continue; // tokens inside a group keep their level
                }
                float shift = baseline - t.source().baseline;
                int deeper = shift > WORD_GAP * largest ? 1
                        : shift < -0.08F * largest ? -1 : 0;
                if (deeper == Integer.signum(t.level())) {
                    out.set(k, t.withLevel(2 * t.level()));
                } else if (deeper == -Integer.signum(t.level())) {
                    out.set(k, t.withLevel(3 * t.level()));
                }
            }
            i = end;
        }
        return out;
    }

    /**
     * Drops spaces at the start, after an opening bracket, between dots, before a closer and at
     * the end, and turns three dots into an ellipsis.
     */
    private static List<MathToken> tidy(List<MathToken> toks) {
        List<MathToken> out = new ArrayList<>(toks.size());
        for (int i = 0; i < toks.size(); i++) {
            MathToken t = toks.get(i);
            if (t.space()) {
                boolean dots = !out.isEmpty() && out.get(out.size() - 1).text().equals(".")
                        && i + 1 < toks.size() && toks.get(i + 1).text().equals(".");
                if (out.isEmpty() || dots || opening(out.get(out.size() - 1).text())
                        || i + 1 >= toks.size() || closing(toks.get(i + 1))) {
                    continue;
                }
            }
            out.add(t);
        }
        // three dots on the baseline become one ellipsis
        List<MathToken> merged = new ArrayList<>(out.size());
        for (int i = 0; i < out.size(); i++) {
            MathToken t = out.get(i);
            if (t.text().equals(".") && t.level() == 0 && i + 2 < out.size()
                    && out.get(i + 1).text().equals(".") && out.get(i + 2).text().equals(".")) {
                merged.add(new MathToken("…", 0, t.source(), null, t.size()));
                i += 2;
                continue;
            }
            merged.add(t);
        }
        out = merged;
        while (!out.isEmpty() && out.get(out.size() - 1).space()) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    private static boolean opening(String text) {
        return text.equals("(") || text.equals("[") || text.equals("{");
    }

    private static boolean closing(MathToken t) {
        return t.level() == 0
                && (t.text().equals(")") || t.text().equals("]") || t.text().equals("}")
                        || t.text().equals(","));
    }

    /**
     * Reads a row holding a large "{" column followed by two or more lines as cases: what stands
     * before the brace, the brace, then a stack of the lines after it. Returns null when there is
     * no such brace or fewer than two lines.
     */
    private static List<MathToken> cases(List<Item> items, List<List<Item>> columns, float[] main,
            int depth) {
        Item brace = null;
        for (List<Item> column : columns) {
            if (column.size() == 1 && column.get(0).large
                    && column.get(0).glyph.text.equals("{")) {
                brace = column.get(0);
                break;
            }
        }
        if (brace == null) {
            return null;
        }
        List<Item> before = new ArrayList<>();
        List<Item> after = new ArrayList<>();
        for (Item i : items) {
            if (i != brace) {
                (i.centreX() < brace.x ? before : after).add(i);
            }
        }
        // the lines of full-size ink after the brace
        List<Float> lines = new ArrayList<>();
        List<Item> full = new ArrayList<>();
        for (Item i : after) {
            if (i.glyph != null && !i.space() && !i.structural()
                    && i.size >= MAIN_SHARE * main[1]) {
                full.add(i);
            }
        }
        full.sort(Comparator.comparingDouble(i -> i.y));
        for (Item i : full) {
            if (lines.isEmpty() || i.y - lines.get(lines.size() - 1) > STACK_GAP * main[1]) {
                lines.add(i.y);
            }
        }
        if (lines.size() < 2) {
            return null;
        }
        List<List<Item>> rows = new ArrayList<>();
        for (int k = 0; k < lines.size(); k++) {
            rows.add(new ArrayList<>());
        }
        for (Item i : after) {
            // each item goes to the nearest line; a bar counts from its baseline below
            float y = i.glyph == null ? i.y + 0.25F * main[1] : i.y;
            int best = 0;
            for (int k = 1; k < lines.size(); k++) {
                if (Math.abs(y - lines.get(k)) < Math.abs(y - lines.get(best))) {
                    best = k;
                }
            }
            rows.get(best).add(i);
        }
        List<MathToken> out = new ArrayList<>(row(before, depth + 1));
        if (!out.isEmpty()) {
            out.add(space(main[1]));
        }
        out.add(glyphTok(brace, 0));
        out.add(MathToken.marker(MathToken.Kind.STACK_OPEN, main[1]));
        for (int k = 0; k < rows.size(); k++) {
            if (k > 0) {
                out.add(MathToken.marker(MathToken.Kind.STACK_ROW, main[1]));
                out.add(MathToken.linear("¦", null, null, main[1]));
            }
            out.addAll(row(rows.get(k), depth + 1));
        }
        out.add(MathToken.marker(MathToken.Kind.STACK_CLOSE, main[1]));
        return out;
    }

    /** Whether the gap before a column is wide enough to be written as a space. */
    private static boolean spaced(List<MathToken> before, float gap, float size) {
        if (before.isEmpty()) {
            return false;
        }
        MathToken last = before.get(before.size() - 1);
        if (last.level() == 0 && last.text().equals(",")) {
            return gap >= COMMA_GAP * size;
        }
        // an italic letter or digit needs a wider gap, its slant taking part of it
        boolean italicCorrection = last.level() == 0 && last.source() != null
                && last.source().italic
                && Character.isLetterOrDigit(last.text().codePointAt(0));
        return gap >= (italicCorrection ? ITALIC_GAP : WORD_GAP) * size;
    }

    /**
     * Whether the column holds only small, visible, non-structural glyphs — scripts — and the row
     * has a baseline.
     */
    private static boolean scripts(List<Item> column, float[] main) {
        for (Item i : column) {
            if (i.glyph == null || i.structural() || i.space()
                    || i.size >= MAIN_SHARE * main[1]) {
                return false;
            }
        }
        return !Float.isNaN(main[0]);
    }

    /**
     * Folds each column that is a row of small glyphs off the baseline into the neighbouring
     * column that has full-size ink and small glyphs on the same row, when the two are at most 0.3
     * size apart.
     */
    private static List<List<Item>> mergeLimits(List<List<Item>> columns, float[] main) {
        if (Float.isNaN(main[0]) || columns.size() < 2) {
            return columns;
        }
        // copied first: the caller's columns stay untouched
        List<List<Item>> out = new ArrayList<>();
        for (List<Item> column : columns) {
            out.add(new ArrayList<>(column));
        }
        for (int k = 0; k < out.size(); k++) {
            List<Item> c = out.get(k);
            float y = limitRow(c, main);
            if (Float.isNaN(y)) {
                continue;
            }
            // the next column first, then the previous one
            for (int n : new int[] {k + 1, k - 1}) {
                if (n < 0 || n >= out.size()
                        || !limitHost(out.get(n), y, main)
                        || gapBetween(c, out.get(n)) > 0.3F * main[1]) {
                    continue;
                }
                out.get(n).addAll(c);
                out.remove(k--);
                break;
            }
        }
        return out;
    }

    /**
     * Joins columns that stand on the same two or more lines into one stack: a column joins the
     * previous stack when its lines match the stack's, and a column with lines of its own takes
     * in the preceding columns that sit on them.
     */
    private static List<List<Item>> mergeStacks(List<List<Item>> columns, float[] main) {
        List<List<Item>> out = new ArrayList<>();
        List<Float> lines = null;
        float[] basis = main;
        for (List<Item> column : columns) {
            if (lines != null && !out.isEmpty()
                    && column.stream().allMatch(Item::space)) {
                out.get(out.size() - 1).addAll(column); // spaces within a stack
                continue;
            }
            // after a large opening bracket, lines are read at the column's own size
            boolean delimited = !out.isEmpty()
                    && out.get(out.size() - 1).size() == 1
                    && out.get(out.size() - 1).get(0).large
                    && out.get(out.size() - 1).get(0).glyph != null
                    && opening(out.get(out.size() - 1).get(0).glyph.text);
            List<Float> own = plainStack(column, delimited ? ownSize(column) : basis);
            boolean joins = lines != null && !out.isEmpty()
                    && (own != null ? sameLines(own, lines, basis) : onLines(column, lines, basis));
            if (joins) {
                out.get(out.size() - 1).addAll(column);
                continue;
            }
            List<Item> stack = new ArrayList<>(column);
            float[] own2 = delimited && own != null ? ownSize(column) : main;
            if (own != null) {
                // take in the preceding columns that sit on this stack's lines
                while (!out.isEmpty() && !closesBefore(out.get(out.size() - 1))
                        && onLines(out.get(out.size() - 1), own, own2)) {
                    stack.addAll(0, out.remove(out.size() - 1));
                }
            }
            out.add(stack);
            lines = own;
            basis = own2;
        }
        return out;
    }

    /** A lone large glyph or opening bracket, which a stack does not reach back past. */
    private static boolean closesBefore(List<Item> column) {
        return column.size() == 1 && column.get(0).glyph != null
                && (column.get(0).large || opening(column.get(0).glyph.text));
    }

    /**
     * Whether every visible glyph of the column sits on one of {@code lines}, the column holding
     * visible ink and no bars or structural glyphs.
     */
    private static boolean onLines(List<Item> column, List<Float> lines, float[] main) {
        boolean ink = false;
        for (Item i : column) {
            if (i.glyph == null || i.structural()) {
                return false;
            }
            if (i.space()) {
                continue;
            }
            ink = true;
            boolean near = false;
            for (float y : lines) {
                // a small glyph may sit further off its line
                near |= Math.abs(i.y - y) <= 0.3F * main[1]
                        || i.size < MAIN_SHARE * main[1] && Math.abs(i.y - y) <= 0.6F * main[1];
            }
            if (!near) {
                return false;
            }
        }
        return ink;
    }

    /**
     * The lines of full-size ink of a column of glyphs only, top-down, when there are two or
     * more; {@code null} otherwise or when the column holds a bar or a structural glyph.
     */
    private static List<Float> plainStack(List<Item> column, float[] main) {
        for (Item i : column) {
            if (i.glyph == null || i.structural()) {
                return null;
            }
        }
        List<Float> lines = new ArrayList<>();
        for (Item i : sorted(column).stream().sorted(Comparator.comparingDouble(i -> i.y)).toList()) {
            if (i.space() || i.size < MAIN_SHARE * main[1]
                    || !lines.isEmpty() && i.y - lines.get(lines.size() - 1) <= STACK_GAP * main[1]) {
                continue;
            }
            lines.add(i.y);
        }
        return lines.size() >= 2 ? lines : null;
    }

    private static boolean sameLines(List<Float> a, List<Float> b, float[] main) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int k = 0; k < a.size(); k++) {
            if (Math.abs(a.get(k) - b.get(k)) > 0.3F * main[1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The height of the row when the column holds only small glyphs on one row away from the
     * baseline, as a limit does; NaN otherwise.
     */
    private static float limitRow(List<Item> column, float[] main) {
        float y = Float.NaN;
        for (Item i : column) {
            if (i.glyph == null || i.structural() || i.size >= MAIN_SHARE * main[1]) {
                return Float.NaN;
            } else if (i.space()) {
                continue;
            }
            if (Math.abs(i.y - main[0]) > 0.4F * main[1]
                    && (Float.isNaN(y) || Math.abs(i.y - y) <= 0.3F * main[1])) {
                y = i.y;
            } else {
                return Float.NaN;
            }
        }
        return y;
    }

    /** Whether a column has full-size ink and small glyphs on the row at {@code y}. */
    private static boolean limitHost(List<Item> column, float y, float[] main) {
        boolean full = false;
        boolean sameRow = false;
        for (Item i : column) {
            if (i.glyph == null || i.space()) {
                continue;
            }
            full |= i.size >= MAIN_SHARE * main[1];
            sameRow |= i.size < MAIN_SHARE * main[1] && Math.abs(i.y - y) <= 0.3F * main[1];
        }
        return full && sameRow;
    }

    /** The horizontal gap between two columns — positive apart, negative overlapping. */
    private static float gapBetween(List<Item> a, List<Item> b) {
        float aLeft = Float.MAX_VALUE;
        float aRight = -Float.MAX_VALUE;
        float bLeft = Float.MAX_VALUE;
        float bRight = -Float.MAX_VALUE;
        for (Item i : a) {
            aLeft = Math.min(aLeft, i.x);
            aRight = Math.max(aRight, i.right);
        }
        for (Item i : b) {
            bLeft = Math.min(bLeft, i.x);
            bRight = Math.max(bRight, i.right);
        }
        return Math.max(bLeft - aRight, aLeft - bRight);
    }

    /**
     * Puts subscripts before superscripts within each run of scripts whose subscripts and
     * superscripts overlap horizontally.
     */
    private static List<MathToken> scriptsInOrder(List<MathToken> toks) {
        List<MathToken> out = new ArrayList<>(toks.size());
        for (int i = 0; i < toks.size();) {
            if (toks.get(i).level() == 0) {
                out.add(toks.get(i++));
                continue;
            }
            int end = i;
            while (end < toks.size() && toks.get(end).level() != 0) {
                end++;
            }
            List<MathToken> run = toks.subList(i, end);
            if (stacked(run)) {
                run.stream().filter(t -> t.level() < 0).forEach(out::add);
                run.stream().filter(t -> t.level() > 0).forEach(out::add);
            } else {
                out.addAll(run);
            }
            i = end;
        }
        return out;
    }

    /** Whether a run's subscripts and superscripts overlap horizontally. */
    private static boolean stacked(List<MathToken> run) {
        float subLeft = Float.MAX_VALUE;
        float subRight = -Float.MAX_VALUE;
        float supLeft = Float.MAX_VALUE;
        float supRight = -Float.MAX_VALUE;
        for (MathToken t : run) {
            // a token without a glyph, or carrying a bar, has no place to compare
            if (t.source() == null || t.bar() != null) {
                return false;
            }
            if (t.level() < 0) {
                subLeft = Math.min(subLeft, t.source().x);
                subRight = Math.max(subRight, t.source().right());
            } else {
                supLeft = Math.min(supLeft, t.source().x);
                supRight = Math.max(supRight, t.source().right());
            }
        }
        return subLeft < supRight && supLeft < subRight;
    }

    private static List<Item> sorted(List<Item> items) {
        List<Item> s = new ArrayList<>(items);
        s.sort(Comparator.comparingDouble((Item i) -> i.x).thenComparingDouble(i -> i.y));
        return s;
    }

    /** A space token with no source glyph. */
    private static MathToken space(float size) {
        return new MathToken(" ", 0, null, null, size);
    }

    /** Adds a space unless the row is empty or already ends in one. */
    private static void addSpace(List<MathToken> out, float size) {
        if (!out.isEmpty() && !out.get(out.size() - 1).space()) {
            out.add(space(size));
        }
    }

    private static MathToken withLevel(MathToken t, int level) {
        return t.withLevel(level);
    }

    /**
     * The row's baseline and size, read from the columns without bars. When those give no
     * baseline, the size comes from all items and the baseline sits a quarter size below the
     * widest bar, unless that bar belongs to a root.
     */
    private static float[] main(List<Item> items, List<List<Item>> columns) {
        List<Item> level = new ArrayList<>();
        Item widest = null;
        for (List<Item> column : columns) {
            Item bar = null;
            for (Item i : column) {
                if (i.bar != null && (bar == null || i.right - i.x > bar.right - bar.x)) {
                    bar = i;
                }
            }
            if (bar == null) {
                level.addAll(column);
            } else if (widest == null || bar.right - bar.x > widest.right - widest.x) {
                widest = bar;
            }
        }
        float[] main = mainLine(level);
        if (Float.isNaN(main[0])) {
            float[] all = mainLine(items);
            main[1] = all[1];
            boolean radical = widest != null && radicalBar(items, widest);
            main[0] = widest != null && !radical
                    ? widest.y + 0.25F * main[1]
                    : all[0];
        }
        return main;
    }

    /** Whether the bar is the arm of one of the items' roots. */
    private static boolean radicalBar(List<Item> items, Item bar) {
        for (Item i : items) {
            if (i.root() && barLinked(bar, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The baseline and size of the full-size ink in {@code items}; a big operator larger than all
     * of it gives its own. The baseline is NaN when there is no ink.
     */
    private static float[] mainLine(List<Item> items) {
        float largest = 0;
        Item tallest = null;
        for (Item i : items) {
            if (i.glyph != null && !i.space() && !i.structural()) {
                largest = Math.max(largest, i.size);
            } else if (i.glyph != null && i.bigOperator()
                    && (tallest == null || i.size > tallest.size)) {
                tallest = i;
            }
        }
        if (tallest != null && largest < MAIN_SHARE * tallest.size) {
            return new float[] {tallest.y, tallest.size};
        }
        if (largest == 0) {
            for (Item i : items) {
                largest = Math.max(largest, i.size);
            }
            return new float[] {Float.NaN, Math.max(largest, 1)};
        }
        // the baseline shared by most full-size glyphs, binned by height
        Map<Integer, float[]> counts = new HashMap<>();
        float bucket = Math.max(0.25F * largest, 0.5F);
        for (Item i : items) {
            if (i.glyph == null || i.space() || i.structural()
                    || i.size < MAIN_SHARE * largest) {
                continue;
            }
            float[] c = counts.computeIfAbsent(Math.round(i.y / bucket), k -> new float[2]);
            c[0]++;
            c[1] += i.y;
        }
        float[] best = null;
        for (float[] c : counts.values()) {
            // on a tie the lower line wins
            if (best == null || c[0] > best[0]
                    || c[0] == best[0] && c[1] / c[0] > best[1] / best[0]) {
                best = c;
            }
        }
        return new float[] {best[1] / best[0], largest};
    }

    /** Groups items into vertical columns with a union-find, left to right. */
    private static List<List<Item>> columns(List<Item> items) {
        List<Item> sorted = sorted(items);
        int n = sorted.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int a = 0; a < n; a++) {
            Item p = sorted.get(a);
            if (p.space()) {
                continue; // spaces join no column
            }
            for (int b = a + 1; b < n; b++) {
                Item q = sorted.get(b);
                if (q.x > p.right + 0.2F * Math.max(p.size, q.size)) {
                    if (p.bar != null) {
                        continue; // a bar may still cover items further right
                    }
                    break;
                }
                if (!q.space() && sameColumn(p, q)) {
                    union(parent, a, b);
                }
            }
        }
        Map<Integer, List<Item>> byRoot = new HashMap<>();
        List<List<Item>> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            List<Item> c = byRoot.computeIfAbsent(find(parent, i), k -> new ArrayList<>());
            if (c.isEmpty()) {
                out.add(c);
            }
            c.add(sorted.get(i));
        }
        return out;
    }

    /** Whether two items belong to one column — a root and its arm, too. */
    private static boolean sameColumn(Item p, Item q) {
        if ((p.bar != null && q.root()) || (q.bar != null && p.root())) {
            return barLinked(p.bar != null ? p : q, p.bar != null ? q : p);
        }
        // horizontal overlap, judged against the smaller glyph size
        float overlap = Math.min(p.right, q.right) - Math.max(p.x, q.x);
        float small = Math.min(p.glyph == null ? Float.MAX_VALUE : p.size,
                q.glyph == null ? Float.MAX_VALUE : q.size);
        if (overlap > WORD_GAP * (small == Float.MAX_VALUE ? 1 : small)) {
            return true;
        }
        // two upright letters of one size on one baseline that just touch
        if (p.glyph == null || q.glyph == null || p.structural() || q.structural()) {
            return false;
        }
        float size = Math.max(p.size, q.size);
        return Math.abs(p.size - q.size) < 0.05F * size
                && Math.abs(p.y - q.y) < 0.05F * size
                && Math.abs(Math.max(p.x, q.x) - Math.min(p.right, q.right)) <= 0.05F * size
                && uprightLetters(p, q);
    }

    /** Whether both glyphs are upright letters. */
    private static boolean uprightLetters(Item p, Item q) {
        return !p.glyph.italic && !q.glyph.italic
                && Character.isLetter(p.glyph.text.codePointAt(0))
                && Character.isLetter(q.glyph.text.codePointAt(0));
    }

    /** The vertical level of a column relative to the reference row: +1 an exponent, -1 an index.
     */
    private static int columnLevel(List<Item> column, float[] main) {
        if (Float.isNaN(main[0])) {
            return 0;
        }
        float largest = 0;
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        boolean structure = false;
        for (Item i : column) {
            if (i.glyph == null) {
                structure = true;
                continue;
            }
            structure |= i.structural();
            largest = Math.max(largest, i.size);
            top = Math.min(top, i.top());
            bottom = Math.max(bottom, i.bottom());
        }
        // only a smaller column holding a bar or a structural glyph gets a level
        if (!structure || largest == 0 || largest >= MAIN_SHARE * main[1]) {
            return 0;
        }
        // a bar on the math axis with glyphs not much smaller is an inline fraction
        float axis = main[0] - AXIS * main[1];
        for (Item i : column) {
            if (i.bar != null && Math.abs(i.y - axis) <= 0.35F * main[1]
                    && largest >= 0.6F * main[1]) {
                return 0;
            }
        }
        float centre = (top + bottom) / 2;
        return centre < main[0] - 0.3F * main[1] ? 1 : centre > main[0] ? -1 : 0;
    }

    /** Reads one column, not after a delimiter. */
    private static List<MathToken> column(List<Item> column, float[] main, int depth) {
        return column(column, main, depth, false);
    }

    /**
     * Reads one column as a radical, a fraction, an n-ary operator with limits, a stack of rows
     * or plain glyphs. {@code afterDelimiter} marks a column after a large opening bracket, whose
     * rows are read at its own size.
     */
    private static List<MathToken> column(List<Item> column, float[] main, int depth,
            boolean afterDelimiter) {
        Item widest = null;
        for (Item i : column) {
            if (i.bar != null && (widest == null || i.right - i.x > widest.right - widest.x)) {
                widest = i;
            }
        }
        Item root = null;
        for (Item i : column) {
            if (i.root() && widest != null && barLinked(widest, i)) {
                root = i;
                break;
            }
        }
        if (root != null) {
            return radical(column, root, widest, depth);
        }
        if (widest != null) {
            List<Item> above = new ArrayList<>();
            List<Item> below = new ArrayList<>();
            for (Item i : column) {
                if (i == widest) {
                    continue;
                }
                (i.centreY() < widest.y ? above : below).add(i);
            }
            if (hasInk(above) && hasInk(below)) {
                List<MathToken> out = new ArrayList<>();
                out.add(MathToken.marker(MathToken.Kind.FRAC_OPEN, main[1]));
                out.addAll(wrapped(row(above, depth + 1)));
                out.add(MathToken.marker(MathToken.Kind.FRAC_MID, main[1]));
                out.add(MathToken.linear("/", widest.bar, null, main[1]));
                out.addAll(wrapped(row(below, depth + 1)));
                out.add(MathToken.marker(MathToken.Kind.FRAC_CLOSE, main[1]));
                return out;
            }
            // ink on one side only: read the column without the bar
            List<Item> rest = new ArrayList<>(column);
            rest.remove(widest);
            return row(rest, depth + 1);
        }
        // an n-ary operator: what stands well above or below it are its limits
        Item op = null;
        for (Item i : column) {
            if (i.bigOperator() && (op == null || i.size > op.size)) {
                op = i;
            }
        }
        if (op != null) {
            List<Item> upper = new ArrayList<>();
            List<Item> lower = new ArrayList<>();
            List<Item> rest = new ArrayList<>();
            for (Item i : column) {
                if (i == op) {
                    continue;
                } else if (i.y < op.y - 0.4F * op.size) {
                    upper.add(i);
                } else if (i.y > op.y + 0.4F * op.size) {
                    lower.add(i);
                } else {
                    rest.add(i);
                }
            }
            if (!upper.isEmpty() || !lower.isEmpty()) {
                List<MathToken> out = new ArrayList<>();
                out.add(MathToken.marker(MathToken.Kind.NARY_OPEN, op.size));
                out.add(glyphTok(op, 0));
                out.add(MathToken.marker(MathToken.Kind.NARY_SUB, op.size));
                for (MathToken t : row(lower, depth + 1)) {
                    out.add(t.space() ? t : withLevel(t, compose(-1, t.level())));
                }
                out.add(MathToken.marker(MathToken.Kind.NARY_SUP, op.size));
                for (MathToken t : row(upper, depth + 1)) {
                    out.add(t.space() ? t : withLevel(t, compose(1, t.level())));
                }
                out.add(MathToken.marker(MathToken.Kind.NARY_CLOSE, op.size));
                out.addAll(row(rest, depth + 1));
                return out;
            }
        }
        // two or more lines of full-size ink without a bar read as a stack
        List<List<Item>> stacked = stackedRows(column, afterDelimiter ? ownSize(column) : main);
        if (stacked.size() > 1) {
            List<MathToken> out = new ArrayList<>();
            out.add(MathToken.marker(MathToken.Kind.STACK_OPEN, main[1]));
            boolean first = true;
            for (List<Item> r : stacked) {
                if (!first) {
                    out.add(MathToken.marker(MathToken.Kind.STACK_ROW, main[1]));
                    out.add(MathToken.linear("¦", null, null, main[1]));
                }
                first = false;
                out.addAll(row(r, depth + 1));
            }
            out.add(MathToken.marker(MathToken.Kind.STACK_CLOSE, main[1]));
            return out;
        }
        return plain(column, main);
    }

    /** The size to read a column's lines at, taken from the column's own visible glyphs. */
    private static float[] ownSize(List<Item> column) {
        float size = 0;
        for (Item i : column) {
            if (i.glyph != null && !i.space()) {
                size = Math.max(size, i.size);
            }
        }
        return new float[] {Float.NaN, Math.max(size, 1)};
    }

    /**
     * The column's rows when its full-size ink stands on two or more lines, each item going to
     * the nearest line; otherwise the column alone.
     */
    private static List<List<Item>> stackedRows(List<Item> column, float[] main) {
        List<Item> full = new ArrayList<>();
        for (Item i : column) {
            if (i.glyph != null && !i.space() && !i.structural()
                    && i.size >= MAIN_SHARE * main[1]) {
                full.add(i);
            }
        }
        full.sort(Comparator.comparingDouble(i -> i.y));
        List<Float> lines = new ArrayList<>();
        for (Item i : full) {
            if (lines.isEmpty() || i.y - lines.get(lines.size() - 1) > STACK_GAP * main[1]) {
                lines.add(i.y);
            }
        }
        if (lines.size() < 2) {
            return List.of(column);
        }
        List<List<Item>> rows = new ArrayList<>();
        for (int k = 0; k < lines.size(); k++) {
            rows.add(new ArrayList<>());
        }
        for (Item i : column) {
            int best = 0;
            for (int k = 1; k < lines.size(); k++) {
                if (Math.abs(i.y - lines.get(k)) < Math.abs(i.y - lines.get(best))) {
                    best = k;
                }
            }
            rows.get(best).add(i);
        }
        return rows;
    }

    private static List<MathToken> radical(List<Item> column, Item root, Item bar, int depth) {
        List<Item> before = new ArrayList<>();
        List<Item> index = new ArrayList<>();
        List<Item> under = new ArrayList<>();
        for (Item i : column) {
            if (i == root || i == bar) {
                continue;
            }
            if (i.centreX() >= bar.x - 1) {
                under.add(i);
            } else if (i.glyph != null && i.size < MAIN_SHARE * root.size
                    && i.y < root.y - 0.3F * root.size) {
                index.add(i); // a small glyph raised before the bar
            } else {
                before.add(i);
            }
        }
        List<MathToken> out = new ArrayList<>(row(before, depth + 1));
        out.add(MathToken.marker(MathToken.Kind.ROOT_OPEN, root.size));
        for (MathToken t : row(index, depth + 1)) {
            out.add(t.space() ? t : withLevel(t, compose(1, t.level())));
        }
        out.add(MathToken.marker(MathToken.Kind.ROOT_MID, root.size));
        out.add(MathToken.linear("√", bar.bar, root.glyph, root.size));
        out.addAll(wrapped(row(under, depth + 1)));
        out.add(MathToken.marker(MathToken.Kind.ROOT_CLOSE, root.size));
        return out;
    }

    private static boolean hasInk(List<Item> items) {
        for (Item i : items) {
            if (i.glyph != null && !i.space()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Glyphs left to right with script levels; small glyphs standing under the span of the
     * full-size ones are written as its lower limit.
     */
    private static List<MathToken> plain(List<Item> column, float[] main) {
        List<Item> full = new ArrayList<>();
        List<Item> small = new ArrayList<>();
        for (Item i : sorted(column)) {
            if (i.glyph != null) {
                (i.space() || i.size >= MAIN_SHARE * main[1] ? full : small).add(i);
            }
        }
        boolean under = false;
        if (!full.isEmpty()) {
            float left = full.get(0).x;
            float right = full.get(full.size() - 1).right;
            for (Item i : small) {
                under |= i.centreX() > left && i.centreX() < right
                        && i.x < right - 0.15F * main[1];
            }
        }
        List<Item> order = new ArrayList<>(full);
        if (under) {
            order.addAll(small);
        } else {
            order = sorted(column);
        }
        List<MathToken> out = new ArrayList<>();
        if (under) {
            out.add(MathToken.marker(MathToken.Kind.LIM_OPEN, main[1]));
        }
        for (Item i : order) {
            if (under && i == small.get(0)) {
                out.add(MathToken.marker(MathToken.Kind.LIM_MID, main[1]));
            }
            if (i.glyph != null) {
                out.add(i.space() ? space(i.size) : glyphTok(i, scriptLevel(i, main)));
            }
        }
        if (under) {
            out.add(MathToken.marker(MathToken.Kind.LIM_CLOSE, main[1]));
        }
        return out;
    }

    /**
     * Splits known words out of runs of baseline letters written without spaces, putting spaces
     * around each word found, longest match first.
     */
    private static List<MathToken> gluedWords(List<MathToken> toks) {
        List<MathToken> out = new ArrayList<>(toks.size() + 8);
        int i = 0;
        while (i < toks.size()) {
            int end = i;
            while (end < toks.size() && letter(toks.get(end))) {
                end++;
            }
            if (end - i < 2) {
                out.add(toks.get(i++));
                continue;
            }
            StringBuilder run = new StringBuilder();
            for (int k = i; k < end; k++) {
                run.append(toks.get(k).text());
            }
            boolean[] spaceBefore = new boolean[end - i + 1];
            int at = 0;
            int lastEnd = -1;
            while (at < run.length()) {
                String word = wordAt(run, at, lastEnd);
                if (word == null) {
                    at++;
                } else {
                    spaceBefore[at] = true;
                    spaceBefore[at + word.length()] = true;
                    at += word.length();
                    lastEnd = at;
                }
            }
            float size = toks.get(i).size();
            // spaces at the run's edges only next to tokens that separate
            if (spaceBefore[0] && !out.isEmpty() && separates(out.get(out.size() - 1))) {
                out.add(space(size));
            }
            for (int k = i; k < end; k++) {
                if (spaceBefore[k - i] && k > i) {
                    out.add(space(size));
                }
                out.add(toks.get(k));
            }
            if (spaceBefore[end - i] && end < toks.size() && separates(toks.get(end))) {
                out.add(space(size));
            }
            i = end;
        }
        return out;
    }

    private static boolean letter(MathToken t) {
        return !t.marker() && t.level() == 0 && t.source() != null && t.text().length() == 1
                && Character.isLetter(t.text().charAt(0));
    }

    /** The longest known word starting at {@code at} whose edges fall on a boundary. */
    private static String wordAt(CharSequence run, int at, int lastEnd) {
        String best = null;
        for (String w : GLUED_WORDS) {
            if (at + w.length() > run.length()
                    || !run.subSequence(at, at + w.length()).toString().equals(w)) {
                continue;
            }
            if (best == null || w.length() > best.length()) {
                if (boundary(run, at, w.length(), lastEnd)) {
                    best = w;
                }
            }
        }
        return best;
    }

    /** Whether a token beside a split word gets a space: a visible baseline token, not a bracket. */
    private static boolean separates(MathToken t) {
        return !t.marker() && !t.space() && !t.linear() && t.level() == 0
                && !opening(t.text()) && !closing(t);
    }

    private static boolean boundary(CharSequence run, int at, int length, int lastEnd) {
        int end = at + length;
        boolean beforeOk = at == 0 || at == 1 || at == lastEnd
                || Character.isUpperCase(run.charAt(at - 1));
        boolean afterOk = end == run.length() || end == run.length() - 1
                || Character.isUpperCase(run.charAt(end)) || followedByWord(run, end);
        return beforeOk && afterOk;
    }

    private static boolean followedByWord(CharSequence run, int at) {
        for (String w : GLUED_WORDS) {
            if (at + w.length() <= run.length()
                    && run.subSequence(at, at + w.length()).toString().equals(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts spaces around runs of two or more upright baseline letters, next to tokens that are
     * neither operators nor brackets.
     */
    private static List<MathToken> spacedWords(List<MathToken> toks) {
        List<MathToken> out = new ArrayList<>(toks.size() + 4);
        int i = 0;
        while (i < toks.size()) {
            int end = i;
            while (end < toks.size() && uprightLetter(toks.get(end))) {
                end++;
            }
            if (end - i < 2) {
                out.add(toks.get(i++));
                continue;
            }
            float size = toks.get(i).size();
            if (!out.isEmpty() && separable(out.get(out.size() - 1))) {
                out.add(space(size));
            }
            out.addAll(toks.subList(i, end));
            if (end < toks.size() && separable(toks.get(end))) {
                out.add(space(size));
            }
            i = end;
        }
        return out;
    }

    /** A baseline token of one upright letter from a source glyph. */
    private static boolean uprightLetter(MathToken t) {
        return t.level() == 0 && t.source() != null && !t.source().italic
                && t.text().length() == 1 && Character.isLetter(t.text().charAt(0));
    }

    /**
     * Whether a word of upright letters gets a space next to this token: a visible baseline token
     * that is not an operator, a bracket or a stack separator.
     */
    private static boolean separable(MathToken t) {
        if (t.space() || t.level() != 0 || t.text().isEmpty()) {
            return false;
        }
        char c = t.text().charAt(0);
        return "+-−=∗*/·×<>≤≥≠∈→,:".indexOf(c) < 0
                && "()[]{}".indexOf(c) < 0
                && !t.text().equals("¦");
    }

    /** Script level of a small glyph from its shift off the baseline: +1 raised, -1 lowered. */
    private static int scriptLevel(Item i, float[] main) {
        if (Float.isNaN(main[0]) || i.size >= MAIN_SHARE * main[1]) {
            return 0;
        }
        float shift = main[0] - i.y;
        return shift > WORD_GAP * main[1] ? 1
                : shift < -0.08F * main[1] ? -1 : 0;
    }

    private static MathToken glyphTok(Item i, int level) {
        return new MathToken(
                MathAlphabets.of(i.glyph.text, i.glyph.font), level, i.glyph, null, i.size);
    }

    /** Parenthesised unless the group is atomic. */
    private static List<MathToken> wrapped(List<MathToken> part) {
        if (atomic(part)) {
            return part;
        }
        List<MathToken> out = new ArrayList<>();
        float size = part.isEmpty() ? 0 : part.get(0).size();
        out.add(MathToken.linear("(", null, null, size));
        out.addAll(part);
        out.add(MathToken.linear(")", null, null, size));
        return out;
    }

    /**
     * A group is atomic when it is one factor: no top-level space or operator, and nothing after
     * a closed bracket group; it must hold at least one base character.
     */
    private static boolean atomic(List<MathToken> part) {
        int depth = 0;
        int bases = 0;
        boolean closed = false;
        for (MathToken t : part) {
            if (t.marker()) {
                continue;
            }
            if (t.space()) {
                if (depth == 0) {
                    return false;
                }
                continue;
            }
            if (t.level() != 0) {
                continue; // scripts do not count
            }
            for (int k = 0; k < t.text().length(); k++) {
                char c = t.text().charAt(k);
                if (c == '(' || c == '[' || c == '{') {
                    if (closed && depth == 0) {
                        return false; // a second bracket group
                    }
                    depth++;
                    continue;
                }
                if (c == ')' || c == ']' || c == '}') {
                    depth--;
                    closed |= depth == 0;
                    continue;
                }
                if (depth == 0 && "+-−=∗*/·×<>≤≥≠∈→,:".indexOf(c) >= 0) {
                    return false;
                }
                if (Character.getType(c) != Character.NON_SPACING_MARK) { // marks are no base
                    if (closed && depth == 0) {
                        return false; // something after a closed group
                    }
                    bases++;
                }
            }
        }
        return bases > 0;
    }

    // Emitting: tokens to positioned glyphs.

    private static List<Glyph> emit(List<Item> cluster, List<MathToken> all) {
        List<MathToken> toks = all.stream().filter(t -> !t.marker()).toList();
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        Glyph model = null;
        float mainSize = 0;
        for (Item i : cluster) {
            left = Math.min(left, i.x);
            right = Math.max(right, i.right);
            if (i.glyph != null && !i.space() && !i.structural() && i.size > mainSize) {
                mainSize = i.size;
                model = i.glyph;
            }
        }
        if (model == null || toks.isEmpty()) {
            return List.of();
        }
        // the baseline is read from the items outside any fence of the cluster
        List<Item> outer = cluster.stream()
                .filter(i -> i.fence == null || !cluster.contains(i.fence)).toList();
        // the whole cluster when those hold no visible glyph
        List<Item> basis = outer.stream().anyMatch(i -> i.glyph != null && !i.space())
                ? outer : cluster;
        float baseline = main(basis, columns(basis))[0];
        if (Float.isNaN(baseline)) {
            baseline = model.baseline;
        }
        // each token's width: its source glyph's, capped, or a share of the size
        float[] widths = new float[toks.size()];
        float total = 0;
        for (int k = 0; k < toks.size(); k++) {
            MathToken t = toks.get(k);
            float own = t.source() != null ? Math.min(t.source().width, 1.2F * mainSize) : 0;
            widths[k] = own > 0 ? own : (t.space() ? 0.28F : 0.4F) * mainSize;
            total += widths[k];
        }
        float squeeze = total > right - left
                ? Math.max(MIN_SQUEEZE, (right - left) / total) : 1;
        // an unsqueezed line spreads the rest of the cluster's width over its spaces
        long spaces = toks.stream().filter(MathToken::space).count();
        float pad = squeeze == 1 && spaces > 0 ? (right - left - total) / spaces : 0;
        List<Glyph> out = new ArrayList<>(toks.size());
        float x = left;
        int seq = model.seq;
        for (int k = 0; k < toks.size(); k++) {
            MathToken t = toks.get(k);
            float w = widths[k] * squeeze + (t.space() ? pad : 0);
            Glyph src = t.source() != null ? t.source() : model;
            // a token without a source, or with an oversized one, takes the main size
            float size = t.source() != null && src.size <= 1.2F * mainSize
                    ? src.size
                    : mainSize;
            if (t.level() != 0 && size >= MAIN_SHARE * mainSize) {
                size *= 0.7F; // one script level smaller
            }
            float k2 = size / Math.max(src.size, 0.001F);
            Glyph g = new Glyph(
                    t.text(),
                    x,
                    w,
                    baseline,
                    size,
                    src.ascent * k2,
                    src.descent * k2,
                    t.source() != null ? src.font : model.font,
                    src.rgb,
                    seq++,
                    model.spaceWidth,
                    src.bold,
                    t.source() != null && src.italic); // a token without a source is upright
            g.vertAlign = Integer.signum(t.level());
            g.link = src.link;
            if (t.space() && !out.isEmpty()) {
                out.set(out.size() - 1, widened(out.get(out.size() - 1), w));
            } else if (!t.space()) {
                out.add(g);
            }
            x += w;
        }
        return out;
    }

    /** The same glyph with a trailing space and {@code extra} added to its width. */
    private static Glyph widened(Glyph g, float extra) {
        Glyph w = new Glyph(g.text + " ", g.x, g.width + extra, g.baseline, g.size,
                g.ascent, g.descent, g.font, g.rgb, g.seq, g.spaceWidth, g.bold, g.italic);
        w.vertAlign = g.vertAlign;
        w.link = g.link;
        return w;
    }
}
