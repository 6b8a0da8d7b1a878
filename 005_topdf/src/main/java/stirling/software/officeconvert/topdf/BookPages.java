/*
 * Adds a contents section and page numbers to a rendered book in two passes. render first lays out
 * the book with both options off into a temporary PDF and reads its outline into entries. It
 * renders those entries as an HTML contents page within the remaining page budget. finish then
 * appends the contents pages, turns their marker links into page destinations, adds a Contents
 * bookmark, stamps the numbers and saves to the sink. The per-call marker is shared between
 * contents, which writes it into each href, and link, which recognises and strips it.
 */
package stirling.software.officeconvert.topdf;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.util.Matrix;

/**
 * Optional e-book page decorations: a table of contents built from the rendered document's
 * outline, appended with page links and a bookmark, and page numbers drawn in Liberation Sans.
 *
 * <p>Contents entries are rendered as links to marker URLs, which are turned into page
 * destinations once the contents pages are spliced into the book.
 */
final class BookPages {
    /** Most outline entries listed on the contents page. */
    static final int MAX_ENTRIES = 5000;

    /**
     * Deepest outline level collected. Depth starts at 0, so deeper subtrees are skipped entirely.
     */
    private static final int MAX_DEPTH = 16;

    /**
     * Number size in points, and the baseline height above the bottom edge of the page as viewed.
     */
    private static final float NUMBER_SIZE = 9f;
    private static final float NUMBER_RISE = 20f;
    private static final String NUMBER_FONT =
            "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    /**
     * depth is the outline nesting level, and page is the zero-based index of the target page in
     * the laid-out book.
     */
    record Entry(String title, int depth, int page) {}

    private BookPages() {}

    static boolean wanted(OfficeToPdf.Options options) {
        return options.tableOfContents() || options.pageNumbers();
    }

    static OfficeToPdf.Result render(
            Path source,
            OfficeToPdf.Format requested,
            OutputStream sink,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer)
            throws IOException {
        // Both decorations are switched off here, so the first pass and the contents pass lay out
        // only their own content.
        OfficeToPdf.Options plain =
                options.tableOfContents(false).pageNumbers(false);
        Path laid = Files.createTempFile("office-to-pdf-", ".pdf");
        Path contents = null;
        try {
            OfficeToPdf.Result result;
            try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(laid), 65536)) {
                result = OfficeToPdf.render(source, requested, os, plain, renderer);
            }
            // A random host under the reserved .invalid domain, so a contents link cannot be
            // mistaken for a real URL in the book.
            String marker = "https://contents-" + UUID.randomUUID() + ".invalid/";
            List<Entry> entries = options.tableOfContents() ? outline(laid) : List.of();
            // Zero maxPages means no limit, and room stays 0, which plain.maxPages(0) passes on as
            // unlimited. With maxPages 100 and a 98-page book, room is 2, so the contents render
            // may add at most 2 pages.
            int room = options.maxPages() == 0 ? 0 : options.maxPages() - result.pages();
            boolean cut = false;
            if (!entries.isEmpty() && options.maxPages() != 0 && room <= 0) {
                // The page limit is already met, so no contents page is added.
                cut = true;
            } else if (!entries.isEmpty()) {
                OfficeToPdf.stopIfInterrupted();
                contents = Files.createTempFile("office-to-pdf-", ".pdf");
                try (OutputStream os =
                        new BufferedOutputStream(Files.newOutputStream(contents), 65536)) {
                    cut =
                            HtmlInput.renderPage(
                                            contents(entries, marker),
                                            os,
                                            plain.maxPages(room),
                                            renderer)
                                    .pageLimitReached();
                }
            }
            // Runs even when there is no contents file, so page numbers are still stamped.
            int added = finish(laid, contents, marker, options.pageNumbers(), sink);
            // Truncation is reported here only when the book pass did not already hit the limit.
            // Otherwise the book's own result already carries the page-limit flag and warning.
            if (cut && !result.pageLimitReached()) {
                // The contents were cut or left out by the page limit; report it as truncation.
                List<String> warnings = new ArrayList<>(result.warnings());
                warnings.add("Stopped at the page limit of " + options.maxPages() + " pages");
                return new OfficeToPdf.Result(
                        result.pages() + added, true, warnings, true);
            }
            // With no contents pages added, the first pass's result is returned unchanged.
            return added == 0
                    ? result
                    : new OfficeToPdf.Result(
                            result.pages() + added,
                            result.truncated(),
                            result.warnings(),
                            result.pageLimitReached());
        } finally {
            // Both temporary PDFs are removed whether rendering succeeds or throws.
            OfficeToPdf.deleteQuietly(laid);
            if (contents != null) OfficeToPdf.deleteQuietly(contents);
        }
    }

    /** The declared outline with each entry's page in book order. */
    static List<Entry> outline(Path pdf) throws IOException {
        List<Entry> out = new ArrayList<>();
        // The temp-file stream cache keeps the loaded document's data out of the heap.
        try (PDDocument doc =
                Loader.loadPDF(pdf.toFile(), IOUtils.createTempFileOnlyStreamCache())) {
            PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
            if (outline != null) collect(doc, outline, 0, out);
        }
        return out;
    }

    private static void collect(PDDocument doc, PDOutlineNode node, int depth, List<Entry> out)
            throws IOException {
        if (depth > MAX_DEPTH) return;
        for (PDOutlineItem item : node.children()) {
            // The cap is checked before each item, so once it is reached the remaining siblings
            // and their subtrees are skipped too.
            if (out.size() >= MAX_ENTRIES) return;
            OfficeToPdf.stopIfInterrupted();
            PDPage page = item.findDestinationPage(doc);
            // indexOf returns -1 when the destination page is not in this document.
            int index = page == null ? -1 : doc.getPages().indexOf(page);
            String title = item.getTitle() == null ? "" : item.getTitle().strip();
            // Entries without a page or without a title are left out, but their children are still
            // walked below.
            if (index >= 0 && !title.isEmpty()) {
                out.add(new Entry(title, depth, index));
            }
            collect(doc, item, depth + 1, out);
        }
    }

    /** The contents page. Entry targets are the marker URL plus the page index, which
     * {@link #finish} turns into page links. */
    static String contents(List<Entry> entries, String marker) {
        StringBuilder html = new StringBuilder(4096);
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<title>Contents</title>")
                .append("<style>@page{margin:56.25pt}</style></head><body>")
                .append("<h1 style=\"font-size:1.6em;margin:0 0 1em\">Contents</h1>");
        for (Entry entry : entries) {
            // Indents 1.5em per outline level, capped at 8 levels, so no entry is indented more
            // than 12em.
            html.append("<p style=\"margin:2pt 0 2pt ")
                    .append(1.5f * Math.min(entry.depth(), 8))
                    .append("em\">")
                    .append("<span style=\"float:right;padding-left:1em\">")
                    .append(entry.page() + 1)
                    .append("</span>")
                    .append("<a href=\"")
                    .append(marker)
                    .append(entry.page())
                    .append("\" style=\"color:inherit;text-decoration:none\">")
                    .append(escape(entry.title()))
                    .append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    /** Append the contents and bookmark it, number every page, and write the result to the
     * sink. Returns the number of contents pages added. */
    private static int finish(
            Path laid, Path contents, String marker, boolean numbers, OutputStream out)
            throws IOException {
        try (PDDocument doc =
                        Loader.loadPDF(laid.toFile(), IOUtils.createTempFileOnlyStreamCache());
                PDDocument toc =
                        contents == null
                                ? null
                                : Loader.loadPDF(
                                        contents.toFile(),
                                        IOUtils.createTempFileOnlyStreamCache())) {
            // The book's page count, read before any import. It is both the index of the first
            // contents page and the bound for link targets, so links cannot point into the
            // contents itself.
            int bookPages = doc.getNumberOfPages();
            int added = 0;
            if (toc != null && toc.getNumberOfPages() > 0) {
                for (PDPage page : toc.getPages()) {
                    OfficeToPdf.stopIfInterrupted();
                    // importPage appends the page to the end of the book, and the links are
                    // rewritten on that imported copy.
                    PDPage imported = doc.importPage(page);
                    link(doc, imported, marker, bookPages);
                    added++;
                }
                bookmark(doc, doc.getPage(bookPages));
            }
            // Numbering runs after the import, so contents pages continue the book's numbering.
            if (numbers) number(doc);
            doc.save(out);
            return added;
        }
    }

    private static void link(PDDocument doc, PDPage page, String marker, int bookPages)
            throws IOException {
        for (PDAnnotation annotation : page.getAnnotations()) {
            if (!(annotation instanceof PDAnnotationLink link)) continue;
            if (!(link.getAction() instanceof PDActionURI uri)) continue;
            // Only link annotations whose URI begins with this call's marker are rewritten.
            if (uri.getURI() == null || !uri.getURI().startsWith(marker)) continue;
            int target = target(uri.getURI().substring(marker.length()), bookPages);
            // Always remove the marker URI, even when it names no page.
            link.setAction(null);
            if (target >= 0) {
                PDPageFitWidthDestination d = new PDPageFitWidthDestination();
                d.setPage(doc.getPage(target));
                // The view opens at the top of the target page's crop box, fitted to its width.
                d.setTop((int) doc.getPage(target).getCropBox().getUpperRightY());
                link.setDestination(d);
            }
        }
    }

    private static void bookmark(PDDocument doc, PDPage first) {
        // Creates an outline when the book had none, and adds Contents as its last top-level item.
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
        }
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle("Contents");
        PDPageFitWidthDestination d = new PDPageFitWidthDestination();
        d.setPage(first);
        d.setTop((int) first.getCropBox().getUpperRightY());
        item.setDestination(d);
        outline.addLast(item);
    }

    /** Numbers every page of the document, starting at 1 on the first page. */
    private static void number(PDDocument doc) throws IOException {
        PDType0Font font;
        // The font ships inside the PDFBox jar and is loaded fresh into each document it numbers.
        try (InputStream in = PDDocument.class.getResourceAsStream(NUMBER_FONT)) {
            if (in == null) throw new IOException("The page number font is missing");
            font = PDType0Font.load(doc, in);
        }
        int n = 0;
        for (PDPage page : doc.getPages()) {
            OfficeToPdf.stopIfInterrupted();
            n++;
            String label = Integer.toString(n);
            PDRectangle box = page.getCropBox();
            // Normalises negative and oversized rotations, so -90 becomes 270.
            int rotation = ((page.getRotation() % 360) + 360) % 360;
            boolean turned = rotation == 90 || rotation == 270;
            // On a page turned a quarter-turn, the viewed width is the crop box's height.
            float width = turned ? box.getHeight() : box.getWidth();
            // Glyph widths are in thousandths of the font size, so this gives the label's width in
            // points.
            float textWidth = font.getStringWidth(label) / 1000f * NUMBER_SIZE;
            // The appended stream is compressed and resets the graphics state, so transforms left
            // by the existing page content do not move the number.
            try (PDPageContentStream cs =
                    new PDPageContentStream(
                            doc,
                            page,
                            PDPageContentStream.AppendMode.APPEND,
                            true,
                            true)) {
                // Undo the page rotation so the number sits upright at the bottom as viewed.
                cs.transform(upright(box, rotation));
                cs.beginText();
                cs.setFont(font, NUMBER_SIZE);
                // Centers the label horizontally and places its baseline NUMBER_RISE points above
                // the bottom edge as viewed.
                cs.newLineAtOffset((width - textWidth) / 2, NUMBER_RISE);
                cs.showText(label);
                cs.endText();
            }
        }
    }

    /**
     * Maps upright text coordinates onto the crop box for each page rotation. At 90, a point (u,
     * v) goes to (x + width - v, y + u), so the viewed bottom is the box's right edge. On a 612 by
     * 792 box, the label sits at x = 592.
     */
    private static Matrix upright(PDRectangle box, int rotation) {
        float x = box.getLowerLeftX();
        float y = box.getLowerLeftY();
        return switch (rotation) {
            case 90 -> new Matrix(0, 1, -1, 0, x + box.getWidth(), y);
            case 180 -> new Matrix(-1, 0, 0, -1, x + box.getWidth(), y + box.getHeight());
            case 270 -> new Matrix(0, -1, 1, 0, x, y + box.getHeight());
            default -> new Matrix(1, 0, 0, 1, x, y);
        };
    }

    /** The page index a marker suffix names, or -1 if it names no page of the book. */
    private static int target(String page, int pages) {
        try {
            // Non-numeric and out-of-range suffixes both yield -1, and link then leaves the
            // annotation without a destination.
            int n = Integer.parseInt(page);
            return n >= 0 && n < pages ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Escapes the four characters that would break the HTML built in contents. The marker and page
     * numbers are added without escaping.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
