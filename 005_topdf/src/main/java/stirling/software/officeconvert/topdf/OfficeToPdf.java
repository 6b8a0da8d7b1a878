package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.font.FontSet;
import stirling.software.officeconvert.topdf.io.LegacyOffice;
import stirling.software.officeconvert.topdf.io.SourceFile;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/**
 * Converts an Office, ODF, HTML, e-book, mail, XPS, OFD, PSD, SVG or JSON file to PDF. The input
 * classes are asked in turn whether the file is theirs; the first that takes it converts it. A
 * file none of them takes is a package of a document format and goes to the caller's {@link
 * Renderer}, which draws it into the job's {@link PdfOutput}.
 */
public final class OfficeToPdf {

    /** Flag for {@link #render(Path, Format, OutputStream, Options, Renderer, int)}: the file is a
     * DOCX this library wrote, so it goes to the renderer without being sniffed again. */
    public static final int REWRITTEN = 1;

    /** The format a caller declares for the input; null means unknown. */
    public enum Format {
        DOCX,
        PPTX,
        XLSX,
        HTML,
        MARKDOWN,
        EPUB,
        JSON,
        SVG
    }

    /** Draws a document package into the job's output. */
    @FunctionalInterface
    public interface Renderer {
        void render(Path source, RenderJob job) throws IOException;
    }

    /** Limits for the files attached from an e-mail: each and all together. */
    public record MailAttachments(long maxEachBytes, long maxTotalBytes) {}

    /** How a conversion runs. A maxPages of 0 means no page limit. */
    public record Options(
            int maxPages,
            long maxScratchBytes,
            FontSet fonts,
            boolean allowPackages,
            boolean tableOfContents,
            boolean pageNumbers,
            MailAttachments mailAttachments,
            HtmlAssets htmlAssets,
            float zoom) {

        /** No page limit, 1 GiB of scratch space, the system fonts, no packages or extras. */
        public static Options defaults() {
            return new Options(0, 1L << 30, FontSet.system(), false, false, false, null,
                    HtmlAssets.NONE, 1f);
        }

        public FontLibrary fontLibrary() {
            return fonts.library();
        }

        public Options maxPages(int value) {
            return new Options(value, maxScratchBytes, fonts, allowPackages, tableOfContents,
                    pageNumbers, mailAttachments, htmlAssets, zoom);
        }

        public Options fonts(FontSet value) {
            return new Options(maxPages, maxScratchBytes, value, allowPackages, tableOfContents,
                    pageNumbers, mailAttachments, htmlAssets, zoom);
        }

        public Options tableOfContents(boolean value) {
            return new Options(maxPages, maxScratchBytes, fonts, allowPackages, value,
                    pageNumbers, mailAttachments, htmlAssets, zoom);
        }

        public Options pageNumbers(boolean value) {
            return new Options(maxPages, maxScratchBytes, fonts, allowPackages, tableOfContents,
                    value, mailAttachments, htmlAssets, zoom);
        }
    }

    /**
     * The outcome: pages written, whether content was lost or cut, the warnings for the user and
     * whether the page limit stopped the output.
     */
    public record Result(int pages, boolean truncated, List<String> warnings, boolean pageLimitReached) {
        public Result {
            warnings = List.copyOf(warnings);
        }

        public Result(int pages, boolean truncated, List<String> warnings) {
            this(pages, truncated, warnings, false);
        }
    }

    private OfficeToPdf() {}

    /** Converts the file, sniffing its kind; document packages go to {@code renderer}. */
    public static Result render(
            Path source, Format format, OutputStream output, Options options, Renderer renderer)
            throws IOException {
        return render(source, format, output, options, renderer, 0);
    }

    public static Result render(
            Path source,
            Format format,
            OutputStream output,
            Options options,
            Renderer renderer,
            int flags)
            throws IOException {
        stopIfInterrupted();
        if ((flags & REWRITTEN) == 0) {
            if (BookPages.wanted(options)) {
                return BookPages.render(source, format, output, options, renderer);
            }
            Result result = Ooo1Input.render(source, format, output, options, renderer);
            if (result == null) result = MailInput.render(source, format, output, options, renderer);
            if (result == null) result = JsonInput.render(source, format, output, options, renderer);
            if (result == null) result = HtmlInput.render(source, format, output, options, renderer);
            if (result == null && (format == null || format == Format.SVG)) {
                result = SvgInput.render(source, format, output, options);
            }
            if (result == null && format == null) {
                result = XpsInput.render(source, output, options);
                if (result == null) result = OfdInput.render(source, output, options);
                if (result == null) result = PsdInput.render(source, output, options);
                if (result == null) result = LegacyDrawingInput.render(source, output, options);
            }
            if (result != null) return result;
            if (renderer == null || !container(source) && !LegacyOffice.ole2(source) && !rtf(source)) {
                String reason = UnsupportedFormats.byContent(source);
                throw new UnsupportedFormatException(
                        reason != null ? reason : UnsupportedFormats.byExtension(extension(source)));
            }
        }
        return draw(source, format, output, options, renderer);
    }

    /** Runs the renderer on a job writing into a fresh PdfOutput, and saves the PDF. */
    private static Result draw(
            Path source, Format format, OutputStream output, Options options, Renderer renderer)
            throws IOException {
        try (var pdf = new PdfOutput(options.fontLibrary(), options.maxScratchBytes());
                var job = new RenderJob(source, format, pdf, options)) {
            renderer.render(source, job);
            stopIfInterrupted();
            boolean limited = options.maxPages() > 0 && pdf.pageCount() > options.maxPages();
            while (limited && pdf.pageCount() > options.maxPages()) pdf.document().removePage(options.maxPages());
            pdf.save(output);
            var warnings = new java.util.ArrayList<>(job.warnings());
            if (limited) warnings.add("Stopped at the page limit of " + options.maxPages() + " pages");
            return new Result(pdf.pageCount(), job.lost() || limited, warnings, limited);
        }
    }

    /** The memory a conversion of the file needs, from the first input class that takes it. */
    public static long estimate(Path source, Format format) throws IOException {
        Long estimate = Ooo1Input.estimate(source);
        if (estimate == null) estimate = MailInput.estimate(source, format);
        if (estimate == null && JsonInput.is(source, format)) estimate = JsonInput.estimate(source);
        if (estimate == null) estimate = HtmlInput.estimate(source, format);
        if (estimate == null && (format == null || format == Format.SVG)) {
            estimate = SvgInput.estimate(source);
        }
        if (estimate == null && format == null) {
            estimate = XpsInput.estimate(source);
            if (estimate == null) estimate = OfdInput.estimate(source);
            if (estimate == null) estimate = PsdInput.estimate(source);
            if (estimate == null) estimate = LegacyDrawingInput.estimate(source);
        }
        // A package the renderer draws: a base plus sixteen times the file.
        return estimate != null ? estimate : 12L * 1024 * 1024 + 16 * Files.size(source);
    }

    /** Throws when the converting thread was interrupted, so cancelled jobs stop early. */
    public static void stopIfInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("The conversion was cancelled");
        }
    }

    /** Deletes a temporary file, ignoring failure. */
    public static void deleteQuietly(Path file) {
        if (file == null) return;
        try {
            Files.deleteIfExists(file);
        } catch (IOException | RuntimeException ignored) {
            // a temporary file left behind is not an error of the conversion
        }
    }

    /** True when the file starts with a zip local file header. */
    static boolean container(Path source) throws IOException {
        byte[] head = SourceFile.head(source, 8);
        return head.length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }

    /** True when the file is an RTF document, as the mail code writes an RTF body for the DOCX path. */
    private static boolean rtf(Path source) throws IOException {
        return new String(SourceFile.head(source, 8), StandardCharsets.ISO_8859_1).startsWith("{\\rtf");
    }

    private static String extension(Path file) {
        Path name = file.getFileName();
        String n = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(dot + 1);
    }
}
