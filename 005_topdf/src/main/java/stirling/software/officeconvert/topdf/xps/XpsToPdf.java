/*
 * Opens an XPS package and renders its pages one at a time, turning a failed page into a blank or
 * partly drawn page with a warning so that one bad page does not lose the document. A stop, an
 * interrupt, scratch-memory exhaustion, or having no page drawn at all fails the whole conversion
 * instead. After the pages, the renderer's outline and finish steps run. Package notes, the
 * failure summary, renderer warnings and any page-limit notice are then gathered, document info is
 * written to the output, and an Outcome sums it up.
 */
package stirling.software.officeconvert.topdf.xps;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.pdf.DocumentInfo;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/** Converts fixed-layout XPS and OpenXPS packages into PDF. */
public final class XpsToPdf {

    public static final String XPS_REPRESENTATION =
            "http://schemas.microsoft.com/xps/2005/06/fixedrepresentation";
    public static final String OXPS_REPRESENTATION =
            "http://schemas.openxps.org/oxps/v1.0/fixedrepresentation";

    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    public static final long MAX_ALL_FONT_BYTES = 256L * 1024 * 1024;

    /**
     * pages is the output's page count, including blank pages added for failures; lost is true
     * when any page failed or the renderer or package reported anything; limited is true when the
     * page limit cut pages off.
     */
    public record Outcome(int pages, boolean lost, boolean limited, List<String> warnings) {}

    private XpsToPdf() {}

    public static boolean isRepaired(Path path) {
        return XpsPackage.repairedIs(path);
    }

    /**
     * Walks at most 16 links of the cause chain, which also bounds a cyclic chain; the
     * scratch-memory case is recognised only by its message prefix.
     */
    static boolean fatal(Throwable throwable) {
        Throwable current = throwable;
        for (int depth = 0; current != null && depth++ < 16; current = current.getCause()) {
            if (current instanceof Admission.Stopped
                    || current instanceof InterruptedIOException) {
                return true;
            }
            String message = current.getMessage();
            if (current instanceof IOException
                    && message != null
                    && message.startsWith("Maximum allowed scratch file memory exceeded")) {
                return true;
            }
        }
        return false;
    }

    public static Outcome convert(
            Path input, PdfOutput output, FontLibrary fonts, int maxPages)
            throws IOException {
        try (XpsPackage document =
                XpsPackage.open(input, maxPages > 0 ? maxPages + 1 : 0)) {
            int total = document.pages().size();
            // A maxPages of 0 or less renders every page; otherwise total keeps the package's
            // count so that the limit can be reported. Example: maxPages 10 with 11 pages renders
            // 10 and sets limited.
            int rendered = maxPages > 0 ? Math.min(maxPages, total) : total;
            XpsRenderer renderer = new XpsRenderer(document, output, fonts);
            try {
                return render(document, renderer, output, total, rendered, maxPages);
            } finally {
                // The fonts are closed whether rendering finishes or throws.
                renderer.fonts.close();
            }
        }
    }

    private static Outcome render(
            XpsPackage document,
            XpsRenderer renderer,
            PdfOutput output,
            int total,
            int rendered,
            int maxPages)
            throws IOException {
        int renderedPages = 0;
        int failedPages = 0;
        String firstFailure = null;
        for (int index = 0; index < rendered; index++) {
            try {
                renderer.page(index);
                renderedPages++;
            } catch (InterruptedIOException e) {
                // Rethrown ahead of the broader catch, so an interrupt is never counted as a page
                // failure.
                throw e;
            } catch (IOException | RuntimeException e) {
                // A stop, interrupt or exhausted scratch memory anywhere in the cause chain
                // fails the whole document.
                if (fatal(e)) {
                    throw e;
                }
                failedPages++;
                if (firstFailure == null) {
                    firstFailure = e.getMessage() != null ? e.getMessage()
                            : e.getClass().getSimpleName();
                }
                // Add a blank Letter-size page for a page the renderer never started so the
                // following pages keep their position.
                if (output.pageCount() < index + 1) {
                    // Example: if the fourth page fails before it is begun, the output holds 3
                    // pages and one blank page makes 4; a page that was already begun stays partly
                    // drawn.
                    output.newPage(612f, 792f);
                }
            }
        }
        // When every page fails, no PDF is finished, and the first failure's message is attached
        // to the exception.
        if (renderedPages == 0) {
            throw new IOException("No page of the XPS document could be converted"
                    + (firstFailure != null ? ": " + firstFailure : ""));
        }
        renderer.outline();
        renderer.finish();
        List<String> warnings = new ArrayList<>();
        // Package notes are deduplicated and nulls are skipped; renderer warnings are added
        // further down as they are.
        for (String note : document.notes()) {
            if (note != null && !warnings.contains(note)) {
                warnings.add(note);
            }
        }
        if (failedPages > 0) {
            warnings.add(failedPages + (failedPages == 1 ? " page" : " pages")
                    + " of the XPS document could not be drawn in full and "
                    + (failedPages == 1 ? "is" : "are")
                    + " blank or partly drawn (" + firstFailure + ")");
        }
        warnings.addAll(renderer.warnings());
        DocumentInfo info;
        try {
            // Unreadable document properties fall back to empty info rather than failing the
            // conversion, except on an interrupt.
            info = DocumentInfo.read(document.zip());
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            info = DocumentInfo.EMPTY;
        }
        // The renderer's language is used only when the properties gave none.
        if (info.language() == null && renderer.language() != null) {
            info = info.language(renderer.language());
        }
        output.info(info);
        boolean limited = maxPages > 0 && total > maxPages;
        if (limited) {
            warnings.add("Stopped at the page limit of " + maxPages + " pages");
        }
        boolean lost = failedPages > 0 || !renderer.warnings().isEmpty()
                || !document.notes().isEmpty();
        return new Outcome(output.pageCount(), lost, limited, warnings);
    }
}
