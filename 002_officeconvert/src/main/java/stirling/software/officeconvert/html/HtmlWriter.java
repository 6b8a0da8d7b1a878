package stirling.software.officeconvert.html;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stirling.software.officeconvert.Pictures;
import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.model.Table;
import stirling.software.officeconvert.sink.KeepOpen;
import stirling.software.officeconvert.sink.ListLabels;
import stirling.software.officeconvert.sink.MediaStore;
import stirling.software.officeconvert.sink.SpillBuffer;

/**
 * Writes documents as a single HTML file with one inline stylesheet: tables as tables, lists as
 * lists, footnotes as a footnotes section, and the page geometry carried into CSS @page rules.
 *
 * <p>State lives here; markup lives in {@link HtmlBlocks}.
 */
public final class HtmlWriter implements DocSink, Closeable {

    /** The glyph used when a bullet has no recoverable character. */
    private static final String BULLET = "\u2022";

    private final OutputStream out;

    private final MediaStore media;
    private final HtmlBlocks blocks;

    /** Body markup in order, spooled as blocks arrive. */
    private final SpillBuffer body = new SpillBuffer();

    /** Footnote text, emitted as a footnotes section. */
    private final Map<Integer, List<Paragraph>> notes = new TreeMap<>();

    private DocSink.HeaderFooterSet running;

    /** Section geometry, one per finished section, for @page rules. */
    private final List<Section> sections = new ArrayList<>();

    /** List frames currently open, innermost on top, so nesting can close them. */
    private final ArrayDeque<Paragraph.ListRef> lists = new ArrayDeque<>();

    private Numbering numbering = new Numbering();

    /** The label computed for the last list item, waiting for its label placeholder. */
    private String pendingLabel, pendingKey;

    /** A justified paragraph held back until its successor shows whether a join follows. */
    private Paragraph gapLine;

    private final PdfWebFonts fonts;

    /**
     * @param out where the finished document goes
     * @param pictures the picture settings for the media store
     */
    public HtmlWriter(OutputStream out, Pictures pictures) {
        this(out, pictures, null);
    }

    /**
     * @param out where the finished document goes
     * @param pictures the picture settings for the media store
     * @param fonts embedded PDF fonts to ship as web fonts, or null to imitate by name
     */
    public HtmlWriter(OutputStream out, Pictures pictures, PdfWebFonts fonts) {
        this.out = new KeepOpen(out);
        this.media = new MediaStore(pictures);
        this.blocks = new HtmlBlocks(media);
        this.fonts = fonts;
        this.blocks.fonts(fonts);
    }

    @Override
    public Picture.MediaRef media(byte[] bytes, String ext, int pixelWidth, int pixelHeight, Object key)
            throws IOException {
        return media.add(bytes, ext, pixelWidth, pixelHeight, key);
    }

    @Override
    public Picture.MediaRef media(Object key) {
        return media.get(key);
    }

    @Override
    public void begin(StyleSheet styles, DocSink.HeaderFooterSet running) {
        this.running = running;
        blocks.styles(styles);
    }

    @Override
    public void block(Block block) throws IOException {
        if (gapLine != null) {
            Paragraph held = gapLine;
            gapLine = null;
            if (block instanceof Paragraph p && continues(held, p)) {
                join(held, p);
            } else {
                write(held);
            }
        }
        if (block instanceof Paragraph p
                && p.endsSection == null
                && HtmlBlocks.justified(p)
                && !HtmlBlocks.columnBreak(p)) {
            gapLine = p;
            return;
        }
        write(block);
    }

    /** Whether this block begins a page, judged by a leading bookmark whose name starts "_Pg". */
    private static boolean pageStart(Block block) {
        String mark = null;
        if (block instanceof Paragraph p) {
            mark = p.bookmark;
        } else if (block instanceof Table t
                && !t.rows.isEmpty()
                && !t.rows.get(0).cells.isEmpty()
                && !t.rows.get(0).cells.get(0).flatParagraphs().isEmpty()) {
            mark = t.rows.get(0).cells.get(0).flatParagraphs().getFirst().bookmark;
        }
        return mark != null && mark.startsWith("_Pg");
    }

    /** Whether {@code p} reads as a plain continuation of the held justified paragraph. */
    private static boolean continues(Paragraph held, Paragraph p) {
        return p.align == Paragraph.Align.JUSTIFY
                && p.list == null
                && held.list == null
                && !p.pageBreakBefore
                && p.spaceBefore < 3f
                && held.style.equals(p.style)
                && p.bookmark == null;
    }

    private static void join(Paragraph held, Paragraph p) {
        // Separate the joined text with a space unless the held text already ends in whitespace
        // or a hyphen.
        var lead = new ArrayList<>(held.inlines);
        Inline.Text last = null;
        for (Inline in : lead) if (in instanceof Inline.Text t) last = t;
        if (last != null
                && !last.text().isEmpty()
                && !Character.isWhitespace(last.text().charAt(last.text().length() - 1))
                && !last.text().endsWith("-")) {
            lead.add(new Inline.Text(" ", last.style(), null, -1));
        }
        p.inlines.addAll(0, lead);
        p.spaceBefore = held.spaceBefore;
        p.bookmark = held.bookmark;
        p.pageBreakBefore = held.pageBreakBefore;
        p.sourceTop = held.sourceTop;
        p.indentLeft = held.indentLeft;
        p.indentFirst = held.indentFirst;
    }

    private void write(Block block) throws IOException {
        // A table that reads as prose is written as a single paragraph.
        if (block instanceof Table t) {
            Paragraph prose = Prose.of(t);
            if (prose != null) block = prose;
        }
        var sb = new StringBuilder(512);
        if (body.isEmpty()) {
            sb.append("<div class=\"s1\">\n");
        } else if (pageStart(block)) {
            // A page-start placeholder, resolved into a section split when the body is copied out.
            closeLists(sb);
            sb.append('\0').append('P').append(sections.size()).append('\0');
        }
        if (block instanceof Paragraph p) {
            list(sb, p.list);
            blocks.paragraph(sb, p, sections.size());
            if (p.endsSection != null) {
                closeLists(sb);
                sections.add(p.endsSection);
                sb.append("</div>\n<div class=\"s")
                        .append(sections.size() + 1)
                        .append("\">\n");
            }
        } else { // a Table; the block can be nothing else
            closeLists(sb);
            blocks.table(sb, (Table) block);
        }
        body.append(sb);
    }

    /** Opens, continues, nests, or closes list frames to match the paragraph's list. */
    private void list(StringBuilder sb, Paragraph.ListRef ref) {
        if (ref == null) {
            closeLists(sb);
            return;
        }
        // Close anything deeper or different at this level.
        while (!lists.isEmpty()
                && (lists.peek().level() > ref.level()
                        || (lists.peek().level() == ref.level()
                                && lists.peek().numId() != ref.numId()))) {
            closeList(sb);
        }
        if (!lists.isEmpty() && lists.peek().level() == ref.level()) {
            // The previous item at this level is still open; close it so the next one opens.
            sb.append("</li>\n");
        } else {
            // Whether the frame is ordered is decided when the body is copied out.
            sb.append('\0')
                    .append('O')
                    .append(ref.numId())
                    .append(':')
                    .append(ref.level())
                    .append('\0')
                    .append('\n');
            lists.push(ref);
        }
        sb.append('\0').append('I').append(ref.numId()).append(':').append(ref.level()).append('\0');
    }

    private void closeLists(StringBuilder sb) {
        while (!lists.isEmpty()) closeList(sb);
    }

    private void closeList(StringBuilder sb) {
        Paragraph.ListRef ref = lists.pop();
        sb.append("</li>")
                .append('\0')
                .append('C')
                .append(ref.numId())
                .append(':')
                .append(ref.level())
                .append('\0')
                .append('\n');
    }

    @Override
    public void footnote(int id, List<Paragraph> paragraphs) {
        notes.put(id, paragraphs);
    }

    @Override
    public void finish(
            Section last,
            DocSink.HeaderFooterSet runningSet,
            Numbering numbering,
            StyleSheet styles,
            String title,
            String author)
            throws IOException {
        blocks.styles(styles);
        if (gapLine != null) {
            write(gapLine);
            gapLine = null;
        }
        // Close list frames the body left open.
        var closing = new StringBuilder();
        closeLists(closing);
        body.append(closing);

        // The body is spooled and written after the head, once every section is known.
        var tail = new StringBuilder(body.isEmpty() ? "" : "</div>\n");
        sections.add(last != null ? last : defaultPage());
        if (!notes.isEmpty()) {
            tail.append("<section class=\"footnotes\">\n");
            for (var n : notes.entrySet()) {
                tail.append("<div id=\"fn-").append(n.getKey()).append("\">\n");
                for (Paragraph p : n.getValue()) blocks.paragraph(tail, p);
                tail.append("</div>\n");
            }
            tail.append("</section>\n");
        }
        var hf = running != null ? running : runningSet;
        if (hf != null) running(tail, "footer", hf.footer());
        body.append(tail);

        var top = new StringBuilder();
        if (hf != null) running(top, "header", hf.header());
        // Web font faces go at the top of the stylesheet.
        var faces = new StringBuilder();
        if (fonts != null) fonts.faces(faces);
        var w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), 65536);
        w.write(head(sections, styles, title, author, faces));
        w.write(top.toString().replaceAll("\0[^\0]*\0", ""));
        this.numbering = numbering != null ? numbering : new Numbering();
        var labels = new ListLabels(this.numbering);
        body.copyTo(w, key -> resolve(labels, key));
        w.write("</main>\n</body>\n</html>\n");
        w.flush();
    }

    private void running(StringBuilder sb, String tag, List<Paragraph> paragraphs)
            throws IOException {
        // Only paragraphs with real text are kept.
        var inner = new StringBuilder();
        for (Paragraph p : paragraphs != null ? paragraphs : List.<Paragraph>of())
            if (hasText(p)) blocks.paragraph(inner, p);
        if (!inner.isEmpty())
            sb.append('<')
                    .append(tag)
                    .append(" class=\"running\">\n")
                    .append(inner)
                    .append("</")
                    .append(tag)
                    .append(">\n");
    }

    /**
     * Words that, beside a page number field, leave a running paragraph a mere page label rather
     * than real text.
     */
    private static final java.util.Set<String> PAGE_WORDS =
            java.util.Set.of(
                    "page", "pages", "pg", "p", "of", // en
                    "seite", "von", // de
                    "sur", // fr
                    "página", "pagina", "de", // es, it, pt
                    "di", "blz", "blad", "van", // it, nl, nl, nl
                    "strona", "z", // pl
                    "sida", "av", // sv
                    "side", "af", // da, no
                    "s", "sheet", "slide", // s: en
                    "oldal", // hu
                    "стр", "страница", "из", // ru
                    "第", "第页", "第頁", "页", "頁"); // zh, zh, zh, zh, zh

    private static boolean hasText(Paragraph p) {
        var text = new StringBuilder();
        boolean numbered = false;
        for (Inline in : p.inlines) {
            if (in instanceof Inline.Text t) text.append(t.text());
            else if (in instanceof Inline.PageNumber) {
                numbered = true;
                text.append(' ');
            }
        }
        if (text.chars().noneMatch(Character::isLetterOrDigit)) return false;
        if (!numbered) return true;
        return Arrays.stream(text.toString().toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}]+"))
                .anyMatch(
                        w ->
                                !w.isEmpty()
                                        && !PAGE_WORDS.contains(w)
                                        && !w.chars().allMatch(Character::isDigit));
    }

    private static Section defaultPage() {
        var s = new Section();
        s.pageWidth = 595.3f;
        s.pageHeight = 841.9f;
        s.marginTop = s.marginBottom = s.marginLeft = s.marginRight = 72f;
        return s;
    }

    private static String geometry(Section s) {
        return HtmlText.pt(s.pageWidth)
                + " "
                + HtmlText.pt(s.pageHeight)
                + ";margin:"
                + HtmlText.pt(s.marginTop)
                + " "
                + HtmlText.pt(s.marginRight)
                + " "
                + HtmlText.pt(s.marginBottom)
                + " "
                + HtmlText.pt(s.marginLeft);
    }

    /** Paged geometry: the first section's, with any later pages as named page rules. */
    private static void pages(StringBuilder sb, List<Section> sections) {
        // Distinct page geometries, in order of first use.
        var shapes = new ArrayList<String>();
        for (Section s : sections) if (!shapes.contains(geometry(s))) shapes.add(geometry(s));
        sb.append("@page{size:").append(shapes.get(0)).append("}\n");
        for (int i = 0; i < sections.size(); i++) {
            List<float[]> columns = sections.get(i).columns;
            if (columns.size() > 1) {
                float[] first = columns.get(0);
                sb.append(".s")
                        .append(i + 1)
                        .append("{column-count:")
                        .append(columns.size())
                        .append(";column-gap:")
                        // 12pt when the first column gives no gap.
                        .append(HtmlText.pt(first.length > 1 ? first[1] : 12f))
                        .append("}\n");
            }
        }
        if (shapes.size() == 1) return;
        for (int i = 0; i < shapes.size(); i++) {
            sb.append("@page p").append(i + 1).append("{size:").append(shapes.get(i)).append("}\n");
        }
        // Each section's class names the page rule for its geometry.
        for (int i = 0; i < sections.size(); i++) {
            int kind = shapes.indexOf(geometry(sections.get(i))) + 1;
            sb.append(".s").append(i + 1).append("{page:p").append(kind).append("}\n");
        }
    }

    private static String head(
            List<Section> sections,
            StyleSheet styles,
            String title,
            String author,
            CharSequence faces) {
        var page = sections.get(0);
        var sb = new StringBuilder(2048);
        sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<meta name=\"generator\" content=\"Stirling Office Convert\">\n<title>");
        HtmlText.escape(sb, title != null && !title.isBlank() ? title : "Document");
        sb.append("</title>\n");
        if (author != null && !author.isBlank()) {
            sb.append("<meta name=\"author\" content=\"");
            HtmlText.escape(sb, author);
            sb.append("\">\n");
        }
        float width = page.pageWidth, left = page.marginLeft, right = page.marginRight;
        float top = page.marginTop, bottom = page.marginBottom;
        sb.append("<style>\n").append(faces);
        pages(sb, sections);
        sb.append("html{background:#f3f3f3}\n")
                .append("body{margin:0;")
                .append(HtmlText.css(styles.normal))
                .append(";line-height:1.15}\n")
                .append("main{box-sizing:border-box;max-width:")
                .append(HtmlText.pt(width))
                .append(";margin:0 auto;padding:")
                .append(HtmlText.pt(top))
                .append(' ')
                .append(HtmlText.pt(right))
                .append(' ')
                .append(HtmlText.pt(bottom))
                .append(' ')
                .append(HtmlText.pt(left))
                .append(";background:#fff}\n")
                .append("p,h1,h2,h3,h4,h5,h6{margin:0;white-space:pre-wrap;tab-size:4;")
                .append("overflow-wrap:break-word}\n")
                .append("h1,h2,h3,h4,h5,h6{font-size:inherit;font-weight:inherit}\n")
                .append("table{border-collapse:collapse;table-layout:fixed;max-width:100%}\n")
                .append("td,th{font-weight:inherit;text-align:inherit;vertical-align:top}\n")
                .append("img{max-width:100%;height:auto}\n")
                .append(".marker{display:inline-block;min-width:1.5em;text-indent:0}\n")
                .append(".float-left{float:left;margin:2pt 9pt 6pt 0}")
                .append(".float-right{float:right;margin:2pt 0 6pt 9pt}\n")
                .append(".box{margin:6pt 0;padding:4pt}\n")
                .append(".running{color:#555}\n")
                .append(".footnotes{margin-top:18pt;border-top:0.5pt solid #999;")
                .append("padding-top:6pt;font-size:0.85em}\n")
                .append(".page-break{break-after:page}\n")
                // Drawings are positioned within main and sit behind the text.
                .append("main{position:relative;z-index:0}\n")
                .append(".drawing{position:absolute;z-index:-1;overflow:visible;")
                .append("pointer-events:none}\n")
                // List markers are written as text; the elements' defaults would double them.
                .append("ul.list,ol.list{list-style:none;margin:0;padding:0}\n")
                // Absolute descendants anchor on whatever is positioned around them.
                .append(".float-left,.float-right,.figure{position:relative}\n")
                .append(
                        ".picture-text{position:absolute;left:0;top:0;overflow:hidden;color:transparent;")
                .append("line-height:1.15;white-space:pre-wrap}\n")
                .append("@media print{")
                // A screen backdrop around the page would print around it too.
                .append("html{background:none}main{max-width:none;padding:0}")
                .append(".running{display:none}}\n");
        // One class per style other than Normal.
        for (StyleSheet.Style s : styles.all()) {
            if (!"Normal".equals(s.id()))
                sb.append('.')
                        .append(HtmlBlocks.styleClass(s.id()))
                        .append('{')
                        .append(HtmlText.css(s.run()))
                        .append("}\n");
        }
        sb.append("</style>\n</head>\n<body>\n<main>\n");
        return sb.toString();
    }

    /**
     * Resolves the placeholders written into the body as it is copied out: list frames, items and
     * labels, section splits at page starts, and drawing offsets.
     */
    private String resolve(ListLabels labels, String key) {
        try {
            return switch (key.isEmpty() ? ' ' : key.charAt(0)) {
                case 'O' -> ordered(key) ? "<ol class=\"list\">" : "<ul class=\"list\">";
                case 'I' -> item(labels, key);
                case 'C' -> ordered(key) ? "</ol>" : "</ul>";
                case 'L' -> label(labels, key);
                case 'P' -> pageSplit(key);
                case 'X' -> left(key);
                case 'Y' -> belowMargin(key);
                default -> "";
            };
        } catch (RuntimeException e) {
            // A placeholder that cannot resolve shows nothing rather than aborting the copy and
            // truncating the file.
            return "";
        }
    }

    private static int[] ref(String key) {
        int colon = key.indexOf(':');
        return new int[] {
            Integer.parseInt(key.substring(1, colon)), Integer.parseInt(key.substring(colon + 1))
        };
    }

    private boolean ordered(String key) {
        int[] r = ref(key);
        if (r[0] < 1 || r[0] > numbering.instances.size() || r[1] < 0 || r[1] > 8) return false;
        var def = numbering.instances.get(r[0] - 1).definition.levels[r[1]];
        return def != null && !"bullet".equals(def.format()) && !"none".equals(def.format());
    }

    /**
     * Opens a list item, with its number as the value in ordered lists, and computes its label,
     * held for the label placeholder that follows.
     */
    private String item(ListLabels labels, String key) {
        int[] r = ref(key);
        pendingLabel = labels.next(r[0], r[1]);
        pendingKey = key.substring(1);
        return ordered(key) ? "<li value=\"" + labels.value(r[0], r[1]) + "\">" : "<li>";
    }

    /** How far below its top margin a page-anchored drawing sits, in points. */
    private String belowMargin(String key) {
        int colon = key.indexOf(':');
        var s = sections.get(Math.min(sections.size() - 1, Integer.parseInt(key.substring(1, colon))));
        return HtmlText.pt(Float.parseFloat(key.substring(colon + 1)) - s.marginTop);
    }

    /** Splits the section's div at a page start when that section is laid out in columns. */
    private String pageSplit(String key) {
        int at = Integer.parseInt(key.substring(1));
        if (at >= sections.size() || sections.get(at).columns.size() < 2) return "";
        return "</div>\n<div class=\"s" + (at + 1) + "\">\n";
    }

    /**
     * A drawing's offset from the left edge of the column it starts in, less the given indent.
     */
    private String left(String key) {
        String[] parts = key.substring(1).split(":");
        var s = sections.get(Math.min(sections.size() - 1, Integer.parseInt(parts[0])));
        float x = Float.parseFloat(parts[1]);
        // The last column whose left edge is at or before x (with a point of slack).
        float column = s.marginLeft, at = s.marginLeft;
        for (float[] c : s.columns) {
            if (at <= x + 1f) column = at;
            at += c[0] + (c.length > 1 ? c[1] : 0f);
        }
        return HtmlText.pt(x - column - Float.parseFloat(parts[2]));
    }

    private String label(ListLabels labels, String key) {
        int[] r = ref(key);
        boolean pending = pendingLabel != null && key.substring(1).equals(pendingKey);
        String label = pending ? pendingLabel : labels.next(r[0], r[1]);
        if (pending) pendingLabel = null;
        // A label made only of private-use glyphs (symbol fonts) is shown as a bullet.
        boolean symbol =
                !label.isEmpty()
                        && label.chars().allMatch(c -> c >= 0xE000 && c <= 0xF8FF);
        // A space after the label separates marker from content.
        var sb = new StringBuilder();
        HtmlText.escape(sb, symbol ? BULLET : label);
        return sb.append(' ').toString();
    }

    @Override
    public void close() throws IOException {
        try (body;
                media) {
            out.close();
        }
    }
}
