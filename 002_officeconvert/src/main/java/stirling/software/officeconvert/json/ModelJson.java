/*
 * Turns the document model into JSON text by appending directly to one shared StringBuilder, with
 * no intermediate tree. Each object is opened with a new JsonOut on the builder, filled with keys,
 * and closed with end(). A nested value is written into the builder returned by key(), so the
 * inner object or array must be complete before the outer writer adds its next key. Arrays are
 * built by hand, with a comma before every element after the first. A block goes to paragraph or
 * table, paragraphs recurse into inlines, and table cells recurse back into paragraphs or blocks;
 * section, styles and lists are separate entry points.
 */
package stirling.software.officeconvert.json;

import java.util.List;
import java.util.Locale;

import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Scripts;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.model.Table;

/** JSON serialisation for the document model. */
final class ModelJson {

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private ModelJson() {}

    /** A block: a paragraph or a table. */
    static void block(StringBuilder sb, Block b) {
        // Any Block that is not a Paragraph is cast to Table, so another Block type fails here
        // with a ClassCastException.
        if (b instanceof Paragraph p) paragraph(sb, p);
        else table(sb, (Table) b);
    }

    static void paragraph(StringBuilder sb, Paragraph p) {
        JsonOut o = new JsonOut(sb).str("type", "paragraph");
        // Normal is left out because styles() writes it separately under "normal" and skips it in
        // the style list.
        if (!"Normal".equals(p.style)) o.str("style", p.style);
        // LEFT is the unwritten default; CENTER, for example, becomes "center" through lower().
        if (p.align != Paragraph.Align.LEFT) o.str("align", lower(p.align));
        o.num("indentLeft", p.indentLeft).num("indentRight", p.indentRight)
                .num("indentFirst", p.indentFirst).num("spaceBefore", p.spaceBefore)
                .num("spaceAfter", p.spaceAfter).num("lineHeight", p.lineHeight);
        // AUTO is the unwritten default, so only other line rules appear.
        if (p.lineRule != Paragraph.LineRule.AUTO) o.str("lineRule", lower(p.lineRule));
        if (p.list != null) {
            // The list reference becomes a nested object holding the numbering id and level, which
            // match an instance id and a level index in the output of lists().
            JsonOut l = new JsonOut(o.key("list"));
            l.always("id", p.list.numId()).always("level", p.list.level()).end();
        }
        o.flag("pageBreakBefore", p.pageBreakBefore).flag("keepNext", p.keepNext)
                .flag("keepLines", p.keepLines)
                .flag("rightToLeft", p.bidi)
                .flag("noHangingPunctuation", p.noHangingPunctuation)
                .color("shading", p.shading)
                .num("borderBottom", p.borderBottom);
        // The border colour and the double flag go with a positive bottom border width only; a
        // width of zero or less drops both.
        if (p.borderBottom > 0) {
            o.color("borderBottomColor", p.borderBottomRgb)
                    .flag("borderBottomDouble", p.borderBottomDouble);
        }
        o.str("bookmark", p.bookmark);
        // The mark style is written as a full run style object through run().
        if (p.markStyle != null) run(o.key("markStyle"), p.markStyle);
        if (!p.tabs.isEmpty()) {
            // The tabs key appears only when there is at least one stop, so readers must treat a
            // missing key as no tabs.
            StringBuilder t = o.key("tabs").append('[');
            for (int i = 0; i < p.tabs.size(); i++) {
                Paragraph.TabStop tab = p.tabs.get(i);
                // The position is written for every stop; the kind is added only when it is not
                // LEFT.
                JsonOut s = new JsonOut(i > 0 ? t.append(',') : t).always("pos", tab.pos());
                if (tab.kind() != Paragraph.TabStop.Kind.LEFT) s.str("kind", lower(tab.kind()));
                // Both the NUL character and a space mean no leader, so neither is written; a '.'
                // leader becomes "leader":".".
                if (tab.leader() != 0 && tab.leader() != ' ') {
                    s.str("leader", String.valueOf(tab.leader()));
                }
                s.end();
            }
            t.append(']');
        }
        // The section properties are nested inside the paragraph that ends that section.
        if (p.endsSection != null) section(o.key("endsSection"), p.endsSection);
        // The content array is written last, after all the paragraph properties.
        inlines(o.key("content"), p.inlines);
        // end() closes the paragraph object, so no key may be added after this call.
        o.end();
    }

    /** A bare list of paragraphs. */
    static void paragraphs(StringBuilder sb, List<Paragraph> list) {
        // An empty list yields "[]".
        sb.append('[');
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            paragraph(sb, list.get(i));
        }
        sb.append(']');
    }

    private static void inlines(StringBuilder sb, List<Inline> list) {
        sb.append('[');
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            inline(sb, list.get(i));
        }
        sb.append(']');
    }

    private static void inline(StringBuilder sb, Inline in) {
        switch (in) {
            case Inline.Text t -> {
                JsonOut o =
                        new JsonOut(sb)
                                .str("type", "text")
                                .str("text", t.text())
                                .str("link", t.link());
                // anchorPage counts from zero and a negative value means no page target, so
                // anchorPage 0 is written as linkPage 1.
                if (t.anchorPage() >= 0) o.always("linkPage", t.anchorPage() + 1);
                styled(o, t.style());
            }
            // Running text is flattened to an ordinary text node carrying its fallback string.
            case Inline.RunningText t ->
                    styled(new JsonOut(sb).str("type", "text").str("text", t.fallback()), t.style());
            case Inline.Tab t -> styled(new JsonOut(sb).str("type", "tab"), t.style());
            // Breaks carry no style, so they close at once rather than going through styled().
            case Inline.Break b -> new JsonOut(sb).str("type", "break").end();
            case Inline.ColumnBreak b -> new JsonOut(sb).str("type", "columnBreak").end();
            case Inline.PageBreak b -> new JsonOut(sb).str("type", "pageBreak").end();
            case Inline.PageNumber n ->
                    styled(
                            new JsonOut(sb).str("type", "pageNumber").flag("total", n.total()),
                            n.style());
            // Images are delegated to picture(), which writes the "image" type itself.
            case Inline.Image im -> picture(sb, im.picture());
            case Inline.FootnoteRef r ->
                    styled(
                            new JsonOut(sb)
                                    .str("type", "footnoteRef")
                                    .always("id", r.id())
                                    .str("marker", r.marker())
                                    .flag("custom", r.custom()),
                            r.style());
            case Inline.FootnoteMark m ->
                    styled(
                            new JsonOut(sb)
                                    .str("type", "footnoteMark")
                                    .str("marker", m.marker())
                                    .flag("custom", m.custom()),
                            m.style());
            // Text box contents are written as a nested paragraph array, which can itself hold
            // further inlines.
            case Inline.TextBox b -> {
                JsonOut o =
                        new JsonOut(sb)
                                .str("type", "textBox")
                                .always("x", b.x())
                                .always("y", b.y())
                                .always("width", b.width())
                                .always("height", b.height())
                                .color("fill", b.fillRgb())
                                .num("insetLeft", b.insetLeft())
                                .num("insetRight", b.insetRight())
                                .num("wrapGap", b.wrapGap())
                                .color("line", b.lineRgb())
                                .num("lineWidth", b.lineWidth())
                                .flag("rounded", b.rounded())
                                .flag("overlay", b.overlay())
                                .integer("direction", b.direction(), 0)
                                .color("ground", b.groundRgb())
                                .flag("upright", b.upright());
                paragraphs(o.key("paragraphs"), b.paragraphs());
                o.end();
            }
            case Inline.FormControl f -> {
                // A form control is written as the plain text it shows, styled like its first text run.
                StringBuilder text = new StringBuilder();
                // The style is taken from the first Text run only; later runs do not replace it,
                // and it stays null when the control shows no text.
                RunStyle style = null;
                for (Inline k : f.shown().inlines) {
                    if (k instanceof Inline.Text t) {
                        text.append(t.text());
                        style = style == null ? t.style() : style;
                    } else if (k instanceof Inline.Break) {
                        // Line breaks become newline characters; any other inline kind inside the
                        // control is dropped.
                        text.append('\n');
                    }
                }
                // The synthetic text has no link and anchorPage -1, so the recursive call writes
                // no linkPage.
                inline(sb, new Inline.Text(text.toString(), style, null, -1));
            }
            // Shapes carry no run style, so they end here directly, with 0 as the z default.
            case Inline.Shape s ->
                    new JsonOut(sb)
                            .str("type", "shape")
                            .always("x", s.x())
                            .always("y", s.y())
                            .always("width", s.width())
                            .always("height", s.height())
                            .color("fill", s.rgb())
                            .color("line", s.lineRgb())
                            .num("lineWidth", s.lineWidth())
                            .flag("rounded", s.rounded())
                            .flag("ellipse", s.ellipse())
                            .flag("fromParagraph", s.fromParagraph())
                            .integer("z", s.z(), 0)
                            .num("radius", s.radius())
                            .end();
            // Any Inline kind not listed above reaches this branch and throws.
            default -> throw new MatchException(null, null);
        }
    }

    /** An inline with its resolved style object, the shape every styled element shares. */
    private static void styled(JsonOut o, RunStyle style) {
        // The style key is always present: it holds null when the run has no style. styled() also
        // calls end(), so callers pass in a writer that is still open and must not close it
        // themselves.
        if (style != null) run(o.key("style"), style);
        else o.key("style").append("null");
        o.end();
    }

    /** A run style. */
    static void run(StringBuilder sb, RunStyle s) {
        // The font goes through nullable(), while the size is written with always().
        JsonOut o =
                new JsonOut(sb)
                        .nullable("font", s.font())
                        .always("size", s.size())
                        .flag("bold", s.bold())
                        .flag("italic", s.italic())
                        .flag("underline", s.underline())
                        .flag("strike", s.strike());
        // A colour whose RGB bits are all 0 is not written.
        if ((s.rgb() & 0xFFFFFF) != 0) o.color("color", s.rgb());
        // Unlike the text colour above, the highlight has no zero check here and is passed
        // straight to color().
        o.color("highlight", s.highlight());
        // Only the sign matters: a positive value writes "super", a negative one "sub", and zero
        // writes nothing.
        if (s.vertAlign() != 0) o.str("vertAlign", s.vertAlign() > 0 ? "super" : "sub");
        o.flag("symbol", s.symbol()).num("spacing", s.spacing());
        // 100 is passed as the default for the scale.
        o.integer("scale", s.scale(), 100);
        o.flag("smallCaps", s.smallCaps()).color("border", s.border()).end();
    }

    private static void picture(StringBuilder sb, Picture p) {
        JsonOut o =
                new JsonOut(sb)
                        .str("type", "image")
                        .str("media", p.media.name())
                        .always("width", p.width)
                        .always("height", p.height);
        // Wrap mode and x and y offsets appear only for pictures that are not inline.
        if (p.wrap != Picture.Wrap.INLINE) {
            o.str("wrap", lower(p.wrap)).always("x", p.x).always("y", p.y);
        }
        o.flag("behind", p.behind)
                .flag("backdrop", p.backdrop)
                .integer("z", p.z, 0)
                .integer("paintOrder", p.paintOrder, -1)
                .flag("fromParagraph", p.fromParagraph)
                .num("wrapGap", p.wrapGap)
                .num("cropLeft", p.cropLeft)
                .num("cropTop", p.cropTop)
                .num("cropRight", p.cropRight)
                .num("cropBottom", p.cropBottom)
                .integer("rotation", p.rotation, 0)
                .flag("flipHorizontal", p.flipH)
                .num("baselineShift", p.baselineShift);
        // A null or empty description is treated as absent and is not written.
        if (p.description != null && !p.description.isEmpty()) {
            o.str("description", p.description);
        }
        o.end();
    }

    // ---- tables ----
    static void table(StringBuilder sb, Table t) {
        JsonOut o = new JsonOut(sb).str("type", "table");
        StringBuilder cols = o.key("columns").append('[');
        // Column widths are written as a bare array of numbers, each converted with floatValue().
        for (int i = 0; i < t.columnWidths.size(); i++) {
            Json.number(
                    i > 0 ? cols.append(',') : cols,
                    t.columnWidths.get(i).floatValue());
        }
        cols.append(']');
        o.num("indent", t.indent)
                .num("indentEnd", t.indentEnd)
                .num("cellMarginLeft", t.cellMarginLeft, 2)
                .num("cellMarginRight", t.cellMarginRight, 2)
                .flag("pageBreakBefore", t.pageBreakBefore)
                .flag("rightToLeft", t.rightToLeft);
        // The float position and room are written only for floating tables, with NaN given as the
        // default for floatX.
        if (t.floating()) {
            o.num("floatX", t.floatX, Float.NaN)
                    .always("floatY", t.floatY)
                    .num("floatRoom", t.floatRoom);
        }
        StringBuilder rows = o.key("rows").append('[');
        for (int r = 0; r < t.rows.size(); r++) {
            Table.Row row = t.rows.get(r);
            JsonOut ro =
                    new JsonOut(r > 0 ? rows.append(',') : rows)
                            .num("height", row.height)
                            .flag("header", row.header)
                            .flag("exactHeight", row.exactHeight)
                            .flag("splits", row.splits);
            // Each row's cells are written as an array nested inside the row object; the row is
            // closed only after that array's closing bracket.
            StringBuilder cells = ro.key("cells").append('[');
            for (int c = 0; c < row.cells.size(); c++) {
                cell(c > 0 ? cells.append(',') : cells, row.cells.get(c));
            }
            cells.append(']');
            ro.end();
        }
        rows.append(']');
        o.end();
    }

    private static void cell(StringBuilder sb, Table.Cell c) {
        // The span takes 1 as its default.
        JsonOut o = new JsonOut(sb).integer("span", c.gridSpan, 1);
        // vMerge 1 writes "restart" and any other nonzero value writes "continue"; 0 means the
        // cell is not merged.
        if (c.vMerge != 0) {
            o.str("verticalMerge", c.vMerge == 1 ? "restart" : "continue");
        }
        border(o, "top", c.top);
        border(o, "bottom", c.bottom);
        border(o, "left", c.left);
        border(o, "right", c.right);
        o.color("shading", c.shading);
        // TOP is the unwritten default alignment.
        if (c.vAlign != Table.VAlign.TOP) o.str("verticalAlign", lower(c.vAlign));
        // A cell without nested tables writes "paragraphs". A cell with nested tables writes
        // "blocks" instead, recursing through block() and table(), so tables can nest to any
        // depth.
        if (c.tables.isEmpty()) {
            paragraphs(o.key("paragraphs"), c.paragraphs);
        } else {
            StringBuilder blocks = o.key("blocks").append('[');
            List<Block> all = c.blocks();
            for (int i = 0; i < all.size(); i++) {
                block(i > 0 ? blocks.append(',') : blocks, all.get(i));
            }
            blocks.append(']');
        }
        o.end();
    }

    private static void border(JsonOut o, String side, Table.Border b) {
        if (b == null || !b.visible()) return; // an absent border is simply absent
        new JsonOut(o.key(side))
                .always("width", b.width())
                .color("color", b.rgb())
                .flag("double", b.doubled())
                .end();
    }

    // ---- sections ----
    static void section(StringBuilder sb, Section s) {
        // All page size, margin and distance fields use always(), while pageNumberStart takes 1 as
        // its default.
        JsonOut o =
                new JsonOut(sb)
                        .always("width", s.pageWidth)
                        .always("height", s.pageHeight)
                        .always("marginTop", s.marginTop)
                        .always("marginBottom", s.marginBottom)
                        .always("marginLeft", s.marginLeft)
                        .always("marginRight", s.marginRight)
                        .always("headerDistance", s.headerDistance)
                        .always("footerDistance", s.footerDistance)
                        .flag("continuous", s.continuous)
                        .flag("titlePage", s.titlePage)
                        .integer("pageNumberStart", s.pageNumberStart, 1);
        if (!s.columns.isEmpty()) {
            StringBuilder cols = o.key("columns").append('[');
            for (int i = 0; i < s.columns.size(); i++) {
                float[] c = s.columns.get(i);
                // Each column is a float array holding the width at index 0 and, when the array is
                // longer, the gap at index 1.
                JsonOut co = new JsonOut(i > 0 ? cols.append(',') : cols).always("width", c[0]);
                if (c.length > 1) co.num("gap", c[1]);
                co.end();
            }
            cols.append(']');
        }
        o.end();
    }

    // ---- styles and lists ----
    /** The normal run style, the language profile, and every style but Normal. */
    static void styles(StringBuilder sb, StyleSheet styles) {
        // The output is one object with three keys: the normal run style, the language answers,
        // and the list of other styles.
        JsonOut o = new JsonOut(sb);
        run(o.key("normal"), styles.normal);
        Scripts.Profile.Answers a =
                styles.scripts.answers();
        JsonOut lang =
                new JsonOut(o.key("languages"))
                        .str("latin", a.latin())
                        .str("eastAsian", a.eastAsian())
                        .str("complex", a.complex())
                        .flag("rightToLeft", a.rightToLeft());
        // Script names are written as raw enum names, not through lower().
        if (a.latinScript() != null) lang.str("latinScript", a.latinScript().name());
        if (a.complexScript() != null) lang.str("complexScript", a.complexScript().name());
        lang.end();
        StringBuilder list = o.key("styles").append('[');
        // A flag decides the comma rather than the loop index, because skipping Normal can make
        // the first written style a later entry.
        boolean first = true;
        for (StyleSheet.Style s : styles.all()) {
            if ("Normal".equals(s.id())) continue;
            JsonOut so = new JsonOut(first ? list : list.append(',')).str("id", s.id()).str(
                            "name", s.name());
            run(so.key("run"), s.run());
            // The outline level takes -1 as its default.
            so.num("outlineLevel", s.outlineLevel(), -1)
                    .flag("keepNext", s.keepNext())
                    .end();
            first = false;
        }
        list.append(']');
        o.end();
    }

    /** Every list instance with its nine levels. */
    static void lists(StringBuilder sb, Numbering numbering) {
        sb.append('[');
        // A null numbering yields an empty array.
        List<Numbering.Instance> all =
                numbering == null ? List.of() : numbering.instances;
        for (int i = 0; i < all.size(); i++) {
            Numbering.Instance inst = all.get(i);
            JsonOut o = new JsonOut(i > 0 ? sb.append(',') : sb).always("id", inst.numId);
            StringBuilder levels = o.key("levels").append('[');
            // Exactly nine levels are written for every instance. A missing level is written as
            // null so that each array position matches its level index.
            for (int l = 0; l < 9; l++) {
                Numbering.Level lv = inst.definition.levels[l];
                if (l > 0) levels.append(',');
                if (lv == null) {
                    levels.append("null");
                    continue;
                }
                // The indent default grows with the level: level 0 defaults to 36 and level 2 to
                // 108.
                JsonOut lo =
                        new JsonOut(levels)
                                .str("format", lv.format())
                                .str("text", lv.text())
                                // Defaults: 36pt of left indent per level, 18pt hanging.
                                .num("indentLeft", lv.indentLeft(), 36f * (l + 1))
                                .num("hanging", lv.hanging(), 18)
                                .integer("start", inst.starts[l], 1);
                if (lv.markerStyle() != null) run(lo.key("markerStyle"), lv.markerStyle());
                lo.end();
            }
            levels.append(']');
            o.end();
        }
        sb.append(']');
    }

    /** An enum as its lower-case label, the first underscore folded into camel case (SMALL_CAPS becomes smallCaps). */
    private static String lower(Enum<?> e) {
        // Locale.ROOT keeps lower-casing independent of the JVM's default locale.
        String n = e.name().toLowerCase(Locale.ROOT);
        int u = n.indexOf('_');
        // Only the first underscore is folded, so a name like A_B_C gives "a_b_c", u is 1, and the
        // result is "aB_c".
        return u < 0 ? n : n.substring(0, u) + Character.toUpperCase(n.charAt(u + 1)) + n.substring(u + 2);
    }
}
