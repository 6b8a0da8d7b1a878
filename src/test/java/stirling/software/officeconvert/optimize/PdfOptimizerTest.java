/*
 * Builds a two-page PDF with text and an oversized gradient picture, runs PdfOptimizer.optimize on
 * it, and checks that the output is smaller while keeping both pages and their text in order. A
 * second test checks that two inputs end in an IOException: an encrypted input opened with the
 * wrong password, and a text file named .pdf. Each test writes into its own JUnit temporary
 * directory, so the fixed file names do not collide.
 */
package stirling.software.officeconvert.optimize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfOptimizerTest {

    @TempDir Path dir;

    /** Two pages, each with a line of text and a 600 by 600 picture drawn small. */
    Path twoPages(String password) throws IOException {
        Path pdf = dir.resolve("in.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                // A gradient fills the whole 600 by 600 image, so there is real pixel data to
                // shrink. It is later drawn into 144 by 144 points, which is two inches, so it
                // holds about 300 pixels per inch.
                BufferedImage img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setPaint(new java.awt.GradientPaint(0, 0, Color.BLUE, 600, 600, Color.ORANGE));
                g.fillRect(0, 0, 600, 600);
                g.dispose();
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    cs.newLineAtOffset(72, 720);
                    cs.showText("Page " + i + " of the report");
                    cs.endText();
                    cs.drawImage(LosslessFactory.createFromImage(doc, img), 72, 400, 144, 144);
                }
            }
            // With a password, the same string becomes both owner and user password with default
            // permissions, so opening the file needs it. A null password leaves the file
            // unencrypted.
            if (password != null) {
                doc.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
            }
            doc.save(pdf.toFile());
        }
        return pdf;
    }

    @Test
    void writesASmallerPdfWithPagesAndText() throws Exception {
        Path in = twoPages(null);
        Path out = dir.resolve("out.pdf");
        // Images(72, 0.7f) replaces the images part of the default options for this run only.
        PdfOptimizer.Result r = PdfOptimizer.optimize(in, out,
                PdfOptimizer.Options.defaults().images(new PdfOptimizer.Images(72, 0.7f)));
        // The failure message shows both sizes so a miss can be judged at once.
        assertTrue(Files.size(out) < Files.size(in), Files.size(out) + " >= " + Files.size(in));
        // The size reported in the result must equal the bytes actually written to disk.
        assertEquals(Files.size(out), r.outputBytes());
        try (PDDocument doc = Loader.loadPDF(out.toFile())) {
            assertEquals(2, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            // The page 1 line must come before the page 2 line, so page order survives
            // optimisation.
            assertTrue(text.indexOf("Page 1 of the report") < text.indexOf("Page 2 of the report"), text);
        }
    }

    @Test
    void refusesAWrongPasswordAndAFileThatIsNoPdf() throws Exception {
        Path locked = twoPages("secret");
        // The file was locked with "secret", so opening it with "wrong" has to fail as an
        // IOException.
        assertThrows(IOException.class, () -> PdfOptimizer.optimize(locked, dir.resolve("a.pdf"),
                PdfOptimizer.Options.defaults().password("wrong")));
        // A .pdf name on plain text is not enough: the overload without options must still raise
        // IOException.
        Path text = Files.writeString(dir.resolve("b.pdf"), "just some text");
        assertThrows(IOException.class, () -> PdfOptimizer.optimize(text, dir.resolve("b-out.pdf")));
    }
}
