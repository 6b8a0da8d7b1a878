package stirling.software.officeconvert.topdf.ofd;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.io.DecodedPicture;
import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.SourceFile;
import stirling.software.officeconvert.topdf.pdf.Crop;
import stirling.software.officeconvert.topdf.pdf.DocumentInfo;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/**
 * Draws an OFD document page by page. The package root lists the documents,
 * each document lists its pages, and the page content is handed to
 * {@link OfdPainter}. Annotations, seals and attachments are reached from the
 * document and its body.
 *
 * <p>
 * Every page gets its size from the {@code PhysicalBox} of the page, of a
 * template page or of the document, falling back to A4; units are millimetres.
 */
public final class OfdRenderer {

    /** PDF points per millimetre. */
    static final float POINTS_PER_MM = 2.8346457F;

    /** Limit on the pages of one document. */
    static final int MAX_PAGES = 100_000;
    /** Limit on the annotation documents of one page. */
    static final int MAX_ANNOTATION_PARTS = 64;
    /** Limit on the bookmarks, nested ones included. */
    static final int MAX_OUTLINES = 10_000;
    /** Limit on the seal documents nested into this one. */
    static final int MAX_SEAL_DOCUMENTS = 200;

    private final OfdPackage pkg;
    private final PdfOutput output;
    private final Set<String> notes;

    /** How deep in OFD-in-OFD nesting we are, a seal is one level deeper. */
    private final int sealDepth;
    private final FontLibrary library;

    /** The embedded fonts read so far. */
    private final Map<String, OfdText.Program> embeddedFonts = new HashMap<>();

    /** The images read so far. */
    private final Map<String, Optional<DecodedPicture>> pictures = new HashMap<>();

    /** The seal images read so far. */
    private final Map<byte[], Optional<DecodedPicture>> sealPictures = new IdentityHashMap<>();

    private int sealDocuments;

    private OfdRenderer(OfdPackage pkg, PdfOutput output, FontLibrary library, Set<String> notes, int sealDepth) {
        this.pkg = pkg;
        this.output = output;
        this.library = library;
        this.notes = notes;
        this.sealDepth = sealDepth;
    }

    /** Whether a file is an OFD package. */
    public static boolean is(Path input) {
        return OfdPackage.is(input);
    }

    /** Working memory OFD needs: a base, plus shares of the source file and of the largest XML. */
    public static long memoryBound(Path input) throws IOException {
        return 48L << 20 //
                + SourceFile.size(input) * 12 //
                + OfdPackage.largestXml(input) * 14;
    }

    /** Pages drawn, pages in the document, and the caveats. */
    public record Drawn(int pages, int totalPages, List<String> warnings) {
    }

    /** Draws the OFD document onto an open PDF, {@code limit} pages at most. */
    public static Drawn draw(Path input, PdfOutput output, FontLibrary library, int limit) throws IOException {
        LinkedHashSet<String> notes = new LinkedHashSet<>();
        try (OfdPackage pkg = OfdPackage.open(input)) {
            OfdRenderer renderer = new OfdRenderer(pkg, output, library, notes, 0);
            OfdAttachments attachments = new OfdAttachments(pkg, notes,
                    SourceFile.size(input) * 4 + (1 << 20));
            int[] counts = renderer.documents(limit <= 0 ? MAX_PAGES : Math.min(limit, MAX_PAGES), attachments);
            attachments.write(output.document());
            return new Drawn(counts[0], counts[1], List.copyOf(notes));
        }
    }

    /** A loaded document point: the root, the scoped resources and its pages. */
    private record Doc(String part, Element root, OfdResources res, OfdResources.ColorSpace space, Element pageArea,
            /* Template page ID to its package part and Z-order, joined by a NUL character. */
            Map<String, String> templates,
            /* Page ID and package part, in document order. */
            List<String[]> pages, int eligible) {
    }

    /**
     * Walks the documents, takes the metadata of the first one, and returns the
     * pages drawn and the pages met.
     */
    private int[] documents(int limit, OfdAttachments attachments) throws IOException {
        Element root = pkg.xml(rootPart());
        int drawn = 0;
        int met = 0;
        for (Element body : Dom.kids(root, "DocBody")) {
            String docLoc = OfdPackage.resolve("", Dom.text(Dom.kid(body, "DocRoot")));
            if (docLoc == null || !pkg.exists(docLoc))
                continue;
            if (drawn == 0 && met == 0)
                info(Dom.kid(body, "DocInfo"));
            Doc doc = load(docLoc);
            attachments.collect(output.document(), doc.part(), doc.root());
            Map<String, List<String>> annotations = annotations(doc);
            Map<String, List<Stamp>> stamps = stamps(body);
            Map<String, Integer> placed = new HashMap<>();
            int outlinePageCount = output.pageCount();
            for (String[] page : doc.pages()) {
                met++;
                if (drawn >= limit)
                    continue;
                OfficeZip.checkNotInterrupted();
                placed.put(page[0], output.pageCount());
                page(doc, page[0], page[1], annotations.getOrDefault(page[0], List.of()),
                        stamps.getOrDefault(page[0], List.of()));
                drawn++;
            }
            met += doc.eligible() - doc.pages().size();
            outlines(doc, placed, outlinePageCount);
        }
        if (met == 0)
            throw new IOException("The OFD document has no pages");
        return new int[] {drawn, met};
    }

    /** The package part of the root file. */
    private String rootPart() {
        return pkg.name("OFD.xml");
    }

    /** The first document's metadata becomes the PDF's own. */
    private void info(Element element) {
        if (element == null)
            return;
        String title = Dom.text(Dom.kid(element, "Title")).strip();
        String author = Dom.text(Dom.kid(element, "Author")).strip();
        String subject = Dom.text(Dom.kid(element, "Subject")).strip();
        List<String> keywords = new ArrayList<>();
        for (Element keyword : Dom.kids(Dom.kid(element, "Keywords"), "Keyword")) {
            String text = Dom.text(keyword).strip();
            if (!text.isEmpty())
                keywords.add(text);
        }
        output.info(new DocumentInfo(title.isEmpty() ? null : title, //
                author.isEmpty() ? null : author, //
                subject.isEmpty() ? null : subject, //
                keywords.isEmpty() ? null : String.join(", ", keywords), //
                "zh-CN"));
    }

    private Doc load(String part) throws IOException {
        Element root = pkg.xml(part);
        Element common = Dom.kid(root, "CommonData");
        OfdResources res = new OfdResources();
        for (Element list : Dom.kids(common, "PublicRes"))
            loadRes(res, part, Dom.text(list));
        for (Element list : Dom.kids(common, "DocumentRes"))
            loadRes(res, part, Dom.text(list));
        OfdResources.ColorSpace space = null;
        Element defaultCs = Dom.kid(common, "DefaultCS");
        if (defaultCs != null)
            space = res.colorSpace(Dom.text(defaultCs));
        Map<String, String> templates = new HashMap<>();
        for (Element template : Dom.kids(common, "TemplatePage")) {
            String loc = OfdPackage.resolve(part, template.getAttribute("BaseLoc"));
            if (loc != null)
                templates.put(template.getAttribute("ID").trim(), //
                        loc + "\u0000" + template.getAttribute("ZOrder").trim());
        }
        List<String[]> pages = new ArrayList<>();
        int met = 0;
        for (Element page : Dom.kids(Dom.kid(root, "Pages"), "Page")) {
            String loc = OfdPackage.resolve(part, page.getAttribute("BaseLoc"));
            if (loc == null)
                continue;
            met++;
            if (pages.size() < MAX_PAGES)
                pages.add(new String[] {page.getAttribute("ID").trim(), loc});
        }
        return new Doc(part, root, res, space, Dom.kid(common, "PageArea"), templates, pages, met);
    }

    /** One resource list; an unreadable list only leaves its resources out. */
    private void loadRes(OfdResources res, String docLoc, String text) throws InterruptedIOException {
        String loc = OfdPackage.resolve(docLoc, text);
        try {
            res.load(pkg, loc);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failed) {
            notes.add("A resource list of the OFD document could not be read: " + loc);
        }
    }

    /** One page: the template pages and the page, then annotations and seals. */
    private void page(Doc doc, String id, String loc, List<String> annotationsLoc, List<Stamp> stamps)
            throws IOException {
        Element root = null;
        try {
            if (pkg.exists(loc))
                root = pkg.xml(loc);
            else
                notes.add("Page " + (output.pageCount() + 1) + " of the OFD document is missing and is blank");
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failed) {
            notes.add("Page " + (output.pageCount() + 1) + " of the OFD document could not be read and is blank");
        }
        Map<String, Optional<Element>> templateCache = new HashMap<>();
        Element area = templateArea(doc, root, templateCache);
        java.awt.geom.Rectangle2D.Double box = box(root, area, doc.pageArea());
        PdfCanvas canvas = output.newPage((float) (box.width * POINTS_PER_MM),
                (float) (box.height * POINTS_PER_MM));
        canvas.scale(POINTS_PER_MM, POINTS_PER_MM);
        /* Anything outside the physical box is discarded. */
        canvas.clipRect(0, 0, (float) box.width, (float) box.height);
        canvas.translate((float) -box.x, (float) -box.y);
        if (root != null)
            content(canvas, doc, root, loc, templateCache);
        OfdPainter overlays = painter(canvas, doc, doc.res());
        for (String annotationLoc : annotationsLoc) {
            for (Element annotation : pageAnnotations(annotationLoc))
                annotation(canvas, overlays, annotation);
        }
        for (Stamp stamp : stamps)
            stamp(canvas, stamp);
        canvas.close();
    }

    /**
     * Draws the page content above or below the referenced template pages, in
     * the Z-order the pages declare.
     */
    private void content(PdfCanvas canvas, Doc doc, Element root, String loc,
            Map<String, Optional<Element>> templateCache) throws IOException {
        OfdResources pageRes = new OfdResources(doc.res());
        for (Element list : Dom.kids(root, "PageRes"))
            loadRes(pageRes, loc, Dom.text(list));
        /* Template pages, above the page (Foreground) or under it (anything else). */
        List<Element[]> below = new ArrayList<>();
        List<Element[]> above = new ArrayList<>();
        for (Element use : Dom.kids(root, "Template")) {
            String info = doc.templates().get(use.getAttribute("TemplateID").trim());
            if (info == null)
                continue;
            int split = info.indexOf(0);
            String templateLoc = info.substring(0, split);
            String zOrder = use.hasAttribute("ZOrder") ? use.getAttribute("ZOrder").trim()
                    : info.substring(split + 1);
            Element template = template(templateLoc, templateCache);
            if (template == null) {
                notes.add("A template page of the OFD document could not be read and was left out");
                continue;
            }
            (zOrder.equalsIgnoreCase("Foreground") ? above : below).add(new Element[] {template});
            for (Element list : Dom.kids(template, "PageRes"))
                loadRes(pageRes, templateLoc, Dom.text(list));
        }
        OfdPainter painter = painter(canvas, doc, pageRes);
        for (Element[] template : below)
            layers(painter, pageRes, template[0]);
        layers(painter, pageRes, root);
        for (Element[] template : above)
            layers(painter, pageRes, template[0]);
    }

    /** A painter with the services that are shared by a whole file. */
    private OfdPainter painter(PdfCanvas canvas, Doc doc, OfdResources res) {
        OfdImages images = new OfdImages(pkg, res, output.document(), notes, pictures);
        OfdText text = new OfdText(pkg, res, library, notes, embeddedFonts);
        return new OfdPainter(canvas, res, doc.space(), text, images);
    }

    /** A page or a template page: Background layers, then Body, then Foreground. */
    private static void layers(OfdPainter painter, OfdResources res, Element root) throws IOException {
        Element content = Dom.kid(root, "Content");
        if (content == null)
            return;
        List<Element> all = Dom.kids(content, "Layer");
        for (String type : new String[] {"Background", "Body", "Foreground"}) {
            for (Element layer : all) {
                String kind = layer.getAttribute("Type").trim();
                if (kind.isEmpty())
                    kind = "Body";
                if (kind.equalsIgnoreCase(type))
                    painter.block(layer, res.drawParam(layer.getAttribute("DrawParam")), 0);
            }
        }
    }

    /** A template page, read once and kept, unreadable ones as null too. */
    private Element template(String loc, Map<String, Optional<Element>> cache) throws InterruptedIOException {
        Optional<Element> cached = cache.get(loc);
        if (cached != null)
            return cached.orElse(null);
        Element root = null;
        try {
            root = pkg.xml(loc);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failed) {
            root = null;
        }
        cache.put(loc, Optional.ofNullable(root));
        return root;
    }

    /** A usable area of a template page, when the page has none. */
    private Element templateArea(Doc doc, Element root, Map<String, Optional<Element>> cache)
            throws InterruptedIOException {
        if (root == null || usable(Dom.kid(root, "Area")))
            return null;
        for (Element use : Dom.kids(root, "Template")) {
            String info = doc.templates().get(use.getAttribute("TemplateID").trim());
            if (info == null)
                continue;
            Element area = Dom.kid(template(info.substring(0, info.indexOf(0)), cache), "Area");
            if (usable(area))
                return area;
        }
        return null;
    }

    /** Whether an area has a usable box of its own. */
    private static boolean usable(Element area) {
        java.awt.geom.Rectangle2D.Double box = area == null ? null : OfdNumbers.box(Dom.text(Dom.kid(area, "PhysicalBox")));
        return box != null && box.width > 1 && box.height > 1 && box.width < 20000 && box.height < 20000;
    }

    /**
     * The page's own area, then the template's, the document's last: the first
     * box that makes sense wins, A4 otherwise.
     */
    private static java.awt.geom.Rectangle2D.Double box(Element page, Element template, Element documentArea) {
        Element pageArea = page == null ? null : Dom.kid(page, "Area");
        for (Element area : new Element[] {pageArea, template, documentArea}) {
            java.awt.geom.Rectangle2D.Double box = area == null ? null : OfdNumbers.box(Dom.text(Dom.kid(area, "PhysicalBox")));
            if (box != null && box.width > 1 && box.height > 1 && box.width < 20000 && box.height < 20000)
                return box;
        }
        return new java.awt.geom.Rectangle2D.Double(0, 0, 210, 297);
    }

    /** Annotation documents per page. */
    private Map<String, List<String>> annotations(Doc doc) throws IOException {
        Map<String, List<String>> found = new HashMap<>();
        Element annotations = Dom.kid(doc.root(), "Annotations");
        String loc = annotations == null ? null : OfdPackage.resolve(doc.part(), Dom.text(annotations));
        if (loc == null || !pkg.exists(loc))
            return found;
        try {
            for (Element list : Dom.kids(pkg.xml(loc), "Page")) {
                String annot = OfdPackage.resolve(loc, Dom.text(Dom.kid(list, "FileLoc")));
                if (annot == null || !pkg.exists(annot))
                    continue;
                List<String> parts = found.computeIfAbsent(list.getAttribute("PageID").trim(),
                        k -> new ArrayList<>());
                if (parts.size() < MAX_ANNOTATION_PARTS && !parts.contains(annot))
                    parts.add(annot);
            }
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failed) {
            notes.add("The annotations of the OFD document could not be read and were left out");
        }
        return found;
    }

    /** The annotations of one annotation document that are meant to be seen. */
    private List<Element> pageAnnotations(String loc) throws InterruptedIOException {
        List<Element> found = new ArrayList<>();
        try {
            for (Element annot : Dom.kids(pkg.xml(loc), "Annot")) {
                if (OfdNumbers.bool(annot.getAttribute("Visible"), true)
                        && !OfdNumbers.bool(annot.getAttribute("NoView"), false))
                    found.add(annot);
            }
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failed) {
            notes.add("The annotations of the OFD document could not be read and were left out");
        }
        return found;
    }

    /** An annotation, each appearance drawn at its boundary. */
    private static void annotation(PdfCanvas canvas, OfdPainter painter, Element annot) throws IOException {
        for (Element appearance : Dom.kids(annot, "Appearance")) {
            java.awt.geom.Rectangle2D.Double boundary = OfdNumbers.box(appearance.getAttribute("Boundary"));
            canvas.save();
            try {
                if (boundary != null)
                    canvas.translate((float) boundary.x, (float) boundary.y);
                painter.block(appearance, null, 0);
            } finally {
                canvas.restore();
            }
        }
    }

    /** A seal on a page: its box and its picture. */
    private record Stamp(java.awt.geom.Rectangle2D.Double box, byte[] picture) {
    }

    /** Stamps per page, from the signature list and the signature documents. */
    private Map<String, List<Stamp>> stamps(Element body) throws IOException {
        Map<String, List<Stamp>> found = new HashMap<>();
        Element listing = Dom.kid(body, "Signatures");
        String loc = listing == null ? null : OfdPackage.resolve("", Dom.text(listing));
        if (loc == null || !pkg.exists(loc))
            return found;
        try {
            for (Element signature : Dom.kids(pkg.xml(loc), "Signature")) {
                String sigLoc = OfdPackage.resolve(loc, signature.getAttribute("BaseLoc"));
                if (sigLoc == null || !pkg.exists(sigLoc))
                    continue;
                Element root = pkg.xml(sigLoc);
                Element info = Dom.kid(root, "SignedInfo");
                byte[] picture = sealPicture(sigLoc, root, info);
                for (Element stamp : Dom.kids(info, "StampAnnot")) {
                    java.awt.geom.Rectangle2D.Double box = OfdNumbers.box(stamp.getAttribute("Boundary"));
                    if (box == null)
                        continue;
                    if (picture == null) {
                        notes.add("The appearance of a seal in the OFD document could not be read and was left out");
                        continue;
                    }
                    found.computeIfAbsent(stamp.getAttribute("PageRef").trim(), k -> new ArrayList<>())
                            .add(new Stamp(box, picture));
                }
            }
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failed) {
            notes.add("The seals of the OFD document could not be read and were left out");
        }
        return found;
    }

    /** The seal appearance, from the SignedValue or the Seal of the signature. */
    private byte[] sealPicture(String sigLoc, Element root, Element info) throws IOException {
        List<String> candidates = new ArrayList<>();
        Element signedValue = Dom.kid(root, "SignedValue");
        if (signedValue != null)
            candidates.add(OfdPackage.resolve(sigLoc, Dom.text(signedValue)));
        Element seal = Dom.kid(info, "Seal");
        if (seal != null)
            candidates.add(OfdPackage.resolve(sigLoc, Dom.text(Dom.kid(seal, "BaseLoc"))));
        for (String candidate : candidates) {
            if (candidate == null || !pkg.exists(candidate))
                continue;
            byte[] picture;
            try {
                picture = OfdSeals.picture(pkg.read(candidate, 64L << 20));
            } catch (InterruptedIOException cancelled) {
                throw cancelled;
            } catch (IOException | RuntimeException failed) {
                continue;
            }
            if (picture != null)
                return picture;
        }
        return null;
    }

    /** Draws one seal at the stamp box, either an OFD seal document or an image. */
    private void stamp(PdfCanvas canvas, Stamp stamp)
            throws IOException {
        java.awt.geom.Rectangle2D.Double box = stamp.box();
        if (OfdSeals.zip(stamp.picture())) {
            if (sealDepth == 0 && sealDocuments++ < MAX_SEAL_DOCUMENTS)
                sealDocument(canvas, stamp.picture(), box);
            return;
        }
        Optional<DecodedPicture> cached = sealPictures.get(stamp.picture());
        if (cached == null) {
            cached = Optional.ofNullable(new OfdImages(pkg, new OfdResources(), output.document(), notes, pictures)
                    .decode(stamp.picture(), "seal"));
            sealPictures.put(stamp.picture(), cached);
        }
        DecodedPicture seal = cached.orElse(null);
        if (seal != null)
            canvas.image(seal, (float) box.x, (float) box.y, (float) box.width, (float) box.height, //
                    Crop.NONE, 0, false, false, 1);
    }

    /** An OFD seal document, its first page drawn scaled into the box. */
    private void sealDocument(PdfCanvas canvas, byte[] zip, java.awt.geom.Rectangle2D.Double box)
            throws IOException {
        Path temp = java.nio.file.Files.createTempFile("office-to-pdf-seal-", ".ofd");
        try {
            java.nio.file.Files.write(temp, zip);
            try (OfdPackage sealPkg = OfdPackage.open(temp)) {
                OfdRenderer nested = new OfdRenderer(sealPkg, output, library, notes, sealDepth + 1);
                Element root = sealPkg.xml(sealPkg.name("OFD.xml"));
                Element body = Dom.kid(root, "DocBody");
                String loc = body == null ? null : OfdPackage.resolve("", Dom.text(Dom.kid(body, "DocRoot")));
                if (loc == null || !sealPkg.exists(loc))
                    return;
                Doc doc = nested.load(loc);
                if (doc.pages().isEmpty())
                    return;
                String first = doc.pages().get(0)[1];
                Element page = sealPkg.xml(first);
                Map<String, Optional<Element>> templateCache = new HashMap<>();
                java.awt.geom.Rectangle2D.Double natural = box(page,
                        nested.templateArea(doc, page, templateCache), doc.pageArea());
                canvas.save();
                try {
                    canvas.translate((float) box.x, (float) box.y);
                    /* The page is stretched to fill the box. */
                    canvas.scale((float) (box.width / natural.width), (float) (box.height / natural.height));
                    canvas.translate((float) -natural.x, (float) -natural.y);
                    nested.content(canvas, doc, page, first, templateCache);
                } finally {
                    canvas.restore();
                }
            }
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failed) {
            notes.add("The appearance of a seal in the OFD document could not be read and was left out");
        } finally {
            java.nio.file.Files.deleteIfExists(temp);
        }
    }

    /** The document's outline; bookmarks without a destination point at {@code first}. */
    private void outlines(Doc doc, Map<String, Integer> placed, int first) {
        Element outlines = Dom.kid(doc.root(), "Outlines");
        if (outlines == null)
            return;
        int[] remaining = {MAX_OUTLINES};
        for (Element item : Dom.kids(outlines, "OutlineElem"))
            outline(item, 1, placed, first, remaining);
    }

    /** One bookmark and its children. */
    private void outline(Element item, int level, Map<String, Integer> placed, int first, int[] remaining) {
        if (remaining[0]-- <= 0 || level > 32)
            return;
        String title = item.getAttribute("Title").strip();
        Element dest = null;
        for (Element action : Dom.kids(Dom.kid(item, "Actions"), "Action")) {
            Element jump = Dom.kid(action, "Goto");
            if (jump != null && Dom.kid(jump, "Dest") != null) {
                dest = Dom.kid(jump, "Dest");
                break;
            }
        }
        Integer page = dest == null ? null : placed.get(dest.getAttribute("PageID").trim());
        if (dest != null && page == null) {
            /* A destination on a page not drawn: the bookmark is left out, its children take its level. */
            for (Element child : Dom.kids(item, "OutlineElem"))
                outline(child, level, placed, first, remaining);
            return;
        }
        if (!title.isEmpty()) {
            int target = page == null ? first : page;
            /* A page the limit discarded has nothing to jump to. */
            if (target < output.pageCount()) {
                double top = dest == null ? 0 : OfdNumbers.number(dest.getAttribute("Top"), 0);
                output.outline(title, level, target, (float) (Math.max(0, top) * POINTS_PER_MM));
            }
        }
        for (Element child : Dom.kids(item, "OutlineElem"))
            outline(child, level + 1, placed, first, remaining);
    }
}
