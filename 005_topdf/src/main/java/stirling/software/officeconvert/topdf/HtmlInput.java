/*
 * Turns HTML, Markdown, MOBI, FictionBook and ZIP-packaged pages or books into a PDF by way of an
 * intermediate DOCX. The static method render picks the route from the declared format, the file
 * name and the first 512 bytes. Every route ends in the private render, which lays the page into a
 * temporary DOCX with HtmlDocument, hands it to Rewritten.render and shrinks the PDF when the
 * layout had to scale. The estimate method mirrors these routes to give a memory figure ahead of
 * the work. Temporary files are deleted in finally blocks on every route.
 */
package stirling.software.officeconvert.topdf;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.font.FontSet;
import stirling.software.officeconvert.topdf.html.HtmlDocument;
import stirling.software.officeconvert.topdf.markdown.MarkdownPage;

final class HtmlInput {

    static final long MAX_BYTES = 64L * 1024 * 1024;

    static final long MAX_MARKDOWN_BYTES = 16L * 1024 * 1024;

    /**
     * Bytes of working memory allowed per byte of Markdown, used both by estimate and by the
     * Admission entry in renderMarkdown.
     */
    private static final long MARKDOWN_FACTOR = 96;

    static final String PACKAGES_REFUSED = "The ZIP file is a package of separate files, "
            + "which converts only when packages are allowed "
            + "(Options.allowPackages, --allow-packages)";

    private HtmlInput() {
    }

    /**
     * A null format means the type is unknown. DOCX is let through so that an HTML file named
     * .docx can still be caught by name or by sniffing. ZIP and OLE2 heads are always refused
     * here, even when the format is HTML.
     */
    static boolean is(Path file, OfficeToPdf.Format format) throws IOException {
        if (format != null && !html(format) && format != OfficeToPdf.Format.DOCX) {
            return false;
        }
        byte[] head = head(file);
        if (zip(head) || ole2(head)) {
            return false;
        }
        return html(format) || named(file) || sniff(head);
    }

    /**
     * The ZIP check runs only when the format or the name points at a package, so a plain .docx
     * ZIP never reaches the package route.
     */
    static boolean packaged(Path file, OfficeToPdf.Format format) throws IOException {
        if (!(html(format) || format == OfficeToPdf.Format.EPUB || zipNamed(file))) {
            return false;
        }
        return zip(head(file));
    }

    private static byte[] head(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            // At most 512 bytes, or fewer for a short file, so every check on head must test its
            // length first.
            return in.readNBytes(512);
        }
    }

    private static boolean zip(byte[] head) {
        // The four bytes are the ZIP local file header signature.
        return head.length >= 4
                && head[0] == 'P'
                && head[1] == 'K'
                && head[2] == 3
                && head[3] == 4;
    }

    private static boolean ole2(byte[] head) {
        // Only the first two of the eight OLE2 compound file signature bytes are checked.
        return head.length >= 4 && (head[0] & 0xFF) == 0xD0 && (head[1] & 0xFF) == 0xCF;
    }

    private static boolean zipNamed(Path file) {
        Path name = file.getFileName();
        String lower = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        return lower.endsWith(".zip")
                || lower.endsWith(".epub")
                || lower.endsWith(".fbz")
                || lower.endsWith(".htmlz");
    }

    static boolean named(Path file) {
        Path name = file.getFileName();
        String lower = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        return lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".xhtml");
    }

    /**
     * Returns null when no route here takes the file, so the caller can try other converters. Each
     * figure adds 12 MB of headroom. Example: a 1 MB Markdown file gives estimate(2 MB) plus 96 MB
     * plus 12 MB. MOBI and packages use the 64 MB ceiling because their HTML size is not known
     * until they are read.
     */
    static Long estimate(Path file, OfficeToPdf.Format format) throws IOException {
        if (markdown(file, format)) {
            return HtmlDocument.estimate(2 * Files.size(file))
                    + MARKDOWN_FACTOR * Files.size(file)
                    + 12L * 1024 * 1024;
        }
        if (MobiBook.is(file)) {
            return HtmlDocument.estimate(MAX_BYTES)
                    + 3 * Files.size(file)
                    + 12L * 1024 * 1024;
        }
        if (Fb2Book.is(file)) {
            return HtmlDocument.estimate(Files.size(file))
                    + 4 * Files.size(file)
                    + 12L * 1024 * 1024;
        }
        if (packaged(file, format)) {
            return HtmlDocument.estimate(MAX_BYTES) + 12L * 1024 * 1024;
        }
        return is(file, format)
                ? HtmlDocument.estimate(Files.size(file)) + 12L * 1024 * 1024
                : null;
    }

    /**
     * The order matters: Markdown first, then MOBI and FB2 by content, then files named as books
     * but failing the content check, then ZIP packages, then plain HTML. Returns null when the
     * file is not for this class.
     */
    static OfficeToPdf.Result render(
            Path file,
            OfficeToPdf.Format format,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer)
            throws IOException {
        if (markdown(file, format)) {
            return renderMarkdown(file, output, options, renderer);
        }
        if (format == null || html(format)) {
            if (MobiBook.is(file)) {
                return renderBook(read(file, 3, MobiBook::read), output, options, renderer);
            }
            if (Fb2Book.is(file)) {
                return renderBook(read(file, 4, Fb2Book::read), output, options, renderer);
            }
            if (Fb2Book.named(file)) {
                throw new UnsupportedFormatException("The file is not a FictionBook (FB2) book");
            }
            if (MobiBook.named(file)) {
                throw new UnsupportedFormatException(MobiBook.unsupported(head(file)));
            }
        }
        if (packaged(file, format)) {
            return renderPackage(file, format, output, options, renderer);
        }
        if (!is(file, format)) {
            return null;
        }
        return render(file, output, options, renderer, options.htmlAssets().session(), options.zoom());
    }

    private static boolean html(OfficeToPdf.Format format) {
        return format == OfficeToPdf.Format.HTML || format == OfficeToPdf.Format.MARKDOWN;
    }

    /**
     * A .md-style name counts only when the format is null or HTML. Any ZIP or OLE2 head turns the
     * Markdown route down.
     */
    private static boolean markdown(Path file, OfficeToPdf.Format format) throws IOException {
        boolean named = (format == null || format == OfficeToPdf.Format.HTML)
                && MarkdownPage.named(file);
        if (format != OfficeToPdf.Format.MARKDOWN && !named) {
            return false;
        }
        byte[] head = head(file);
        return !zip(head) && !ole2(head);
    }

    private static OfficeToPdf.Result renderMarkdown(
            Path file, OutputStream output, OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer) throws IOException {
        long size = Files.size(file);
        if (size > MAX_MARKDOWN_BYTES) {
            throw new IOException("The Markdown file is larger than 16 MB");
        }
        // The Admission ticket covers only the Markdown to HTML step and is closed before layout,
        // which enters its own ticket in lay.
        OfficeToPdf.stopIfInterrupted();
        Admission.Ticket ticket = Admission.jvm()
                .enter(MARKDOWN_FACTOR * size + 6L * 1024 * 1024);
        String page;
        try {
            page = MarkdownPage.html(Files.readAllBytes(file));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            ticket.close();
        }
        OfficeToPdf.stopIfInterrupted();
        // length() counts UTF-16 chars, not bytes, so this is a limit on characters.
        if (page.length() > MAX_BYTES) {
            throw new IOException("The Markdown file makes a page larger than 64 MB");
        }
        Path html = Files.createTempFile("office-to-pdf-", ".html");
        try {
            Files.writeString(html, page, StandardCharsets.UTF_8);
            // The temporary copy lives in the system temp folder, so assets are still resolved
            // against the session's base, but only for paths that pass packagePath.
            return render(html, output, options, renderer,
                    besidePage(options.htmlAssets().session()), options.zoom());
        } finally {
            OfficeToPdf.deleteQuietly(html);
        }
    }

    // Only lets the page reach assets that lie inside its own folder tree.
    private static HtmlAssets besidePage(HtmlAssets assets) {
        return new HtmlAssets() {
            @Override
            public String base() {
                return assets.base();
            }

            @Override
            public byte[] read(String path) throws IOException {
                return HtmlAssets.packagePath(path) ? assets.read(path) : null;
            }
        };
    }

    private static OfficeToPdf.Result renderPackage(
            Path file, OfficeToPdf.Format format, OutputStream output,
            OfficeToPdf.Options options, OfficeToPdf.Renderer renderer)
            throws IOException {
        // Closing pkg at the end of the try also closes the ZIP behind the assets, so rendering
        // has to finish inside this block.
        try (HtmlPackage pkg = HtmlPackage.open(file)) {
            boolean book = EpubBook.is(pkg);
            if (format == OfficeToPdf.Format.EPUB && !book) {
                throw new UnsupportedFormatException(
                        "The file is not an EPUB book: it has no META-INF/container.xml");
            }
            // A named .epub or the EPUB format renders as a book on its own; any other ZIP holding
            // an EPUB layout needs allowPackages.
            if (book && (format == OfficeToPdf.Format.EPUB || options.allowPackages())) {
                return renderBook(pkg, output, options, renderer);
            }
            // A FictionBook inside a ZIP is looked for only when the ZIP holds no HTML page, and
            // only with allowPackages or a .fbz or .fb2.zip name.
            String fictionBook = pkg.page() == null
                    && (options.allowPackages() || compressedFictionBook(file))
                    ? fictionBook(pkg)
                    : null;
            if (fictionBook != null) {
                byte[] book2 = pkg.read(fictionBook);
                // pkg.read also returns null for a missing entry, but fictionBook only returns
                // names that are in the package.
                if (book2 == null) {
                    throw new IOException("The FictionBook in the ZIP file is larger than 64 MB");
                }
                return renderBook(Fb2Book.read(book2), output, options, renderer);
            }
            // Only .htmlz files pass without allowPackages.
            if (!(options.allowPackages() || htmlBook(file))) {
                throw new IOException("The ZIP file is a package of separate files, "
                        + "which converts only when packages are allowed "
                        + "(Options.allowPackages, --allow-packages)");
            }
            if (pkg.page() == null) {
                throw new IOException("The ZIP file holds no HTML page");
            }
            // pageSize reports 64 MB when the size is not declared, which passes this check;
            // extractPage still stops copying at 64 MB.
            if (pkg.pageSize() > MAX_BYTES) {
                throw new IOException("The HTML file is larger than 64 MB");
            }
            Path html = Files.createTempFile("office-to-pdf-", ".html");
            try {
                pkg.extractPage(html);
                return render(html, output, options, renderer, pkg, options.zoom());
            } finally {
                OfficeToPdf.deleteQuietly(html);
            }
        }
    }

    private static OfficeToPdf.Result renderBook(
            HtmlPackage pkg, OutputStream output, OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer) throws IOException {
        EpubBook.Book book = EpubBook.read(pkg);
        // base() returns this name, so relative asset paths in the built book resolve against
        // book.html.
        pkg.page("book.html");
        return renderBook(new Ebook(book, EpubBook.fonts(pkg)), output, options, renderer);
    }

    private static OfficeToPdf.Result renderBook(
            Ebook parsed, OutputStream output, OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer) throws IOException {
        Path html = Files.createTempFile("office-to-pdf-", ".html");
        try {
            Files.writeString(html, parsed.book().html(), StandardCharsets.UTF_8);
            // Book fonts are added to the options, and zoom is fixed at 1.0 so the page is not
            // scaled by the user's zoom.
            return render(html, output,
                    BookFonts.with(options, parsed.book().fonts(), parsed.assets()), renderer,
                    parsed.assets(), 1.0f);
        } finally {
            OfficeToPdf.deleteQuietly(html);
        }
    }

    static OfficeToPdf.Result renderPage(
            String html,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer)
            throws IOException {
        return renderPage(html, output, options, renderer, HtmlAssets.NONE);
    }

    static OfficeToPdf.Result renderPage(
            String html,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer,
            HtmlAssets assets)
            throws IOException {
        Path page = Files.createTempFile("office-to-pdf-", ".html");
        try {
            Files.writeString(page, html, StandardCharsets.UTF_8);
            // Without assets the zoom is held at 1.0; with assets the caller's zoom applies.
            return render(page, output, options, renderer, assets,
                    assets == HtmlAssets.NONE ? 1.0f : options.zoom());
        } finally {
            OfficeToPdf.deleteQuietly(page);
        }
    }

    /**
     * Factor 3 for MOBI and 4 for FB2 match the multipliers used in estimate. Example: a 10 MB FB2
     * file enters Admission for 46 MB.
     */
    private static Ebook read(Path file, int factor, BookReader reader) throws IOException {
        Admission.Ticket ticket =
                Admission.jvm().enter(factor * Files.size(file) + 6L * 1024 * 1024);
        try {
            return reader.read(file);
        } finally {
            ticket.close();
        }
    }

    private static boolean htmlBook(Path file) {
        Path name = file.getFileName();
        return name != null && name.toString().toLowerCase(Locale.ROOT).endsWith(".htmlz");
    }

    private static boolean compressedFictionBook(Path file) {
        Path name = file.getFileName();
        String lower = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        return lower.endsWith(".fbz") || lower.endsWith(".fb2.zip");
    }

    // The single FB2 entry of the package, or null when there is none or more than one.
    private static String fictionBook(HtmlPackage pkg) {
        String found = null;
        for (String name : pkg.names()) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".fb2")
                    || lower.startsWith("__macosx/")
                    || !HtmlAssets.packagePath(name)) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = name;
        }
        return found;
    }

    /**
     * Lays out at most three times: once at full size, again at the reported fit when that is
     * under 0.99, and once more when the page has link targets. Example: fit 0.8 and scale 0.9
     * give a total of 0.72 for the final shrink.
     */
    private static OfficeToPdf.Result render(
            Path file,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer,
            HtmlAssets assets,
            float zoom)
            throws IOException {
        long size = Files.size(file);
        if (size > MAX_BYTES) {
            throw new IOException("The HTML file is larger than 64 MB");
        }
        // Wraps the assets once here so all layout passes below use the same wrapped object.
        assets = HtmlDocument.readOnce(assets);
        Path docx = Files.createTempFile("office-to-pdf-", ".docx");
        try {
            HtmlDocument.Laid laid = lay(file, docx, options, size, 1.0f, zoom, assets, Map.of());
            float fit = 1.0f;
            if (laid.fit() < 0.99f) {
                fit = laid.fit();
                // The second pass keeps the same zoom and writes over the same DOCX file.
                laid = lay(file, docx, options, size, fit, zoom, assets, Map.of());
            }
            OfficeToPdf.stopIfInterrupted();
            OfficeToPdf.Options effective = withFonts(options, laid.fonts());
            if (!laid.targets().isEmpty()) {
                // A first render finds the page of each link target; the page is then laid again with them.
                Map<String, Integer> pages = new HashMap<>();
                Map<String, String> anchors = laid.targets();
                var carried = laid.runningStrings();
                boolean many = !laid.converted().warnings().contains(
                        "Only the first boxes fixed to the page are repeated on every page;"
                                + " the rest are drawn once, where they stand");
                // This render writes to a null stream; only the page numbers found for each "bm:"
                // destination are kept.
                Rewritten.render(docx, file, laid.converted(), OutputStream.nullOutputStream(),
                        effective, renderer, job -> {
                            job.memo(HtmlDocument.class, many);
                            job.runningStrings(carried);
                        },
                        job -> anchors.forEach((key, anchor) -> {
                            int page = job.output().destinationPage("bm:" + anchor);
                            if (page >= 0) {
                                // destinationPage is zero-based and a negative result means not
                                // found; stored numbers are one-based, so page index 4 is stored
                                // as 5.
                                pages.put(key, page + 1);
                            }
                        }));
                OfficeToPdf.stopIfInterrupted();
                laid = lay(file, docx, effective, size, fit, zoom, assets, pages);
            }
            float total = laid.fit() * laid.scale();
            // With no shrink needed, the PDF goes straight to the caller's stream and no temporary
            // PDF is made.
            if (laid.fit() >= 0.99f && laid.scale() == 1.0f) {
                return Rewritten.render(docx, file, laid.converted(), output, effective, renderer,
                        strings(laid), job -> {});
            }
            Path pdf = Files.createTempFile("office-to-pdf-", ".pdf");
            try {
                OfficeToPdf.Result result;
                try (OutputStream sink = new BufferedOutputStream(
                        Files.newOutputStream(pdf), 1 << 16)) {
                    result = Rewritten.render(docx, file, laid.converted(), sink, effective,
                            renderer, strings(laid), job -> {});
                }
                // When the fit is full, only the scale is applied; otherwise fit and scale are
                // multiplied.
                PageScale.shrink(pdf, laid.fit() >= 0.99f ? laid.scale() : total, output);
                return result;
            } finally {
                OfficeToPdf.deleteQuietly(pdf);
            }
        } finally {
            OfficeToPdf.deleteQuietly(docx);
        }
    }

    /**
     * Sets the HtmlDocument memo to true when the converted warnings lack the sentence about fixed
     * boxes, and passes on the running strings from layout.
     */
    private static Consumer<RenderJob> strings(HtmlDocument.Laid laid) {
        var carried = laid.runningStrings();
        return job -> {
            job.memo(HtmlDocument.class, !laid.converted().warnings().contains(
                    "Only the first boxes fixed to the page are repeated on every page;"
                            + " the rest are drawn once, where they stand"));
            job.runningStrings(carried);
        };
    }

    /**
     * All or nothing: if any embedded font is refused, the original options are returned and none
     * of the fonts are added.
     */
    private static OfficeToPdf.Options withFonts(
            OfficeToPdf.Options options, List<byte[]> fonts) {
        if (fonts.isEmpty()) {
            return options;
        }
        FontSet.Builder fontSet =
                options.fonts().toBuilder();
        try {
            for (byte[] font : fonts) {
                fontSet.font(font);
            }
        } catch (IllegalArgumentException ignored) {
            return options;
        }
        return options.fonts(fontSet.build());
    }

    private static HtmlDocument.Laid lay(
            Path page,
            Path docx,
            OfficeToPdf.Options options,
            long size,
            float fit,
            float zoom,
            HtmlAssets assets,
            Map<String, Integer> targets)
            throws IOException {
        // Each layout pass enters its own ticket and closes it when the pass ends, so passes never
        // hold two tickets at once.
        Admission.Ticket ticket =
                Admission.jvm().enter(HtmlDocument.estimate(size));
        try (OutputStream sink =
                new BufferedOutputStream(Files.newOutputStream(docx), 1 << 16)) {
            return HtmlDocument.lay(page, sink, options.fontLibrary(), fit, zoom, assets,
                    targets);
        } finally {
            ticket.close();
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error. Example:
     * "  <HTML>" after stripping and lowering starts with "<html" and matches.
     */
    static boolean sniff(byte[] head) {
        String text = new String(head, StandardCharsets.ISO_8859_1)
                .stripLeading()
                .toLowerCase(Locale.ROOT);
        return text.startsWith("<!doctype html") || text.startsWith("<html");
    }

    private interface BookReader {
        Ebook read(Path file) throws IOException;
    }
}
