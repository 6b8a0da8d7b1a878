package stirling.software.jpdfium.doc;

import java.nio.file.Path;

import stirling.software.jpdfium.model.PdfVersion;
import stirling.software.jpdfium.panama.QpdfLib;

/** Rewrites a PDF so that it declares a given file-format version (qpdf). */
final class PdfVersionConverter {

    private PdfVersionConverter() {}

    static byte[] forceVersion(byte[] pdf, PdfVersion version) {
        return QpdfLib.forceVersion(pdf, version.number());
    }

    /** False when qpdf could not write {@code output}. */
    static boolean forceVersion(Path input, Path output, PdfVersion version) {
        return QpdfLib.forceVersionFile(input, output, version.number());
    }
}
