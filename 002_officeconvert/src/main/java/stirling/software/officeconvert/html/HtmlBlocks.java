package stirling.software.officeconvert.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import stirling.software.officeconvert.fonts.SymbolCodes;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.model.Table;
import stirling.software.officeconvert.sink.Links;
import stirling.software.officeconvert.sink.MediaStore;

/**
 * Emits body blocks (paragraphs, tables and floats) as HTML, with paragraph styles referenced by CSS
 * class. Image data URIs up to a size limit are cached by resource name.
 */
final class HtmlBlocks {

    /** Delimits placeholders (list markers, drawing positions) that a later stage replaces. */
    static final char MARK = '\u0000';

    /** Data URIs longer than this are not cached and are encoded again on each use. */
    private static final int CACHED_URI_CHARS = 64 * 1024;

    /** Half an A4 page width in points; a square-wrapped picture centred beyond it floats right. */
    private static final float HALF_PAGE = 297f;

    /** Allowance, in points, when checking whether a paragraph's text fits its table cell. */
    private static final float CELL_SLACK = 1f;

    private final MediaStore media;
    private final Map<String, String> dataUris = new HashMap<>();

    private StyleSheet styles;
    /** Collects the fonts and characters used by the emitted text; null when not needed. */
    private PdfWebFonts fonts;
    /** Section whose shapes are drawn with the paragraphs; -1 draws none. */
    private int section = -1;
    /** Emits relative line heights instead of absolute ones. */
    private boolean relative;
    /** Where images are written as separate files; null to embed them as data URIs. */
    private PictureFiles files;
    /** Usable width of the table cell being emitted, in points; NaN outside a table. */
    private float cellRoom = Float.NaN;

    HtmlBlocks(MediaStore media) {
        this.media = media;
    }

    void styles(StyleSheet styles) {
        this.styles = styles;
    }

    void pictureFiles(PictureFiles files) {
        this.files = files;
    }

    void fonts(PdfWebFonts fonts) {
        this.fonts = fonts;
    }

    void relativeSizes(boolean on) {
        this.relative = on;
    }

    /** The CSS class a paragraph style's {@code .s-<id>} rule is defined under. */
    static String styleClass(String id) {
        return "s-" + id.replaceAll("[^A-Za-z0-9_-]", "");
    }

    /** Emits {@code p} with the shapes it carries drawn for section {@code section}. */
    void paragraph(StringBuilder sb, Paragraph p, int section) throws IOException {
        int was = this.section;
        this.section = section;
        try {
            paragraph(sb, p);
        } finally {
            this.section = was;
        }
    }

    void paragraph(StringBuilder sb, Paragraph p) throws IOException {
        List<Inline> before = new ArrayList<>();
        List<Inline> after = new ArrayList<>();
        for (Inline in : p.inlines) {
            if (floating(in)) {
                (below(in, p) ? after : before).add(in);
            }
        }
        // Page-anchored shapes are drawn only when no float emitted before the paragraph takes room.
        boolean atPageTop = before.stream().noneMatch(HtmlBlocks::takesRoom);
        List<Inline.Shape> shapes = section < 0
            ? List.of()
            : HtmlBlocks.shapes(p).stream().filter(s -> atPageTop || !fromPageTop(p, s)).toList();
        int drawingSection = section;
        section = -1; // floats and nested paragraphs must not re-emit the drawing
        floats(sb, before);
        String tag = tag(p.style);
        sb.append('<').append(tag);
        if (p.bookmark != null) {
            sb.append(" id=\"");
            HtmlText.escape(sb, p.bookmark);
            sb.append('"');
        }
        if (!"Normal".equals(p.style)) {
            sb.append(" class=\"").append(styleClass(p.style)).append('"');
        }
        if (p.bidi) {
            sb.append(" dir=\"rtl\"");
        }
        boolean gaps = justified(p);
        Paragraph.TabStop rightTab = rightTab(p);
        String css = paragraphCss(p, base(p).size())
            + (columnBreak(p) ? "break-after:column;" : "")
            + (shapes.isEmpty() ? "" : "position:relative;")
            // A right tab lays the paragraph out as one flex row so the leader span can fill the gap.
            + (rightTab != null ? "display:flex;align-items:baseline;" : "");
        if (!css.isEmpty()) {
            sb.append(" style=\"").append(css).append('"');
        }
        sb.append('>');
        if (!shapes.isEmpty()) {
            // Shapes placed against the paragraph and shapes placed against the page are drawn
            // as separate overlays.
            List<Inline.Shape> placed = shapes.stream().filter(s -> !fromPageTop(p, s)).toList();
            List<Inline.Shape> paged = shapes.stream().filter(s -> fromPageTop(p, s)).toList();
            if (!placed.isEmpty()) {
                drawing(sb, p, placed, drawingSection, false);
            }
            if (!paged.isEmpty()) {
                drawing(sb, p, paged, drawingSection, true);
            }
        }
        if (p.list != null) {
            // A placeholder for the list number, replaced by a later stage.
            sb.append("<span class=\"marker\">").append(MARK)
                .append('L').append(p.list.numId()).append(':').append(p.list.level()).append(MARK)
                .append("</span>");
        }
        int start = sb.length();
        int tab = runs(sb, p, base(p), gaps);
        if (rightTab != null) {
            leader(sb, start, tab, rightTab.leader());
        }
        if (sb.length() == start && p.list == null) {
            sb.append("<br>");
        }
        sb.append("</").append(tag).append(">\n");
        floats(sb, after);
    }

    /**
     * The paragraph's farthest tab stop, but only when it is a right stop and the paragraph has a
     * tab, is not right to left and has stops at all.
     */
    private static Paragraph.TabStop rightTab(Paragraph p) {
        if (p.tabs.isEmpty() || p.bidi || p.inlines.stream().noneMatch(in -> in instanceof Inline.Tab)) {
            return null;
        }
        Paragraph.TabStop last = null;
        for (Paragraph.TabStop t : p.tabs) {
            // The first stop at the greatest position wins.
            if (last == null || t.pos() > last.pos()) {
                last = t;
            }
        }
        return last.kind() == Paragraph.TabStop.Kind.RIGHT ? last : null;
    }

    /**
     * Turns the runs from {@code start} on into a row: the text before the tab, an empty span that
     * fills the free space and draws the leader, and the text after the tab.
     */
    private static void leader(StringBuilder sb, int start, int tab, char leader) {
        if (tab < start) {
            return;
        }
        String head = sb.substring(start, tab);
        String tail = sb.substring(tab + 1);
        String line = switch (leader) {
            case '.' -> "border-bottom:1pt dotted;";
            case '-' -> "border-bottom:1pt dashed;";
            case '_' -> "border-bottom:0.75pt solid;";
            default -> "";
        };
        sb.setLength(start);
        sb.append("<span>").append(head).append("</span>")
            .append("<span style=\"flex:1;min-width:6pt;margin:0 2pt;").append(line).append("\"></span>")
            .append("<span>").append(tail).append("</span>");
    }

    private RunStyle base(Paragraph p) {
        return styles.get(p.style).run();
    }

    private static String tag(String style) {
        if (style.matches("Heading[1-6]")) {
            return "h" + style.charAt(7);
        }
        return "Title".equals(style) ? "h1" : "p";
    }

    private String paragraphCss(Paragraph p, float textSize) {
        StringBuilder sb = new StringBuilder();
        if (p.align != Paragraph.Align.LEFT) {
            sb.append("text-align:").append(p.align.name().toLowerCase(Locale.ROOT)).append(';');
        }
        length(sb, "margin-left", p.indentLeft);
        length(sb, "margin-right", indentRight(p));
        length(sb, "text-indent", p.indentFirst);
        length(sb, "margin-top", p.spaceBefore);
        length(sb, "margin-bottom", p.spaceAfter);
        if (relative) {
            // An exact line height becomes a ratio of the text size, kept between 1 and 2.
            if (p.lineRule == Paragraph.LineRule.EXACT && p.lineHeight > 0f && textSize > 0f) {
                sb.append("line-height:")
                    .append(HtmlText.ratio(Math.clamp(p.lineHeight / textSize, 1f, 2f)))
                    .append(';');
            }
            // Any rule other than EXACT becomes a minimum height.
        } else if (p.lineRule != Paragraph.LineRule.AUTO && p.lineHeight > 0f) {
            sb.append(p.lineRule == Paragraph.LineRule.EXACT ? "line-height:" : "min-height:")
                .append(HtmlText.pt(p.lineHeight)).append(';');
        }
        if (p.shading >= 0) {
            sb.append("background-color:").append(HtmlText.hex(p.shading)).append(';');
        }
        if (p.borderBottom > 0f) {
            sb.append("border-bottom:").append(HtmlText.pt(p.borderBottom))
                .append(" solid ").append(HtmlText.hex(p.borderBottomRgb)).append(';');
        }
        if (p.pageBreakBefore) {
            sb.append("break-before:page;");
        }
        return sb.toString();
    }

    /**
     * The paragraph's right indent, reduced inside a table cell by however much the indents and
     * the measured text width would overrun the cell's usable width.
     */
    private float indentRight(Paragraph p) {
        if (Float.isNaN(cellRoom) || p.textWidth <= 0f) {
            return p.indentRight;
        }
        float missing = p.indentLeft + Math.max(0f, p.indentFirst) + p.indentRight
            + p.textWidth + CELL_SLACK - cellRoom;
        return missing > 0f ? p.indentRight - missing : p.indentRight;
    }

    private static void length(StringBuilder sb, String name, float v) {
        if (Math.abs(v) >= 0.05f) {
            sb.append(name).append(':').append(HtmlText.pt(v)).append(';');
        }
    }

    /** Emits the paragraph's inlines and returns the position of the last tab character, or -1. */
    private int runs(StringBuilder sb, Paragraph p, RunStyle base, boolean gaps) throws IOException {
        int lastTab = -1;
        List<Inline> list = p.inlines;
        for (int i = 0; i < list.size(); i++) {
            Inline in = list.get(i);
            switch (in) {
                case Inline.Text t -> {
                    StringBuilder text = new StringBuilder(SymbolCodes.plain(t.text(), t.style() == null ? null : t.style().font()));
                    while (i + 1 < list.size() && list.get(i + 1) instanceof Inline.Text n
                        && Objects.equals(n.style(), t.style()) && Objects.equals(n.link(), t.link())
                        && n.anchorPage() == t.anchorPage()) {
                        text.append(SymbolCodes.plain(n.text(), n.style() == null ? null : n.style().font()));
                        i++;
                    }
                    run(sb, text.toString(), t.style(), base, Links.target(t));
                }
                case Inline.Tab tab -> {
                    lastTab = gaps ? -1 : sb.length(); // holds the character the leader replaces
                    sb.append(gaps ? ' ' : '\t');
                }
                case Inline.Break br -> sb.append("<br>");
                case Inline.PageBreak br -> sb.append("<br class=\"page-break\">");
                case Inline.Image im -> {
                    if (!floating(in)) {
                        image(sb, im.picture(), true);
                    }
                }
                case Inline.FootnoteRef ref -> sb.append("<sup><a class=\"footnote-ref\" href=\"#fn-")
                    .append(ref.id()).append("\" id=\"fnref-").append(ref.id()).append("\">")
                    .append(escaped(ref.marker())).append("</a></sup>");
                case Inline.FootnoteMark mark ->
                    sb.append("<sup>").append(escaped(mark.marker())).append("</sup> ");
                default -> { }
            }
        }
        return lastTab;
    }

    /**
     * The paragraph's shapes with a size and something to draw (a fill, or a line with a width)
     * that can be positioned: anchored to the paragraph, or with a known source top or a page-top
     * bookmark.
     */
    private static List<Inline.Shape> shapes(Paragraph p) {
        List<Inline.Shape> out = new ArrayList<>();
        boolean pageTop = p.bookmark != null && p.bookmark.startsWith("_Pg");
        for (Inline in : p.inlines) {
            if (in instanceof Inline.Shape s && s.width() > 0f && s.height() > 0f
                && (s.rgb() >= 0 || (s.lineRgb() >= 0 && s.lineWidth() > 0f))
                && (s.fromParagraph() || !Float.isNaN(p.sourceTop) || pageTop)) {
                out.add(s);
            }
        }
        return out;
    }

    /** Whether a float takes room in the flow: a non-square, non-backdrop image or a text box with content. */
    private static boolean takesRoom(Inline in) {
        if (in instanceof Inline.Image im) {
            return im.picture().wrap != Picture.Wrap.SQUARE && !im.picture().backdrop;
        }
        if (in instanceof Inline.TextBox box) {
            return hasText(box.paragraphs());
        }
        return false;
    }

    /**
     * Whether a shape is placed in page coordinates: it is not anchored to the paragraph and the
     * paragraph has no source top to measure it against.
     */
    private static boolean fromPageTop(Paragraph p, Inline.Shape s) {
        return !s.fromParagraph() && Float.isNaN(p.sourceTop);
    }

    /** Whether the paragraph breaks its flow to the next column. */
    static boolean columnBreak(Paragraph p) {
        for (Inline in : p.inlines) {
            if (in instanceof Inline.ColumnBreak) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether tabs should be emitted as spaces: the paragraph is justified, has tabs, and none of
     * its tab stops has a visible leader.
     */
    static boolean justified(Paragraph p) {
        if (p.align != Paragraph.Align.JUSTIFY) {
            return false;
        }
        for (Paragraph.TabStop t : p.tabs) {
            if (t.leader() != '\0' && t.leader() != ' ') {
                return false;
            }
        }
        for (Inline in : p.inlines) {
            if (in instanceof Inline.Tab) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits the shapes as one SVG overlay sized to their combined bounds. The left position is a
     * placeholder resolved later; {@code paged} makes the top a placeholder too, otherwise it is
     * relative to the paragraph.
     */
    private static void drawing(StringBuilder sb, Paragraph p, List<Inline.Shape> shapes, int section,
                                boolean paged) {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (Inline.Shape s : shapes) {
            // A stroke is centered on the outline, so half of it lies outside the shape.
            float pad = s.lineRgb() >= 0 ? s.lineWidth() / 2f : 0f;
            float y = paged ? s.y() : top(p, s);
            left = Math.min(left, s.x() - pad);
            top = Math.min(top, y - pad);
            right = Math.max(right, s.x() + s.width() + pad);
            bottom = Math.max(bottom, y + s.height() + pad);
        }
        float w = right - left;
        float h = bottom - top;
        sb.append("<svg class=\"drawing\" aria-hidden=\"true\" viewBox=\"0 0 ")
            .append(num(w)).append(' ').append(num(h)).append("\" style=\"left:")
            .append(MARK).append('X').append(section).append(':').append(left).append(':')
            .append(p.indentLeft).append(MARK).append(";top:");
        if (paged) {
            sb.append(MARK).append('Y').append(section).append(':')
                .append(top - Math.max(0f, p.spaceBefore)).append(MARK);
        } else {
            sb.append(HtmlText.pt(top));
        }
        sb.append(";width:")
            .append(HtmlText.pt(w)).append(";height:").append(HtmlText.pt(h)).append("\">");
        for (Inline.Shape s : shapes) {
            float x = s.x() - left;
            float y = (paged ? s.y() : top(p, s)) - top;
            if (s.ellipse()) {
                sb.append("<ellipse cx=\"").append(num(x + s.width() / 2f))
                    .append("\" cy=\"").append(num(y + s.height() / 2f))
                    .append("\" rx=\"").append(num(s.width() / 2f))
                    .append("\" ry=\"").append(num(s.height() / 2f)).append('"');
            } else {
                sb.append("<rect x=\"").append(num(x)).append("\" y=\"").append(num(y))
                    .append("\" width=\"").append(num(s.width()))
                    .append("\" height=\"").append(num(s.height())).append('"');
                if (s.rounded()) {
                    // Corner radius of 6, or less for a small shape.
                    sb.append(" rx=\"")
                        .append(num(Math.min(6f, Math.min(s.width(), s.height()) / 2f))).append('"');
                }
            }
            sb.append(" fill=\"").append(s.rgb() >= 0 ? HtmlText.hex(s.rgb()) : "none").append('"');
            if (s.lineRgb() >= 0 && s.lineWidth() > 0f) {
                sb.append(" stroke=\"").append(HtmlText.hex(s.lineRgb()))
                    .append("\" stroke-width=\"").append(num(s.lineWidth())).append('"');
            }
            sb.append("/>");
        }
        sb.append("</svg>");
    }

    /**
     * A shape's top relative to the paragraph: below the spacing before for a paragraph-anchored
     * shape, otherwise measured from the paragraph's source top.
     */
    private static float top(Paragraph p, Inline.Shape s) {
        return s.fromParagraph()
            ? s.y() - Math.max(0f, p.spaceBefore)
            : s.y() - p.sourceTop;
    }

    /** A CSS length's number without its unit, as an SVG attribute wants it. */
    private static String num(float v) {
        String pt = HtmlText.pt(v);
        return pt.substring(0, pt.length() - 2);
    }

    private static String escaped(String s) {
        StringBuilder sb = new StringBuilder();
        HtmlText.escape(sb, s == null ? "" : s);
        return sb.toString();
    }

    private void run(StringBuilder sb, String text, RunStyle s, RunStyle base, String href) {
        if (text.isEmpty()) {
            return;
        }
        // Closing tags are collected as elements open and appended in reverse order.
        List<String> close = new ArrayList<>();
        if (href != null) {
            sb.append("<a href=\"");
            HtmlText.escape(sb, href);
            sb.append("\">");
            close.add("</a>");
        }
        if (s != null) {
            // Only what differs from the paragraph's base style is written.
            String css = HtmlText.diff(s, base, relative);
            if (!css.isEmpty()) {
                sb.append("<span style=\"").append(css).append("\">");
                close.add("</span>");
            }
            open(sb, close, s.bold() && !base.bold(), "b");
            open(sb, close, s.italic() && !base.italic(), "i");
            // Links are not additionally underlined.
            open(sb, close, s.underline() && href == null, "u");
            open(sb, close, s.strike(), "s");
            open(sb, close, s.vertAlign() > 0, "sup");
            open(sb, close, s.vertAlign() < 0, "sub");
        }
        if (fonts != null) {
            RunStyle look = s != null ? s : base;
            fonts.use(look.font() != null ? look.font() : base.font(), look.bold(), look.italic(), text);
        }
        HtmlText.escape(sb, text);
        for (int i = close.size() - 1; i >= 0; i--) {
            sb.append(close.get(i));
        }
    }

    private static void open(StringBuilder sb, List<String> close, boolean on, String tag) {
        if (on) {
            sb.append('<').append(tag).append('>');
            close.add("</" + tag + ">");
        }
    }

    private static boolean floating(Inline in) {
        if (in instanceof Inline.Image im) {
            return im.picture().wrap != Picture.Wrap.INLINE;
        }
        return in instanceof Inline.TextBox;
    }

    /**
     * Whether a floating inline is emitted after its paragraph: its top lies at or below the
     * paragraph's source bottom. Only images not anchored to the paragraph are considered.
     */
    private static boolean below(Inline in, Paragraph p) {
        if (Float.isNaN(p.sourceBottom)) {
            return false; // no source geometry: emit before the paragraph
        }
        if (in instanceof Inline.TextBox t) {
            return t.y() >= p.sourceBottom;
        }
        return in instanceof Inline.Image im && !im.picture().fromParagraph && im.picture().y >= p.sourceBottom;
    }

    private void floats(StringBuilder sb, List<Inline> inlines) throws IOException {
        for (Inline in : inlines) {
            if (in instanceof Inline.Image im && im.picture().wrap == Picture.Wrap.SQUARE
                && !im.picture().backdrop) {
                boolean right = im.picture().x + im.picture().width / 2f > HALF_PAGE;
                sb.append(right ? "<div class=\"float-right\">" : "<div class=\"float-left\">");
                image(sb, im.picture(), false);
                words(sb, im.picture());
                sb.append("</div>\n");
            } else if (in instanceof Inline.Image fig && !fig.picture().backdrop) {
                sb.append("<p class=\"figure\">");
                image(sb, fig.picture(), false);
                words(sb, fig.picture());
                sb.append("</p>\n");
            } else if (in instanceof Inline.TextBox box && hasText(box.paragraphs())) {
                sb.append("<div class=\"box\"");
                StringBuilder css = new StringBuilder();
                if (box.fillRgb() >= 0) {
                    css.append("background-color:").append(HtmlText.hex(box.fillRgb())).append(';');
                }
                if (box.lineRgb() >= 0 && box.lineWidth() > 0f) {
                    css.append("border:").append(HtmlText.pt(box.lineWidth())).append(" solid ")
                        .append(HtmlText.hex(box.lineRgb())).append(';');
                }
                if (box.rounded()) {
                    css.append("border-radius:6pt;");
                }
                if (!css.isEmpty()) {
                    sb.append(" style=\"").append(css).append('"');
                }
                sb.append(">\n");
                for (Paragraph bp : box.paragraphs()) {
                    paragraph(sb, bp);
                }
                sb.append("</div>\n");
            }
        }
    }

    /**
     * The picture's description as a span the size of the picture, with a font size fitted to
     * the number of lines and hidden from screen readers.
     */
    private static void words(StringBuilder sb, Picture pic) {
        String text = pic.description == null ? "" : pic.description.strip();
        if (text.isEmpty()) {
            return;
        }
        int lines = (int) text.lines().count();
        float size = Math.max(4f, Math.min(14f, pic.height / Math.max(1, lines) / 1.15f));
        sb.append("<span class=\"picture-text\" aria-hidden=\"true\"")
            .append(" style=\"width:").append(HtmlText.pt(pic.width))
            .append(";height:").append(HtmlText.pt(pic.height))
            .append(";font-size:").append(HtmlText.pt(size))
            .append("\">");
        HtmlText.escape(sb, text);
        sb.append("</span>");
    }

    private static boolean hasText(List<Paragraph> paragraphs) {
        for (Paragraph p : paragraphs) {
            for (Inline in : p.inlines) {
                if ((in instanceof Inline.Text t && !t.text().isBlank()) || in instanceof Inline.Image) {
                    return true;
                }
            }
        }
        return false;
    }

    private void image(StringBuilder sb, Picture pic, boolean inline) throws IOException {
        Picture.MediaRef ref = media.shaped(pic);
        // With a files handler the image is referenced as a file; otherwise it is embedded as a
        // data URI, cached by resource name.
        String uri = files != null ? files.source(ref) : dataUris.get(ref.name());
        if (uri == null) {
            uri = "data:" + ref.contentType() + ";base64,"
                + Base64.getEncoder().encodeToString(media.bytes(ref));
            if (uri.length() <= CACHED_URI_CHARS) {
                dataUris.put(ref.name(), uri);
            }
        }
        sb.append("<img src=\"");
        HtmlText.escape(sb, uri);
        sb.append("\" alt=\"");
        HtmlText.escape(sb, pic.description == null ? "" : pic.description);
        sb.append("\" style=\"width:").append(HtmlText.pt(pic.width))
            .append(";height:").append(HtmlText.pt(pic.height));
        // Only an inline image is shifted against the baseline.
        if (inline && Math.abs(pic.baselineShift) >= 0.5f) {
            sb.append(";vertical-align:").append(HtmlText.pt(-pic.baselineShift));
        }
        sb.append("\">");
    }

    /** Where the output's images are kept, so an image is referenced rather than embedded. */
    interface PictureFiles {

        /** The source to reference the image resource by, or null to embed it as a data URI. */
        String source(Picture.MediaRef ref) throws IOException;
    }

    void table(StringBuilder sb, Table t) throws IOException {
        float width = 0f;
        for (float w : t.columnWidths) {
            width += w;
        }
        sb.append("<table");
        if (t.rightToLeft) {
            sb.append(" dir=\"rtl\"");
        }
        sb.append(" style=\"width:").append(HtmlText.pt(width)).append(';');
        length(sb, "margin-left", t.indent);
        if (t.pageBreakBefore) {
            sb.append("break-before:page;");
        }
        sb.append("\"><colgroup>");
        for (float w : t.columnWidths) {
            sb.append("<col style=\"width:").append(HtmlText.pt(w)).append("\">");
        }
        sb.append("</colgroup>\n");
        for (int r = 0; r < t.rows.size(); r++) {
            Table.Row row = t.rows.get(r);
            sb.append("<tr");
            if (row.height > 0f) {
                sb.append(" style=\"height:").append(HtmlText.pt(row.height)).append('"');
            }
            sb.append('>');
            int col = 0;
            for (Table.Cell cell : row.cells) {
                if (cell.vMerge != 2) {
                    cell(sb, t, r, col, cell, row.header);
                }
                col += Math.max(1, cell.gridSpan);
            }
            sb.append("</tr>\n");
        }
        sb.append("</table>\n");
    }

    private void cell(StringBuilder sb, Table t, int r, int col, Table.Cell cell, boolean header)
        throws IOException {
        String tag = header ? "th" : "td";
        sb.append('<').append(tag);
        if (cell.gridSpan > 1) {
            sb.append(" colspan=\"").append(cell.gridSpan).append('"');
        }
        int span = cell.vMerge == 1 ? t.rowSpan(r, col) : 1;
        if (span > 1) {
            sb.append(" rowspan=\"").append(span).append('"');
        }
        sb.append(" style=\"");
        border(sb, "top", cell.top);
        border(sb, "bottom", cell.bottom);
        border(sb, "left", cell.left);
        border(sb, "right", cell.right);
        if (cell.shading >= 0) {
            sb.append("background-color:").append(HtmlText.hex(cell.shading)).append(';');
        }
        if (cell.vAlign != Table.VAlign.TOP) {
            sb.append("vertical-align:")
                .append(cell.vAlign == Table.VAlign.CENTER ? "middle" : "bottom").append(';');
        }
        sb.append("padding:0 ").append(HtmlText.pt(t.cellMarginRight)).append(" 0 ")
            .append(HtmlText.pt(t.cellMarginLeft)).append("\">");
        float was = cellRoom;
        cellRoom = room(t, col, cell);
        try {
            for (Block b : cell.blocks()) {
                switch (b) {
                    case Paragraph p -> paragraph(sb, p);
                    case Table nested -> table(sb, nested);
                }
            }
        } finally {
            cellRoom = was;
        }
        sb.append("</").append(tag).append('>');
    }

    /**
     * The width available to a cell's text: its columns less the cell margins and half of each
     * side border; NaN when the cell lies outside the column grid.
     */
    private static float room(Table t, int col, Table.Cell cell) {
        int end = Math.min(t.columnWidths.size(), col + Math.max(1, cell.gridSpan));
        if (col >= end) {
            return Float.NaN;
        }
        float width = 0f;
        for (int i = col; i < end; i++) {
            width += t.columnWidths.get(i);
        }
        return width - t.cellMarginLeft - t.cellMarginRight
            - (cell.left.width() + cell.right.width()) / 2f;
    }

    /** Emits a solid border for one side of a cell when the border is present and visible. */
    private static void border(StringBuilder sb, String side, Table.Border b) {
        if (b != null && b.visible()) {
            sb.append("border-").append(side).append(':').append(HtmlText.pt(b.width()))
                .append(" solid ").append(HtmlText.hex(b.rgb())).append(';');
        }
    }
}
