/*
 * Renders a DOCX that an earlier conversion produced by sending it through the normal DOCX
 * rendering path, flagged as REWRITTEN. It then folds the earlier conversion's warnings and
 * content-loss flag into the rendered result. Callers may attach hooks that run immediately before
 * and after the renderer on the same job.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stirling.software.officeconvert.topdf.text.Converted;

/** Renders a rewritten DOCX to PDF and merges the conversion's warnings into the result. */
final class Rewritten {
    private Rewritten() {}

    static OfficeToPdf.Result render(
            Path docx,
            Path source,
            Converted converted,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer)
            throws IOException {
        // Uses no-op hooks.
        return render(docx, source, converted, output, options, renderer, job -> {}, job -> {});
    }

    static OfficeToPdf.Result render(
            Path docx,
            Path source,
            Converted converted,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer,
            Consumer<RenderJob> beforeRender,
            Consumer<RenderJob> afterRender)
            throws IOException {
        // the intermediate DOCX gets rendered exactly as a directly-converted DOCX
        OfficeToPdf.Result rendered =
                OfficeToPdf.render(
                        source,
                        OfficeToPdf.Format.DOCX,
                        output,
                        options,
                        (intermediate, job) -> {
                            // The renderer always receives the rewritten docx and ignores the
                            // intermediate path it is given. If the renderer throws, afterRender
                            // does not run.
                            beforeRender.accept(job);
                            renderer.render(docx, job);
                            afterRender.accept(job);
                        },
                        OfficeToPdf.REWRITTEN);
        // Rendered warnings come first, and conversion warnings are appended after them in their
        // own order.
        List<String> warnings = new ArrayList<>(rendered.warnings());
        for (String warning : converted.warnings()) {
            // A warning that clean maps to null is dropped. A cleaned text already present, from
            // either list, is added only once.
            String clean = RenderJob.clean(warning);
            if (clean != null && !warnings.contains(clean)) {
                warnings.add(clean);
            }
        }
        // The result counts as truncated when rendering cut content or the earlier conversion
        // reported lost content.
        return new OfficeToPdf.Result(
                rendered.pages(),
                rendered.truncated() || converted.lost(),
                warnings,
                rendered.pageLimitReached());
    }
}
