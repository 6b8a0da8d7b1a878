package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.panama.NativeRuntime;

/** Runs on the jpdfium library named by {@code -Djpdfium.library} (the stand-in in stubs/native). */
class PdfRecolorTest {

    static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(1f, 0f, 0f);
                cs.addRect(50, 50, 100, 100);
                cs.fill();
                cs.setStrokingColor(0f, 0f, 1f);
                cs.moveTo(200, 200);
                cs.lineTo(300, 300);
                cs.stroke();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Operands of every {@code name} operator on the first page. */
    static List<List<Float>> operands(byte[] pdf, String name) throws Exception {
        List<List<Float>> found = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            List<Float> args = new ArrayList<>();
            for (Object token : new PDFStreamParser(doc.getPage(0)).parse()) {
                if (token instanceof COSNumber n) {
                    args.add(n.floatValue());
                } else if (token instanceof Operator op) {
                    if (op.getName().equals(name)) {
                        found.add(args);
                    }
                    args = new ArrayList<>();
                }
            }
        }
        return found;
    }

    @Test
    void invertsFillAndStrokeColours() throws Exception {
        assumeTrue(NativeRuntime.isAvailable() && PdfRecolor.isSupported(), "jpdfium library not found");
        byte[] out;
        try (PdfDocument doc = PdfDocument.open(pdf())) {
            assertEquals(2, PdfRecolor.invert(doc));
            out = doc.saveBytes();
        }
        assertTrue(operands(out, "rg").contains(List.of(0f, 1f, 1f)), "red fill becomes cyan");
        assertTrue(operands(out, "RG").contains(List.of(1f, 1f, 0f)), "blue stroke becomes yellow");
    }
}
