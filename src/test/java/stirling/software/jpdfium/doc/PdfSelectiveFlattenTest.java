package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.PdfPage;
import stirling.software.jpdfium.panama.NativeRuntime;

/** Runs on the jpdfium library named by {@code -Djpdfium.library} (the stand-in in stubs/native). */
class PdfSelectiveFlattenTest {

    static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(50, 50, 20, 20));
            note.setContents("note");
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(100, 100, 50, 20));
            page.getAnnotations().add(note);
            page.getAnnotations().add(link);
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void flattensOnlyTheRequestedTypes() throws Exception {
        assumeTrue(NativeRuntime.isAvailable(), "jpdfium library not found");
        byte[] out;
        try (PdfDocument doc = PdfDocument.open(pdf()); PdfPage page = doc.page(0)) {
            assertEquals(1, PdfSelectiveFlatten.flatten(page.rawHandle(), EnumSet.of(AnnotationType.TEXT)));
            assertEquals(0, PdfSelectiveFlatten.flattenExcept(page.rawHandle(), EnumSet.of(AnnotationType.LINK)));
            out = doc.saveBytes();
        }
        try (PDDocument doc = Loader.loadPDF(out)) {
            List<PDAnnotation> left = doc.getPage(0).getAnnotations();
            assertEquals(1, left.size());
            assertInstanceOf(PDAnnotationLink.class, left.get(0));
        }
    }
}
