package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.exception.JPDFiumException;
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

    private static PdfXOptions x1a() {
        return PdfXOptions.builder().standard(PdfXStandard.PDF_X_1A).outputIntentProfile(PdfIccProfiles.compactCmyk())
                .title("Print").embedMissingFonts(false).build();
    }

    /** Page 1 draws an RGB image and RGB text, page 2 a form with {@code formContent} and {@code formResources}. */
    private static byte[] pdf(String formContent, PDResources formResources) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage first = new PDPage(), second = new PDPage();
            doc.addPage(first);
            doc.addPage(second);
            BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            red.setRGB(0, 0, 0xff0000);
            try (PDPageContentStream cs = new PDPageContentStream(doc, first)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, red), 50, 50, 40, 40);
                cs.beginText();
                cs.setNonStrokingColor(0f, 0f, 1f);
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Blue");
                cs.endText();
            }
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(new PDRectangle(100, 100));
            form.setResources(formResources);
            try (OutputStream os = form.getContentStream().createOutputStream()) {
                os.write(formContent.getBytes(StandardCharsets.US_ASCII));
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, second)) {
                cs.drawForm(form);
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Each operator with its operands, in the content and in the forms it draws; image colour spaces as "image". */
    private static void walk(PDContentStream content, List<String> found) throws Exception {
        List<Float> args = new ArrayList<>();
        for (Object token : new PDFStreamParser(content).parse()) {
            if (token instanceof COSNumber n) {
                args.add(n.floatValue());
            } else if (token instanceof Operator op) {
                found.add(op.getName() + " " + args);
                args = new ArrayList<>();
            }
        }
        PDResources res = content.getResources();
        for (COSName name : res.getXObjectNames()) {
            if (res.getXObject(name) instanceof PDFormXObject form) {
                walk(form, found);
            } else if (res.getXObject(name) instanceof PDImageXObject image) {
                found.add("image " + image.getColorSpace().getName());
            }
        }
    }

    @Test
    void pdfX1aConvertsImagesAndFormsToCmykAndGreysToBlackInk() throws Exception {
        assumeTrue(NativeRuntime.isAvailable() && PdfXConverter.isSupported(), "jpdfium library or libqpdf not found");
        byte[] out = PdfXConverter.applyMetadata(
                pdf("0 1 0 rg 0 0 10 10 re f 0.5 0.5 0.5 rg 10 10 10 10 re f", new PDResources()), x1a());
        List<String> found = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(out)) {
            for (PDPage page : doc.getPages()) {
                walk(page, found);
            }
        }
        assertTrue(found.contains("image DeviceCMYK"), found.toString());
        assertTrue(found.stream().noneMatch(op -> op.startsWith("rg ") || op.startsWith("RG ")
                || op.equals("image DeviceRGB")), found.toString());
        assertTrue(found.contains("k [0.0, 0.0, 0.0, 0.498]"), "grey becomes black ink alone: " + found);
    }

    @Test
    void pdfX1aRefusesASoftMaskInsideAForm() throws Exception {
        assumeTrue(NativeRuntime.isAvailable() && PdfXConverter.isSupported(), "jpdfium library or libqpdf not found");
        PDResources res = new PDResources();
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        COSDictionary mask = new COSDictionary();
        mask.setName(COSName.S, "Luminosity");
        gs.getCOSObject().setItem(COSName.SMASK, mask);
        res.put(COSName.getPDFName("GS0"), gs);
        byte[] in = pdf("/GS0 gs 0 0 10 10 re f", res);
        JPDFiumException e = assertThrows(JPDFiumException.class, () -> PdfXConverter.applyMetadata(in, x1a()));
        assertTrue(e.getMessage().contains("forbids transparency"), e.getMessage());
    }
}
