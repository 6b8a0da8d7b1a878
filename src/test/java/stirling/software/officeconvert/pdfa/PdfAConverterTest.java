/*
 * Builds small PDFs with PDFBox, each carrying something PDF/A forbids or needs repaired, and runs
 * PdfAConverter.convert to a chosen PdfALevel. It then checks the result with the veraPDF
 * validator through assertCompliant, followed by targeted checks with PDFBox. The cases cover soft
 * masks and CMYK colour, an existing PDF/X output intent, the version for part 1, operators naming
 * missing resources, transfer functions, untagged input for level A, embedded files, a notdef
 * code, an LZW font program, object XMP, JPEG 2000 images and ToUnicode maps for mixed-width
 * codes. Three tests read DejaVu Sans from a fixed system path, so they need that font installed.
 */
package stirling.software.officeconvert.pdfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;

import stirling.software.jpdfium.doc.PdfIccProfiles;
import stirling.software.officeconvert.jpx.JpxEncoder;

class PdfAConverterTest {

    @TempDir Path dir;

    @Test
    void textImageSoftMaskAndCmykPdfBecomesPdfAThatVeraPdfAccepts() throws Exception {
        Path in = dir.resolve("in.pdf"), out = dir.resolve("out.pdf");
        try (PDDocument d = new PDDocument()) {
            BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
            // Alpha rises with x (x * 6, so 0 to 234), green rises with y, and blue stays at 128.
            // The varying alpha makes LosslessFactory write a soft mask that the converter has to
            // handle.
            for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) img.setRGB(x, y, (x * 6) << 24 | (y * 6) << 8 | 128);
            for (int i = 0; i < 2; i++) {
                PDPage p = new PDPage();
                d.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                    cs.drawImage(LosslessFactory.createFromImage(d, img), 72, 500, 100, 100);
                    // Four operands set a DeviceCMYK fill, which is why the output intent checked
                    // below must have four components.
                    cs.setNonStrokingColor(0.1f, 0.7f, 0.2f, 0f);
                    cs.addRect(300, 500, 50, 50);
                    cs.fill();
                    cs.beginText();
                    // Helvetica and Times-Bold are standard 14 fonts that PDFBox does not embed,
                    // so conversion has to put embedded fonts in their place. The checks below
                    // expect a sans face and a bold serif face.
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Hello PDF/A");
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 14);
                    cs.showText(" bold serif");
                    cs.endText();
                }
            }
            d.getDocumentInformation().setTitle("Test");
            d.save(in.toFile());
        }
        PdfAConverter.convert(in, out, PdfALevel.A2B);
        assertCompliant(out, "2b");
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            // N is the component count of the output intent's profile, so 4 means a CMYK profile.
            assertEquals(4, d.getDocumentCatalog().getOutputIntents().get(0).getDestOutputIntent().getInt(COSName.N));
            assertTrue(new PDFTextStripper().getText(d).contains("Hello PDF/A bold serif"));
            PDResources res = d.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName f : res.getFontNames()) fonts.add(res.getFont(f).getName());
            // The lookahead matches a name containing Sans with no later Bold, standing for the
            // Helvetica text. The next check wants a bold serif face for the Times-Bold text.
            assertTrue(fonts.stream().anyMatch(f -> f.matches(".*Sans(?!.*Bold).*")), fonts.toString());
            assertTrue(fonts.stream().anyMatch(f -> f.matches(".*Serif.*Bold.*")), fonts.toString());
        }
    }

    @Test
    void pdfXFileGetsAPdfAOutputIntentWithItsProfile() throws Exception {
        Path in = dir.resolve("x.pdf"), out = dir.resolve("out.pdf");
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.setNonStrokingColor(0f, 0.5f, 1f, 0.1f);
                cs.addRect(100, 100, 50, 50);
                cs.fill();
            }
            // Giving a CMYK profile the subtype GTS_PDFX makes this a PDF/X output intent rather
            // than a PDF/A one.
            PDOutputIntent x = new PDOutputIntent(d, new ByteArrayInputStream(PdfIccProfiles.compactCmyk()));
            x.getCOSObject().setName(COSName.S, "GTS_PDFX");
            x.setOutputConditionIdentifier("CMYK");
            d.getDocumentCatalog().addOutputIntent(x);
            d.save(in.toFile());
        }
        PdfAConverter.convert(in, out, PdfALevel.A3B);
        assertCompliant(out, "3b");
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            // Two intents are expected: the PDF/X one stays, and a PDF/A one with the profile is
            // added beside it.
            assertEquals(2, d.getDocumentCatalog().getOutputIntents().size());
        }
    }

    @Test
    void partOneOutputTakesVersionOnePointFour() throws Exception {
        Path in = dir.resolve("v.pdf"), out = dir.resolve("out.pdf");
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            // The catalog claims version 1.6, newer than part 1 allows.
            d.getDocumentCatalog().setVersion("1.6");
            d.save(in.toFile());
        }
        PdfAConverter.convert(in, out, PdfALevel.A1B);
        assertCompliant(out, "1b");
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            // Both the catalog entry and the version read from the file header must say 1.4.
            assertEquals("1.4", d.getDocumentCatalog().getVersion());
            assertEquals(1.4f, d.getDocument().getVersion());
        }
    }

    @Test
    void operatorsNamingUndefinedResourcesAreDroppedAndTransferFunctionsBaked() throws Exception {
        Path in = dir.resolve("undefined.pdf"), out = dir.resolve("out.pdf");
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            // A type 2 function over 0..1 with exponent 0.5 and the default C0 of 0 and C1 of 1
            // gives y = x^0.5, a square-root transfer function.
            COSDictionary tr = new COSDictionary();
            tr.setInt(COSName.FUNCTION_TYPE, 2);
            tr.setItem(COSName.DOMAIN, new COSArray(List.of(COSInteger.ZERO, COSInteger.ONE)));
            tr.setFloat(COSName.N, 0.5f);
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.getCOSObject().setItem(COSName.TR, tr);
            p.setResources(new PDResources());
            p.getResources().put(COSName.getPDFName("G1"), gs);
            // The stream uses /G1, which the resources define, and /Im9 and /F9, which they never
            // define.
            p.setContents(new PDStream(d, new ByteArrayInputStream(
                    "q /G1 gs 0.2 0.4 0.9 rg 0 0 10 10 re f /Im9 Do BT /F9 12 Tf (hi) Tj ET Q".getBytes(StandardCharsets.US_ASCII))));
            d.save(in.toFile());
        }
        Report report = PdfAConverter.convert(in, out, PdfALevel.A2B);
        // Dropping the undefined operators must show up as warnings in the report.
        assertFalse(report.warnings().isEmpty());
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            String ops = new String(d.getPage(0).getContents().readAllBytes(), StandardCharsets.US_ASCII);
            assertFalse(ops.contains("Im9") || ops.contains("/F9"), ops);
            // Baking the transfer function takes the square root of each colour: 0.2 gives 0.4472,
            // 0.4 gives 0.6325 and 0.9 gives 0.9487, written to four decimals.
            assertTrue(ops.contains("0.4472 0.6325 0.9487 rg"), ops);
            // The input had no output intent, so only the one the converter adds may be present.
            assertEquals(1, d.getDocumentCatalog().getOutputIntents().size());
        }
        assertCompliant(out, "2b");
    }

    @Test
    void levelAOfAnUntaggedFileIsRefused() throws Exception {
        Path in = dir.resolve("untagged.pdf");
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.save(in.toFile());
        }
        // A blank page with no structure tree cannot meet level A, so convert must throw
        // LevelANotMet.
        assertThrows(LevelANotMet.class, () -> PdfAConverter.convert(in, dir.resolve("out.pdf"), PdfALevel.A2A));
    }

    @Test
    void partTwoKeepsOnlyEmbeddedFilesThatArePdfA() throws Exception {
        Path plain = dir.resolve("plain.pdf"), pdfa = dir.resolve("pdfa.pdf"), in = dir.resolve("in.pdf");
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.save(plain.toFile());
        }
        // Converting a blank page gives an attachment that is already PDF/A-2b.
        PdfAConverter.convert(plain, pdfa, PdfALevel.A2B);
        // A PDF/A file whose object stream nests arrays deeper than AttachmentSyntax allows.
        Path nested = dir.resolve("nested.pdf");
        try (PDDocument d = Loader.loadPDF(pdfa.toFile())) {
            COSArray deep = new COSArray();
            // Seventy wraps around an empty array give 71 nested levels. They are stored as an
            // indirect object under a catalog key /Deep.
            for (int i = 0; i < 70; i++) deep = new COSArray(List.of(deep));
            COSObject indirect = new COSObject(deep);
            d.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("Deep"), indirect);
            d.save(nested.toFile());
        }
        // veraPDF still accepts the nested file, so only the converter's own attachment check can
        // tell it apart from pdfa.pdf.
        assertCompliant(nested, "2b");
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            // A TreeMap keeps the names in sorted order, which a name tree's Names array requires.
            Map<String, PDComplexFileSpecification> files = new TreeMap<>();
            for (Path f : List.of(plain, pdfa, nested)) {
                PDComplexFileSpecification spec = new PDComplexFileSpecification();
                spec.setFile(f.getFileName().toString());
                spec.setFileUnicode(f.getFileName().toString());
                spec.setEmbeddedFile(new PDEmbeddedFile(d, Files.newInputStream(f)));
                files.put(f.getFileName().toString(), spec);
            }
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(files);
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(d.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            d.getDocumentCatalog().setNames(names);
            d.save(in.toFile());
        }
        Path out2 = dir.resolve("out2.pdf"), out3 = dir.resolve("out3.pdf");
        PdfAConverter.convert(in, out2, PdfALevel.A2B);
        PdfAConverter.convert(in, out3, PdfALevel.A3B);
        assertCompliant(out2, "2b");
        try (PDDocument d = Loader.loadPDF(out2.toFile()); PDDocument d3 = Loader.loadPDF(out3.toFile())) {
            // Part 2 keeps only pdfa.pdf: plain.pdf is not PDF/A, and nested.pdf fails the nesting
            // check. Part 3 keeps all three attachments.
            assertEquals(Set.of("pdfa.pdf"), d.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().keySet());
            assertEquals(3, d3.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().size());
        }
    }

    @Test
    void aCodeOnTheNotdefGlyphGetsTheFontRebuilt() throws Exception {
        // showText puts Hi through the font API, and then <0900> Tj goes in as raw content without
        // passing through showText. This test relies on that code landing on the notdef glyph.
        Path in = dejaVuText("Hi <0900> Tj"), out = dir.resolve("out.pdf");
        PdfAConverter.convert(in, out, PdfALevel.A2B);
        assertCompliant(out, "2b");
    }

    @Test
    void fontProgramsAreRewrittenWithAnAllowedFilter() throws Exception {
        Path in = dejaVuText("Hello"), out = dir.resolve("out.pdf");
        try (PDDocument d = Loader.loadPDF(in.toFile())) {
            PDResources res = d.getPage(0).getResources();
            PDType0Font font = (PDType0Font) res.getFont(res.getFontNames().iterator().next());
            // FontFile2 holds the embedded TrueType program of the descendant CID font.
            COSStream program = font.getDescendantFont().getFontDescriptor().getFontFile2().getCOSObject();
            byte[] bytes = program.createInputStream().readAllBytes();
            // Re-encoding the program with LZWDecode gives a filter that PDF/A does not allow,
            // which conversion has to replace.
            try (OutputStream o = program.createOutputStream(COSName.LZW_DECODE)) {
                o.write(bytes);
            }
            d.save(in.toFile());
        }
        PdfAConverter.convert(in, out, PdfALevel.A2B);
        assertCompliant(out, "2b");
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            // Text extraction must still find Hello after the font program is rewritten.
            assertTrue(new PDFTextStripper().getText(d).contains("Hello"));
        }
    }

    @Test
    void objectMetadataKeepsOnlyPredefinedProperties() throws Exception {
        Path in = dir.resolve("xmp.pdf"), out = dir.resolve("out.pdf");
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            // dc:format is a predefined property, while my:note sits in a custom namespace, so
            // only the first should remain after conversion.
            PDMetadata xmp = new PDMetadata(d, new ByteArrayInputStream(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                    + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
                    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:my=\"http://example.com/my/\">"
                    + "<dc:format>application/pdf</dc:format><my:note>private</my:note></rdf:Description></rdf:RDF>"
                    + "</x:xmpmeta>").getBytes(StandardCharsets.UTF_8)));
            // The XMP hangs on the page rather than the catalog, so this exercises object-level
            // metadata.
            p.setMetadata(xmp);
            d.save(in.toFile());
        }
        PdfAConverter.convert(in, out, PdfALevel.A3B);
        assertCompliant(out, "3b");
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            String kept = new String(d.getPage(0).getMetadata().toByteArray(), StandardCharsets.UTF_8);
            assertTrue(kept.contains("application/pdf") && !kept.contains("private"), kept);
        }
    }

    @Test
    void partOneRewritesJpegTwoThousandImages() throws Exception {
        Path in = dir.resolve("jpx.pdf"), out = dir.resolve("out.pdf");
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Red rises with x and blue with y in steps of 16, so pixel (15, 15) is red 240, green 0
        // and blue 240.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, x * 16 << 16 | y * 16);
        JpxEncoder.Planes planes = JpxEncoder.planes(img);
        byte[] jpx = JpxEncoder.encodeAsClose(planes, new JpxEncoder.Target(50.0), 1 << 20);
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            // The JPEG 2000 bytes go in unchanged under JPXDecode, a filter that part 1 does not
            // allow.
            PDImageXObject image = new PDImageXObject(d, new ByteArrayInputStream(jpx), COSName.JPX_DECODE, 16, 16, 8,
                    PDDeviceRGB.INSTANCE);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.drawImage(image, 72, 500, 100, 100);
            }
            d.save(in.toFile());
        }
        PdfAConverter.convert(in, out, PdfALevel.A1B);
        assertCompliant(out, "1b");
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            PDResources res = d.getPage(0).getResources();
            PDImageXObject image = (PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next());
            // After conversion the image must carry FlateDecode as its only filter.
            assertEquals(List.of(COSName.FLATE_DECODE), image.getStream().getFilters());
            BufferedImage back = image.getImage();
            // The packed 24-bit colours at (15, 15) are compared as one number, with a tolerance
            // of 16.
            assertEquals(img.getRGB(15, 15) & 0xffffff, back.getRGB(15, 15) & 0xffffff, 16);
        }
    }

    @Test
    void toUnicodeWritesEachCodeWithTheBytesTheFontCMapReads() throws Exception {
        Path in = dir.resolve("mixed.pdf"), out = dir.resolve("out.pdf");
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            // Loading with embedSubset false embeds the whole font, so the glyph ids read from its
            // cmap below stay valid in the saved file.
            PDType0Font font = PDType0Font.load(d, new FileInputStream("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), false);
            CmapLookup gids = ((PDCIDFontType2) font.getDescendantFont()).getTrueTypeFont().getUnicodeCmapLookup();
            // Removing ToUnicode leaves the converter to build one from the encoding CMap and the
            // font's own cmap.
            font.getCOSObject().removeItem(COSName.TO_UNICODE);
            COSStream cmap = d.getDocument().createCOSStream();
            try (OutputStream o = cmap.createOutputStream()) {
                // The codespace makes 00 to 7F one-byte codes and 8000 to FFFF two-byte codes.
                // Code <41> maps to the glyph for A, and <8142> to the glyph for B.
                o.write(("begincmap 2 begincodespacerange <00> <7F> <8000> <FFFF> endcodespacerange 2 begincidchar <41> "
                        + gids.getGlyphId('A') + " <8142> " + gids.getGlyphId('B') + " endcidchar endcmap")
                        .getBytes(StandardCharsets.US_ASCII));
            }
            // The custom CMap stream replaces the font's Identity-H encoding.
            font.getCOSObject().setItem(COSName.ENCODING, cmap);
            p.setResources(new PDResources());
            p.getResources().put(COSName.getPDFName("F1"), font);
            try (PDPageContentStream cs = new PDPageContentStream(d, p, PDPageContentStream.AppendMode.APPEND, false)) {
                // Under that codespace, <418142> splits into 41 and then 8142, so one string mixes
                // a one-byte and a two-byte code.
                cs.appendRawCommands("BT /F1 12 Tf 72 700 Td <418142> Tj ET\n");
            }
            d.save(in.toFile());
        }
        // Level U is used because it demands a usable Unicode mapping for the text.
        PdfAConverter.convert(in, out, PdfALevel.A2U);
        try (PDDocument d = Loader.loadPDF(out.toFile())) {
            COSStream written = (COSStream) d.getPage(0).getResources().getFont(COSName.getPDFName("F1")).getCOSObject()
                    .getDictionaryObject(COSName.TO_UNICODE);
            CMap toUnicode = new CMapParser().parse(new RandomAccessReadBuffer(written.createInputStream()));
            // Each code must be found in the written ToUnicode under the same bytes: one byte for
            // A and two for B. A map keyed by the wrong byte width would not give AB.
            assertEquals("AB", toUnicode.toUnicode(new byte[] {0x41}) + toUnicode.toUnicode(new byte[] {(byte) 0x81, 0x42}));
        }
    }

    // A page showing the text, then the raw content after its first space, in an embedded subset of DejaVu Sans.
    private Path dejaVuText(String text) throws Exception {
        Path in = dir.resolve("dejavu.pdf");
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.beginText();
                cs.setFont(PDType0Font.load(d, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")), 12);
                // Splitting with a limit of 2 cuts at the first space only. Text without a space
                // is shown whole, and nothing raw is appended.
                cs.showText(text.split(" ", 2)[0]);
                cs.appendRawCommands(text.contains(" ") ? text.split(" ", 2)[1] + "\n" : "");
                cs.endText();
            }
            d.save(in.toFile());
        }
        return in;
    }

    private static void assertCompliant(Path pdf, String flavour) throws Exception {
        // The Greenfield foundry must be registered before Foundries.defaultInstance can create
        // parsers and validators.
        VeraGreenfieldFoundryProvider.initialise();
        PDFAFlavour f = PDFAFlavour.fromString(flavour);
        try (InputStream s = Files.newInputStream(pdf);
                PDFAParser parser = Foundries.defaultInstance().createParser(s, f)) {
            ValidationResult r = Foundries.defaultInstance().createValidator(f, false).validate(parser);
            // On failure, the message lists the clause and message of every assertion that did not
            // pass, each distinct line once. The supplier builds this text only when the check
            // fails.
            assertTrue(r.isCompliant(), () -> r.getTestAssertions().stream()
                    .filter(a -> a.getStatus() != TestAssertion.Status.PASSED)
                    .map(a -> a.getRuleId().getClause() + " " + a.getMessage()).distinct().toList().toString());
        }
    }
}
