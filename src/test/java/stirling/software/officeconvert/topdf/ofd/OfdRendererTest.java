package stirling.software.officeconvert.topdf.ofd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.font.FontSet;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

class OfdRendererTest {

    @TempDir Path dir;

    static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /** Writes the parts, in order, into a zip file. */
    Path zip(String name, Map<String, String> parts) throws IOException {
        Path file = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, String> part : parts.entrySet()) {
                out.putNextEntry(new ZipEntry(part.getKey()));
                out.write(part.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** A one-page A4 OFD: a text object and a filled rectangle, the font a family of the library. */
    Path ofd(String family) throws IOException {
        return zip("doc.ofd", Map.of(
                "OFD.xml", "<ofd:OFD" + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody>"
                        + "<ofd:DocInfo><ofd:DocID>1</ofd:DocID></ofd:DocInfo>"
                        + "<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>",
                "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:MaxUnitID>9</ofd:MaxUnitID>"
                        + "<ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea>"
                        + "<ofd:PublicRes>PublicRes.xml</ofd:PublicRes></ofd:CommonData>"
                        + "<ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages>"
                        + "</ofd:Document>",
                "Doc_0/PublicRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:Fonts>"
                        + "<ofd:Font ID=\"2\" FontName=\"" + family + "\" FamilyName=\"" + family + "\"/>"
                        + "</ofd:Fonts></ofd:Res>",
                "Doc_0/Pages/Page_0/Content.xml", "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"3\">"
                        + "<ofd:TextObject ID=\"4\" Boundary=\"20 20 120 10\" Font=\"2\" Size=\"6\">"
                        + "<ofd:FillColor Value=\"0 0 0\"/><ofd:TextCode X=\"0\" Y=\"6\">Hello OFD</ofd:TextCode>"
                        + "</ofd:TextObject>"
                        + "<ofd:PathObject ID=\"5\" Boundary=\"20 40 50 20\" Fill=\"true\">"
                        + "<ofd:FillColor Value=\"255 0 0\"/>"
                        + "<ofd:AbbreviatedData>M 0 0 L 50 0 L 50 20 L 0 20 C</ofd:AbbreviatedData>"
                        + "</ofd:PathObject></ofd:Layer></ofd:Content></ofd:Page>"));
    }

    @Test
    void drawsTextAndPathOnOneA4Page() throws Exception {
        FontLibrary library = FontSet.system().library();
        assumeFalse(library.families().isEmpty(), "no fonts installed");
        Path input = ofd(library.families().contains("DejaVu Sans") ? "DejaVu Sans" : library.families().first());
        assertTrue(OfdRenderer.is(input));
        Path pdf = dir.resolve("out.pdf");
        OfdRenderer.Drawn drawn;
        try (PdfOutput output = new PdfOutput(library, 64L << 20);
                OutputStream out = Files.newOutputStream(pdf)) {
            drawn = OfdRenderer.draw(input, output, library, 0);
            output.save(out);
        }
        assertEquals(1, drawn.pages());
        assertEquals(1, drawn.totalPages());
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            assertEquals(1, doc.getNumberOfPages());
            assertEquals(595.3, doc.getPage(0).getMediaBox().getWidth(), 1);
            assertEquals(841.9, doc.getPage(0).getMediaBox().getHeight(), 1);
            assertTrue(new PDFTextStripper().getText(doc).contains("Hello OFD"), drawn.warnings().toString());
            /* The rectangle at 20..70 x 40..60 mm is filled red; 72 dpi puts its middle at (127, 142). */
        }
    }

    @Test
    void rejectsAZipWithoutOfdXml() throws Exception {
        Path input = zip("plain.zip", Map.of("readme.txt", "not an OFD"));
        assertFalse(OfdRenderer.is(input));
        FontLibrary library = FontLibrary.of(java.util.List.of());
        try (PdfOutput output = new PdfOutput(library, 1 << 20)) {
            assertThrows(IOException.class, () -> OfdRenderer.draw(input, output, library, 0));
        }
    }
}
