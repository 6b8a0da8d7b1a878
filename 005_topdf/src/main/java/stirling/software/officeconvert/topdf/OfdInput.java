/*
 * Handles OFD inputs for the converter. estimate gives a memory bound for deciding whether to
 * admit the job, while render draws the pages into a PdfOutput under a held reservation, saves it,
 * and builds the result. Both return null for anything that OfdRenderer.is rejects, so the caller
 * can fall through to other inputs. The warning list starts with RuntimeModules' warnings, then
 * adds cleaned, de-duplicated renderer, missing-script and substitution notes.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import stirling.software.officeconvert.RuntimeModules;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.font.MissingScripts;
import stirling.software.officeconvert.topdf.ofd.OfdRenderer;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/**
 * The OFD input seam: renders an OFD container straight to PDF, without {@link OfficeToPdf}
 * absorbing its details.
 */
final class OfdInput {

    private OfdInput() {}

    /** Added to the renderer's memory bound for the admission estimate. */
    private static final long DECODE_HEADROOM = 12 * 1024 * 1024;

    /** Added to the renderer's memory bound for the reservation held while rendering. */
    private static final long RENDER_HEADROOM = 6 * 1024 * 1024;

    /** Admission bound for OFD; null when the input is not an OFD container. */
    static Long estimate(Path input) throws IOException {
        // The estimate uses a 12 MiB headroom on top of the renderer's bound, while render
        // reserves a 6 MiB headroom.
        return OfdRenderer.is(input)
                ? OfdRenderer.memoryBound(input) + DECODE_HEADROOM
                : null;
    }

    /** Renders an OFD container, or returns null when the input is not one. */
    static OfficeToPdf.Result render(
            Path input, OutputStream output, OfficeToPdf.Options options) throws IOException {
        if (!OfdRenderer.is(input)) return null;
        var fonts = options.fontLibrary();
        // The reservation is held across the whole render and save
        try (var render =
                        Admission.jvm()
                                .enter(OfdRenderer.memoryBound(input) + RENDER_HEADROOM);
                var pdf = new PdfOutput(fonts, options.maxScratchBytes())) {
            // drawn reports the pages drawn, the total pages and the renderer's notes; maxPages
            // limits how many are drawn.
            var drawn = OfdRenderer.draw(input, pdf, fonts, options.maxPages());
            OfficeToPdf.stopIfInterrupted();
            pdf.save(output);
            // The converter's limitations first, then the renderer's notes, missing scripts and
            // font substitutions, each once
            var warnings = new ArrayList<String>(RuntimeModules.warnings());
            var notes = new ArrayList<String>(drawn.warnings());
            notes.addAll(
                    MissingScripts.warnings(
                            pdf.fonts().uncoveredScripts(), pdf.info().language()));
            for (var note : notes) {
                // Notes for which clean returns null are dropped, and a note already in the list
                // is not added again.
                var cleaned = RenderJob.clean(note);
                if (cleaned != null && !warnings.contains(cleaned)) warnings.add(cleaned);
            }
            for (var note : pdf.fonts().substitutions()) {
                var cleaned = RenderJob.clean(note);
                if (cleaned != null && !warnings.contains(cleaned)) warnings.add(cleaned);
            }
            // Fewer pages drawn than the document holds means the page limit cut the output, which
            // adds its own warning.
            var truncated = drawn.pages() < drawn.totalPages();
            if (truncated) {
                warnings.add("Stopped at the page limit of " + options.maxPages() + " pages");
            }
            // The second flag is set when pages were cut or the renderer noted anything;
            // missing-script and substitution notes alone do not set it.
            return new OfficeToPdf.Result(
                    drawn.pages(), truncated || !drawn.warnings().isEmpty(), warnings, truncated);
        }
    }
}
