/*
 * Handles OpenOffice.org 1.x packages by sniffing the kind, writing a converted scratch file with
 * that kind's extension, and passing that file back through OfficeToPdf.render. A null sniff means
 * the input is not such a package, and both methods then return null.
 */
package stirling.software.officeconvert.topdf;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.ooo1.Ooo1Package;

/**
 * The OOo1 input seam. An old OpenOffice.org 1.x package is converted into a scratch file of the
 * matching newer format, which is then rendered like any other input, without {@link OfficeToPdf}
 * absorbing its details.
 *
 * <p>The conversion holds a memory reservation only while the scratch file is written.
 */
final class Ooo1Input {

    private Ooo1Input() {}

    /** Admission bound for OOo1; null when the input is not an OOo1 package. */
    static Long estimate(Path input) throws IOException {
        // Adds 12 MiB of headroom to the package estimate; the conversion itself reserves 6 MiB
        // above it.
        return Ooo1Package.sniff(input) == null
                ? null
                : Ooo1Package.estimate(input) + 12 * 1024 * 1024;
    }

    /** Converts an OOo1 package, or returns null when the input is not one. */
    static OfficeToPdf.Result render(
            Path input,
            OfficeToPdf.Format declared,
            OutputStream output,
            OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer)
            throws IOException {
        var kind = Ooo1Package.sniff(input);
        if (kind == null) return null;
        // The extension comes from the sniffed kind, so the scratch file carries the newer
        // format's suffix.
        var converted = Files.createTempFile("office-to-pdf-", "." + Ooo1Package.extension(kind));
        try {
            // The ticket closes in the finally right after writing, even on failure, so it is not
            // held during the later render.
            var ticket = Admission.jvm().enter(Ooo1Package.estimate(input) + 6 * 1024 * 1024);
            try (var staged = new BufferedOutputStream(Files.newOutputStream(converted), 65536)) {
                Ooo1Package.write(input, kind, staged);
            } finally {
                ticket.close();
            }
            OfficeToPdf.stopIfInterrupted();
            // The render still receives the caller's declared format along with the scratch file.
            return OfficeToPdf.render(converted, declared, output, options, renderer);
        } finally {
            // The scratch file is deleted whether conversion or rendering succeeds or throws.
            OfficeToPdf.deleteQuietly(converted);
        }
    }
}
