/*
 * Converts one HTML table element into a layout Table that the page flow can place. `table()`
 * drives the whole pipeline: it builds a grid of slots under rowspan and colspan, passes the
 * headers down, sizes the columns in `widths()`, fills gaps with empty cells, renders each content
 * cell through `contents()`, then applies the table borders and horizontal placement. All style
 * lookups, warnings, image loading and cell nesting go through the shared HtmlContext. The static
 * helpers `least()`, `offset()`, `border()` and `layoutOnly()` work on elements directly and need
 * no grid.
 */
package stirling.software.officeconvert.topdf.html;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;

import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Table;
import stirling.software.officeconvert.topdf.io.OfficeZip;

/**
 * Layout of HTML {@code <table>} elements: grid construction under {@code rowspan}/{@code colspan},
 * the column-width search (fixed, content-based, spanning cells, and the minimum-word floor),
 * contents of the individual cells, and the table's place in the page flow.
 *
 * <p>The {@code border} attribute draws the table frame only; cell edges carry their own borders.
 */
final class HtmlTables {

    /**
     * Cells that would start at or beyond this column are dropped with a warning, colspans are
     * clamped so no cell ends past it, and `leastTable` sizes its per-column array to it.
     */
    static final int MAX_COLUMNS = 63;

    /**
     * Rows beyond this count are dropped with a warning in `table()`, `layoutOnly` rejects larger
     * tables outright, and `leastTable` reads only this many rows.
     */
    static final int MAX_ROWS = 20000;

    /** Selector for a table's own rows, directly or inside thead/tbody/tfoot. */
    static final String ROWS = "> tr, > thead > tr, > tbody > tr, > tfoot > tr";

    /**
     * Every step of the selector is a child combinator, so selecting from a table element yields
     * only its own rows and never the rows of nested tables.
     */
    static final Evaluator ROW_QUERY = QueryParser.parse(ROWS);
    /**
     * Matches only the direct td/th children of a row, so cells of nested tables are not counted.
     */
    static final Evaluator CELL_QUERY = QueryParser.parse("> td, > th");
    /**
     * A row must contain at least one th child before it can count as an all-header row.
     */
    private static final Evaluator HEAD_QUERY = QueryParser.parse("> th");

    /**
     * Col elements are matched to grid columns purely by position in `widths()`, so the n-th col
     * sizes column n.
     */
    private static final Evaluator COL_QUERY = QueryParser.parse("> col, > colgroup > col");
    /**
     * Matches images and svg at any depth inside a cell, including those inside nested tables.
     */
    private static final Evaluator PICTURE_QUERY = QueryParser.parse("img, svg");
    /** Narrowest column width in pt. */
    private static final float MIN_COLUMN = 12f;

    /**
     * Shared per-conversion context for declared styles, warnings, image loading and the
     * enter/leave cell bookkeeping.
     */
    private final HtmlContext ctx;

    /** Tallest declared cell height that still counts as a row minimum. */
    private static final float MAX_SPACER_ROW = 90f;

    HtmlTables(HtmlContext ctx) { this.ctx = ctx; }

    /** A grid position: a cell element with its style and padding, or a rowspan continuation
     * without an element. */
    private record Slot(Element element, Table.Cell cell, Map<String, String> declared, Look look,
            float[] pad) {
        /**
         * Pad is ordered top, right, bottom, left, so this is right plus left padding; it is added
         * to measured content to get column widths.
         */
        float across() { return pad[1] + pad[3]; }
    }

    /** Full pipeline for one {@code <table>}. Returns null when there is nothing to render. */
    Table table(Element element, Map<String, String> declared, Look look, Flow.Frame frame,
            Paragraph.Align align, int depth) throws IOException {
        Elements rowElements = element.select(ROW_QUERY);
        // A table without rows renders nothing.
        if (rowElements.isEmpty()) return null;
        if (rowElements.size() > MAX_ROWS) {
            ctx.warn("Only the first " + MAX_ROWS + " rows of a table were converted");
        }
        int height = Math.min(rowElements.size(), MAX_ROWS);

        // Grid construction: in each row, place the cells in the first free columns
        // under the rowspan/colspan of the rows above. occupied[r] knows which
        // columns are already taken in row r. Cells take the row's background and
        // vertical alignment where they declare none themselves.
        float frameWidth = frameBorder(element);
        // Null unless the table carries a pixel cellpadding, in which case `pads()` uses it for
        // undeclared sides.
        Float padding = cellpadding(element, look);
        // Each row keeps its slots in a TreeMap keyed by start column, so later passes visit cells
        // in left-to-right order and can spot gaps between them.
        List<TreeMap<Integer, Slot>> grid = new ArrayList<>();
        List<Set<Integer>> occupied = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            grid.add(new TreeMap<>());
            occupied.add(new HashSet<>());
        }
        Table table = new Table();
        int width = 0;
        // Row index r is kept identical in `grid`, `occupied` and `table.rows`, because the fill
        // pass later reads `table.rows.get(r)` alongside `grid.get(r)`.
        for (int r = 0; r < height; r++) {
            Element rowElement = rowElements.get(r);
            Map<String, String> rowDeclared = ctx.declared(rowElement, look);
            // A hidden row still gets the continuation slots of spans from above in the fill pass,
            // because those are written into `grid` by the earlier rows.
            if (hidden(rowElement, rowDeclared, look)) {
                // Keep the row so the rowspans of the rows above stay correct.
                table.rows.add(new Table.Row());
                continue;
            }
            Look rowLook = look.child(rowDeclared, frame.width(), false);
            Table.Row row = new Table.Row();
            // A row that avoids page breaks is marked as not splitting across pages.
            row.splits = !BoxCss.avoidsBreaks(rowDeclared);
            // A negative or missing CSS height gives 0; single-row cell heights below can still
            // raise this minimum.
            row.height = Math.max(0, BoxCss.length(rowDeclared.get("height"), rowLook.size, 0));
            row.header = "thead".equals(rowElement.parent() == null ? "" : rowElement.parent().normalName());
            boolean allHeader = true;
            // Column cursor for this row; it only moves forward, skipping columns taken by
            // rowspans from above.
            int c = 0;
            for (Element cellElement : rowElement.select(CELL_QUERY)) {
                // Hidden cells are skipped before the cursor moves, so they take no column.
                if (hidden(cellElement, ctx.declared(cellElement, rowLook), rowLook)) continue;
                while (occupied.get(r).contains(c)) c++;
                // Breaking here drops this cell and every later cell of the row.
                if (c >= MAX_COLUMNS) {
                    ctx.warn("Only the first " + MAX_COLUMNS + " columns of a table were converted");
                    break;
                }
                allHeader &= "th".equals(cellElement.normalName());
                Map<String, String> cellDeclared = ctx.declared(cellElement, rowLook);
                // Only background-color and vertical-align pass from the row to the cell, and only
                // when the cell declares none itself.
                if (!cellDeclared.containsKey("background-color") && rowDeclared.containsKey("background-color"))
                    cellDeclared.put("background-color", rowDeclared.get("background-color"));
                if (!cellDeclared.containsKey("vertical-align") && rowDeclared.containsKey("vertical-align"))
                    cellDeclared.put("vertical-align", rowDeclared.get("vertical-align"));
                Look cellLook = rowLook.child(cellDeclared, frame.width(), false);
                // The colspan is at least 1 and never reaches past MAX_COLUMNS; for example c = 60
                // with colspan 5 gives min(5, 63 - 60) = 3.
                int gridSpan = Math.min(Math.max(1, span(cellElement.attr("colspan"), 1)), MAX_COLUMNS - c);
                // A colspan must not land on columns that are already taken.
                for (int x = c + 1; x < c + gridSpan; x++)
                    if (occupied.get(r).contains(x)) { gridSpan = x - c; break; }
                // Unparsable rowspan gives 1.
                int requested = span(cellElement.attr("rowspan"), 1);
                // Rowspan 0 runs to the last row, and larger values are clamped to the rows left;
                // with height 10 at r = 7, rowspan 5 gives 3 and rowspan 0 gives 3.
                int vertical = requested == 0 ? height - r : Math.min(requested, height - r);

                Table.Cell gridCell = cell(cellDeclared, gridSpan, frameWidth);
                // vMerge 1 marks the first row of a vertical merge and 2 each continuation below
                // it; 0 means no merge.
                gridCell.vMerge = vertical > 1 ? 1 : 0;
                // CSS height holds as a row minimum for single-row cells; heights of
                // spanning cells and very tall cell heights are ignored.
                float cellHeight = BoxCss.length(cellDeclared.get("height"), cellLook.size, 0);
                // For example a single-row cell with height 40pt raises the row minimum to 40,
                // while one with 120pt or a rowspan of 2 leaves it unchanged.
                if (vertical == 1 && cellHeight <= MAX_SPACER_ROW) row.height = Math.max(row.height, cellHeight);
                float[] pad = pads(cellDeclared, cellLook, padding);
                grid.get(r).put(c, new Slot(cellElement, gridCell, cellDeclared, cellLook, pad));

                // Fill the rows under a span with merge continuations: they mark
                // the grid and keep column counts correct.
                for (int x = r + 1; x < r + vertical; x++) {
                    for (int d = c; d < c + gridSpan; d++) occupied.get(x).add(d);
                    Table.Cell continuation = cell(cellDeclared, gridSpan, frameWidth);
                    continuation.vMerge = 2;
                    grid.get(x).put(c, new Slot(null, continuation, cellDeclared, cellLook, pad));
                }
                // The cursor jumps past the whole span; width keeps the farthest column end
                // reached in any row.
                c += gridSpan;
                width = Math.max(width, c);
            }
            // A row with no placed cells keeps allHeader true, so the extra th check stops such a
            // row from becoming a header on its own.
            row.header |= allHeader && !rowElement.select(HEAD_QUERY).isEmpty();
            table.rows.add(row);
        }
        // No row placed a cell, so there are no columns to size.
        if (width == 0) return null;

        // A row repeats as a header only if it and everything above are header rows.
        boolean header = true;
        // For example header flags true, true, false, true become true, true, false, false.
        for (Table.Row row : table.rows) { header &= row.header; row.header = header; }

        // `widths()` fills `table.columnWidths` with exactly `width` entries and sets the cell
        // margins that `contents()` reads below.
        float tableWidth = widths(table, element, declared, look, frame, grid, width);

        // Cells without a background of their own take the table's.
        Integer tableFill = Css.color(declared.get("background-color"));
        // Rebuilds each row's cell list from its grid slots, so every row ends up covering exactly
        // `width` columns.
        for (int r = 0; r < height; r++) {
            Table.Row row = table.rows.get(r);
            int start = 0;
            for (Map.Entry<Integer, Slot> entry : grid.get(r).entrySet()) {
                // Gaps before a slot get one-column empty cells; a slot at 0 spanning 2 followed
                // by one at 4 adds empties at columns 2 and 3.
                for (; start < entry.getKey(); start++) row.cells.add(empty(frameWidth));
                Slot slot = entry.getValue();
                // A shading below 0 is the no-fill marker set by `cell()`, so only cells without a
                // color of their own take the table's.
                if (slot.cell().shading < 0 && tableFill != null && tableFill >= 0)
                    slot.cell().shading = tableFill;
                // Only content slots are rendered; continuation slots have no element.
                if (slot.element() != null) {
                    float available = 0;
                    // The content width is the sum of the column widths the cell spans.
                    for (int x = start; x < start + slot.cell().gridSpan; x++)
                        available += table.columnWidths.get(x);
                    // Nested content gets depth + 2, counting the row and cell levels.
                    contents(slot, table, available, depth + 2);
                }
                row.cells.add(slot.cell());
                start += slot.cell().gridSpan;
            }
            // Rows whose slots end early are padded with empty cells up to the full width.
            for (int x = start; x < width; x++) row.cells.add(empty(frameWidth));
        }
        // The table's own border goes onto the outermost cell edges.
        outerBorders(table, declared);

        // Placement uses the width returned by `widths()`, not the sum of the declared widths.
        indent(table, element, declared, look, frame, tableWidth, align);
        return table;
    }

    /** An element hidden by the {@code hidden} attribute, {@code display:none},
     * {@code visibility:collapse} or visually hiding styles. */
    private static boolean hidden(Element element, Map<String, String> declared, Look look) {
        // Used for rows, cells and measured descendants alike, so whatever is hidden here takes
        // neither grid space nor width.
        return element.hasAttr("hidden")
                || "none".equalsIgnoreCase(declared.getOrDefault("display", "").strip())
                || "collapse".equalsIgnoreCase(declared.getOrDefault("visibility", "").strip())
                || Hidden.visually(declared, look.size);
    }

    /** Renders a cell's content into its layout cell. Side padding beyond the table's cell
     * margins becomes block indents; top and bottom padding become the spacing of the first
     * and last paragraph. */
    private void contents(Slot slot, Table table, float width, int depth) throws IOException {
        // The table margins are the smallest side padding of any content cell, so only the excess
        // becomes an indent; a 6pt left padding with a 1.5pt margin gives 4.5pt.
        float indentLeft = Math.max(0, slot.pad()[3] - table.cellMarginLeft);
        float indentRight = Math.max(0, slot.pad()[1] - table.cellMarginRight);
        // Content area: the spanned width minus both table cell margins.
        float area = width - table.cellMarginLeft - table.cellMarginRight;
        // Padding wider than the content area must not squeeze the text to nothing.
        if (area - indentLeft - indentRight < MIN_COLUMN) indentLeft = indentRight = 0;
        Flow flow = new Flow(ctx, slot.cell()::add, true);
        // `enterCell` and `leaveCell` are paired in finally, so the context's cell state is
        // restored even when rendering throws.
        ctx.enterCell();
        try {
            // The frame width never drops below MIN_COLUMN, even when the padding would leave
            // less.
            flow.children(slot.element(), slot.look(), new Flow.Frame(0, 0,
                    Math.max(MIN_COLUMN, area - indentLeft - indentRight), -1), depth);
        } finally {
            ctx.leaveCell();
        }
        // An empty cell has no first or last block to take the vertical padding.
        if (slot.cell().empty()) return;
        List<Block> children = slot.cell().blocks();
        for (Block block : children) {
            switch (block) {
                case Paragraph p -> { p.indentLeft += indentLeft; p.indentRight += indentRight; }
                // A right-to-left nested table measures its indent from the right edge, so it
                // takes the right-side indent.
                case Table t -> t.indent += t.rightToLeft ? indentRight : indentLeft;
            }
        }
        // Top padding goes to the first paragraph and bottom padding to the last; when one
        // paragraph is both, it gets both.
        if (children.getFirst() instanceof Paragraph p) p.spaceBefore += slot.pad()[0];
        if (children.getLast() instanceof Paragraph p) p.spaceAfter += slot.pad()[2];
    }

    /** Parses a span attribute, clamped to 0..1000; unparsable values give the fallback. */
    private static int span(String value, int fallback) {
        // For example " 3 " gives 3, "5000" gives 1000 and "-2" gives 0, while "" or "abc" throw
        // and give the fallback.
        try { return Math.max(0, Math.min(1000, Integer.parseInt(value.strip()))); }
        catch (NumberFormatException e) { return fallback; }
    }

    /** Only the table frame; cell edges carry their own borders. */
    private static float frameBorder(Element element) {
        // A border attribute that is empty, unparsable or positive gives 0.75pt; "0" or a negative
        // number gives no frame.
        if (!element.hasAttr("border")) return 0;
        String value = element.attr("border").strip();
        if (value.isEmpty()) return 0.75f;
        try { return Float.parseFloat(value) > 0 ? 0.75f : 0; }
        catch (NumberFormatException e) { return 0.75f; }
    }

    /**
     * A gap filler with no style of its own: one column wide, with the frame on every edge and no
     * shading.
     */
    private static Table.Cell empty(float frameWidth) {
        return cell(Map.of(), 1, frameWidth);
    }

    /** The frame only becomes cell edges where the cell declares no border of its own. */
    private static Table.Cell cell(Map<String, String> declared, int gridSpan, float frameWidth) {
        Table.Cell cell = new Table.Cell();
        // Callers may pass a span below 1; the cell always covers at least one column.
        cell.gridSpan = Math.max(1, gridSpan);
        cell.top = border(declared, "top", frameWidth);
        cell.bottom = border(declared, "bottom", frameWidth);
        cell.left = border(declared, "left", frameWidth);
        cell.right = border(declared, "right", frameWidth);
        Integer fill = Css.color(declared.get("background-color"));
        // -1 marks no own fill, and `table()` tests for it before applying the table background.
        cell.shading = fill == null ? -1 : fill;
        cell.vAlign =
                switch (declared.getOrDefault("vertical-align", "").strip().toLowerCase(Locale.ROOT)) {
                    case "middle", "center" -> Table.VAlign.CENTER;
                    case "bottom" -> Table.VAlign.BOTTOM;
                    // Any other value, including baseline, aligns to the top.
                    default -> Table.VAlign.TOP;
                };
        return cell;
    }

    /** One edge from the declared CSS border; without one, the frame in grey unless the side
     * was declared. */
    static Table.Border border(Map<String, String> declared, String side, float frameWidth) {
        // A zero or negative width means no CSS border on this side.
        float width = BoxCss.border(declared, side);
        if (width <= 0) {
            // Declaring the side at all, even as "border-top: none", suppresses the grey frame on
            // that edge.
            return frameWidth > 0 && !declared.containsKey("border-" + side)
                    ? new Table.Border(frameWidth, 0x808080) : Table.Border.NONE;
        }
        Integer color = null;
        String sided = declared.get("border-" + side + "-color");
        // The per-side color wins; the side shorthand's color is only a fallback, and an unknown
        // or negative color becomes 0.
        if (sided != null) color = Css.color(sided);
        String shorthand = declared.get("border-" + side);
        if (color == null && shorthand != null) color = BoxCss.shorthand(shorthand).color();
        return new Table.Border(width, color == null || color < 0 ? 0 : color,
                BoxCss.doubled(declared, side));
    }

    /** Puts the table's own border onto the outermost cell edges. */
    private static void outerBorders(Table table, Map<String, String> table_) {
        // The table's declared borders are passed with a frame width of 0, so the frame attribute
        // never adds to the outer edges here.
        int last = table.rows.size() - 1;
        for (int r = 0; r <= last; r++) {
            List<Table.Cell> cells = table.rows.get(r).cells;
            for (int c = 0; c < cells.size(); c++) {
                Table.Cell cell = cells.get(c);
                if (r == 0) cell.top = stronger(cell.top, border(table_, "top", 0));
                if (r == last) cell.bottom = stronger(cell.bottom, border(table_, "bottom", 0));
                if (c == 0) cell.left = stronger(cell.left, border(table_, "left", 0));
                // The last column is taken per row, so a row whose cell list is shorter still gets
                // a right border on its own last cell.
                if (c == cells.size() - 1) cell.right = stronger(cell.right, border(table_, "right", 0));
            }
        }
    }

    private static Table.Border stronger(Table.Border current, Table.Border candidate) {
        // On equal widths the cell keeps its own border.
        return candidate.width() > current.width() ? candidate : current;
    }

    /** Widths: fixed sizes from col/cell attributes, minimum, maximum and preferred estimates
     * from all unspanned cells, their proportional distribution, and the minimum-word floor at
     * the end. Returns the table width. */
    private float widths(Table table, Element element, Map<String, String> declared, Look look,
            Flow.Frame frame, List<TreeMap<Integer, Slot>> simple, int width) {
        // Percent widths on the table resolve against the frame width; those on cols and cells
        // resolve against the table width when one is set.
        float available = frame.width();
        Float tableWidth = width(declared.get("width"), look, available);

        float[] fixed = new float[width];
        float[] max = new float[width];
        float[] min = new float[width];
        float[] preferred = new float[width];
        Elements cols = element.select(COL_QUERY);
        for (int c = 0; c < Math.min(width, cols.size()); c++) {
            Float cw = width(ctx.declared(cols.get(c), look).get("width"), look,
                    tableWidth == null ? available : tableWidth);
            // A col without a usable width leaves the column free (0).
            fixed[c] = cw == null ? 0 : cw;
        }

        // The cell margins are set before any width is measured, because `contents()` reads them
        // later.
        float[] margins = margins(simple);
        table.cellMarginLeft = margins[0];
        table.cellMarginRight = margins[1];
        // Per column: the widest line, the longest word (capped at half the
        // available width) and the preferred width.
        for (TreeMap<Integer, Slot> row : simple) for (Map.Entry<Integer, Slot> entry : row.entrySet()) {
            Slot slot = entry.getValue();
            // Only content cells spanning one column feed the per-column estimates; spanning cells
            // are handled in `spanned()`.
            if (slot.element() == null || slot.cell().gridSpan != 1) continue;
            int col = entry.getKey();
            Float declaredWidth = width(slot.declared().get("width"), slot.look(),
                    tableWidth == null ? available : tableWidth);
            float across = slot.across();
            // The first cell with a width fixes the column unless a col already did; the cell's
            // width gets its padding added, unlike a col width.
            if (declaredWidth != null && fixed[col] == 0) fixed[col] = declaredWidth + across;
            // Alt text of images without a known width is measured as text.
            String text = slot.element().text() + missingAlt(slot, available);
            float size = slot.look().size;
            // The cell's internal break structure determines the widest line as well
            // as the widest word (joined across runs up to the next break opportunity).
            CellWidths measured = new CellWidths();
            measureChildren(slot.element(), slot.look(), available, measured, 0);
            measured.lineEnd();
            // Widest line from two estimates, the whole text in one line and the measured break
            // structure, each with 2pt slack and capped at the available width.
            max[col] = Math.max(max[col], Math.min(available,
                    Glyphs.estimate(text, size, slot.look().font, slot.look().bold) + across + 2));
            max[col] = Math.max(max[col], Math.min(available,
                    measured.widestLine + across + 2));
            float longest = 0;
            for (String word : WORDS.split(text))
                longest = Math.max(longest, Glyphs.word(word, size, slot.look().bold, slot.look().font));
            // One point of slack on the measured widest word.
            longest = Math.max(longest, measured.widestWord + 1);
            // Capping the minimum at half the available width keeps one long word from claiming
            // the whole table.
            min[col] = Math.max(min[col], Math.min(available / 2, longest + across));
            // Nested tables need at least their own least width.
            min[col] = Math.max(min[col], Math.min(available,
                    leastInside(slot.element(), slot.look(), 1) + across));
            // Nowrap and pre text cannot break, so its preferred width is the whole text, not the
            // longest word.
            boolean fixedLines = slot.look().whiteSpace.equals("nowrap")
                    || slot.look().whiteSpace.equals("pre");
            preferred[col] = Math.max(preferred[col],
                            (fixedLines ? Glyphs.estimate(text, size, slot.look().font, slot.look().bold) : longest) + across);
            // `pictures()` returns the widest image and the sum of all; the sum widens the
            // maximum, while the widest alone sets the minimum and preferred widths.
            float[] picture = pictures(slot, available);
            if (picture[0] > 0) {
                max[col] = Math.max(max[col], Math.min(available, picture[1] + across));
                min[col] = Math.max(min[col], Math.min(available, picture[0] + across));
                preferred[col] = Math.max(preferred[col], picture[0] + across);
            }
        }
        // Spanning cells widen the columns they cover.
        spanned(simple, max, available);

        float share = 0;
        // Each column asks for the larger of its fixed and preferred widths, but never less than
        // MIN_COLUMN.
        for (int c = 0; c < width; c++) share += Math.max(Math.max(fixed[c], preferred[c]), MIN_COLUMN);
        float floor = Math.max(share, tableWidth == null ? 0 : tableWidth);
        // When the table needs more than the frame offers, the needed right edge is reported to
        // the context.
        if (floor > available) ctx.wants(frame.left() + floor);
        float declaredSum = 0;
        float flexDemand = 0;
        for (int c = 0; c < width; c++) {
            // Maximums are raised to the minimum and MIN_COLUMN, so the flexible demand covers at
            // least the least widths.
            max[c] = Math.max(Math.max(max[c], min[c]), MIN_COLUMN);
            if (fixed[c] > 0) declaredSum += fixed[c];
            else flexDemand += max[c];
        }
        // For example with 400pt available, one fixed column of 100 and flexible maximums 150 and
        // 300: the total of 550 is capped at 400, so 300 is free.
        float free = Math.max(0,
                (tableWidth != null ? tableWidth : Math.min(available, declaredSum + flexDemand)) - declaredSum);

        float sum = 0;
        for (int c = 0; c < width; c++) {
            float wanted = MIN_COLUMN;
            if (fixed[c] > 0) wanted = fixed[c];
            else if (flexDemand > 0) wanted = free * max[c] / flexDemand;
            float value = Math.max(MIN_COLUMN, wanted);
            table.columnWidths.add(value);
            sum += value;
        }
        // A table wider than the available width is scaled down proportionally.
        if (sum > available) {
            for (int c = 0; c < width; c++)
                table.columnWidths.set(c, Math.max(MIN_COLUMN, table.columnWidths.get(c) * available / sum));
            sum = available;
        }

        // Columns narrower than their longest word take width from the wider
        // columns, then from any room still left.
        floorAtLongestWord(table, min);
        for (int c = 0; c < width; c++) {
            float value = table.columnWidths.get(c);
            if (value < min[c] && sum < available) {
                float raise = Math.min(min[c] - value, available - sum);
                table.columnWidths.set(c, value + raise);
                sum += raise;
            }
        }
        // Returns the total used to place the table.
        return sum;
    }

    /** Break opportunities: whitespace, and after a '-' between suitable characters (the same
     * rule as {@link #hyphenBreak}). */
    private static final Pattern WORDS =
            Pattern.compile("\\s+|(?<=[^\\s(\\-\u00a0\u202f]-)(?=[^\\s\\-!),.:;?\\]}\u00a0\u202f])");
    /**
     * The index i is the hyphen's position; a hyphen first or last in the string, or next to
     * whitespace, a non-breaking space or an excluded sign, gives no break.
     */
    static boolean hyphenBreak(String s, int i) {
        // The caller checks that the character at i is a hyphen; only its neighbours are tested
        // here.
        if (i < 1 || i + 1 >= s.length()) return false;
        char before = s.charAt(i - 1), after = s.charAt(i + 1);
        return !Character.isWhitespace(before) && "(-\u00a0\u202f".indexOf(before) < 0
                && !Character.isWhitespace(after) && "-!),.:;?]}\u00a0\u202f".indexOf(after) < 0;
    }

    /**
     * Text length up to which a filled cell in an auto-width table counts as a button in
     * `layoutOnly`.
     */
    private static final int BUTTON_TEXT = 60;

    /** The internal break structure of a cell: the widest run between line and block
     * boundaries (widest line) and the widest unbreakable stretch (widest word). */
    private static final class CellWidths {
        /**
         * `line` and `word` are the widths of the open line and unbreakable stretch; `space`
         * records whether the last emitted character was whitespace, for collapsing.
         */
        float line, word, widestLine, widestWord;
        boolean space = true;

        void wordEnd() { widestWord = Math.max(widestWord, word); word = 0; }
        /**
         * Resetting `space` to true makes leading whitespace on the next line collapse away.
         */
        void lineEnd() { wordEnd(); widestLine = Math.max(widestLine, line); line = 0; space = true; }

        void text(String text, Look look) {
            // True for pre, pre-wrap and break-spaces; when false, whitespace after a space is
            // skipped and each whitespace counts as one space.
            boolean collapse = look.whiteSpace.startsWith("pre") && !look.whiteSpace.equals("pre-line")
                    || look.whiteSpace.equals("break-spaces");
            // With these values a newline or carriage return ends the measured line.
            boolean breaks = look.whiteSpace.startsWith("pre") || look.whiteSpace.equals("break-spaces");
            // Under nowrap and pre the whole text forms one unbreakable stretch, so hyphens and
            // wide characters do not close words.
            boolean noWrap = look.whiteSpace.equals("nowrap") || look.whiteSpace.equals("pre");
            text = look.transform(text);
            RunStyle style = look.run();
            // `runStart` marks the start of a stretch of ordinary characters that is measured in
            // one piece when it is flushed.
            int runStart = 0, i = 0;
            while (i < text.length()) {
                int at = i, c = text.codePointAt(i);
                i += Character.charCount(c);
                boolean whitespace = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
                // The run up to and including the hyphen is added to both line and word, then the
                // word is closed.
                if (!noWrap && c == '-' && hyphenBreak(text, at)) {
                    float w = Measure.width(text.substring(runStart, i), style);
                    line += w;
                    word += w;
                    wordEnd();
                    runStart = i;
                    space = false;
                    continue;
                }
                // Ordinary characters just extend the run; a wide character is handled on its own
                // unless wrapping is off.
                if (!whitespace && (noWrap || !Glyphs.wide(c))) continue;
                // The run before this whitespace or wide character is flushed first.
                if (at > runStart) {
                    float w = Measure.width(text.substring(runStart, at), style);
                    line += w;
                    word += w;
                    space = false;
                }
                runStart = i;
                if (breaks && (c == '\n' || c == '\r')) { lineEnd(); continue; }
                if (whitespace && !collapse && space) continue;
                // A break opportunity closes the current word.
                if (!noWrap && (whitespace || Glyphs.wide(c))) wordEnd();
                // Whitespace that is not preserved is measured as a single space, whatever
                // character it is.
                float w = Measure.width(whitespace && !collapse ? " " : text.substring(at, i), style);
                line += w;
                // One space between words is not part of the longest word.
                if (noWrap || !whitespace) word += w;
                // A wide character also closes the word after itself, so each one stands as a word
                // on its own.
                if (!noWrap && Glyphs.wide(c)) wordEnd();
                space = whitespace;
            }
            // The trailing run leaves the word open, so a word continues into the next text node
            // until a break.
            if (runStart < text.length()) {
                float w = Measure.width(text.substring(runStart), style);
                line += w;
                word += w;
                space = false;
            }
        }
    }

    private void measureChildren(Element element, Look look, float width, CellWidths measured, int depth) {
        // Recursion stops at depth 200 or when the context reports it has stopped.
        if (depth >= 200 || ctx.stopped()) return;
        OfficeZip.checkpoint();
        for (Node node : element.childNodes()) {
            if (node instanceof TextNode text) { measured.text(text.getWholeText(), look); continue; }
            if (!(node instanceof Element child)) continue;
            String tag = child.normalName();
            Map<String, String> declared = ctx.declared(child, look);
            // Skipped tags and hidden elements contribute no width.
            if (Flow.SKIPPED.contains(tag) || hidden(child, declared, look)) continue;
            // Without a declared display, tags listed as blocks count as block and everything else
            // as inline.
            String display = declared.getOrDefault("display",
                    Flow.BLOCKS.contains(tag) ? "block" : "inline").strip().toLowerCase(Locale.ROOT);
            boolean inline = display.startsWith("inline") || display.equals("contents");
            // Block elements, br and nested tables end the current line; tables are not descended
            // into, since `leastInside` covers their width.
            if (!inline || tag.equals("br") || tag.equals("table")) measured.lineEnd();
            // An image with no source but with alt text is measured as its bracketed alt.
            if (tag.equals("img") && child.attr("src").isBlank() && child.attr("srcset").isBlank()
                    && !child.attr("alt").isBlank())
                measured.text("[" + child.attr("alt").strip() + "]", look.child(declared, width, true));
            else if (!tag.equals("table") && !tag.equals("br"))
                measureChildren(child, look.child(declared, width, inline), width, measured, depth + 1);
            // A block also ends the line after its content, so text that follows starts a new
            // line.
            if (!inline) measured.lineEnd();
        }
    }

    /** The largest least width of the tables nested in the element, down to depth 8. */
    private static float leastInside(Element element, Look look, int depth) {
        // Nesting deeper than 8 tables counts as zero width.
        if (depth >= 8) return 0;
        float result = 0;
        ArrayDeque<Element> stack = new ArrayDeque<>(element.children());
        while (!stack.isEmpty()) {
            Element child = stack.pop();
            // A table found here is measured as a whole and its own children are not searched;
            // `leastTable` searches them itself one level deeper.
            if (child.normalName().equals("table")) {
                result = Math.max(result, leastTable(child, look, depth + 1));
                continue;
            }
            child.children().reversed().forEach(stack::push);
        }
        return result;
    }

    /** Least width of a table: per column the longest word or nested table across all rows,
     * plus frame and padding, summed over the columns. */
    static float least(Element table, Look look) {
        // The entry point for callers outside this class; it starts at nesting depth 1.
        return leastTable(table, look, 1);
    }

    private static float leastTable(Element element, Look look, int depth) {
        float[] widest = new float[MAX_COLUMNS];
        int width = 0;
        Elements rows = element.select(ROW_QUERY);
        for (int r = 0; r < Math.min(rows.size(), MAX_ROWS); r++) {
            // Column positions here ignore rowspans from above, so this is a rough estimate and
            // not the real grid.
            int col = 0;
            for (Element cell : rows.get(r).select(CELL_QUERY)) {
                int gridSpan = Math.max(1, span(cell.attr("colspan"), 1));
                // A cell that would pass MAX_COLUMNS ends the row.
                if (col + gridSpan > MAX_COLUMNS) break;
                // Only single-column cells count toward a column's least width.
                if (gridSpan == 1) {
                    float longest = 0;
                    for (String word : WORDS.split(cell.text()))
                        longest = Math.max(longest, Glyphs.word(word, look.size, look.bold, look.font));
                    widest[col] = Math.max(widest[col], Math.max(longest, leastInside(cell, look, depth)));
                }
                col += gridSpan;
                width = Math.max(width, col);
            }
        }
        // Frame and padding on both sides; for example border="1" with cellpadding="4" gives 2 ×
        // 0.75 + 2 × 3 = 7.5, so a 40pt word needs 47.5.
        float slack = 2 * frameBorder(element) + 2 * cellPadding(element);
        float sum = 0;
        for (int c = 0; c < width; c++) sum += Math.max(MIN_COLUMN, widest[c] + slack);
        return sum;
    }

    /**
     * For example "10" gives 7.5 and "100" is capped at 36; an absent, negative or unparsable
     * value gives 1.5.
     */
    private static float cellPadding(Element element) {
        String declared = element.attr("cellpadding").strip();
        try {
            float value = declared.isEmpty() ? -1 : Float.parseFloat(declared);
            return value >= 0 ? Math.min(36, value * 0.75f) : 1.5f;
        }
        catch (NumberFormatException e) { return 1.5f; }
    }

    /** Spanning cells whose estimated text is wider than the columns they cover widen those
     * columns evenly by the difference. */
    private static void spanned(List<TreeMap<Integer, Slot>> grid, float[] columns, float available) {
        // Rows are handled in order, so a later spanning cell sees the widening granted to earlier
        // ones.
        for (TreeMap<Integer, Slot> row : grid) for (Map.Entry<Integer, Slot> entry : row.entrySet()) {
            Slot slot = entry.getValue();
            int gridSpan = slot.cell().gridSpan;
            if (slot.element() == null || gridSpan < 2) continue;
            int start = entry.getKey();
            // A span running past the array is cut at its end.
            int end = Math.min(columns.length, start + gridSpan);
            // This estimate takes only the font size, not the font or weight used elsewhere.
            float needed = Math.min(available, Glyphs.estimate(slot.element().text(), slot.look().size)
                    + slot.across() + 2);
            float held = 0;
            for (int c = start; c < end; c++) held = held + Math.max(columns[c], MIN_COLUMN);
            if (needed > held) {
                // For example a span over columns of 20 and 30 that needs 80 holds 50, so each
                // column gains 15 and becomes 35 and 45.
                float grant = (needed - held) / (end - start);
                for (int c = start; c < end; c++)
                    columns[c] = Math.max(columns[c], MIN_COLUMN) + grant;
            }
        }
    }

    /** Columns narrower than their longest word are raised, the wider columns give up a share
     * of their surplus over the longest word in proportion. */
    private static void floorAtLongestWord(Table table, float[] minWords) {
        // `short_` is the total shortfall of narrow columns and `surplus` the total excess of the
        // others over their longest words.
        float short_ = 0;
        float surplus = 0;
        for (int c = 0; c < minWords.length; c++) {
            float value = table.columnWidths.get(c);
            short_ += Math.max(0, minWords[c] - value);
            surplus += Math.max(0, value - minWords[c]);
        }
        // Nothing to do when no column is short or none has room to give.
        if (short_ <= 0 || surplus <= 0) return;
        // For example widths 10 and 100 with minimums 30 and 20: the shortfall is 20 and the
        // surplus 80, so take is 0.25.
        float take = Math.min(1, short_ / surplus);
        for (int c = 0; c < minWords.length; c++) {
            float value = table.columnWidths.get(c);
            // In that example column 0 rises to 30 and column 1 gives up 80 × 0.25 to become 80,
            // so the total stays 110.
            float cede = minWords[c] * Math.min(1, surplus / short_);
            table.columnWidths.set(c, value < minWords[c] ? Math.max(value, cede)
                    : value - (value - minWords[c]) * take);
        }
    }

    /** Cell padding in pt from a pixel {@code cellpadding} attribute, or null when there is none. */
    private static Float cellpadding(Element element, Look look) {
        // Only pixel values count; any other unit or form gives null and leaves the default
        // padding in `pads()`.
        String declared = Presentation.dimension(element.attr("cellpadding"));
        if (declared != null && declared.endsWith("px")) {
            Float length = Css.length(declared, look.size, 0);
            // Clamped to 36pt like the CSS padding.
            return length == null ? null : Math.max(0, Math.min(36, length));
        }
        return null;
    }

    /** Padding top/right/bottom/left in pt; undeclared or percent sides take the cellpadding,
     * otherwise 1.5pt left and right and 0 top and bottom. */
    private static float[] pads(Map<String, String> declared, Look look, Float padding) {
        String[] sides = {"top", "right", "bottom", "left"};
        float[] result = new float[4];
        for (int i = 0; i < 4; i++) {
            // Order top, right, bottom, left; odd indices are the right and left sides.
            String value = declared.get("padding-" + sides[i]);
            Float length = value == null || value.contains("%") ? null
                    : Css.length(value, look.size, 0);
            // For example with nothing declared and no cellpadding, the result is 0, 1.5, 0, 1.5.
            if (length == null) length = padding != null ? padding : i % 2 == 1 ? 1.5f : 0;
            // Excessive padding must not eat the whole table width.
            result[i] = Math.max(0, Math.min(36, length));
        }
        return result;
    }

    /** The smallest left and right padding over all content cells, used as the table's cell
     * margins. */
    private static float[] margins(List<TreeMap<Integer, Slot>> grid) {
        // Continuation slots are skipped because they repeat their origin cell's padding.
        float left = Float.MAX_VALUE, right = Float.MAX_VALUE;
        for (TreeMap<Integer, Slot> row : grid) for (Slot slot : row.values()) {
            if (slot.element() == null) continue;
            left = Math.min(left, slot.pad()[3]);
            right = Math.min(right, slot.pad()[1]);
        }
        // No content cell (continuations only) keeps the default padding.
        return left == Float.MAX_VALUE ? new float[]{1.5f, 1.5f} : new float[]{left, right};
    }

    /** The alt texts of a cell's images that have no known width, bracketed, up to about
     * 2000 characters. */
    private String missingAlt(Slot slot, float available) {
        // The length is checked before each append, so the last alt added may carry the text a
        // little past 2000 characters.
        StringBuilder builder = new StringBuilder();
        for (Element image : slot.element().select("img[alt]")) {
            String alt = image.attr("alt").strip();
            // Only images whose width cannot be found add alt text; those with a width are
            // measured in `pictures()` instead.
            if (!alt.isEmpty() && builder.length() < 2000 && pictureWidth(image, slot.look(), available) == null)
                builder.append(" [").append(alt).append(']');
        }
        return builder.toString();
    }

    /** The widest and the summed width of a cell's images, both within the available width. */
    private float[] pictures(Slot slot, float available) {
        float largest = 0, sum = 0;
        for (Element picture : slot.element().select(PICTURE_QUERY)) {
            // Images without a source are left to the alt text measurement.
            if (picture.normalName().equals("img") && picture.attr("src").isBlank()
                    && !picture.hasAttr("srcset")) continue;
            Float width = pictureWidth(picture, slot.look(), available);
            if (width != null) { largest = Math.max(largest, width); sum += width; }
        }
        // Both values are capped at the available width.
        return new float[]{Math.min(available, largest), Math.min(available, sum)};
    }

    private Float pictureWidth(Element element, Look look, float available) {
        Map<String, String> declared = ctx.declared(element, look);
        String declaredWidth = declared.get("width");
        // A CSS width in absolute or relative units wins; zero or an unparsable length gives null.
        if (declaredWidth != null && !declaredWidth.contains("%") && !declaredWidth.equalsIgnoreCase("auto")) {
            Float declaredLength = Css.length(declaredWidth, look.size, available);
            return declaredLength == null || declaredLength <= 0 ? null : declaredLength;
        }
        // A percent or auto width, or any element that is not an img, gives no known width.
        if (declaredWidth != null || !element.normalName().equals("img")) return null;
        String src = element.attr("src").strip();
        // Empty sources, svg data URIs and sources of 1,048,576 characters or more are not loaded.
        if (src.isEmpty() || src.regionMatches(true, 0, "data:image/svg", 0, 14)
                || src.length() >= 1_048_576) return null;
        try {
            // Otherwise the image is loaded through the context; a load failure or a null picture
            // gives null.
            Picture picture = ctx.images().picture(element, declared, look, available, ctx.pageRoom());
            return picture == null ? null : picture.width;
        } catch (IOException e) { return null; }
    }

    /** Length/percent relative to the available width, value in pt */
    private static Float width(String declared, Look look, float available) {
        // "auto" means an unspecified width.
        if (declared == null || declared.equalsIgnoreCase("auto")) return null;
        // Percent values resolve against the available width; zero, negative or unparsable lengths
        // give null.
        Float length = Css.length(declared, look.size, available);
        if (length == null || length <= 0) return null;
        // Widths are capped at 14400pt.
        return Math.min(length, 14400f);
    }

    /** Indentation of the table in the frame; the offset never becomes negative. */
    private static void indent(Table table, Element element, Map<String, String> declared, Look look,
            Flow.Frame frame, float width, Paragraph.Align align) {
        // Free space is negative when the table is wider than the frame; the offset is clamped to
        // 0 in that case.
        float free = frame.width() - width;
        // For example a 300pt table in a 500pt frame leaves 200pt free, and a centred table is
        // placed 100pt in.
        float left = Math.max(0, offset(element, declared, look, align, frame.width(), free));
        table.indent = frame.left() + left;
        // RTL: inline start is the right-hand border.
        if (look.rightToLeft) {
            table.rightToLeft = true;
            // Right to left, the indent is measured from the frame's right edge: the space left
            // over after the left offset.
            table.indent = frame.right() + Math.max(0, free - left);
        }
    }

    /** Left offset of a table or image within the free inline space, in pt
     * from the left border inside the frame. */
    static float offset(Element element, Map<String, String> declared, Look look,
            Paragraph.Align align, float available, float free) {
        // An align of left or right overrides any CSS margins; align=center acts only as auto on
        // sides without a declared margin.
        String attribute = element.attr("align").strip().toLowerCase(Locale.ROOT);
        String marginLeft = declared.get("margin-left"), marginRight = declared.get("margin-right");
        boolean autoLeft = marginLeft == null ? attribute.equals("center")
                : marginLeft.strip().equalsIgnoreCase("auto");
        boolean autoRight = marginRight == null ? attribute.equals("center")
                : marginRight.strip().equalsIgnoreCase("auto");
        float left = autoLeft ? 0 : BoxCss.length(marginLeft, look.size, available);
        float right = autoRight ? 0 : BoxCss.length(marginRight, look.size, available);
        if (attribute.equals("right") || attribute.equals("left"))
            return attribute.equals("right") ? free - right : left;
        // Both margins auto centres the table in the free space.
        if (autoLeft && autoRight) return free / 2;
        // An auto left margin, or an inherited right alignment without an auto right margin,
        // pushes the table right, keeping its right margin.
        if (autoLeft || !autoRight && align == Paragraph.Align.RIGHT) return free - right;
        if (autoRight || align == Paragraph.Align.LEFT) return left;
        // For example margins 20 and 0 with 200pt free place the table at 20 + 180 / 2 = 110.
        if (align == Paragraph.Align.CENTER) return left + (free - left - right) / 2;
        // With no alignment to go on, the table starts at the inline start side of the frame.
        return look.rightToLeft ? free - right : left;
    }

    private static boolean filled(Map<String, String> declared, Element element) {
        // CSS background-color wins over the bgcolor attribute.
        Integer fill = Css.color(declared.getOrDefault("background-color",
                element.attr("bgcolor")));
        // White counts as no fill.
        return fill != null && fill >= 0 && fill != 0xffffff;
    }

    /** Whether a table only arranges content: no frame, no top or bottom border, at most one
     * cell per row, cells without borders and not th, and, for tables without a width, no
     * filled cell with a short text. */
    static boolean layoutOnly(Element table, Map<String, String> declared, HtmlContext context,
            Look look) {
        // Any frame or top or bottom table border means the table draws something and is not
        // layout only.
        if (frameBorder(table) > 0 || BoxCss.border(declared, "top") > 0
                || BoxCss.border(declared, "bottom") > 0) return false;
        Elements rows = table.select(ROW_QUERY);
        if (rows.isEmpty() || rows.size() > MAX_ROWS) return false;
        // Without a width, a filled cell with a short text counts as a button.
        String width = table.hasAttr("width") ? table.attr("width")
                : declared.getOrDefault("width", "auto");
        boolean auto = width.isBlank() || width.strip().equalsIgnoreCase("auto");
        for (Element row : rows) {
            Elements cells = row.select(CELL_QUERY);
            // More than one cell in any row makes it a real table.
            if (cells.size() > 1) return false;
            for (Element cell : cells) {
                Map<String, String> cellDeclared = context.declared(cell, look);
                if (BoxCss.border(cellDeclared, "top") > 0 || BoxCss.border(cellDeclared, "bottom") > 0
                        || BoxCss.border(cellDeclared, "left") > 0 || cell.normalName().equals("th")) return false;
                // Text is read up to 61 characters, enough to tell whether it fits within 60.
                if (auto && filled(cellDeclared, cell) && Layout.text(cell, BUTTON_TEXT + 1).length() <= BUTTON_TEXT)
                    return false;
            }
        }
        return true;
    }
}
