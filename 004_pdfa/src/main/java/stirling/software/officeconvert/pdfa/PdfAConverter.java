/*
 * Turns one PDF into PDF/A within a single open PDDocument: it drops encryption on save, runs the
 * repairs the level asks for, then writes the output intent and XMP, sets the version and saves.
 * One ContentGraph is built after attachment filtering and shared by the content passes that
 * follow. Device colours are scanned only after transfer baking and the part-4 passes, so the
 * output intent reflects the content as it will be saved. The metadata step updates the document
 * information before building XMP from it, and the part-4 trimming of that information comes
 * after. Warnings gather in the returned Report, and nothing is saved if a step throws, since
 * saving is the last step.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import stirling.software.jpdfium.doc.PdfIccProfiles;
import stirling.software.officeconvert.jpx.JpxDecoder;
import stirling.software.officeconvert.jpx.JpxOptions;

import stirling.software.officeconvert.topdf.font.FontSet;

/** Converts a PDF to PDF/A: opens it, runs the repairs, writes output intent and XMP, saves. */
public final class PdfAConverter {

    /** The most decoded bytes an embedded file or object metadata packet is read to. */
    private static final long MAX_ATTACHMENT = 256L * 1024 * 1024;

    /**
     * The output intent subtype that marks an intent as the PDF/A one.
     */
    private static final COSName GTS_PDFA1 = COSName.getPDFName("GTS_PDFA1");

    private PdfAConverter() {}

    public static Report convert(Path in, Path out, PdfALevel level) throws IOException {
        Report report = new Report();
        try (PDDocument doc = Loader.loadPDF(in.toFile())) {
            // Saving then writes the file without encryption.
            doc.setAllSecurityToBeRemoved(true);
            if (level.tagged() && doc.getDocumentCatalog().getStructureTreeRoot() == null) {
                // Thrown before any change, so a tagged level is refused outright rather than
                // converted untagged.
                throw new LevelANotMet("Level " + level + " needs a tagged file; this one has no structure tree");
            }
            // Only part 2 filters embedded files.
            if (level.part() == 2) {
                attachments(doc, report);
            }
            ContentGraph graph = ContentGraph.of(doc);
            dropUndefined(graph, report);
            if (level.part() == 1) {
                jpx(doc, graph, report);
            }
            fonts(doc, graph, level, report);
            // Shared between TransferBaking and the later scan, so it must exist before baking.
            DeviceColours colours = new DeviceColours();
            TransferBaking.run(doc, graph, report, colours);
            if (level.part() == 4) {
                BlendingProfiles.run(doc, graph, report);
                ActualTexts.run(doc, report);
            }
            // Scanned after every content rewrite above; scanning earlier could miss device
            // colours that those passes add or remove.
            colours.scan(graph);
            outputIntent(doc, graph, colours);
            if (level.part() == 2 || level.part() == 3) {
                objectMetadata(doc, report);
            }
            metadata(doc, level);
            if (level.part() == 4) {
                infoForPartFour(doc);
            }
            // Part 4 gives 2.0, part 1 gives 1.4, and parts 2 and 3 give 1.7; the value is set in
            // both the header and the catalog.
            float version = level.part() == 4 ? 2.0f : level.part() == 1 ? 1.4f : 1.7f;
            doc.getDocument().setVersion(version);
            doc.getDocumentCatalog().setVersion(String.valueOf(version));
            // PDF/A-1 bars object and cross-reference streams.
            doc.save(out.toFile(), level.part() == 1 ? CompressParameters.NO_COMPRESSION
                    : CompressParameters.DEFAULT_COMPRESSION);
        }
        return report;
    }

    // Puts every font the content draws right for the level, then marks the glyphs whose text stayed unknown.
    private static void fonts(PDDocument doc, ContentGraph graph, PdfALevel level, Report report)
            throws IOException {
        // The program, subtype and readability repairs come first, so the usage scan sees only the
        // fonts that remain.
        FontProgramBounds.run(doc);
        FontFixer.repairSubtypes(graph, report);
        FontFixer.dropUnreadable(graph, report);
        FontUsage usage = new FontUsage();
        for (ContentGraph.Node node : graph.nodes()) {
            if (node.streams().isEmpty()) {
                continue;
            }
            try {
                // salvage keeps the tokens it can parse; an IOException skips the node unless
                // rethrowFatal finds it fatal.
                usage.scan(ContentTokens.salvage(node.streams()).tokens(), node.resources(), node.owner());
            } catch (IOException e) {
                Decoded.rethrowFatal(e);
            }
        }
        // Must come after every scan and before FontFixer, which reads the resolved codes and code
        // widths.
        usage.resolve();
        // The supplier defers loading the system font library until FontFixer asks for it.
        FontFixer.run(doc, usage, level, () -> FontSet.system().library(), report);
        // Reads the silent map only after FontFixer has run.
        SilentGlyphs.run(graph, usage.silent(), level);
    }

    // Drops the operators that name resources their content does not define.
    private static void dropUndefined(ContentGraph graph, Report report) throws IOException {
        // Computed once for the whole graph, then shared by every node's UndefinedResources.
        Map<COSStream, COSDictionary> glyphs = UndefinedResources.glyphResources(graph);
        for (ContentGraph.Node node : graph.nodes()) {
            if (node.streams().isEmpty()) {
                continue;
            }
            List<Object> tokens;
            try {
                tokens = ContentTokens.parse(node.streams());
            } catch (IOException | RuntimeException e) {
                // A node whose content cannot be parsed is left as it is.
                continue;
            }
            UndefinedResources fix = UndefinedResources.in(node, glyphs);
            List<Object> kept = new ArrayList<>();
            List<Object> operation = new ArrayList<>();
            // Tokens are grouped into operations, operands followed by their operator; fix returns
            // the tokens of each operation that are kept.
            for (Object t : tokens) {
                operation.add(t);
                if (t instanceof Operator) {
                    kept.addAll(fix.fix(operation));
                    operation = new ArrayList<>();
                }
            }
            // Operands left at the end with no operator are kept unchanged.
            kept.addAll(operation);
            // Content is rewritten only when something was removed, so untouched streams keep
            // their original bytes.
            if (fix.removed() > 0) {
                ContentTokens.replace(node, kept);
                report.warn("Removed operators naming resources that are not defined");
            }
        }
    }

    // PDF/A-2 keeps only the embedded files that are PDF/A-1 or PDF/A-2 themselves.
    private static void attachments(PDDocument doc, Report report) throws IOException {
        PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
        COSDictionary root = names == null ? null : names.getCOSObject().getCOSDictionary(COSName.EMBEDDED_FILES);
        if (root == null) {
            return;
        }
        // Keyed by name in a TreeMap, so files come out in name order and entries sharing a name
        // keep only one.
        Map<String, PDComplexFileSpecification> files = new TreeMap<>();
        AttachmentNames.collect(root, files, Collections.newSetFromMap(new IdentityHashMap<>()));
        List<COSDictionary> kept = new ArrayList<>();
        for (PDComplexFileSpecification spec : files.values()) {
            PDEmbeddedFile file = spec.getEmbeddedFile();
            // A specification with no embedded file gets null bytes and is dropped.
            byte[] bytes = file == null ? null : Decoded.bytes(file.getCOSObject(), MAX_ATTACHMENT, "An embedded file");
            // The object-stream check runs first; then the bytes must pass as 2b or, failing that,
            // 1b.
            if (bytes != null && balanced(bytes) && (AttachmentValidation.compliant(bytes, "2b")
                    || AttachmentValidation.compliant(bytes, "1b"))) {
                kept.add(spec.getCOSObject());
            }
        }
        // When anything is dropped, the whole EmbeddedFiles tree is removed and rebuilt from the
        // kept specifications; when all pass, the tree stays untouched.
        if (kept.size() < files.size()) {
            report.warn("Removed embedded files that are not PDF/A, which PDF/A-2 does not allow");
            names.getCOSObject().removeItem(COSName.EMBEDDED_FILES);
            AttachmentNames.retain(doc, kept);
        }
    }

    // Whether every object stream of an embedded PDF closes what it opens and nests no deeper than the check allows.
    private static boolean balanced(byte[] pdf) throws IOException {
        try (PDDocument attached = Loader.loadPDF(pdf)) {
            COSDocument cos = attached.getDocument();
            // The entries are copied first, because resolving objects from the pool can change the
            // table while it is iterated.
            for (var entry : List.copyOf(cos.getXrefTable().entrySet())) {
                // Only entries with a positive offset are loaded.
                if (entry.getValue() > 0 && cos.getObjectFromPool(entry.getKey()).getObject() instanceof COSStream s
                        && COSName.OBJ_STM.equals(s.getCOSName(COSName.TYPE))) {
                    AttachmentSyntax.check(Decoded.bytes(s, MAX_ATTACHMENT, "An embedded object stream"));
                }
            }
            return true;
        } catch (IOException e) {
            // Any IOException from loading or checking means false, unless rethrowFatal throws it
            // on.
            Decoded.rethrowFatal(e);
            return false;
        }
    }

    // PDF/A-2 and 3 keep in object metadata only what the predefined schemas define; a packet that cannot be
    // read goes.
    private static void objectMetadata(PDDocument doc, Report report) throws IOException {
        List<COSDictionary> holders = new ArrayList<>();
        // Holders are collected before any change, so the walk never sees a dictionary being
        // edited. The catalog is excluded because metadata() replaces its packet.
        CosWalk.walk(doc, o -> {
            if (o instanceof COSDictionary d && d != doc.getDocumentCatalog().getCOSObject()
                    && d.getDictionaryObject(COSName.METADATA) instanceof COSStream) {
                holders.add(d);
            }
        });
        for (COSDictionary holder : holders) {
            COSStream xmp = (COSStream) holder.getDictionaryObject(COSName.METADATA);
            byte[] bytes = Decoded.bytes(xmp, MAX_ATTACHMENT, "Object metadata");
            // Null means drop the packet, and the same array means leave it. Any other array is
            // written back, hence the identity comparison.
            byte[] kept = ObjectXmp.predefined(bytes, report);
            if (kept == null) {
                holder.removeItem(COSName.METADATA);
            } else if (kept != bytes) {
                // Written with no filter, so the stream holds the kept bytes plainly.
                try (OutputStream out = xmp.createOutputStream()) {
                    out.write(kept);
                }
            }
        }
    }

    // PDF/A-1 has no JPEG 2000: each such image is rewritten from its raw samples as Flate images, its alpha as
    // its soft mask.
    private static void jpx(PDDocument doc, ContentGraph graph, Report report) throws IOException {
        // Keyed by identity, so an image named from several resource dictionaries is decoded once
        // and every name gets the same replacement.
        Map<COSStream, COSStream> rewritten = new IdentityHashMap<>();
        for (COSDictionary res : graph.resources()) {
            COSDictionary xobjects = ContentGraph.dict(res.getDictionaryObject(COSName.XOBJECT));
            // The keys are copied because setItem below changes the dictionary being iterated.
            for (COSName key : xobjects == null ? List.<COSName>of() : List.copyOf(xobjects.keySet())) {
                if (!(ContentGraph.dict(xobjects.getDictionaryObject(key)) instanceof COSStream image)
                        || !new PDStream(image).getFilters().contains(COSName.JPX_DECODE)) {
                    continue;
                }
                if (!rewritten.containsKey(image)) {
                    byte[] encoded;
                    // Decoding stops before JPXDecode, so filters applied on top of it are undone
                    // and the JPEG 2000 data itself remains.
                    try (InputStream in = new PDStream(image).createInputStream(List.of(COSName.JPX_DECODE.getName()))) {
                        encoded = in.readAllBytes();
                    }
                    RawJpx raw = RawJpx.of(JpxDecoder.decode(encoded, new JpxOptions(0, null, MAX_ATTACHMENT)),
                            image.getDictionaryObject(COSName.COLORSPACE), image.getInt(COSName.SMASK_IN_DATA, 0), null);
                    // A failed image keeps its entry and is not remembered, so another resource
                    // naming it is tried, and warned about, again.
                    if (raw == null) {
                        report.warn("A JPEG 2000 image could not be rewritten for PDF/A-1");
                        continue;
                    }
                    COSStream colours = raw.colours(doc);
                    PDImageXObject alpha = raw.alpha(doc);
                    if (alpha != null) {
                        colours.setItem(COSName.SMASK, alpha);
                    }
                    rewritten.put(image, colours);
                    report.warn("Rewrote JPEG 2000 images, which PDF/A-1 does not allow, as Flate images");
                }
                // Each resource dictionary's entry is pointed at the replacement, whether it was
                // just made or reused.
                xobjects.setItem(key, rewritten.get(image));
            }
        }
    }

    // PDF/A-4 keeps the document information only beside a PieceInfo, and then only its ModDate.
    private static void infoForPartFour(PDDocument doc) {
        if (doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.PIECE_INFO) == null) {
            // With no PieceInfo, the Info dictionary leaves the trailer entirely.
            doc.getDocument().getTrailer().removeItem(COSName.INFO);
            return;
        }
        COSDictionary info = doc.getDocumentInformation().getCOSObject();
        // The keys are copied because items are removed while iterating.
        for (COSName key : new ArrayList<>(info.keySet())) {
            if (!COSName.MOD_DATE.equals(key)) {
                info.removeItem(key);
            }
        }
    }

    // Adds the PDF/A output intent: a CMYK one when the content draws in DeviceCMYK, sRGB otherwise, or the profile
    // of an output intent the file has; device colours the profile does not cover get a default colour space.
    private static void outputIntent(PDDocument doc, ContentGraph graph, DeviceColours colours) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        List<PDOutputIntent> intents = catalog.getOutputIntents();
        COSStream profile = intents.isEmpty() ? null : intents.get(0).getDestOutputIntent();
        // An existing PDF/A intent ends the method, so no Default colour space is added in that
        // case either.
        if (intents.stream().anyMatch(i -> GTS_PDFA1.equals(i.getCOSObject().getCOSName(COSName.S)))) {
            return;
        } else if (profile != null) {
            // A copy of the first intent, profile included, is added under the PDF/A subtype, and
            // the original intent stays as it is.
            COSDictionary copy = new COSDictionary(intents.get(0).getCOSObject());
            copy.setItem(COSName.S, GTS_PDFA1);
            catalog.addOutputIntent(new PDOutputIntent(copy));
        } else {
            // Any DeviceCMYK in the content chooses the compact CMYK profile; otherwise sRGB is
            // used.
            String condition = colours.cmyk() ? PdfIccProfiles.COMPACT_CMYK_CONDITION : "sRGB IEC61966-2.1";
            try (InputStream icc = new ByteArrayInputStream(colours.cmyk() ? PdfIccProfiles.compactCmyk() : srgb())) {
                PDOutputIntent intent = new PDOutputIntent(doc, icc);
                intent.setInfo(condition);
                intent.setOutputCondition(condition);
                intent.setOutputConditionIdentifier(condition);
                intent.setRegistryName("http://www.color.org");
                catalog.addOutputIntent(intent);
                // Kept so the check below sees the profile just embedded.
                profile = intent.getDestOutputIntent();
            }
        }
        // An N of 4 means a CMYK profile; a missing N counts as not CMYK.
        boolean cmykProfile = profile.getInt(COSName.N) == 4;
        // Example: with a CMYK intent and DeviceRGB in use, every node's resources get a
        // DefaultRGB backed by sRGB. With an RGB intent and DeviceCMYK in use, they get a
        // DefaultCMYK backed by the compact CMYK profile.
        if (cmykProfile ? colours.rgb() : colours.cmyk()) {
            PDStream icc = new PDStream(doc, new ByteArrayInputStream(cmykProfile ? srgb() : PdfIccProfiles.compactCmyk()),
                    COSName.FLATE_DECODE);
            icc.getCOSObject().setInt(COSName.N, cmykProfile ? 3 : 4);
            // One ICC stream and colour space are shared by every resource dictionary.
            PDICCBased space = PDICCBased.create(new COSArray(List.of(COSName.ICCBASED, icc.getCOSObject())), null);
            COSName key = COSName.getPDFName(cmykProfile ? "DefaultRGB" : "DefaultCMYK");
            for (ContentGraph.Node node : graph.nodes()) {
                if (node.resources() != null) {
                    new PDResources(node.resources()).put(key, space);
                }
            }
        }
    }

    private static byte[] srgb() {
        // The sRGB profile that ships with Java.
        return ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
    }

    // Writes an XMP packet naming the level, matching the document information, and carrying
    // over what the old packet held that PDF/A allows.
    private static void metadata(PDDocument doc, PdfALevel level) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        List<String> carried = List.of();
        PDMetadata old = catalog.getMetadata();
        if (old != null) {
            try {
                // Descriptions from the old packet that can be carried over; any failure to read
                // it carries nothing.
                carried = XmpPassThrough.descriptions(old.toByteArray());
            } catch (IOException | RuntimeException e) {
                carried = List.of();
            }
        }
        PDDocumentInformation info = doc.getDocumentInformation();
        // UTC with milliseconds cleared, so the Info dates and the three XMP dates agree to the
        // second.
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        now.set(Calendar.MILLISECOND, 0);
        info.setModificationDate(now);
        // An existing creation date is kept; only a missing one takes the current time.
        if (info.getCreationDate() == null) {
            info.setCreationDate(now);
        }
        StringBuilder x = new StringBuilder();
        x.append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n")
                .append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n")
                .append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n")
                .append("<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n")
                .append("<pdfaid:part>").append(level.part()).append("</pdfaid:part>\n");
        // Everything after the first two characters of the level name. A three-character name
        // yields its last character; a two-character name yields no conformance element.
        String conformance = level.name().length() > 2 ? level.name().substring(2) : "";
        if (level.part() == 4) {
            x.append("<pdfaid:rev>2020</pdfaid:rev>\n");
        }
        if (!conformance.isEmpty()) {
            x.append("<pdfaid:conformance>").append(conformance).append("</pdfaid:conformance>\n");
        }
        x.append("</rdf:Description>\n")
                .append("<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n")
                .append("<dc:format>application/pdf</dc:format>\n");
        // Each Info entry is written only when present, so the XMP mirrors the document
        // information.
        if (info.getTitle() != null) {
            x.append("<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">").append(esc(info.getTitle()))
                    .append("</rdf:li></rdf:Alt></dc:title>\n");
        }
        if (info.getAuthor() != null) {
            x.append("<dc:creator><rdf:Seq><rdf:li>").append(esc(info.getAuthor()))
                    .append("</rdf:li></rdf:Seq></dc:creator>\n");
        }
        if (info.getSubject() != null) {
            x.append("<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">").append(esc(info.getSubject()))
                    .append("</rdf:li></rdf:Alt></dc:description>\n");
        }
        if (info.getKeywords() != null) {
            x.append("<pdf:Keywords>").append(esc(info.getKeywords())).append("</pdf:Keywords>\n");
        }
        if (info.getProducer() != null) {
            x.append("<pdf:Producer>").append(esc(info.getProducer())).append("</pdf:Producer>\n");
        }
        if (info.getCreator() != null) {
            x.append("<xmp:CreatorTool>").append(esc(info.getCreator())).append("</xmp:CreatorTool>\n");
        }
        if (info.getTrapped() != null) {
            x.append("<pdf:Trapped>").append(esc(info.getTrapped())).append("</pdf:Trapped>\n");
        }
        x.append("<xmp:CreateDate>").append(date(info.getCreationDate())).append("</xmp:CreateDate>\n")
                .append("<xmp:ModifyDate>").append(date(now)).append("</xmp:ModifyDate>\n")
                .append("<xmp:MetadataDate>").append(date(now)).append("</xmp:MetadataDate>\n")
                .append("</rdf:Description>\n");
        // Carried descriptions follow the generated ones as blocks of their own.
        for (String d : carried) {
            x.append(d).append('\n');
        }
        x.append("</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>");
        PDMetadata meta = new PDMetadata(doc);
        // The packet is stored as UTF-8, matching the byte-order mark in the xpacket header.
        meta.importXMPMetadata(x.toString().getBytes(StandardCharsets.UTF_8));
        catalog.setMetadata(meta);
    }

    private static String date(Calendar c) {
        // Shifted to UTC before formatting; for example, 14:30 at +02:00 is written as 12:30 with
        // Z.
        return ZonedDateTime.ofInstant(c.toInstant(), c.getTimeZone().toZoneId())
                .withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String esc(String s) {
        // The ampersand is replaced first, so the entities added after it are not escaped again.
        // Quotes are left alone because the values go only into element content.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
