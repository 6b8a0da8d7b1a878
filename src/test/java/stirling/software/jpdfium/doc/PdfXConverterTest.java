package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.panama.NativeRuntime;

/** Runs on the jpdfium library named by {@code -Djpdfium.library} (the stand-in in stubs/native) and libqpdf. */
class PdfXConverterTest {

    @Test
    void writesPdfX4OutputIntentTrimBoxAndVersion() throws Exception {
        assumeTrue(NativeRuntime.isAvailable() && PdfXConverter.isSupported(), "jpdfium library or libqpdf not found");
        PdfXOptions options = PdfXOptions.builder().standard(PdfXStandard.PDF_X_4).outputIntentProfile(PdfIccProfiles.compactCmyk())
                .title("Print").embedMissingFonts(false).build();
        byte[] out = PdfXConverter.applyMetadata(PdfRecolorTest.pdf(), options);
        PdfXConverter.checkMetadata(out, options);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(1.6f, doc.getVersion());
            assertEquals(1, doc.getNumberOfPages());
            assertNotNull(doc.getPage(0).getCOSObject().getDictionaryObject("TrimBox"));
            assertEquals("PDF/X-4", doc.getDocumentInformation().getCustomMetadataValue("GTS_PDFXVersion"));
            assertEquals("Print", doc.getDocumentInformation().getTitle());
            assertEquals("False", doc.getDocumentInformation().getTrapped());
            assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
        }
        assertTrue(PdfRecolorTest.operands(out, "rg").isEmpty(), "RGB fills are converted to CMYK");
    }
}
