/*
 * Builds a one-page PDF whose text uses Helvetica from the standard 14 without an embedded
 * program. It gives PdfFontEmbedder a folder holding only Liberation Sans Regular, taken from
 * PDFBox's own resources, and checks that Helvetica is reported embedded with nothing unresolved.
 * It then reloads the result and compares the embedded font's descriptor with the TrueType file's
 * head and hhea metrics scaled to 1000 units per em. The test is skipped, not failed, when the
 * native library or the embedder is unavailable.
 */
package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stirling.software.jpdfium.panama.NativeRuntime;

/** Runs on the jpdfium library named by {@code -Djpdfium.library} (the stand-in in stubs/native). */
class PdfFontEmbedderTest {

    /**
     * Helvetica set as a standard Type 1 font is only named in the page, with no font program, so
     * the embedder finds it missing.
     */
    static byte[] pdfWithHelvetica() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Hello");
                cs.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void embedsAMetricCompatibleFontFromTheDirectory(@TempDir Path fonts) throws Exception {
        assumeTrue(NativeRuntime.isAvailable() && PdfFontEmbedder.isAvailable(), "jpdfium library not found");
        try (InputStream ttf = PDDocument.class.getResourceAsStream(
                "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            Files.copy(ttf, fonts.resolve("LiberationSans-Regular.ttf"));
        }
        // The font folder is the temporary directory, so the only candidate is the copied file.
        PdfFontEmbedder.Result result = PdfFontEmbedder.embedMissing(pdfWithHelvetica(), fonts);
        assertEquals(List.of("Helvetica"), result.embedded());
        assertEquals(List.of(), result.unresolved());
        try (PDDocument doc = Loader.loadPDF(result.pdf())) {
            // The page uses a single font, so the first font name in its resources is the one the
            // embedder handled.
            PDFont font = doc.getPage(0).getResources().getFont(
                    doc.getPage(0).getResources().getFontNames().iterator().next());
            // FontFile2 is where a TrueType program is stored, so its presence shows the font
            // bytes were embedded.
            assertNotNull(font.getFontDescriptor().getFontFile2());
            TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(
                    fonts.resolve("LiberationSans-Regular.ttf").toFile()));
            // Glyph units are scaled to PDF's 1000 per em; a unitsPerEm of 2048 gives about 0.488,
            // so an xMin of -1024 is expected as -500.
            float scale = 1000f / ttf.getUnitsPerEm();
            PDRectangle box = font.getFontDescriptor().getFontBoundingBox();
            assertEquals(Math.round(ttf.getHeader().getXMin() * scale), box.getLowerLeftX());
            assertEquals(Math.round(ttf.getHeader().getYMax() * scale), box.getUpperRightY());
            // Ascent is compared within 0.1 because the descriptor holds it as a float.
            assertEquals(ttf.getHorizontalHeader().getAscender() * scale, font.getFontDescriptor().getAscent(), 0.1);
        }
    }
}
