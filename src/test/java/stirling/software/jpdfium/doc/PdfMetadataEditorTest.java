/*
 * Starts from a one-page PDF with an author and a subject, and checks that
 * PdfMetadataEditor.update sets a title with non-ASCII characters, removes the author when given
 * an empty value, and leaves the subject and page count alone. A second case checks that bytes
 * that are not a PDF are refused with JPDFiumException. Both are skipped when the editor reports
 * no support.
 */
package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.exception.JPDFiumException;

/** Runs on Debian's libqpdf, which .ci/run installs. */
class PdfMetadataEditorTest {

    static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            PDDocumentInformation info = new PDDocumentInformation();
            info.setAuthor("Old author");
            info.setSubject("Kept");
            doc.setDocumentInformation(info);
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void setsAndRemovesFieldsAndKeepsTheRest() throws Exception {
        assumeTrue(PdfMetadataEditor.isSupported(), "libqpdf not found");
        // An empty value for a field removes it, as the null author checked below shows.
        byte[] out = PdfMetadataEditor.update(pdf(), Map.of(PdfMetadataEditor.TITLE, "Grüße", PdfMetadataEditor.AUTHOR, ""));
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDDocumentInformation info = doc.getDocumentInformation();
            assertEquals("Grüße", info.getTitle());
            assertEquals("Kept", info.getSubject());
            assertEquals(1, doc.getNumberOfPages());
            assertNull(info.getAuthor());
        }
    }

    @Test
    void refusesAFileThatIsNoPdf() {
        assumeTrue(PdfMetadataEditor.isSupported(), "libqpdf not found");
        // Six bytes of plain text have no PDF header or structure to read.
        assertThrows(JPDFiumException.class,
                () -> PdfMetadataEditor.update("no pdf".getBytes(), Map.of(PdfMetadataEditor.TITLE, "x")));
    }
}
