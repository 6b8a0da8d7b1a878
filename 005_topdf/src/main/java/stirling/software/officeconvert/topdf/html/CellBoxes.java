/*
 * Static helpers that decorate table cells built from HTML boxes and reshape the columns of such
 * tables. The row-level decorate picks each cell's declared style, or the style of a framed only
 * child found by framedChild, and measures the tallest cell. It then calls the cell-level
 * decorate, which puts shadow, gradient-picture or shape inlines at the front of the cell's first
 * paragraph. gradient and itemGradient paint a gradient picture in the same place. These methods
 * clear cell and paragraph shading and borders, and can make the row unsplittable; gapColumns and
 * dropEmptyColumns edit columnWidths and every row's cells together so indexes stay aligned.
 */
package stirling.software.officeconvert.topdf.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Element;

import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Table;

/**
 * Decoration of table cells laid out from boxes: gradient pictures, rounded fills, shadows and
 * frame rules, plus gap columns and removal of empty columns.
 */
final class CellBoxes {

    private CellBoxes() {}

    /** Paint a gradient picture behind a cell's first paragraph; false if no picture results. */
    static boolean gradient(
            HtmlContext context, Table.Cell cell, String value, float drawWidth,
            float drawHeight, float inset, float radius, Look look) throws IOException {
        // Gradient.parse yields null for a value it cannot read, and then no picture is made.
        Gradient gradient = Gradient.parse(value);
        Picture picture = gradient == null
                ? null : context.images().gradient(gradient, drawWidth, drawHeight, radius);
        if (picture == null) {
            return false;
        }
        picture.wrap = Picture.Wrap.NONE;
        picture.behind = true;
        // The picture sits at a negative x of the inset and at the top of the line.
        picture.x = -inset;
        picture.y = 0;
        // A nested table comes first, so a 1pt bar paragraph is prepended to hold the picture.
        // Each nested table's before count is raised by one to stay behind the same paragraphs as
        // before.
        if (!(cell.blocks().getFirst() instanceof Paragraph)) {
            cell.tables.replaceAll(nested -> new Table.Nested(nested.before() + 1, nested.table()));
            cell.paragraphs.addFirst(bar(1, look));
        }
        cell.paragraphs.getFirst().inlines.addFirst(new Inline.Image(picture));
        // Clearing the flat shading leaves the picture as the only background.
        cell.shading = -1;
        return true;
    }

    /**
     * Decorate a box-shaped cell: paint its shadows and then either a gradient picture or a
     * (possibly rounded) fill, framed by the cell's even border, at the start of the first
     * paragraph. Returns true when anything was applied.
     */
    static boolean decorate(
            HtmlContext context, Look look, Table.Cell cell, Map<String, String> style,
            Look defaults, float inset, float drawWidth, float drawHeight, int ancestor) throws IOException {
        // The radius is resolved against the drawn box size, so percentage corners follow
        // drawWidth and drawHeight.
        float radius = BoxCss.corner(style, defaults, drawWidth, drawHeight);
        // Shadows are parsed only while the context reports shadowsLeft; otherwise the list is
        // empty and adds nothing.
        List<BoxPaint.Shadow> shadows = context.shadowsLeft()
                ? BoxPaint.shadows(style.get("box-shadow"), defaults.size, defaults.color)
                : List.of();
        Gradient gradient = Gradient.parse(style.get("background-gradient"));
        boolean corners = radius > 0;
        // The !(drawHeight >= 1) form also rejects NaN. Boxes taller than 40% of the page room are
        // not painted: with pageRoom 700 the limit is 280.
        if ((!corners && shadows.isEmpty() && gradient == null)
                || cell.empty() || !(drawHeight >= 1) || drawHeight > context.pageRoom() * 0.4f) {
            return false;
        }
        Table.Border frame = BoxPaint.even(cell);
        // A bordered cell without one even border on all sides stays square.
        if (corners && frame == null && BoxPaint.bordered(cell)) {
            corners = false;
            radius = 0;
        }
        Picture image = gradient == null
                ? null : context.images().gradient(gradient, drawWidth, drawHeight, radius);
        // The gradient may have failed to render, and then nothing is left to paint without
        // corners or shadows.
        if (image == null && !corners && shadows.isEmpty()) {
            return false;
        }
        int cellFill = cell.shading;
        // A non-negative ancestor colour is the backdrop; otherwise the context canvas is.
        int canvas = ancestor >= 0 ? ancestor : context.canvas();
        // The shape draws the even border itself only when there is no picture and the corners are
        // rounded.
        boolean frameShape = image == null && corners && frame != null;
        Integer declared = Css.color(style.get("background-color"));
        // The fill comes from the first usable source. For example, cell shading 0xeeeeee wins,
        // then a non-negative declared colour. With neither, no shadows gives -1, and shadows give
        // the canvas or white, so the shadowed box has an opaque face.
        int fill = cellFill >= 0 ? cellFill
                : declared != null && declared >= 0 ? declared
                : shadows.isEmpty() ? -1 : canvas >= 0 ? canvas : 0xffffff;
        if (image == null && fill < 0 && !frameShape) {
            return false;
        }
        // Shadow inlines come first in the list, so they precede the picture or shape.
        List<Inline> front = new ArrayList<>(BoxPaint.shadows(
                shadows, inset, 0, drawWidth, drawHeight, radius, canvas));
        // Reports how many shadow inlines were added.
        context.drewShadows(front.size());
        if (image != null) {
            image.wrap = Picture.Wrap.NONE;
            image.behind = true;
            image.x = inset;
            image.y = 0;
            front.add(new Inline.Image(image));
        } else {
            // The shape is inset by half the stroke so the stroke stays inside the box. For
            // example, a 2pt frame on a 100pt-wide box draws at inset+1, 98pt wide, and an 8pt
            // radius becomes 7.
            float draw = frameShape ? frame.width() / 2 : 0;
            front.add(new Inline.Shape(
                    inset + draw, draw, drawWidth - 2 * draw, drawHeight - 2 * draw, fill,
                    frameShape ? frame.rgb() : -1,
                    frameShape ? frame.width() : 0, corners, false, true, 0,
                    Math.max(0, radius - draw)));
            // The shape now draws the frame, so the cell's own borders are removed to avoid
            // drawing it twice.
            if (frameShape) {
                cell.top = Table.Border.NONE;
                cell.bottom = Table.Border.NONE;
                cell.left = Table.Border.NONE;
                cell.right = Table.Border.NONE;
            }
        }
        // Inlines go at index 0 so the decoration comes before the paragraph's text.
        if (cell.blocks().getFirst() instanceof Paragraph paragraph) {
            paragraph.inlines.addAll(0, front);
        } else {
            cell.tables.replaceAll(nested -> new Table.Nested(nested.before() + 1, nested.table()));
            cell.paragraphs.addFirst(Flow.anchorParagraph(front, 0, look.run()));
        }
        cell.shading = -1;
        // Paragraphs carrying the old cell fill lose it so they do not paint flat rectangles over
        // the new background.
        for (Paragraph paragraph : cell.paragraphs) {
            if (paragraph.shading == cellFill) {
                paragraph.shading = -1;
            }
        }
        return true;
    }

    /**
     * Paint a declared gradient behind an item's cell at the item's declared height (plus
     * padding unless border-box), growing the row to that height. Returns true when applied.
     */
    static boolean itemGradient(
            HtmlContext context, Table.Row row, Table.Cell cell, Element element, Look look,
            float drawWidth, float inset) throws IOException {
        Map<String, String> style = context.declared(element, look);
        Float height = BoxCss.boxLength(style.get("height"), look, 0);
        if (height == null || height < 1 || cell.empty()
                || Gradient.parse(style.get("background-gradient")) == null) {
            return false;
        }
        // With border-box the declared height already includes padding.
        boolean borderBox = "border-box".equalsIgnoreCase(
                style.getOrDefault("box-sizing", "").strip());
        // Negative padding counts as zero. For example, a height of 100 with 10 top and 10 bottom
        // padding gives 120, capped at the page room.
        float pad = borderBox ? 0 : Math.max(0, BoxCss.padding(style.get("padding-top"),
                look.size, drawWidth)) + Math.max(0, BoxCss.padding(
                style.get("padding-bottom"), look.size, drawWidth));
        float rowHeight = Math.min(context.pageRoom(), height + pad);
        // Captured before gradient resets cell.shading to -1.
        int cellFill = cell.shading;
        if (!gradient(context, cell, style.get("background-gradient"), drawWidth, rowHeight,
                inset, BoxCss.corner(style, look, drawWidth, rowHeight), look)) {
            return false;
        }
        for (Paragraph paragraph : cell.paragraphs) {
            if (paragraph.shading == cellFill) {
                paragraph.shading = -1;
            }
        }
        // The row only grows, never shrinks, to fit the painted height.
        row.height = Math.max(row.height, rowHeight);
        return true;
    }

    /** A spacer paragraph of an exact line height holding a single 1pt NBSP - the bar. */
    static Paragraph bar(float height, Look look) {
        Paragraph paragraph = new Paragraph();
        paragraph.lineRule = Paragraph.LineRule.EXACT;
        // The line height is clamped to 1..400pt.
        paragraph.lineHeight = Math.max(1, Math.min(height, 400));
        // The 1pt no-break space gives the paragraph content without adding text height.
        paragraph.inlines.add(new Inline.Text("\u00a0", look.run().withSize(1), null, -1));
        return paragraph;
    }

    /** The declarations of an unframed item's only child, when that child is a framed block box. */
    static Map<String, String> framedChild(
            HtmlContext context, Element item, Map<String, String> style, Look look) {
        // A framed or shadowed item is decorated directly. Items with more or fewer than one
        // child, or with their own text, are not treated as wrappers.
        if (Layout.framed(style) || BoxCss.shadowed(style) || item.childrenSize() != 1
                || !item.ownText().isBlank()) {
            return null;
        }
        Element child = item.child(0);
        Map<String, String> childStyle = context.declared(child, look);
        // Without a declared display, the tag name decides between block and inline through
        // Flow.BLOCKS.
        String display = childStyle.getOrDefault(
                "display", Flow.BLOCKS.contains(child.normalName()) ? "block" : "inline");
        if (!display.strip().toLowerCase(Locale.ROOT).equals("block")
                || !(Layout.framed(childStyle)
                || BoxCss.shadowed(childStyle) || BoxCss.hasEdges(childStyle))) {
            return null;
        }
        return childStyle;
    }

    /** The widest left plus right padding among items with a framed child, capped at 72pt. */
    static float gutter(HtmlContext context, List<Element> items, Look look, Flow.Frame frame) {
        float gutter = 0;
        for (Element item : items) {
            Map<String, String> itemStyle = context.declared(item, look);
            if (framedChild(context, item, itemStyle, look) != null) {
                // Percentage padding resolves against the frame width, and negative sides count as
                // zero.
                gutter = Math.max(gutter,
                        Math.max(0, BoxCss.length(itemStyle.get("padding-left"),
                                look.size, frame.width()))
                        + Math.max(0, BoxCss.length(itemStyle.get("padding-right"),
                        look.size, frame.width())));
            }
        }
        return Math.min(72, gutter);
    }

    /**
     * Decorate a row's cells from their source elements' declarations, or from a framed only
     * child's: radius, shadow and gradient. Cells in the anonymous set are skipped. When any cell
     * was painted, the row stops splitting and grows to the tallest cell.
     */
    static void decorate(
            HtmlContext context, Look look, Table.Row row, Table table,
            Map<Table.Cell, Element> sources, Set<Table.Cell> anonymous,
            Look defaults, Flow.Frame frame) throws IOException {
        // Bounding by both lists keeps every index valid for row.cells and columnWidths.
        int columns = Math.min(row.cells.size(), table.columnWidths.size());
        List<Map<String, String>> styles = new ArrayList<>(Collections.nCopies(columns, null));
        boolean any = false;
        // First pass: a style is chosen for each cell, and painting goes ahead only if some style
        // declares a radius, shadow or gradient.
        for (int i = 0; i < columns; i++) {
            Table.Cell cell = row.cells.get(i);
            Element source = sources.get(cell);
            if (source == null || anonymous.contains(cell)) {
                continue;
            }
            Map<String, String> own = context.declared(source, defaults);
            Map<String, String> boxed = framedChild(
                    context, source, own, defaults);
            Map<String, String> chosen = boxed != null ? boxed : own;
            styles.set(i, chosen);
            any |= chosen.containsKey("border-radius")
                    || chosen.containsKey("box-shadow")
                    || chosen.containsKey("background-gradient");
        }
        if (!any) {
            return;
        }
        // Every painted cell uses one height: the larger of the row height and each cell's natural
        // height. That is measured content, plus space after, plus top and bottom border widths,
        // so all boxes in the row match.
        float drawHeight = row.height;
        for (int i = 0; i < columns; i++) {
            Table.Cell cell = row.cells.get(i);
            // Content wraps within the column width minus the left and right cell margins.
            float wrap = table.columnWidths.get(i) - table.cellMarginLeft - table.cellMarginRight;
            float natural = Measure.height(cell.blocks(), wrap) + spaceAfter(cell.blocks())
                    + cell.top.width() + cell.bottom.width();
            drawHeight = Math.max(drawHeight, natural);
        }
        boolean layoutChanged = false;
        for (int i = 0; i < columns; i++) {
            Table.Cell cell = row.cells.get(i);
            Map<String, String> boxed = styles.get(i);
            if (boxed == null) {
                continue;
            }
            // Only cells whose four sides all equal the 0.5pt 0xd9d9d9 rule count as having the
            // default grid.
            boolean gridLine = cell.top.equals(new Table.Border(0.5f, 0xd9d9d9))
                    && cell.top.equals(cell.bottom) && cell.top.equals(cell.left)
                    && cell.top.equals(cell.right);
            // A shadowed cell drops the default grid border on all sides.
            if (gridLine && !BoxPaint.shadows(boxed.get("box-shadow"),
                    defaults.size, defaults.color).isEmpty()) {
                cell.top = Table.Border.NONE;
                cell.bottom = Table.Border.NONE;
                cell.left = Table.Border.NONE;
                cell.right = Table.Border.NONE;
            }
            // The frame's shading is the ancestor backdrop for shadow and fill colours.
            if (decorate(context, look, cell, boxed, defaults, 0,
                    table.columnWidths.get(i) - table.cellMarginLeft - table.cellMarginRight,
                    drawHeight, frame.shading())) {
                layoutChanged = true;
            } else if (gridLine) {
                // Nothing was painted: restore the default grid border.
                Table.Border rule = new Table.Border(0.5f, 0xd9d9d9);
                cell.top = rule;
                cell.bottom = rule;
                cell.left = rule;
                cell.right = rule;
            }
        }
        // A painted row keeps its boxes whole: it no longer splits and is at least the drawn
        // height.
        if (layoutChanged) {
            row.splits = false;
            row.height = Math.max(row.height, drawHeight);
        }
    }

    /** Sum of the non-negative space-after of the paragraphs among the blocks. */
    private static float spaceAfter(List<Block> blocks) {
        float after = 0;
        for (Block block : blocks) {
            if (block instanceof Paragraph paragraph) {
                after += Math.max(0, paragraph.spaceAfter);
            }
        }
        return after;
    }

    /**
     * Insert an empty spacer column of the gap width between adjacent columns and an empty
     * exact-height spacer row of the gap height between adjacent rows. The original columns
     * shrink to make room (never below 24pt) and the cell side margins are cleared.
     */
    static void gapColumns(Table table, float gap) {
        int columns = table.columnWidths.size();
        if (columns < 2) {
            return;
        }
        // The gap total is spread over all columns. For example, 3 columns with a 12pt gap each
        // lose 8pt, which frees the 24pt the two gap columns take, unless the 24pt floor applies.
        float shrink = gap * (columns - 1) / columns;
        // Walking from the right means inserting at i shifts only columns already handled.
        for (int i = columns - 1; i >= 0; i--) {
            table.columnWidths.set(i, Math.max(24, table.columnWidths.get(i) - shrink));
            if (i > 0) {
                // The spacer column goes before column i, so none is added at the left edge.
                table.columnWidths.add(i, gap);
                for (Table.Row row : table.rows) {
                    row.cells.add(i, new Table.Cell());
                }
            }
        }
        // After insertion the table has n original plus n-1 gap columns, and each spacer row needs
        // that many cells.
        int horizontal = columns * 2 - 1;
        // Index 0 is skipped, so spacer rows fall only between rows, never above the first.
        for (int i = table.rows.size() - 1; i > 0; i--) {
            Table.Row spacer = new Table.Row();
            spacer.height = gap;
            spacer.exactHeight = true;
            for (int x = 0; x < horizontal; x++) {
                spacer.cells.add(new Table.Cell());
            }
            table.rows.add(i, spacer);
        }
        // Clearing the margins keeps the gap columns at exactly the gap width.
        table.cellMarginLeft = 0;
        table.cellMarginRight = 0;
    }

    /**
     * Remove columns whose cells are all empty, then scale the remaining column widths back to
     * the original total width.
     */
    static void dropEmptyColumns(Table table) {
        // The total is taken before removal so the survivors can be scaled back to it.
        float total = 0;
        for (float width : table.columnWidths) {
            total += width;
        }
        // Walking from the right keeps the unvisited indexes valid during removal. Each row must
        // have a cell at every column index.
        for (int i = table.columnWidths.size() - 1; i >= 0; i--) {
            boolean empty = true;
            for (Table.Row row : table.rows) {
                // With no rows every column counts as empty and all are removed. now then stays 0
                // and the scaling loop does nothing.
                empty &= row.cells.get(i).empty();
            }
            if (empty) {
                table.columnWidths.remove(i);
                for (Table.Row row : table.rows) {
                    row.cells.remove(i);
                }
            }
        }
        float now = 0;
        for (float width : table.columnWidths) {
            now += width;
        }
        // For example, widths 100, 50, 50 with the middle one empty leave 100 and 50. These scale
        // by 200/150 to about 133.3 and 66.7.
        for (int i = 0; i < table.columnWidths.size() && now > 0; i++) {
            table.columnWidths.set(i, table.columnWidths.get(i) * total / now);
        }
    }
}
