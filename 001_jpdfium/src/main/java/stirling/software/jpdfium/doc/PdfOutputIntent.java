package stirling.software.jpdfium.doc;

import java.nio.file.Path;

import stirling.software.jpdfium.panama.QpdfLib;

/** Writes a PDF/X output intent and the GTS_PDFX identification entries (qpdf). */
final class PdfOutputIntent {

    private PdfOutputIntent() {}

    /** Output-intent text: condition identifier and human-readable info. */
    record Spec(String conditionIdentifier, String info) {
        static Spec pdfx(String conditionIdentifier, String info) {
            return new Spec(conditionIdentifier, info);
        }
    }

    static boolean pdfxSupported() {
        return QpdfLib.isPdfxMetadataSupported();
    }

    static byte[] applyPdfxMetadata(
            byte[] pdf, byte[] profile, Spec spec, String gtsVersion, String gtsConformance) {
        return QpdfLib.applyPdfxMetadata(
                pdf, profile, spec.conditionIdentifier(), spec.info(), gtsVersion, gtsConformance);
    }

    /** False when qpdf could not write {@code output}. */
    static boolean applyPdfxMetadata(
            Path input, Path output, byte[] profile, Spec spec, String gtsVersion, String gtsConformance) {
        return QpdfLib.applyPdfxMetadata(
                input, output, profile, spec.conditionIdentifier(), spec.info(), gtsVersion, gtsConformance);
    }
}
