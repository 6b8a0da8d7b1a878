/*
 * Feeds OfficeToPdf.render one input per format, mostly written by hand into the temporary
 * directory, and checks the text or pixels that end up in the PDF. Document formats reach a
 * caller-supplied Renderer, for which DOCX_LINES stands in by drawing each paragraph as one line
 * in DejaVu Sans. Some tests pass their own lambda instead, to see which file the renderer
 * receives or to make extra pages. pdfText renders a file with the format left to render and
 * returns its extracted text, and inOrder checks that pieces of that text appear in a given order.
 */
package stirling.software.officeconvert.topdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stirling.software.officeconvert.PdfToAzw3;
import stirling.software.officeconvert.PdfToDocx;
import stirling.software.officeconvert.Pictures;
import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.TextStyle;

public class OfficeToPdfTest {

    @TempDir Path dir;

    /** The caller's DOCX renderer, as a program using the library hands it in: one line a paragraph. */
    static final OfficeToPdf.Renderer DOCX_LINES = (docx, job) -> {
        assertTrue(OfficeToPdf.container(docx), "the renderer is given a DOCX package");
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(docx))) {
            PdfCanvas page = job.output().newPage(612, 792);
            // The text is set in DejaVu Sans at size 12, taken from the font library in the job's
            // options.
            var style = TextStyle.of(job.options().fontLibrary().find("DejaVu Sans", false, false), 12);
            float y = 72;
            for (XWPFParagraph p : doc.getParagraphs()) {
                // y grows by 16 before each line, so the first paragraph sits at 88 and the next
                // at 104. Every paragraph lands on the one page, however many there are.
                page.text(p.getText(), 72, y += 16, style);
            }
        }
    };

    String pdfText(String name, String content) throws IOException {
        Path in = dir.resolve(name);
        Files.writeString(in, content);
        Path out = dir.resolve(name + ".pdf");
        try (OutputStream os = Files.newOutputStream(out)) {
            // A null format leaves the choice of format to render.
            OfficeToPdf.Result result = OfficeToPdf.render(in, null, os, OfficeToPdf.Options.defaults(), DOCX_LINES);
            // Every input in these tests fits on the single page that DOCX_LINES creates.
            assertEquals(1, result.pages());
        }
        try (PDDocument pdf = Loader.loadPDF(out.toFile())) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    /**
     * Each part is searched from the end of the previous match, so overlapping parts or a wrong
     * order fail. The message shows where the search began.
     */
    public static void inOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int i = text.indexOf(part, at);
            assertTrue(i >= 0, "no \"" + part + "\" after " + at + " in:\n" + text);
            at = i + part.length();
        }
    }

    @Test
    void svgIsDrawnWithItsText() throws Exception {
        inOrder(pdfText("a.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
                + "<rect x=\"10\" y=\"10\" width=\"80\" height=\"40\" fill=\"red\"/>"
                + "<text x=\"20\" y=\"80\" font-family=\"DejaVu Sans\" font-size=\"16\">Hello SVG</text></svg>"),
                "Hello SVG");
    }

    @Test
    void htmlIsLaidOutThroughADocx() throws Exception {
        inOrder(pdfText("a.html", "<html><head><style>h1{color:#336}</style></head><body><h1>Quarterly Report</h1>"
                + "<p>Sales rose in <b>March</b>.</p><ul><li>North</li><li>South</li></ul></body></html>"),
                "Quarterly Report", "Sales rose in March.", "North", "South");
    }

    @Test
    void styleRulesWinBySpecificityAndImportance() throws Exception {
        // .gone hides, but #keep.gone is more specific, so Shown one is shown. The !important hide
        // on p.late beats both the later normal rule and the inline style, so Hidden two stays
        // hidden.
        String text = pdfText("k.html", "<html><head><style>.gone{display:none} #keep.gone{display:block}"
                + " p.late{display:none !important} p.late{display:block}</style></head><body>"
                + "<p class=\"gone\">Hidden one</p><p id=\"keep\" class=\"gone\">Shown one</p>"
                + "<p class=\"late\" style=\"display:block\">Hidden two</p><p>Last</p></body></html>");
        inOrder(text, "Shown one", "Last");
        // Both hidden paragraphs must be absent from the extracted text.
        assertTrue(!text.contains("Hidden"), text);
    }

    @Test
    void markdownIsLaidOutThroughADocx() throws Exception {
        inOrder(pdfText("b.md", "# Title Here\n\nSome *markdown* text.\n\n- one\n- two\n"),
                "Title Here", "Some markdown text.", "one", "two");
    }

    @Test
    void jsonModelIsLaidOutThroughADocx() throws Exception {
        inOrder(pdfText("c.json", "{\"format\":\"stirling-office-convert\",\"version\":1,\"body\":[{\"type\":"
                + "\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"Hello JSON\"}]}]}"), "Hello JSON");
    }

    @Test
    void mailBodyIsLaidOutThroughADocx() throws Exception {
        // The headers end at the first blank line, and only the body sentence is checked.
        inOrder(pdfText("d.eml", "From: Ann <ann@example.com>\r\nSubject: Lunch\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\nSee you at noon by the river.\r\n"),
                "See you at noon by the river.");
    }

    @Test
    void epubBookIsLaidOutThroughADocx() throws Exception {
        Path in = dir.resolve("e.epub");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(in))) {
            // mimetype comes first, container.xml points at book.opf, and that package's spine
            // lists the one chapter, c1.xhtml.
            String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\""
                        + " version=\"1.0\"><rootfiles><rootfile full-path=\"book.opf\""
                        + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"book.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata/><manifest>"
                        + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/></spine></package>"},
                {"c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>Chapter One</h1>"
                        + "<p>It was a quiet morning.</p></body></html>"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Path out = dir.resolve("e.pdf");
        try (OutputStream os = Files.newOutputStream(out)) {
            // The format is given as EPUB here rather than left to render.
            OfficeToPdf.render(in, OfficeToPdf.Format.EPUB, os, OfficeToPdf.Options.defaults(), DOCX_LINES);
        }
        try (PDDocument pdf = Loader.loadPDF(out.toFile())) {
            inOrder(new PDFTextStripper().getText(pdf), "Chapter One", "It was a quiet morning.");
        }
    }

    @Test
    void fictionBookIsLaidOutThroughADocx() throws Exception {
        inOrder(pdfText("g.fb2", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook"
                + " xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info><book-title>Tale"
                + "</book-title></title-info></description><body><section><title><p>Part One</p></title>"
                + "<p>Once upon a time.</p></section></body></FictionBook>"), "Part One", "Once upon a time.");
    }

    @Test
    void kindleBookWrittenByPdfToAzw3ReadsBack() throws Exception {
        Path pdf = dir.resolve("k.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("A page for the Kindle.");
                cs.endText();
            }
            doc.save(pdf.toFile());
        }
        Path book = dir.resolve("k.azw3");
        // PdfToAzw3 writes the Kindle book, which is then rendered back with the format left to
        // render.
        PdfToAzw3.convert(pdf, book, new PdfToDocx.Options(1, 1, Pictures.NONE));
        Path out = dir.resolve("k.pdf.pdf");
        try (OutputStream os = Files.newOutputStream(out)) {
            OfficeToPdf.render(book, null, os, OfficeToPdf.Options.defaults(), DOCX_LINES);
        }
        try (PDDocument back = Loader.loadPDF(out.toFile())) {
            inOrder(new PDFTextStripper().getText(back), "A page for the Kindle.");
        }
    }

    @Test
    void openOffice1TextGoesToTheRendererAsOdf() throws Exception {
        Path in = dir.resolve("h.sxw");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(in))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            // The OpenOffice 1 writer mimetype and the 2000 namespaces mark this as the older
            // package format.
            zip.write("application/vnd.sun.xml.writer".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("content.xml"));
            zip.write(("<office:document-content xmlns:office=\"http://openoffice.org/2000/office\""
                    + " xmlns:text=\"http://openoffice.org/2000/text\"><office:body><text:p>Old writer text"
                    + "</text:p></office:body></office:document-content>").getBytes(StandardCharsets.UTF_8));
        }
        // The lambda stores what it reads in this array, because it cannot return values to the
        // test.
        String[] seen = new String[2];
        OfficeToPdf.render(in, null, OutputStream.nullOutputStream(), OfficeToPdf.Options.defaults(), (odt, job) -> {
            try (ZipFile zip = new ZipFile(odt.toFile())) {
                seen[0] = new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes(), StandardCharsets.UTF_8);
                seen[1] = new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
            }
            job.output().newPage(612, 792);
        });
        // The renderer must get an ODF text package. Its mimetype is the OASIS text type, and its
        // content.xml uses the OASIS office namespace with an office:text element holding the old
        // text.
        assertEquals("application/vnd.oasis.opendocument.text", seen[0]);
        inOrder(seen[1], "urn:oasis:names:tc:opendocument:xmlns:office:1.0", "<office:text", "Old writer text");
    }

    @Test
    void photoshopImageIsDrawnAsItsPixels() throws Exception {
        Path in = dir.resolve("i.psd");
        // The buffer is 64 bytes: a 26-byte header, three empty 4-byte section lengths and a
        // 2-byte compression field. Three planes of 8 bytes follow, one byte for each of 4 by 2
        // pixels.
        ByteBuffer psd = ByteBuffer.allocate(26 + 12 + 2 + 3 * 8);
        psd.put("8BPS".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).put(new byte[6]);
        psd.putShort((short) 3).putInt(2).putInt(4).putShort((short) 8).putShort((short) 3);
        psd.putInt(0).putInt(0).putInt(0).putShort((short) 0); // no colour table, resources, layers; raw data
        for (int i = 0; i < 8; i++) psd.put((byte) 255); // red plane; green and blue stay 0
        Files.write(in, psd.array());
        Path out = dir.resolve("i.pdf");
        try (OutputStream os = Files.newOutputStream(out)) {
            // No renderer is passed, and the picture must still be drawn.
            OfficeToPdf.render(in, null, os, OfficeToPdf.Options.defaults(), null);
        }
        try (PDDocument pdf = Loader.loadPDF(out.toFile())) {
            PDResources resources = pdf.getPage(0).getResources();
            PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
            assertEquals(4, image.getWidth());
            // Pixel (3, 1), the last of the second row, must be pure red, because only the first
            // plane was filled.
            assertEquals(0xFF0000, image.getImage().getRGB(3, 1) & 0xFFFFFF);
        }
    }

    @Test
    void unknownFileAndZipDeclaredEpubAreRefused() throws Exception {
        Path in = dir.resolve("f.xyz");
        // Nine arbitrary bytes under an unknown extension must be refused.
        Files.write(in, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        assertThrows(UnsupportedFormatException.class,
                () -> OfficeToPdf.render(in, null, OutputStream.nullOutputStream(), OfficeToPdf.Options.defaults(), DOCX_LINES));
        Path zip = dir.resolve("notes.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        }
        // A zip holding only index.html, declared as EPUB, has no container.xml and must be
        // refused as well.
        assertThrows(UnsupportedFormatException.class, () -> OfficeToPdf.render(zip, OfficeToPdf.Format.EPUB,
                OutputStream.nullOutputStream(), OfficeToPdf.Options.defaults(), DOCX_LINES));
    }

    @Test
    void pageLimitCutsTheRendererOutput() throws Exception {
        Path in = dir.resolve("three.html");
        Files.writeString(in, "<p>Page text</p>");
        Path out = dir.resolve("three.pdf");
        OfficeToPdf.Result result;
        try (OutputStream os = Files.newOutputStream(out)) {
            result = OfficeToPdf.render(in, null, os, OfficeToPdf.Options.defaults().maxPages(2), (docx, job) -> {
                // The renderer asks for three pages although the limit is two.
                for (int i = 0; i < 3; i++) job.output().newPage(612, 792);
            });
        }
        // Both flags must report the cut, the warning must name the limit, and the result and the
        // file must each hold 2 pages.
        assertTrue(result.pageLimitReached() && result.truncated());
        assertTrue(result.warnings().contains("Stopped at the page limit of 2 pages"), result.warnings().toString());
        assertEquals(2, result.pages());
        try (PDDocument pdf = Loader.loadPDF(out.toFile())) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    void outlookMessageWithAnRtfBodyReachesTheRenderer() throws Exception {
        Path in = dir.resolve("m.msg");
        byte[] rtf = "{\\rtf1\\ansi Meet at the dock.}".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer mela = ByteBuffer.allocate(16 + rtf.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The first int counts the bytes after itself, which are 12 header bytes plus the RTF. The
        // second int is the RTF length. The buffer is set to little-endian order.
        mela.putInt(12 + rtf.length).putInt(rtf.length).putInt(0x414C454D).putInt(0).put(rtf); // stored, not compressed
        try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream os = Files.newOutputStream(in)) {
            // Two streams are written: the first holds Boat trip, and the second holds the RTF
            // wrapped in its header.
            fs.createDocument(new ByteArrayInputStream("Boat trip".getBytes(StandardCharsets.US_ASCII)), "__substg1.0_0037001E");
            fs.createDocument(new ByteArrayInputStream(mela.array()), "__substg1.0_10090102");
            fs.writeFilesystem(os);
        }
        String[] seen = new String[1];
        OfficeToPdf.render(in, null, OutputStream.nullOutputStream(), OfficeToPdf.Options.defaults(), (body, job) -> {
            // The renderer reads the body file it is handed as ISO-8859-1 text.
            seen[0] = Files.readString(body, StandardCharsets.ISO_8859_1);
            job.output().newPage(612, 792);
        });
        // Spaces are stripped first, so the check does not depend on how spacing comes out in the
        // body.
        inOrder(seen[0].replace(" ", ""), "{\\rtf1", "Boattrip", "Meetatthedock."); // the subject, then the body
    }
}
