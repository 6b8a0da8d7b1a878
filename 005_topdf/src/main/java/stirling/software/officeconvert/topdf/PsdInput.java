/*
 * Renders a Photoshop document into a one-page PDF, recognising it by its file signature rather
 * than its name. A file named .psd or .psb that lacks the signature is rejected with an error,
 * while any other non-PSD file yields null from both methods. Rendering first reserves memory
 * sized by PsdPage.estimate, then draws into a PdfOutput and saves it to the caller's stream.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;
import stirling.software.officeconvert.topdf.psd.PsdPage;

/** Renders Adobe Photoshop (PSD) documents for {@link OfficeToPdf}. */
final class PsdInput {
    private PsdInput() {}

    /** @return the rendered-size estimate in bytes, or {@code null} when not a PSD */
    static Long estimate(Path source) throws IOException {
        // Because isPsd throws for misnamed files, estimating a fake .psd already fails here
        // instead of returning null.
        return isPsd(source) ? PsdPage.estimate(source) : null;
    }

    private static boolean isPsd(Path source) throws IOException {
        if (PsdPage.is(source)) return true;
        // a file named .psd/.psb that does NOT start with a PSD signature is rejected
        Path name = source.getFileName();
        // A path with no file name matches neither extension and so counts as not a PSD.
        String file = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        if (!file.endsWith(".psd") && !file.endsWith(".psb")) return false;
        throw new UnsupportedFormatException(
                "The file is not a PSD document: it does not start with 8BPS");
    }

    /** @return the rendered result, or {@code null} when the source is not a PSD */
    static OfficeToPdf.Result render(
            Path source, OutputStream output, OfficeToPdf.Options options) throws IOException {
        if (!isPsd(source)) return null;
        // Both resources close in reverse order, so the PDF is closed before the memory
        // reservation is released.
        try (Admission.Ticket ignored = Admission.jvm().enter(PsdPage.estimate(source));
                var pdf = new PdfOutput(options.fontLibrary(), options.maxScratchBytes())) {
            List<String> warnings = new ArrayList<>();
            boolean composite = PsdPage.draw(source, pdf.document(), warnings);
            // Checked after drawing and before saving, so an interrupted job writes nothing to the
            // output.
            OfficeToPdf.stopIfInterrupted();
            pdf.save(output);
            return new OfficeToPdf.Result(1, composite, warnings, false);
        }
    }
}
