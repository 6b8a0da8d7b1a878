/*
 * Decides whether an HTML element's child elements are laid out side by side as columns, and
 * returns a Plan for them or null so they stack. The entry point `of` reads the element's display
 * and takes one of several routes. A run of inline-block children goes through `inlineBlocks`. A
 * short flex row becomes a one-row inline plan. A grid with fewer than two column tracks is tried
 * for named areas through `areas`. Any other flex or grid gets a column count that `widths` sizes
 * and that narrows while `cramped` rejects it. `stops` turns a one-row plan into tab stops. Every
 * member is static and reads styles through `ctx.declared`, so there is no shared state.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import stirling.software.officeconvert.model.Paragraph;

/**
 * Decides whether an element's children sit SIDE BY SIDE (a flex or grid) or stack in normal flow,
 * and how wide each column is.
 *
 * <p>A simplification, not a layout engine; when the geometry is unclear it plans nothing and the
 * children stack, so columns are never guessed.
 */
final class Layout {

    /** Cap on columns, so a wide table-like grid never spawns hundreds of page-wide pieces. */
    static final int MAX_COLUMNS = 8;

    /** Items with at most this many characters count as "short". */
    private static final int SHORT_ITEM = 48;

    /** Block content that keeps an item from counting as short. */
    private static final String BLOCKS =
            "p, h1, h2, h3, h4, h5, h6, ul, ol, dl, table, pre, blockquote";

    /**
     * The columns of an element.
     *
     * <ul>
     *   <li>{@code items} is the children in order as elements.
     *   <li>{@code inline} is true for a short flex row set as a single row.
     *   <li>{@code columns} is how many fit; {@code widths} is each column's points; {@code gap} is
     *       the space between columns.
     *   <li>{@code areas} is the rows of cells of a named-area grid, or {@code null}.
     * </ul>
     */
    record Plan(
            List<Element> items,
            boolean inline,
            int columns,
            float[] widths,
            float gap,
            List<List<int[]>> areas) {

        /** A plan with no named areas; {@code areas} is null and the caller flows {@code items}. */
        Plan(List<Element> items, boolean inline, int columns, float[] widths, float gap) {
            this(items, inline, columns, widths, gap, null);
        }
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private Layout() {}

    /** Plans a flex/grid with {@code loose} false. */
    static Plan of(
            Element element,
            Map<String, String> style,
            Look look,
            float width,
            HtmlContext ctx) {
        // With `loose` false, a short flex whose items are both framed and CSS-placed skips the
        // one-row route and is tried for columns.
        return of(element, style, look, width, ctx, false);
    }

    /**
     * Decides whether {@code element}'s display:flex/grid children sit SIDE BY SIDE, or it stacks
     * ({@code null}). An element that is neither flex nor grid is tried as a run of inline-block
     * boxes.
     *
     * <p>A row-direction flex of short items becomes a one-row plan unless its items are both
     * framed and placed by CSS; {@code loose} keeps it on that route regardless.
     */
    static Plan of(
            Element element,
            Map<String, String> style,
            Look look,
            float width,
            HtmlContext ctx,
            boolean loose) {
        // A missing display reads as an empty string, which is neither flex nor grid, so such
        // elements go to the inline-block route.
        String display = style.getOrDefault("display", "").strip().toLowerCase(Locale.ROOT);
        boolean flex = display.equals("flex") || display.equals("inline-flex");
        boolean grid = display.equals("grid") || display.equals("inline-grid");
        if (!flex && !grid) {
            return inlineBlocks(element, look, width, ctx);
        }
        if (flex) {
            String direction =
                    style.getOrDefault("flex-direction", "row").strip().toLowerCase(Locale.ROOT);
            // Both `column` and `column-reverse` start with "column", so either direction stacks.
            if (direction.startsWith("column")) {
                return null;
            }
        }
        List<Element> items = new ArrayList<>();
        // `items` fails when real text sits among the children; such a container stacks rather
        // than detach that text from any box.
        if (!items(element, look, ctx, items, 0)) {
            return null;
        }
        // One item, or none, has nothing to sit beside, so the element stacks.
        if (items.size() < 2) {
            return null;
        }
        // The gap is computed once and carried into whichever plan is returned.
        float gap = gap(style, look);
        // A short one-direction flex is a row of controls (toggle buttons, menu links); express it
        // as a one-row plan so each item is a cell. Items that are both framed and placed by CSS
        // go on to the column routes instead.
        if (flex
                && allShort(items)
                && (loose || !framed(items, look, ctx) || !placed(items, look, ctx))) {
            // Each item becomes a cell of a single row, with no widths. Three short menu links
            // give Plan(items, true, 3, null, gap), whose tab stops `stops` computes later.
            return new Plan(items, true, items.size(), null, gap);
        }
        // A flex starts with one column per item. A grid takes its count from the template, so
        // "200px 1fr 1fr" gives 3.
        int columns =
                grid ? gridColumns(style.get("grid-template-columns"), look, width) : items.size();
        // A missing template also counts as one column here, so such a grid is left to
        // `grid-template-areas` to decide.
        if (grid && columns < 2) {
            // A grid with fewer than two column tracks may still lay out named areas.
            return areas(items, style.get("grid-template-areas"), look, width, ctx, gap);
        }
        if (columns >= 2) {
            // A grid whose items span EVERY column is a STACK of full-width boxes, not a
            // side-by-side row. A flex never spans, so this is grid-only.
            if (grid && spanAll(items, columns, look, ctx)) {
                return null;
            }
            // A grid reads flex-wrap too, but for a grid it only affects the cap below, and that
            // cap is `MAX_COLUMNS` either way.
            boolean wraps =
                    style.getOrDefault("flex-wrap", "nowrap")
                            .strip()
                            .toLowerCase(Locale.ROOT)
                            .startsWith("wrap");
            // A nowrap flex may keep up to 16 columns, and anything else keeps at most
            // `MAX_COLUMNS`. Twenty nowrap flex items give 16 columns, while the same items with
            // flex-wrap give 8.
            columns = Math.min(Math.min(columns, items.size()), flex && !wraps ? 16 : MAX_COLUMNS);
            if (flex) {
                // A wrapping flex takes its count from how many declared item widths fit on one
                // row; a nowrap flex keeps at least two columns.
                int wrap = wrapColumns(items, look, width, ctx, columns, wraps ? 3 : columns);
                // A nowrap flex never drops below 2 here. With 6 wrapping items each 200 wide in a
                // 500 width, wrapColumns returns 2 (400 fits, 600 does not).
                columns = wraps ? wrap : Math.max(Math.min(2, columns), wrap);
            }
            // Columns narrower than 36 pt are skipped; the count narrows until no cell is
            // cramped.
            List<Words> words = items.stream().map(Layout::words).toList();
            // When the count reaches 1 the loop ends and the element stacks.
            for (; columns >= 2; columns--) {
                // In a width of 200, counts 8 down to 6 are skipped (25 to 33.3 per column) and 5
                // (40 per column) is the first one tried.
                if (width / columns < 36f) {
                    continue;
                }
                // A grid passes its style so its template tracks give the widths; a flex passes
                // null so each item's basis and text length give them.
                float[] widths = widths(items, columns, look, width, ctx, grid ? style : null);
                if (widths == null) {
                    // An item demanding >= 80% of the width leaves no room for items beside it.
                    return null;
                }
                // The first count whose cells all hold their text wins.
                if (!cramped(words, widths, look)) {
                    return new Plan(items, false, columns, widths, gap);
                }
                if (grid) {
                    // A grid's track count is fixed by its CSS, so fewer columns are not tried.
                    return null;
                }
                // A flex row tries fewer columns.
            }
            return null;
        }
        return null;
    }

    /**
     * Every item spanning at least {@code columns}: the shape of a full-width stack, not a
     * side-by-side row.
     */
    private static boolean spanAll(List<Element> items, int columns, Look look, HtmlContext ctx) {
        for (var element : items) {
            var style = ctx.declared(element, look);
            var span = style.get("grid-column");
            if (span == null && style.get("grid-column-start") != null) {
                // For grid-column-start "1" with no end, this builds "1/auto". The "auto" line
                // does not parse, so the span is 1.
                span = style.get("grid-column-start") + "/" + style.getOrDefault("grid-column-end", "auto");
            }
            // A single item with no column placement, or with a span narrower than the grid, means
            // the items do not form a full-width stack.
            if (span == null || columnSpan(span, columns) < columns) return false;
        }
        return true;
    }

    /**
     * The number of columns a {@code grid-column} value covers: {@code 'span N'}, an explicit
     * {@code start / end} pair (or {@code start / span N}), or 1 when there is nothing to take; a
     * negative grid line counts from the END of {@code columns}.
     */
    static int columnSpan(String value, int columns) {
        // The value is split around a slash, with any spaces next to it dropped: "1 / -1" becomes
        // ["1", "-1"].
        String[] parts = value.strip().toLowerCase(Locale.ROOT).split("\\s*/\\s*");
        // A single token counts only as "span N"; a lone line number such as "2" covers one
        // column.
        if (parts.length == 1) return spanOf(parts[0]);
        if (parts.length != 2) return 1;
        // "1 / span 2" takes its span from the second part, which gives 2.
        if (parts[1].startsWith("span")) return spanOf(parts[1]);
        Integer s = line(parts[0], columns);
        Integer e = line(parts[1], columns);
        return s == null || e == null ? 1 : Math.abs(e - s);
    }

    private static int spanOf(String token) {
        if (!token.startsWith("span")) return 1;
        try {
            // The text after "span" is parsed. A bare "span" fails to parse and gives 1, and "span
            // 0" is raised to 1.
            return Math.max(1, Integer.parseInt(token.substring(4).strip()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * A grid LINE on a grid of {@code columns} tracks: positive as written, negative counted from
     * the end edge (-1 is the line after the last track). Zero is not a grid line.
     */
    private static Integer line(String v, int columns) {
        try {
            int n = Integer.parseInt(v.strip());
            return n < 0 ? Integer.valueOf(columns + n + 2) : n == 0 ? null : Integer.valueOf(n);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The items of a flex/grid as ELEMENTS, in order. Whitespace-only text between them is skipped,
     * but real TEXT anywhere in the container makes the layout terminal.
     */
    private static boolean items(
            Element element, Look look, HtmlContext ctx, List<Element> items, int depth) {
        // Child nodes are walked rather than child elements so that text between elements is seen.
        // Nodes that are neither text nor element, such as comments, are ignored.
        for (Node child : element.childNodes()) {
            if (child instanceof TextNode text) {
                if (text.isBlank()) {
                    continue;
                }
                // A stray sentence would be detached from any box
                return false;
            }
            // Hidden, skipped or out-of-flow elements are dropped here, so they never take a cell.
            if (child instanceof Element element2 && visible(element2, look, ctx)) {
                // `display: contents` erases the box: the element's CHILDREN become the flex/grid
                // items, and the element itself occupies no cell.
                String disp =
                        ctx.declared(element2, look)
                                .getOrDefault("display", "")
                                .strip()
                                .toLowerCase(Locale.ROOT);
                // Nested display:contents elements are flattened up to 8 levels deep. At that
                // depth the element is added as an ordinary item.
                if (disp.equals("contents") && depth < 8) {
                    // A text failure inside a flattened child fails the whole container.
                    if (!items(element2, look, ctx, items, depth + 1)) {
                        return false;
                    }
                    continue;
                }
                items.add(element2);
            }
        }
        return true;
    }

    /**
     * Word statistics, from a cap-bounded sample: the longest UNBROKEN run and the character count.
     */
    private record Words(int longest, int length) {}

    private static Words words(Element item) {
        // At most 2000 characters are sampled, which bounds the work on very large items.
        String text = text(item, 2000);
        int longest = 0;
        int run = 0;
        for (int i = 0; i < text.length(); i++) {
            // Whitespace resets the run, so "hello world" gives a longest run of 5 and a length of
            // 11.
            run = Character.isWhitespace(text.charAt(i)) ? 0 : run + 1;
            longest = Math.max(longest, run);
        }
        return new Words(longest, text.length());
    }

    /** True when ANY cell's text is too squeezed for its width (see {@link #cramped(Words, float, Look)}). */
    private static boolean cramped(List<Words> items, float[] widths, Look look) {
        for (int i = 0; i < items.size(); i++) {
            // Items past the first row reuse the column width at their position, through the index
            // modulo the column count.
            if (cramped(items.get(i), widths[i % widths.length], look)) return true;
        }
        return false;
    }

    /**
     * Too small to wrap: the cell is under half the em width of its own longest word (counting at
     * most 14 characters), or it is under 90 pt while holding more than 30 characters.
     */
    private static boolean cramped(Words words, float width, Look look) {
        // With look.size 12 and a 20-character word, the word limit is 14 characters, so the
        // threshold is 14 × 12 × 0.5 = 84 and an 80-wide cell is cramped. An 85-wide cell holding
        // 40 characters is cramped by the second rule.
        return width < Math.min(words.longest(), 14) * look.size * 0.5f
                || width < 90f && words.length() > 30;
    }

    /**
     * A named-area grid's plan: {@code areas} per the template, or {@code null} when the areas are
     * unusable (ragged rows, more than {@code MAX_COLUMNS} columns, no owned area) or an item
     * would be cramped in the width its area spans.
     */
    private static Plan areas(
            List<Element> items, String value, Look look, float width, HtmlContext ctx, float gap) {
        List<String[]> template = new ArrayList<>();
        if (value != null) {
            // Each double-quoted string in the value is one template row, and a row over 500
            // characters does not match.
            Matcher row = AREA_ROW.matcher(value);
            // At most 25 rows are read, just enough for the size check below to reject templates
            // over 24 rows.
            while (row.find() && template.size() <= 24) {
                // A row such as "head head" splits on whitespace into one name per column.
                template.add(row.group(1).strip().split("\\s+"));
            }
        }
        // The first row fixes the column count, and every other row must match it.
        int columns = template.isEmpty() ? 0 : template.get(0).length;
        if (columns < 2
                || columns > MAX_COLUMNS
                || template.size() > 24
                || template.stream().anyMatch(r -> r.length != columns)) {
            return null;
        }
        // Names that no item can fill are missing from this map, and their cells come out empty.
        Map<String, Integer> owner = owners(items, template, look, ctx);
        if (owner.isEmpty()) {
            return null;
        }
        List<List<int[]>> rows = new ArrayList<>();
        Set<String> started = new HashSet<>();
        for (int r = 0; r < template.size(); r++) {
            String[] row = template.get(r);
            List<int[]> cells = new ArrayList<>();
            int span;
            // The step `c += span` jumps over the run of equal names that the inner loop just
            // merged.
            for (int c = 0; c < columns; c += span) {
                span = 1;
                while (c + span < columns && row[c + span].equals(row[c])) span++;
                Integer item = owner.get(row[c]);
                if (item == null) {
                    // Each cell is {item index or -1, span, flag}. Here -1 with flag 0 marks an
                    // empty cell: an unowned name, including "." placeholders.
                    cells.add(new int[] {-1, span, 0});
                } else if (!started.add(row[c])) {
                    // The area already began on an earlier row; this cell is covered by it.
                    cells.add(new int[] {-1, span, 2});
                } else {
                    // The item must fit in its share of the width. In 400 points with one column
                    // of 2 spanned, it gets 200.
                    if (cramped(words(items.get(item)), width * span / columns, look)) {
                        return null;
                    }
                    // Flag 1 marks an area whose name continues on the next row.
                    boolean continues = r + 1 < template.size()
                            && Arrays.asList(template.get(r + 1)).contains(row[c]);
                    cells.add(new int[] {item, span, continues ? 1 : 0});
                }
            }
            rows.add(cells);
        }
        // Items that own no area follow in extra rows, padded to the column count.
        List<int[]> row = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Only items that own no area are collected here, in source order.
            if (!owner.containsValue(i)) row.add(new int[] {i, 1, 0});
            // A row is flushed when it is full, or at the last item if anything is pending. With 5
            // items, 3 owners and 2 columns, one extra row holds the 2 leftover items.
            if (row.size() == columns || i == items.size() - 1 && !row.isEmpty()) {
                while (row.size() < columns) row.add(new int[] {-1, 1, 0});
                rows.add(row);
                row = new ArrayList<>();
            }
        }
        float[] widths = new float[columns];
        // Area grids share the width equally, so 500 points over 2 columns gives 250 each.
        Arrays.fill(widths, width / columns);
        return new Plan(items, false, columns, widths, gap, rows);
    }

    /**
     * Which item sits on each named area: items declaring a {@code grid-area} take theirs first;
     * each remaining name goes to the next unplaced item in source order.
     */
    private static Map<String, Integer> owners(
            List<Element> items, List<String[]> template, Look look, HtmlContext ctx) {
        // Insertion order keeps names in the order they first appear, and the set collapses
        // repeats across rows and spans.
        Set<String> names = new LinkedHashSet<>();
        for (var row : template) {
            for (var name : row) {
                // Dot runs such as "." or "..." mark unnamed cells and are never owned.
                if (!name.matches("[.]+")) names.add(name);
            }
        }
        Map<String, Integer> owner = new HashMap<>();
        boolean[] taken = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Only the part of `grid-area` before the first slash is used as a name, so "main / 1
            // / 2" gives "main".
            String area =
                    ctx.declared(items.get(i), look).getOrDefault("grid-area", "").split("/")[0];
            // When two items declare the same area, the first one in source order takes it and the
            // other waits for auto-placement.
            if (names.contains(area = area.strip()) && !owner.containsKey(area)) {
                owner.put(area, i);
                taken[i] = true;
            }
        }
        int next = 0;
        // The remaining names go, in template order, to the next items that have no area. With
        // items A (grid-area: main), B and C and names head, main, side, the result is head=B,
        // main=A, side=C.
        for (String name : names) {
            while (next < items.size() && taken[next]) next++;
            if (!owner.containsKey(name) && next < items.size()) {
                owner.put(name, next);
                taken[next] = true;
            }
        }
        return owner;
    }

    /** Text of a subtree, in document order, stopping early once {@code cap} chars are in. */
    static String text(Element root, int cap) {
        var out = new StringBuilder();
        var stack = new ArrayDeque<Node>();
        // This is a depth-first walk: children are pushed in reverse so they pop in document
        // order.
        stack.push(root);
        // The cap is checked before each pop, so the last text appended can overshoot it.
        while (!stack.isEmpty() && out.length() < cap) {
            Node node = stack.pop();
            if (node instanceof TextNode text) {
                out.append(text.text());
            } else {
                for (int i = node.childNodeSize() - 1; i >= 0; i--) {
                    stack.push(node.childNode(i));
                }
            }
        }
        // Any overshoot is trimmed so the result never exceeds `cap` characters.
        return out.length() > cap ? out.substring(0, cap) : out.toString();
    }

    /** A column-item candidate that renders: not hidden, not skipped, actually displayed. */
    private static boolean visible(Element e, Look look, HtmlContext ctx) {
        // The `hidden` attribute, or a tag listed in Flow.SKIPPED, excludes the element before its
        // style is read.
        if (e.hasAttr("hidden") || Flow.SKIPPED.contains(e.normalName())) return false;
        var style = ctx.declared(e, look);
        if ("none".equalsIgnoreCase(style.getOrDefault("display", "").strip())) return false;
        // An absolutely/fixed-positioned item is out of the row by CSS.
        String position =
                style.getOrDefault("position", "").strip().toLowerCase(Locale.ROOT);
        // Absolutely or fixed-positioned children leave the row, so they never count toward the
        // two items a plan needs.
        if (position.equals("absolute") || position.equals("fixed")) return false;
        // The last word goes to Hidden.visually, given the style and look.size.
        return !Hidden.visually(style, look.size); // a hidden-by-CSS item is not a column
    }

    /** True when any item carries a frame: a border, a background fill or a shadow. */
    static boolean framed(List<Element> items, Look look, HtmlContext ctx) {
        for (var item : items) {
            // One framed item is enough to count the whole set as framed.
            if (framed(ctx.declared(item, look))) return true;
        }
        return false;
    }

    /** True when a style paints a frame around its element (a border on most sides, a fill, or a shadow). */
    static boolean framed(Map<String, String> style) {
        int edges = 0;
        for (String side : new String[] {"top", "bottom", "left", "right"}) {
            // Each side whose border width is positive adds one edge, so a lone bottom rule counts
            // 1 and does not frame the element.
            if (BoxCss.border(style, side) > 0f) edges++;
        }
        Integer fill = Css.color(style.get("background-color"));
        String shadow = style.getOrDefault("box-shadow", "none").strip().toLowerCase(Locale.ROOT);
        // A fill must be an ACTUAL fill: an unresolved (-1) or white background paints nothing
        return edges >= 3
                || fill != null && fill >= 0 && fill != 0xFFFFFF
                || !shadow.isEmpty() && !shadow.equals("none") && !shadow.startsWith("inset");
    }

    /**
     * True when some item declares a WIDTH (or flex-basis) or a non-zero growth: CSS that says
     * where the item lands that glyph counts cannot see.
     */
    private static boolean placed(List<Element> items, Look look, HtmlContext ctx) {
        for (var item : items) {
            var style = ctx.declared(item, look);
            if (grows(style)) return true;
            // The 1000 reference width only lets percentage values resolve; what matters is
            // whether any size is declared at all.
            if (size(style.getOrDefault("flex-basis", style.get("width")), look, 1000f) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every item is a SHORT piece of text: the shape of a row of buttons or links, not of
     * content that should wrap. Short is judged by character COUNT, not display width.
     */
    private static boolean allShort(List<Element> items) {
        for (var item : items) {
            // Asking for one character past the limit tells "too long" apart without reading the
            // rest of the subtree.
            if (text(item, SHORT_ITEM + 1).length() > SHORT_ITEM) return false;
            // A short STRING is not a small ITEM: a block child can render any height
            if (!item.select(BLOCKS).isEmpty()) {
                return false;
            }
            // A control draws a box regardless of its text
            if (Controls.holdsBox(item)) return false;
        }
        return true;
    }

    /**
     * The horizontal gap of a flex/grid row, in points, or zero when it does not say: from
     * {@code column-gap}, else the LAST token of {@code gap}, which is the column value when there
     * are two. Clamped to 0...72.
     */
    static float gap(Map<String, String> style, Look look) {
        // column-gap wins over gap. For "10px 20px" the last token, 20px, is the column gap.
        String value = style.getOrDefault("column-gap", style.get("gap"));
        if (value == null) return 0f;
        List<String> parts = Css.tokens(value);
        if (parts.isEmpty()) return 0f;
        Float gap = Css.length(parts.get(parts.size() - 1), look.size, 0f);
        // The value is clamped into 0...72, so a 100-point gap becomes 72 and a negative one
        // becomes 0.
        return gap == null ? 0f : Math.max(0f, Math.min(72f, gap));
    }

    /**
     * How many flex items fit on one row, from the basis (or width, else min-width) each declares,
     * at most {@code columns}. When an item declares none, the count so far is used, or
     * {@code fallback} if it is the first.
     */
    private static int wrapColumns(
            List<Element> items, Look look, float width, HtmlContext ctx, int columns, int fallback) {
        float row = 0f;
        int count = 0;
        for (var item : items) {
            var style = ctx.declared(item, look);
            // Declared sizes are capped at the row width, so one oversized basis can never exceed
            // a full row on its own.
            Float basis = size(style.getOrDefault("flex-basis", style.get("width")), look, width);
            if (basis == null || basis <= 0f) basis = size(style.get("min-width"), look, width);
            // An item without a usable size ends the count. If it is the first item, the fallback
            // decides; otherwise the items counted so far do.
            if (basis == null || basis <= 0f) return count == 0 ? Math.min(columns, fallback) : Math.max(1, Math.min(columns, count));
            // A 0.1% tolerance absorbs rounding. In width 500 with bases of 200, two items fit at
            // 400, and the third would reach 600 and breaks the loop.
            if (count > 0 && row + basis > width * 1.001f) break;
            // No more than `columns` items are counted.
            if (count >= columns) break;
            row += basis;
            count++;
        }
        return Math.max(1, Math.min(columns, count));
    }

    /**
     * Columns a {@code grid-template-columns} value declares: top-level TRACKS, with
     * {@code repeat(N, tracks)} counted as N times its tracks and auto-fill/auto-fit derived from
     * the width. {@code null}, {@code none}, empty or {@code subgrid} is one column (a plain
     * stack). The count is capped at {@code MAX_COLUMNS}.
     */
    static int gridColumns(String value, Look look, float width) {
        if (value == null) return 1;
        String lower = value.strip().toLowerCase(Locale.ROOT);
        if (lower.isEmpty() || lower.equals("none") || lower.startsWith("subgrid")) return 1;
        int columns = 0;
        for (String track : tracks(lower)) {
            // "repeat(" is 7 characters, and the length check requires something inside the
            // parentheses.
            if (track.startsWith("repeat(") && track.endsWith(")") && track.length() > 8) {
                List<String> inner = Css.splitTopLevel(track.substring(7, track.length() - 1), ',');
                // A repeat without both a count and a track list, such as "repeat(3)", adds
                // nothing.
                if (inner.size() < 2) continue;
                String count = inner.get(0).strip();
                // Each repetition adds every track inside it, so "repeat(2, 1fr 2fr)" adds 4
                // columns.
                int perRepeat = Math.max(1, tracks(inner.get(1).strip()).size());
                // An explicit count of up to three digits is multiplied directly; anything else is
                // taken as auto-fill or auto-fit.
                if (count.matches("[0-9]{1,3}")) {
                    columns += Integer.parseInt(count) * perRepeat;
                } else {
                    // auto-fill/auto-fit: the count comes from the track minimum and the width
                    columns += autoRepeat(inner.get(1).strip(), look, width);
                }
                continue;
            }
            // A `[name]` token is a line name, not a track
            if (!track.startsWith("[")) columns++;
        }
        // Counts above the cap are cut to `MAX_COLUMNS`, so "repeat(12, 1fr)" gives 8.
        return Math.min(columns, MAX_COLUMNS);
    }

    /** A quoted row in {@code grid-template-areas}. */
    private static final Pattern AREA_ROW = Pattern.compile("\"([^\"]{0,500})\"");

    /** auto-fill/auto-fit column count: floor(width / track minimum), at least 1. */
    private static int autoRepeat(String track, Look look, float width) {
        // minmax(MIN, MAX): the count derives from the MINIMUM
        String min = track;
        // "minmax(" is also 7 characters, so the same substring strips the wrapper before taking
        // the first argument.
        if (track.startsWith("minmax(") && track.endsWith(")") && track.length() > 8) {
            min = Css.splitTopLevel(track.substring(7, track.length() - 1), ',').get(0).strip();
        }
        Float size = Css.length(min, look.size, width);
        // Floor division means partial tracks are dropped. A minimum that resolves to 150 in a 600
        // width gives 4, and an unresolvable minimum gives 1.
        return size == null || size <= 0f ? 1 : Math.max(1, (int) Math.floor(width / size));
    }

    /** The top-level tokens of a grid track list. */
    private static List<String> tracks(String template) {
        return Css.tokens(template);
    }

    /**
     * The width of each of {@code columns} columns. For a grid with a template of exactly that many
     * tracks: declared lengths, with {@code fr} tracks sharing the rest by weight. Otherwise an
     * item's declared {@code flex-basis} or {@code width}, else a weight of 3 for a growing item or
     * its text length clamped into [0.5, 3]. A basis of 80% of the width or more returns
     * {@code null} (stack). The result is rescaled to fill {@code width}, each column at least 24 pt.
     */
    private static float[] widths(
            List<Element> items,
            int columns,
            Look look,
            float width,
            HtmlContext ctx,
            Map<String, String> grid) {
        // These arrays run in parallel: a column has either a fixed size in `declared` or a share
        // weight in `weights`, and zero in both means an equal share.
        float[] declared = new float[columns];
        float[] weights = new float[columns];
        if (grid != null && grid.get("grid-template-columns") != null) {
            List<String> template =
                    tracks(grid.get("grid-template-columns").strip().toLowerCase(Locale.ROOT));
            // The template is used only when its token count equals `columns`. Otherwise both
            // arrays stay zero and every column gets an equal share.
            if (template.size() == columns) {
                for (int i = 0; i < columns; i++) {
                    String track = template.get(i);
                    if (track.endsWith("fr")) {
                        // "2fr" yields the weight 2. A weight that does not parse counts as 1.
                        weights[i] = number(track.substring(0, track.length() - 2));
                    } else {
                        Float size = Css.length(track, look.size, width);
                        declared[i] = size == null ? 0f : size; // auto/minmax: free
                    }
                }
            }
        } else {
            // Only the first `columns` items set the widths; the items on later rows follow them.
            for (int i = 0; i < columns && i < items.size(); i++) {
                var style = ctx.declared(items.get(i), look);
                Float basis =
                        size(style.getOrDefault("flex-basis", style.get("width")), look, width);
                // In a width of 500, a basis of 400 or more makes the element stack.
                if (basis != null && basis >= width * 0.8f) return null;
                if (basis != null && basis > 0f) {
                    declared[i] = basis;
                } else {
                    // A growing item weighs 3; otherwise the weight follows text length
                    weights[i] =
                            grows(style) ? 3f : Math.max(0.5f, Math.min(3f, text(items.get(i), 200).length() / 60f));
                }
            }
        }
        float declaredTotal = 0f, weightSum = 0f;
        for (int i = 0; i < columns; i++) {
            declaredTotal += declared[i];
            // A weighted column adds its weight, a fixed column adds nothing, and a column with
            // neither adds 1.
            weightSum += weights[i] > 0 ? weights[i] : declared[i] > 0 ? 0 : 1;
        }
        float free = Math.max(0f, width - declaredTotal);
        for (int i = 0; i < columns; i++) {
            if (declared[i] <= 0f) {
                // With width 600, declared [200, 0, 0] and weights [0, 1, 2], the free space is
                // 400 and the columns become 200, 133.3 and 266.7.
                declared[i] = free * (weights[i] > 0 ? weights[i] : 1f) / Math.max(0.01f, weightSum);
            }
        }
        // Rescale so the row fills the block even when the declared basis overshoots it
        float sum = 0f;
        for (float w : declared) sum += w;
        for (int i = 0; i < columns; i++) {
            // Declared sizes of [400, 400] in width 600 sum to 800 and scale to 300 each. The
            // 24-point floor can push the total slightly past the width.
            declared[i] = Math.max(24f, declared[i] * width / Math.max(1f, sum));
        }
        return declared;
    }

    /**
     * Tab stops for a plan's single row, or {@code null} when no item grows or is sized and
     * {@code justify-content} does not spread them, or when the items overflow {@code width}.
     * Growing items absorb the leftover space first; otherwise {@code justify-content} places it.
     * A {@code null} entry stands for an item that needs no stop.
     */
    static List<Paragraph.TabStop> stops(
            Plan plan, Map<String, String> parent, Look look, float width, HtmlContext ctx) {
        List<Element> items = plan.items();
        int n = items.size();
        float[] intrinsic = new float[n];
        float[] grow = new float[n];
        // Whether an item's extent is declared (flex-basis or width) rather than measured
        boolean[] sized = new boolean[n];
        // Each item's own text alignment is kept so sized or growing items can be anchored by it
        // later.
        Paragraph.Align[] content = new Paragraph.Align[n];
        String justify =
                parent.getOrDefault("justify-content", "normal")
                        .strip()
                        .toLowerCase(Locale.ROOT);
        // Any justify-content outside the start-like set marks the row as spread out.
        boolean spaced =
                !Set.of("normal", "flex-start", "start", "left", "stretch").contains(justify);
        // The gaps between items are reserved before any item extent is added.
        float held = plan.gap() * (n - 1);
        for (int i = 0; i < n; i++) {
            var style = ctx.declared(items.get(i), look);
            // An item's text is measured in its own look, not the parent's
            Look itemLook = look.child(style, width, false);
            String[] parts = flex(style);
            // The grow factor comes from the string `flex` returns. "auto" there yields 1, and an
            // unparsable value also counts as 1.
            grow[i] = number(parts[0]);
            // flex-basis first, then width; an item neither sizes takes its content extent
            Float basis = size(parts[1], look, width);
            if (basis == null) basis = size(style.get("width"), look, width);
            // The estimate is half a look.size per character of the widest line, plus margins and
            // paddings. Ten characters at size 12 give 60 plus those sides.
            float natural =
                    widestLine(items.get(i), itemLook, ctx) * itemLook.size * 0.5f
                            + side(style, itemLook, "left")
                            + side(style, itemLook, "right");
            // A declared basis holds at least half the measured extent, unless the basis is "0"
            sized[i] = basis != null;
            // A basis of 100 with a natural extent of 300 holds 150. A basis written as "0", as
            // from `flex: 1`, holds only the basis itself.
            float floor = basis == null ? natural : Math.max(basis, parts[1].equals("0") ? 0f : natural * 0.5f);
            intrinsic[i] = floor;
            content[i] = itemLook.align;
            // A growing or sized item makes the row spread even when justify-content is
            // start-like.
            spaced |= grow[i] > 0f || basis != null;
            held += intrinsic[i];
        }
        float slack = width - held;
        // Without spreading, or when items overflow, the caller gets null instead of tab stops.
        if (!spaced || slack < 0f) return null;
        float totalGrow = 0f;
        for (float g : grow) totalGrow += g;
        // justify-content moves the free space only when no item grows into it
        float origin = 0f;
        float gap = plan.gap();
        if (totalGrow > 0f) {
            // Leftover space is split by grow ratio: a slack of 300 with grows 1 and 2 adds 100
            // and 200.
            for (int i = 0; i < n; i++) intrinsic[i] += slack * grow[i] / totalGrow;
        } else {
            switch (justify) {
                case "flex-end", "end" -> origin = slack;
                case "right" -> origin = slack;
                case "center" -> origin = slack / 2f;
                // With a slack of 90 and 3 items, space-between adds 45 to each gap. Space-around
                // starts at 15 and adds 30 per gap, and space-evenly starts at 22.5 and adds 22.5
                // per gap.
                case "space-between" -> gap += slack / (n - 1);
                case "space-around" -> {
                    origin = slack / n / 2f;
                    gap += slack / n;
                }
                // N items spaced evenly need N + 1 insets
                case "space-evenly" -> {
                    origin = slack / (n + 1);
                    gap += slack / (n + 1);
                }
                default -> {}
            }
        }
        List<Paragraph.TabStop> out = new ArrayList<>();
        // Layout starts at the justify offset and walks right, one item and one gap at a time.
        float x = origin;
        for (int i = 0; i < n; i++) {
            float right = x + intrinsic[i];
            Paragraph.TabStop.Kind kind;
            if (!sized[i] && !(grow[i] > 0f)) {
                // A content-sized item: the last one at the edge and end-justified rows anchor
                // right, a first item at the start anchors left, the rest centre
                if (i == n - 1 && width - right < 1f || justify.equals("flex-end") || justify.equals("end")) {
                    kind = Paragraph.TabStop.Kind.RIGHT;
                } else if (i <= 0 && !(x >= 1f)) {
                    kind = Paragraph.TabStop.Kind.LEFT;
                } else {
                    kind = Paragraph.TabStop.Kind.CENTER;
                }
            } else {
                // A sized or growing item follows its own text alignment
                kind =
                        switch (content[i]) {
                            case RIGHT -> Paragraph.TabStop.Kind.RIGHT;
                            case CENTER -> Paragraph.TabStop.Kind.CENTER;
                            default -> Paragraph.TabStop.Kind.LEFT;
                        };
            }
            // A right stop sits at the item's right edge, a centre stop at its midpoint, and a
            // left stop at its start.
            float anchor =
                    kind == Paragraph.TabStop.Kind.RIGHT
                            ? right
                            : kind == Paragraph.TabStop.Kind.CENTER
                                    ? x + intrinsic[i] / 2f
                                    : x;
            out.add(
                    // A LEFT stop at the very start needs no tab
                    kind == Paragraph.TabStop.Kind.LEFT && anchor < 1f
                            ? null
                            : new Paragraph.TabStop(anchor, kind, '\0'));
            // The next item starts after this one's extent plus the gap, which may already be
            // widened by justify-content.
            x = right + gap;
        }
        return out;
    }

    /**
     * An item's flex grow and basis, as written: from the {@code flex} shorthand when it has one,
     * else from {@code flex-grow} and {@code flex-basis}.
     */
    private static String[] flex(Map<String, String> style) {
        // These longhand values apply only when no flex shorthand is given.
        String grow = style.getOrDefault("flex-grow", "0").strip();
        String basis = style.getOrDefault("flex-basis", "auto").strip();
        String shorthand = style.getOrDefault("flex", "").strip().toLowerCase(Locale.ROOT);
        if (shorthand.equals("auto")) {
            // "auto" maps to grow 1 with an auto basis.
            return new String[] {"1", "auto"};
        }
        if (shorthand.equals("none") || shorthand.equals("initial")) {
            return new String[] {"0", "auto"};
        }
        List<String> parts = Css.tokens(shorthand);
        if (!parts.isEmpty()) {
            // `flex: 2` grows with a zero basis; `flex: 10em` grows by 1 from that basis
            boolean numeric = parts.get(0).matches("[0-9.]+");
            grow = numeric ? parts.get(0) : "1";
            basis = numeric ? "0" : parts.get(0);
            // A non-numeric last token overrides the basis. "1 1 200px" gives {"1", "200px"},
            // while "1 1" keeps basis "0".
            if (parts.size() > 1 && !parts.get(parts.size() - 1).matches("[0-9.]+")) {
                basis = parts.get(parts.size() - 1);
            }
        }
        return new String[] {grow, basis};
    }

    /**
     * True when {@code element} starts a new line among its siblings: inside a flex only when it
     * runs in a column, inside a grid never, elsewhere when its display is a block-level one.
     */
    static boolean stacks(
            Element element, String tag, Map<String, String> style, Look look, HtmlContext ctx) {
        Element parent = element.parent();
        if (parent != null) {
            var parentStyle = ctx.declared(parent, look);
            String parentDisplay =
                    parentStyle.getOrDefault("display", "").strip().toLowerCase(Locale.ROOT);
            // endsWith matches inline-flex and inline-grid as well.
            if (parentDisplay.endsWith("flex") || parentDisplay.endsWith("grid")) {
                // A row flex puts its children side by side, so they never stack. Only a column
                // flex stacks.
                return parentDisplay.endsWith("flex")
                        && parentStyle
                                .getOrDefault("flex-direction", "row")
                                .strip()
                                .toLowerCase(Locale.ROOT)
                                .startsWith("column");
            }
        }
        // Without a declared display, a tag listed in Flow.BLOCKS counts as block and anything
        // else as inline.
        String display =
                style.getOrDefault("display", Flow.BLOCKS.contains(tag) ? "block" : "inline")
                        .strip()
                        .toLowerCase(Locale.ROOT);
        // "list-item" or "table" stacks; "inline-block", "contents" and "none" do not.
        return !display.startsWith("inline") && !display.equals("contents") && !display.equals("none");
    }

    /**
     * The longest text line of a subtree, in characters: a {@code br} or a stacking child ends the
     * current line. At most 2000 nodes are visited.
     */
    private static int widestLine(Element item, Look look, HtmlContext ctx) {
        int widest = 0;
        int run = 0;
        var stack = new ArrayDeque<Node>();
        // The item's children are pushed in reverse so they pop in document order.
        for (int i = item.childNodeSize() - 1; i >= 0; i--) stack.push(item.childNode(i));
        // After 2000 nodes the walk stops and returns the widest line counted so far.
        for (int work = 0; !stack.isEmpty() && work++ < 2000; ) {
            Node node = stack.pop();
            if (node instanceof TextNode text) {
                // Each non-blank run counts one extra character for the space beside it
                run += text.text().strip().length() + (text.text().isBlank() ? 0 : 1);
            } else if (node instanceof Element e) {
                String tag = e.normalName();
                // A br or a stacking child closes the current line before its own children are
                // counted.
                if (tag.equals("br") || stacks(e, tag, ctx.declared(e, look), look, ctx)) {
                    widest = Math.max(widest, run);
                    run = 0;
                }
                for (int i = e.childNodeSize() - 1; i >= 0; i--) stack.push(e.childNode(i));
            }
        }
        return Math.max(widest, run);
    }

    /**
     * Items laid out as {@code display:inline-block} BOXES side by side, or {@code null}: a sequence
     * of tiles, buttons, or chips every one of which the CSS itself puts ON the same line, each with
     * a width it can state. Each item becomes a cell of a table with as many columns as fit on one
     * line.
     */
    static Plan inlineBlocks(Element row, Look look, float width, HtmlContext ctx) {
        Elements children = row.children();
        // More than 64 children, or fewer than 2, rules out this route.
        if (children.size() < 2 || children.size() > MAX_COLUMNS * 8) return null;
        // Checking only the first child rejects most ordinary containers before the fuller walk
        // below.
        if (!"inline-block".equals(display(children.first(), look, ctx))) return null;
        // Any real text between the boxes stops the route
        var items = new ArrayList<Element>();
        if (!items(row, look, ctx, items, 0) || items.size() < 2) return null;
        float[] w = new float[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            // Every visible item must itself be inline-block, or the route fails.
            if (!"inline-block".equals(display(item, look, ctx))) return null;
            Float one = boxWidth(item, look, ctx, width, 0);
            // An item whose width cannot be worked out, or is wider than the line, makes the whole
            // run stack.
            if (one == null || one <= 0f || one > width) return null;
            w[i] = one;
        }
        int columns = 0;
        // Leading widths are added until the next one would pass the width. In 500 with four
        // 150-wide boxes, three fit (450), and a fourth would make 600.
        for (float used = 0f; columns < w.length && columns < MAX_COLUMNS && used + w[columns] <= width * 1.001f; used += w[columns], columns++);
        if (columns < 2) return null;
        float[] widths = new float[columns];
        // Each column takes the widest item landing in it across all rows. With 4 items and 3
        // columns, item 3 wraps into column 0.
        for (int i = 0; i < w.length; i++) widths[i % columns] = Math.max(widths[i % columns], w[i]);
        // The gap is 0 because each width already includes the item's margins.
        return new Plan(items, false, columns, widths, 0f);
    }

    /** An element's own display keyword, from its declared style. */
    private static String display(Element element, Look look, HtmlContext ctx) {
        return ctx.declared(element, look)
                .getOrDefault("display", "")
                .strip()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * A box's outer width: its declared width plus margins and paddings on both sides, or, for a
     * box without text of its own, the width of its single child, a table's first row, or a row's
     * cells in sequence. {@code null} when it cannot say.
     */
    private static Float boxWidth(
            Element element, Look look, HtmlContext ctx, float width, int depth) {
        Map<String, String> style = ctx.declared(element, look);
        // Margins and paddings on both sides are added to whichever width is found.
        float side = side(style, look, "left") + side(style, look, "right");
        Float own = size(style.get("width"), look, width);
        // A positive declared width wins outright.
        if (own != null && own > 0f) return own + side;
        // Only text-free boxes look into their children, and the search goes at most 4 levels
        // deep.
        if (element.ownText().isBlank() && depth < 4) {
            var kids = element.children();
            // A ROW of cells lines up SIDE BY SIDE, so it takes its cells' widths in sequence
            if (element.normalName().equals("tr")) {
                float sum = 0f;
                for (var cell : kids) {
                    // One cell of unknown width makes the whole row unknown.
                    var w = boxWidth(cell, look, ctx, width, depth + 1);
                    if (w == null) return null;
                    sum += w;
                }
                // A row with no cells has no width to give.
                return kids.isEmpty() ? null : sum + side;
            }
            if (element.normalName().equals("table") || element.normalName().equals("tbody")) {
                // Only the first row that is a direct child, or that sits in a direct tbody, sets
                // the table's width.
                var row = element.selectFirst("> tbody > tr, > tr");
                var w = row == null ? null : boxWidth(row, look, ctx, width, depth + 1);
                return w == null ? null : w + side;
            }
            if (kids.size() == 1) {
                var w = boxWidth(kids.first(), look, ctx, width, depth + 1);
                return w == null ? null : w + side;
            }
        }
        return null;
    }

    /** Margin plus padding on one side, in points, negatives ignored. */
    private static float side(Map<String, String> style, Look look, String side) {
        // Negative values are clamped to 0, so a negative margin never shrinks the box.
        return Math.max(0f, BoxCss.length(style.get("margin-" + side), look.size, 0f))
                + Math.max(0f, BoxCss.length(style.get("padding-" + side), look.size, 0f));
    }

    /** True when the element's style gives it a positive flex growth. */
    private static boolean grows(Map<String, String> style) {
        // The flex shorthand wins over flex-grow when both are present.
        String grow = style.getOrDefault("flex", style.getOrDefault("flex-grow", "")).strip();
        // "1", "auto" and "10em" count as growing; "0 1 auto", "none" and "initial" do not.
        return !grow.isEmpty()
                && !grow.startsWith("0")
                && !grow.equals("none")
                && !grow.equals("initial");
    }

    /** A flex or {@code fr} weight, clamped to 0...1e6; 1 when it does not parse. */
    private static float number(String value) {
        try {
            float parsed = Float.parseFloat(value.strip());
            // NaN becomes 1, and huge or infinite values are clamped to 1e6.
            return Float.isNaN(parsed) ? 1f : Math.max(0f, Math.min(1e6f, parsed));
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /**
     * A declared size in points, capped at {@code width}; {@code null} when absent, {@code auto},
     * {@code content}, or not a length.
     */
    private static Float size(String value, Look look, float width) {
        // These keywords have no length, so null lets the caller fall back to another measure.
        if (value == null || value.equalsIgnoreCase("auto") || value.equalsIgnoreCase("content")) {
            return null;
        }
        Float length = Css.length(value, look.size, width);
        // In a width of 400, a value that resolves to 600 is capped at 400.
        return length == null ? null : Math.min(length, width);
    }
}
