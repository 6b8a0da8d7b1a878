/*
 * Renders each page of a parsed XPS package into a PDF through PDFBox, then writes the outline and
 * a list of warnings. Calling page for an index resets the per-page caches, appends a content
 * stream to the PDF page and walks the FixedPage tree through element. Element sends each Canvas,
 * Path and Glyphs element to its drawer. The drawers resolve resources through a chain of Scope
 * levels, turn brushes into solid colours, shadings or tiling patterns, and write operators
 * through XpsOps, using transparency groups and soft masks where opacity requires them. Every page
 * has its own budget of elements and path segments, enforced by throwing Budget. Names and links
 * go into PdfOutput as destinations, which outline later looks up, so outline and finish belong
 * after all pages are drawn.
 */
package stirling.software.officeconvert.topdf.xps;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/**
 * One instance serves one package and one output. The alpha states, resource dictionaries, visuals
 * and colours are cached for the whole document. The owners, property indexes, link count and
 * budgets are reset for each page by page().
 */
final class XpsRenderer {

    /**
     * Source of the page list, the parts, the fixed-document names, the outline entries and the
     * page index.
     */
    private final XpsPackage pkg;

    private final PdfOutput output;

    /**
     * The output's PDF document. Every form, pattern and content stream made here is created in
     * it, so they all belong to the same file as the pages.
     */
    private final PDDocument document;

    /** The document's fonts. */
    final XpsFonts fonts;

    /** The document's pictures, read once each. */
    final XpsImages images;

    /**
     * Turns colours, and the pictures' colour profiles, into ICC-based colour space arrays. It
     * returns null where plain RGB is written instead.
     */
    private final XpsProfiles profiles;

    /** Graphics states by combined alpha, shared by the document. */
    private final java.util.Map<Long, COSDictionary> alphas = new java.util.HashMap<>();

    /** Resource dictionaries by address; a reference that could not be read is kept as well. */
    private final java.util.Map<String, java.util.Map<String, XpsElement>> dictionaries =
            new java.util.HashMap<>();

    /** A visual, by its element and the viewbox it is drawn over. */
    private record VisualKey(XpsElement element, double x, double y, double w, double h) {}

    /**
     * Forms holding VisualBrush content. The same visual asked for again over the same viewbox
     * reuses its form instead of being drawn a second time.
     */
    private final java.util.Map<VisualKey, COSStream> visuals = new java.util.HashMap<>();

    /** The visuals being drawn, in case a visual refers to itself. */
    private final java.util.Set<XpsElement> drawing =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The part each parsed XML root was read from. */
    private final java.util.Map<XpsElement, String> owners = new java.util.IdentityHashMap<>();

    /** The first page of each fixed document, built when first needed. */
    private java.util.Map<String, Integer> firstPages;

    /** Links placed on the current page. */
    private int pageLinks;

    /** Page indices by part name. */
    private final java.util.Map<String, Integer> pageIndex;

    /** What the converter could not draw. */
    private final java.util.Set<String> warnings = new java.util.LinkedHashSet<>();

    /** Runs set against a glyph of a font that could not be read. */
    private int missingGlyphRuns;

    /** The fixed document of the current page, for resolving links. */
    private String currentDocument = "/";

    /**
     * The first language tag found on a page that passes the checks in page(). Later pages never
     * replace it.
     */
    private String language;

    private int skippedPages;

    /**
     * Path segments spent on the current page through spend. Reset to zero at the start of each
     * page.
     */
    private long segments;

    /**
     * Elements counted on the current page by element(). Reset to zero at the start of each page.
     */
    private int elements;

    /** XPS units (1/96 inch) to PDF points. */
    static final double POINTS = 0.75;

    /** Path segments drawn on one page. Crossing it costs the rest of that page only. */
    static final long MAX_PAGE_SEGMENTS = 8_000_000;

    /** Elements drawn on one page. */
    static final int MAX_PAGE_ELEMENTS = 4_000_000;

    /** Glyphs laid out for one run. */
    static final int MAX_GLYPHS_PER_RUN = 100_000;

    /** Periods a gradient may repeat: one shading function is emitted per period. */
    static final int MAX_PERIODS = 256;

    /** Links put onto one page. */
    static final int MAX_LINKS = 10_000;

    /** The largest page side, in XPS units. */
    static final double MAX_PAGE_UNITS = 19200.0;

    static final double ITALIC_SHEAR = 0.364;

    static final double BOLD_STROKE = 0.02;

    /**
     * Added to the warnings whenever a geometry throws TooLong. The set keeps it once, however
     * many paths are dropped.
     */
    static final String LONG_PATH = "Paths of more than 1000000 segments were left out";

    /**
     * The font, image and profile helpers share this output's PDDocument, so the resources they
     * build can be used on any page. The page index is read from the package once and kept.
     */
    XpsRenderer(XpsPackage pkg, PdfOutput output, FontLibrary library) {
        this.pkg = pkg;
        this.output = output;
        this.document = output.document();
        this.fonts = new XpsFonts(document, pkg, library);
        this.images = new XpsImages(document, pkg);
        this.profiles = new XpsProfiles(pkg, document);
        this.pageIndex = pkg.pageIndex();
    }

    /**
     * The set in the order the warnings were first added. Entries are unique, so a problem
     * repeated on many pages is reported once.
     */
    java.util.Set<String> warnings() {
        return warnings;
    }

    /**
     * Null until a page carries a usable language tag.
     */
    String language() {
        return language;
    }

    /** Runs set against a glyph of a font that could not be read. */
    int missingGlyphRuns() {
        return missingGlyphRuns;
    }

    /** Draws the page at the index, then records the destinations its names give. */
    void page(int index) throws IOException {
        // The index must be valid for the package's page list. Otherwise the list lookup throws
        // before anything is changed.
        XpsPackage.Page page = pkg.pages().get(index);
        // Kept for navigate, which resolves relative links against the fixed document of the page
        // being drawn.
        currentDocument = pkg.documents().get(page.document());
        XpsElement root = pkg.page(page.part());
        // Per-page caches start empty.
        owners.clear();
        props.clear();
        // Registered after the per-page caches are cleared, so relative references in the page
        // resolve against its own part. Owners of remote dictionaries are added back as they are
        // met again.
        owners.put(root, page.part());
        // The MAX_LINKS cap counts links per page, so the counter starts again here.
        pageLinks = 0;
        // This check runs before any PDF page is created, so a part that is not a fixed page adds
        // no page to the output.
        if (!"FixedPage".equals(root.getLocalName())) {
            throw new IOException("The XPS page " + page.part() + " is not a fixed page");
        }
        // A tag is kept only if no earlier page gave one, it is not "und" (in any case) and it is
        // at most 35 characters long.
        String language = XpsXml.lang(root);
        if (this.language == null
                && language != null
                && !language.equalsIgnoreCase("und")
                && language.length() <= 35) {
            this.language = language;
        }
        // The page's attribute comes first, then the size the package gives for the page, then the
        // fixed fallback. See size() for how values below 1 or too large are handled.
        double width = size(XpsXml.attr(root, "Width"), page.width(), 816.0);
        double height = size(XpsXml.attr(root, "Height"), page.height(), 1056.0);
        // The PDF page is sized in points. For example, 816 XPS units become 612 points.
        PdfCanvas canvas = output.newPage((float) (width * POINTS), (float) (height * POINTS));
        PDPage pdPage = canvas.page();
        // Sets the bleed and art boxes. This may grow the media box, which changes the destination
        // offset worked out at the end.
        boxes(pdPage, root, width, height);

        // Appended after whatever content the page already has.
        COSStream contents = document.getDocument().createCOSStream();
        COSBase existing = pdPage.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        COSArray array = new COSArray();
        // Any content the page already has stays first in the CONTENTS array, so this page's
        // drawing is painted over it.
        if (existing != null) {
            array.add(existing);
        }
        array.add(contents);
        pdPage.getCOSObject().setItem(COSName.CONTENTS, array);

        PDResources resources = pdPage.getResources();
        // The page rectangle, in XPS units, becomes the stream bounds. localBounds maps these back
        // into the current space to size groups and soft masks.
        XpsOps ops =
                new XpsOps(
                        XpsOps.flate(contents),
                        resources,
                        new Rectangle2D.Double(0, 0, width, height));
        // Each page starts with a full budget of segments and elements, so a heavy page cannot use
        // up the budget of later pages.
        segments = 0;
        elements = 0;
        // Insertion order is kept, so destinations() registers names in the order they were met
        // while drawing.
        java.util.Map<String, double[]> names = new java.util.LinkedHashMap<>();
        try {
            // An outer save around the whole page, so the page transform set next never leaks past
            // this stream.
            ops.q();
            // XPS units with y growing downwards, turned into PDF points.
            ops.cm(new AffineTransform(POINTS, 0, 0, -POINTS, 0, height * POINTS));
            // Maps the stream's space back to XPS page units. Worked example: the point (0, 0) is
            // placed at (0, height·0.75) in PDF space, and this inverse maps it back to (0, 0).
            AffineTransform toPage = inverseOrIdentity(ops.ctm);
            // The root context: depth 0 for visual nesting, no enclosing canvas collecting bounds,
            // and the shared map where named elements are recorded.
            Ctx ctx = new Ctx(ops, canvas, toPage, 0, page.part(), new ArrayList<>(), names);
            // The page's own resource dictionary becomes the outermost scope. Each canvas adds its
            // own level inside it.
            children(root, resources(root, null, page.part()), ctx);
        } catch (Budget budget) {
            // What was drawn before the budget ran out stays; every page has its own budget.
            warnings.add(
                    "Some XPS pages hold more drawing than the converter draws on one page; "
                            + "the rest of those pages was left out");
        } finally {
            // Runs on success, on Budget and on any other failure, so the content stream is always
            // finished.
            ops.close();
        }
        // The extra height the media box gained from a bleed box, never negative, is added to
        // every destination's y.
        destinations(index, page, names, Math.max(0, pdPage.getMediaBox().getHeight()
                - (float) (height * POINTS)));
    }

    /**
     * Extends IOException so it passes through every drawing method and lambda unchanged. Any
     * catch of IOException below must rethrow it first, as geometry() and group() do.
     */
    private static final class Budget extends IOException {
        Budget() {
            super("page budget");
        }
    }

    /**
     * Registers the page under its key, and every named element and target of the page under
     * both its fixed document's address and its part's address.
     */
    private void destinations(
            int index,
            XpsPackage.Page page,
            java.util.Map<String, double[]> names,
            float offset) {
        // Keys are lower-cased with the ROOT locale, so they do not depend on the default locale's
        // case rules.
        String document = pkg.documents().get(page.document()).toLowerCase(java.util.Locale.ROOT);
        String part = page.part().toLowerCase(java.util.Locale.ROOT);
        // The page's own key points to its top-left corner, shifted by the bleed offset.
        output.destination(pageKey(index), index, 0, offset);
        for (java.util.Map.Entry<String, double[]> name : names.entrySet()) {
            // Measured from the top-left of the page, in points.
            double[] at = name.getValue();
            // Worked example: a name at y 100 units is 75 points from the top, plus the offset.
            float y = (float) (at[1] * POINTS) + offset;
            output.destination(document + "#" + name.getKey(), index, (float) (at[0] * POINTS), y);
            // Every name is registered twice, so a link written against either the fixed document
            // or the page part finds it.
            output.destination(part + "#" + name.getKey(), index, (float) (at[0] * POINTS), y);
        }
        // Targets the package names for the page lead to its top.
        for (String name : page.targets()) {
            output.destination(document + "#" + name, index, 0, offset);
            output.destination(part + "#" + name, index, 0, offset);
        }
    }

    /** An internal key for a page; the leading NUL keeps it apart from any address. */
    private static String pageKey(int index) {
        return "\0" + index;
    }

    /**
     * Writes the document outline: an entry goes to a page, or to the named destination its
     * target was recorded under.
     */
    void outline() {
        // Every page the output holds gets its key, at y 0. Outline entries that point at a page
        // can then use pageKey(p).
        for (int p = 0; p < output.pageCount(); p++) {
            output.destination(pageKey(p), p, 0, 0);
        }
        for (XpsPackage.OutlineEntry entry : pkg.outline()) {
            String target = entry.target();
            // A target without a '#' names a whole part. One with a '#' names a spot inside a
            // document or page.
            int sharp = target.indexOf('#');
            if (sharp < 0) {
                // A page part, or else a fixed document, which goes to its first page.
                Integer index = pageIndex.get(target);
                if (index == null) {
                    index = firstPageOf(target);
                }
                // Only pages that exist in the output are linked. Entries that point further are
                // dropped.
                if (index != null && index < output.pageCount()) {
                    output.outline(entry.title(), entry.level(), pageKey(index));
                }
                continue;
            }
            String document = target.substring(0, sharp);
            // The part before the '#' is looked up as a page part.
            Integer index = pageIndex.get(document);
            // A name that was never recorded on a known page falls back to that page.
            if (index != null && output.destinationPage(target) < 0 && index < output.pageCount()) {
                output.outline(entry.title(), entry.level(), pageKey(index));
                continue;
            }
            // In every other case the entry points to the target as written, and is resolved
            // against the destinations the pages recorded.
            output.outline(entry.title(), entry.level(), target);
        }
    }

    /** The index of the first page of a fixed document, by its lower-cased part name. */
    private Integer firstPageOf(String document) {
        // Built on first use and then kept. The page list does not change while rendering.
        if (firstPages == null) {
            firstPages = new java.util.HashMap<>();
            java.util.List<XpsPackage.Page> pages = pkg.pages();
            for (int i = 0; i < pages.size(); i++) {
                // Pages are scanned in ascending order and putIfAbsent keeps the first, so each
                // document maps to its lowest page. For example, with pages 0 and 1 in A and page
                // 2 in B, A maps to 0 and B to 2.
                firstPages.putIfAbsent(
                        pkg
                                .documents()
                                .get(pages.get(i).document())
                                .toLowerCase(java.util.Locale.ROOT),
                        i);
            }
        }
        return firstPages.get(document);
    }

    /**
     * The attribute is parsed with the package's size, or else the fallback, as its default. For
     * example, a missing attribute with a package size of 500 gives 500.
     */
    private static double size(String attribute, double fromPage, double fallback) {
        double value = XpsXml.number(attribute, fromPage > 0 ? fromPage : fallback);
        // Written as a negated test so that NaN is rejected too. A value below 1, such as "0",
        // falls back to the package's size when that is at least 1, and otherwise to the fallback.
        if (!(value >= 1)) {
            value = fromPage >= 1 ? fromPage : fallback;
        }
        // Caps the side at MAX_PAGE_UNITS. For example, 50000 units become 19200.
        return Math.min(value, MAX_PAGE_UNITS);
    }

    /**
     * The page boundaries from BleedBox and ContentBox. A bleed box reaching past the page
     * grows the media box round it, the crop and trim boxes keeping the page's size.
     */
    private static void boxes(PDPage pdPage, XpsElement root, double width, double height) {
        // All boxes are converted against the page height in points, because PDF measures y
        // upwards.
        float pdfHeight = (float) (height * POINTS);
        double[] bleed = XpsXml.rect(XpsXml.attr(root, "BleedBox"));
        double[] content = XpsXml.rect(XpsXml.attr(root, "ContentBox"));
        // The page's own rectangle. It stays as the crop and trim box when the bleed makes the
        // media box larger.
        PDRectangle media =
                new PDRectangle(0, 0, (float) (width * POINTS), pdfHeight);
        if (bleed != null && bleed[2] > 0 && bleed[3] > 0) {
            // The bleed's edges are held between −MAX_PAGE_UNITS and twice MAX_PAGE_UNITS, so a
            // huge bleed cannot make an unbounded media box.
            PDRectangle bleedBox = box(
                    Math.max(-MAX_PAGE_UNITS, bleed[0]),
                    Math.max(-MAX_PAGE_UNITS, bleed[1]),
                    Math.min(2 * MAX_PAGE_UNITS, bleed[0] + bleed[2]),
                    Math.min(2 * MAX_PAGE_UNITS, bleed[1] + bleed[3]),
                    pdfHeight);
            pdPage.setBleedBox(bleedBox);
            // The media box must hold the bleed box.
            float x = Math.min(0, bleedBox.getLowerLeftX());
            float y = Math.min(0, bleedBox.getLowerLeftY());
            float right = Math.max(media.getUpperRightX(), bleedBox.getUpperRightX());
            float top = Math.max(pdfHeight, bleedBox.getUpperRightY());
            // The media box is replaced only when the bleed reaches past it on some side. A bleed
            // inside the page leaves it unchanged.
            if (x < 0 || y < 0 || right > media.getUpperRightX() || top > pdfHeight) {
                pdPage.setMediaBox(new PDRectangle(x, y, right - x, top - y));
                // Keeps the visible area at the page's size while the media box holds the bleed.
                pdPage.setCropBox(media);
            }
            // Set whenever a positive bleed box is given, even one that lies inside the page.
            pdPage.setTrimBox(media);
        }
        if (content != null && content[2] > 0 && content[3] > 0) {
            // The ContentBox becomes the art box unclamped. A width or height that is not positive
            // leaves no art box.
            pdPage.setArtBox(box(content[0], content[1], content[0] + content[2],
                    content[1] + content[3], pdfHeight));
        }
    }

    private static PDRectangle box(
            double left, double top, double right, double bottom, float pdfHeight) {
        // Converts XPS left, top, right and bottom (y down, units) into a PDF rectangle (y up,
        // points). For example, with pdfHeight 792, top 0 and bottom 96: y = 792 − 72 = 720 and
        // height = 792 − 0 − 720 = 72.
        float x = (float) (left * POINTS);
        float width = (float) (right * POINTS) - x;
        float y = (float) (pdfHeight - bottom * POINTS);
        float height = (float) (pdfHeight - top * POINTS) - y;
        return new PDRectangle(x, y, width, height);
    }

    /**
     * A transform that cannot be inverted, such as a scale of zero, gives the identity instead of
     * an exception. Bounds mapped through it are then left as they are.
     */
    private static AffineTransform inverseOrIdentity(AffineTransform transform) {
        try {
            return transform.createInverse();
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return new AffineTransform();
        }
    }

    /** Resources in scope, each level inside the ones enclosing it. */
    record Scope(Scope parent, java.util.Map<String, XpsElement> map) {

        /** The innermost mapping of a key. */
        XpsElement find(String key) {
            // Searches from this level outwards, so a key defined in an inner dictionary hides the
            // same key in any enclosing one.
            Scope scope = owner(key);
            return scope == null ? null : scope.map.get(key);
        }

        /** The scope that holds the innermost mapping of a key; a reference resolves against it. */
        Scope owner(String key) {
            for (Scope scope = this; scope != null; scope = scope.parent) {
                // A key mapped to null counts as absent, and the search goes on to the enclosing
                // level.
                if (scope.map.get(key) != null) return scope;
            }
            return null;
        }
    }

    /**
     * What drawing knows as it goes: the stream, the page it is drawn into, and how its space
     * maps onto that page.
     */
    final class Ctx {
        /**
         * The stream being written. Groups, masks and visuals each get a new Ctx around their own
         * XpsOps.
         */
        final XpsOps ops;
        /** The page drawn into, or null where links and names are not recorded. */
        final PdfCanvas canvas;
        /** Maps the stream's space back to the page's units; null when drawing off the page. */
        final AffineTransform toPage;
        /**
         * How many visual brushes enclose this drawing. tileSource refuses to go deeper than
         * MAX_VISUAL_DEPTH.
         */
        final int depth;
        /**
         * The page part, used as the base for relative references in elements whose owner is not
         * known.
         */
        final String part;
        /** Rectangles collecting the page bounds of what is drawn, one per enclosing canvas. */
        final java.util.List<Rectangle2D> accumulators;
        /** Positions of the named elements of the page. */
        final java.util.Map<String, double[]> names;

        /**
         * The fields are final. Drawing into another stream, or with another page mapping, makes a
         * new Ctx rather than changing this one.
         */
        Ctx(
                XpsOps ops,
                PdfCanvas canvas,
                AffineTransform toPage,
                int depth,
                String part,
                java.util.List<Rectangle2D> accumulators,
                java.util.Map<String, double[]> names) {
            this.ops = ops;
            this.canvas = canvas;
            this.toPage = toPage;
            this.depth = depth;
            this.part = part;
            this.accumulators = accumulators;
            this.names = names;
        }

        /** The current space, mapped onto the page. */
        AffineTransform pageTransform() {
            // Masks and visuals carry no page mapping, so nothing drawn in them gets page bounds.
            if (toPage == null) return null;
            // A copy is made, because ops.ctm keeps changing as drawing goes on. The result
            // reflects the transform at the moment of the call.
            AffineTransform transform = new AffineTransform(toPage);
            transform.concatenate(ops.ctm);
            return transform;
        }
    }

    /**
     * Returns the enclosing scope when the element has no resources. This way a level is added
     * only when it holds at least one entry.
     */
    private Scope resources(XpsElement element, Scope enclosing, String part)
            throws IOException {
        // The property element is named after the element itself, for example "Canvas.Resources"
        // or "FixedPage.Resources".
        XpsElement holder = child(element, element.getLocalName() + ".Resources");
        if (holder == null) return enclosing;
        XpsElement dictionary = XpsXml.child(holder, "ResourceDictionary");
        if (dictionary == null) return enclosing;
        // Entries from the Source dictionary go in first, so inline entries with the same key
        // replace them.
        java.util.Map<String, XpsElement> map = new java.util.HashMap<>();
        String source = XpsXml.attr(dictionary, "Source");
        if (source != null) {
            // A source that cannot be resolved against the part is skipped, and only the inline
            // entries remain.
            String target = OfficeZip.resolve(part, source);
            if (target != null) map.putAll(remote(target));
        }
        // Entries without a key cannot be looked up, so they are left out.
        for (XpsElement entry : XpsXml.elements(dictionary)) {
            String key = XpsXml.key(entry);
            if (key != null) map.put(key, entry);
        }
        return map.isEmpty() ? enclosing : new Scope(enclosing, map);
    }

    /** A dictionary read from another part, once, whatever was made of it. */
    private java.util.Map<String, XpsElement> remote(String part) throws IOException {
        // Cached under the lower-cased name, so references that differ only in case share one
        // read.
        String key = part.toLowerCase(java.util.Locale.ROOT);
        java.util.Map<String, XpsElement> cached = dictionaries.get(key);
        // The owners map is cleared on every page. A cached dictionary therefore registers its
        // root again, so its references still resolve against its own part. All values share one
        // root, so the first is enough.
        if (cached != null) {
            for (XpsElement value : cached.values()) {
                owners.putIfAbsent(value.root(), part);
                break;
            }
            return cached;
        }
        java.util.Map<String, XpsElement> map = new java.util.HashMap<>();
        // Stored before reading, so a missing or damaged part is remembered as an empty map and
        // never read again.
        dictionaries.put(key, map);
        // Past 10,000 dictionaries, new ones stay empty instead of being read.
        if (dictionaries.size() > 10_000) return map;
        if (!pkg.exists(part)) return map;
        try {
            // A failure to read or parse lands in the catch below and leaves the map empty.
            XpsElement root = pkg.xml(part);
            // References inside the dictionary resolve against its own part.
            owners.put(root, part);
            for (XpsElement element : XpsXml.elements(root)) {
                String name = XpsXml.key(element);
                if (name != null) map.put(name, element);
            }
        } catch (InterruptedIOException interrupted) {
            // Rethrown first, because it is an IOException too. This way a cancelled conversion
            // stops instead of counting as damage.
            throw interrupted;
        } catch (IOException ignored) {
            // What the damaged dictionary holds is left out, and the document is not.
            warnings.add("A resource dictionary of the XPS document is damaged; what it holds was left out");
        }
        return map;
    }

    /**
     * Each child is drawn in document order, so later siblings paint over earlier ones.
     */
    private void children(XpsElement element, Scope scope, Ctx ctx) throws IOException {
        XpsXml.each(element, child -> element(child, scope, ctx));
    }

    /**
     * Draws a Canvas, Path or Glyphs element. Property elements are skipped without counting
     * against the page's budget.
     */
    private void element(XpsElement element, Scope scope, Ctx ctx) throws IOException {
        // Property elements such as "Path.Fill" contain a dot. They are skipped before the element
        // count goes up.
        String name = element.getLocalName();
        if (name == null || name.indexOf('.') >= 0) return;
        // The count goes up before the test, so the 4,000,001st element on a page throws. page()
        // catches the Budget and keeps what was drawn before it.
        if (++elements > MAX_PAGE_ELEMENTS) throw new Budget();
        // Interruption and memory are checked every 1024 elements.
        if ((elements & 0x3ff) == 0) {
            OfficeZip.checkNotInterrupted();
            Admission.checkpoint();
        }
        // Unknown element names still count against the budget but draw nothing.
        switch (name) {
            case "Canvas" -> canvas(element, scope, ctx);
            case "Path" -> path(element, scope, ctx);
            case "Glyphs" -> glyphs(element, scope, ctx);
            default -> {}
        }
    }

    /**
     * Clamped to [0, 1]. A missing attribute counts as 1, so "1.5" is drawn fully opaque and "-1"
     * is skipped by callers as invisible.
     */
    private static double opacity(XpsElement element) {
        return Math.max(0, Math.min(1, XpsXml.number(XpsXml.attr(element, "Opacity"), 1)));
    }

    /** The property elements of Canvas and FixedPage elements, indexed once per element. */
    private final java.util.Map<XpsElement, java.util.Map<String, XpsElement>> props =
            new java.util.IdentityHashMap<>();

    /**
     * For any other element the property is searched for each time it is asked for.
     */
    private XpsElement child(XpsElement parent, String local) {
        String name = parent.getLocalName();
        // Only Canvas and FixedPage elements, which may hold many children, are indexed.
        if (!"Canvas".equals(name) && !"FixedPage".equals(name)) return XpsXml.child(parent, local);
        // The index is built on the first lookup and cleared with props on each page.
        return props.computeIfAbsent(parent, XpsXml::properties).get(local);
    }

    /** Sets the fill colour: in its ICC-based space when it has one, else as RGB. */
    private void fill(XpsOps ops, XpsColor color) throws IOException {
        // A null space means the colour has no profile, so its RGB values are written directly.
        COSArray space = profiles.space(color);
        if (space == null) {
            ops.fillColor(color.rgb());
        } else {
            // The colour space array is registered under a "Cs" resource name, and the colour's
            // own components are given in that space.
            ops.fillColor(ops.resource(COSName.COLORSPACE, "Cs", space), color.components());
        }
    }

    /**
     * The stroking counterpart of fill, with the same choice between an ICC-based space and RGB.
     */
    private void stroke(XpsOps ops, XpsColor color) throws IOException {
        COSArray space = profiles.space(color);
        if (space == null) {
            ops.strokeColor(color.rgb());
        } else {
            ops.strokeColor(ops.resource(COSName.COLORSPACE, "Cs", space), color.components());
        }
    }

    /** Property element names, by the object's element and the property, built once. */
    private final java.util.Map<String, java.util.Map<String, String>> propertyNames =
            new java.util.HashMap<>();

    /** The first element of an object's property element, or null. */
    private XpsElement property(XpsElement element, String name) {
        // Names are cached per element kind, so strings like "Path.Fill" are not rebuilt on every
        // lookup.
        String local = element.getLocalName();
        java.util.Map<String, String> names = propertyNames.get(local);
        if (names == null) {
            names = new java.util.HashMap<>();
            propertyNames.put(local, names);
        }
        // Built once per kind and property pair, then reused.
        String full = names.get(name);
        if (full == null) {
            full = local + "." + name;
            names.put(name, full);
        }
        // The property element's first element child is the value. An empty property element gives
        // null.
        XpsElement value = child(element, full);
        return value == null ? null : XpsXml.firstElement(value);
    }

    /**
     * A transform given by an attribute, a static resource or a property element; null when
     * there is none.
     */
    private AffineTransform transform(XpsElement element, String name, Scope scope) {
        // A property element takes precedence. The attribute is read only when there is none.
        XpsElement inline = property(element, name);
        String attribute = inline == null ? XpsXml.attr(element, name) : null;
        XpsElement value;
        if (attribute != null) {
            String key = XpsXml.staticResource(attribute);
            // An attribute that is not a resource reference is itself a matrix string.
            if (key == null) return XpsXml.matrix(attribute);
            // A static resource is looked up through the scope chain. With no scope, nothing is
            // found.
            value = scope == null ? null : scope.find(key);
        } else {
            value = inline;
        }
        // Only a MatrixTransform gives a transform. Any other element, or none, gives null.
        if (value == null || !"MatrixTransform".equals(value.getLocalName())) return null;
        return XpsXml.matrix(XpsXml.attr(value, "Matrix"));
    }

    /**
     * Shared by every geometry parsed on a page, so all paths, clips and rectangles draw from one
     * segment budget.
     */
    private final XpsGeometry.Budget spend =
            count -> {
                // For example, after 7,999,990 segments, a path of 20 pushes the total past
                // 8,000,000 and throws Budget.
                segments += count;
                if (segments > MAX_PAGE_SEGMENTS) throw new Budget();
            };

    /**
     * A geometry given by an attribute, a static resource or a property element, its segments
     * spent against the page's budget; null when there is nothing to draw.
     */
    private XpsGeometry geometry(XpsElement element, String name, Scope scope)
            throws IOException {
        // Resolved like transform(). An inline property element wins over the attribute.
        XpsElement inline = property(element, name);
        String attribute = inline == null ? XpsXml.attr(element, name) : null;
        XpsElement value;
        if (attribute != null) {
            String key = XpsXml.staticResource(attribute);
            if (key == null) {
                // The abbreviated geometry syntax.
                try {
                    // Segments are spent while parsing, so an oversized path stops the page even
                    // if it would have drawn nothing.
                    return XpsGeometry.abbreviated(attribute, spend);
                } catch (Budget budget) {
                    // Budget is an IOException, so it is rethrown before the generic catch below
                    // can swallow it.
                    throw budget;
                } catch (XpsGeometry.TooLong tooLong) {
                    // A path that is too long is dropped with a warning, and drawing goes on with
                    // the next element.
                    warnings.add(LONG_PATH);
                    return null;
                } catch (IOException ignored) {
                    // Any other syntax error drops just this geometry, with no warning.
                    return null;
                }
            }
            // A static resource resolves its own references in the scope that holds it.
            Scope found = scope == null ? null : scope.owner(key);
            value = found == null ? null : found.find(key);
            // From here, the geometry's own Transform reference resolves in the scope that defined
            // it, not the one it was used from.
            scope = found;
        } else {
            value = inline;
        }
        // Only a PathGeometry element is drawn. Any other element under the key gives nothing.
        if (value == null || !"PathGeometry".equals(value.getLocalName())) return null;
        try {
            // The geometry's Transform is resolved in the scope just chosen. The same budget is
            // spent as in the abbreviated syntax.
            return XpsGeometry.pathGeometry(
                    value,
                    XpsXml.attr(value, "Figures"),
                    XpsXml.attr(value, "FillRule"),
                    transform(value, "Transform", scope),
                    spend);
        } catch (Budget budget) {
            throw budget;
        } catch (XpsGeometry.TooLong tooLong) {
            warnings.add(LONG_PATH);
            return null;
        } catch (IOException failed) {
            return null;
        }
    }

    /**
     * A resolved brush: its kind, its colour when solid, its element, its opacity and the
     * scope its references resolve in.
     */
    record Brush(String kind, XpsColor color, XpsElement element, double opacity, Scope scope) {}

    /** The brush a drawing names by a property or an attribute, resolved against its scope. */
    private Brush brush(XpsElement element, String name, Scope scope) {
        // As with geometries, an inline property element is used before the attribute.
        XpsElement inline = property(element, name);
        String attribute = inline == null ? XpsXml.attr(element, name) : null;
        XpsElement value;
        if (attribute != null) {
            String key = XpsXml.staticResource(attribute);
            if (key == null) {
                // An attribute that is not a resource reference is a colour. It becomes a solid
                // brush with no element and opacity 1.
                XpsColor color = color(attribute, element);
                return color == null
                        ? null
                        : new Brush("SolidColorBrush", color, null, 1, scope);
            }
            // A referenced brush keeps the scope that holds it, so its own resources, such as a
            // Transform or a Visual, resolve there.
            Scope found = scope == null ? null : scope.owner(key);
            value = found == null ? null : found.find(key);
            scope = found;
        } else {
            value = inline;
        }
        // An unresolved key gives no brush. Callers treat that as "not filled" or "not stroked".
        if (value == null) return null;
        // The brush element's own Opacity, clamped to [0, 1]. It multiplies with the colour's
        // alpha and the element's opacity later.
        double opacity = opacity(value);
        // Gradient, image and visual brushes are described by their element and resolved only when
        // painted.
        return switch (value.getLocalName()) {
            case "SolidColorBrush" -> {
                XpsColor color = color(XpsXml.attr(value, "Color"), value);
                yield color == null ? null : new Brush("SolidColorBrush", color, value, opacity, scope);
            }
            case "LinearGradientBrush", "RadialGradientBrush", "ImageBrush", "VisualBrush" ->
                    new Brush(value.getLocalName(), null, value, opacity, scope);
            // Any other element under the key counts as no brush.
            default -> null;
        };
    }

    /** Parsed "#" colours, cached for up to 4096 distinct strings. */
    private final java.util.Map<String, XpsColor> colors = new java.util.HashMap<>();

    /**
     * Only "#" values are cached, keyed by the string alone, so two elements from different parts
     * share the cached result. Other forms are parsed each time with the element's own part.
     */
    private XpsColor color(String value, XpsElement element) {
        // Values not starting with "#", and null, are passed straight to the parser without
        // caching.
        if (value == null || !value.startsWith("#")) {
            return XpsColor.parse(value, owner(element), profiles);
        }
        // On a miss the value is parsed. Up to 4096 distinct strings are kept, and later misses
        // are parsed every time.
        XpsColor color = colors.get(value);
        if (color == null) {
            color = XpsColor.parse(value, owner(element), profiles);
            if (color != null && colors.size() < 4096) colors.put(value, color);
        }
        return color;
    }

    /** Applies the element's Clip; false when nothing of the element is to be drawn. */
    private boolean clip(XpsElement element, Scope scope, Ctx ctx) throws IOException {
        // With no Clip, drawing goes ahead unclipped.
        XpsGeometry geometry = geometry(element, "Clip", scope);
        if (geometry == null) return true;
        // A clip that cannot be written hides the element rather than leaving it unclipped.
        ctx.ops.begin();
        // A clip path that cannot be written gives false, and the callers then skip the element,
        // still inside their own q/Q.
        if (!ctx.ops.path(geometry.fill, null)) return false;
        // W or W* makes the path the clip, and n ends it unpainted. The clip lasts until the
        // enclosing Q.
        ctx.ops.op(
                geometry.fill.getWindingRule() == Path2D.WIND_EVEN_ODD ? "W* n\n" : "W n\n");
        return true;
    }

    private void canvas(XpsElement element, Scope scope, Ctx ctx) throws IOException {
        // The canvas's resources are read first, so every child sees them, with this canvas's
        // entries inside the enclosing ones.
        Scope here = resources(element, scope, ctx.part);
        double opacity = opacity(element);
        // A fully transparent canvas skips its whole subtree, and its children do not count
        // against the budget.
        if (opacity <= 0) return;
        XpsOps ops = ctx.ops;
        // Brackets the transform, clip, alpha and soft mask, so none of them reach the canvas's
        // siblings.
        ops.q();
        try {
            ops.cm(transform(element, "RenderTransform", here));
            // Returning here still runs the Q in the finally block.
            if (!clip(element, here, ctx)) return;
            Brush opacityMask = brush(element, "OpacityMask", here);
            boolean masked = false;
            if (opacityMask != null) {
                if (opacityMask.kind().equals("SolidColorBrush")) {
                    // For example, opacity 0.5 with a mask colour alpha of 0.5 and mask opacity 1
                    // gives 0.25.
                    opacity *= opacityMask.color().alpha() * opacityMask.opacity();
                    if (opacity <= 0) return;
                } else {
                    // Any other opacity mask becomes a soft mask over the drawn area.
                    mask(opacityMask, localBounds(ops), ctx);
                    masked = true;
                }
            }
            // The page bounds of the children are collected for the canvas's link or name.
            String navigate = XpsXml.attr(element, "FixedPage.NavigateUri");
            String name = XpsXml.attr(element, "Name");
            Rectangle2D ink = null;
            // Bounds are only collected where there is a page mapping, which rules out masks and
            // visuals.
            if ((navigate != null || name != null) && ctx.toPage != null) {
                // NaN in x marks the rectangle as still empty. accumulate replaces it with the
                // first bounds it receives.
                ink = new Rectangle2D.Double(Double.NaN, 0, 0, 0);
                ctx.accumulators.add(ink);
            }
            try {
                // A translucent or masked canvas draws its children into one group, so overlaps
                // inside it are faded together rather than one by one.
                if (opacity < 1 || masked) {
                    group(opacity, ctx, c -> children(element, here, c));
                } else {
                    children(element, here, ctx);
                }
            } finally {
                // Removed even when Budget propagates, so an abandoned rectangle never collects
                // the bounds of later siblings.
                if (ink != null) ctx.accumulators.remove(ink);
            }
            // A canvas that drew nothing on the page gets neither a link nor a name.
            if (ink != null && !Double.isNaN(ink.getX())) {
                navigate(navigate, name, ink, ctx);
            }
        } finally {
            ops.Q();
        }
    }

    /** The stream's bounds, in the current space. */
    private Rectangle2D localBounds(XpsOps ops) {
        // The stream's bounds mapped back through the inverse of the current transform, then
        // clamped. For example, with a transform that scales by 2, the local box is half the
        // stream's size.
        return clampRect(
                inverseOrIdentity(ops.ctm).createTransformedShape(streamBounds(ops)).getBounds2D());
    }

    private static Rectangle2D streamBounds(XpsOps ops) {
        return ops.bounds;
    }

    /** The rectangle clamped to ±10^7 units. */
    private static Rectangle2D clampRect(Rectangle2D rect) {
        // Keeps group and mask boxes finite even under extreme transforms. For example, a minX of
        // −2e7 becomes −1e7.
        double limit = 10_000_000;
        double x = Math.max(-limit, rect.getMinX());
        double y = Math.max(-limit, rect.getMinY());
        double right = Math.min(limit, rect.getMaxX());
        double bottom = Math.min(limit, rect.getMaxY());
        // The width and height are never negative, even when the whole rectangle lies outside the
        // limit.
        return new Rectangle2D.Double(x, y, Math.max(0, right - x), Math.max(0, bottom - y));
    }

    /**
     * The callback group() runs against an inner Ctx, so the caller's drawing lands in the group's
     * stream.
     */
    interface Drawing {
        void draw(Ctx ctx) throws IOException;
    }

    /** Draws into a transparency group, then places the group at the opacity. */
    private void group(double opacity, Ctx ctx, Drawing drawing) throws IOException {
        // The group covers everything visible in the current space, so none of the children's
        // drawing is cut off.
        Rectangle2D box = localBounds(ctx.ops);
        // A transparency group, so the form is composited as a whole before the alpha is applied.
        COSStream stream = form(box, true, null);
        PDResources resources = new PDResources();
        stream.setItem(COSName.RESOURCES, resources.getCOSObject());
        // The form has its own resource dictionary. Resources used inside it are registered there,
        // not on the page.
        XpsOps inner = new XpsOps(XpsOps.flate(stream), resources, box);
        // Links and names inside the group still map onto the page.
        AffineTransform page = ctx.toPage == null ? null : ctx.pageTransform();
        // The group keeps the same canvas, accumulators and names, so links and names inside it
        // are still recorded against the page.
        Ctx drawn = new Ctx(inner, ctx.canvas, page, ctx.depth, ctx.part, ctx.accumulators, ctx.names);
        // Budget is caught so that what the group drew so far is still placed before the page
        // stops.
        Budget stopped = null;
        try {
            drawing.draw(drawn);
        } catch (Budget budget) {
            // What was drawn before the budget ran out is still placed.
            stopped = budget;
        } finally {
            inner.close();
        }
        // The alpha is set in the outer stream, just before the form is drawn, and applies to the
        // group as a whole. The caller's q/Q limits how far it reaches.
        alpha(ctx.ops, opacity, opacity);
        // Drawn in the current space, which is the space the box was measured in.
        ctx.ops.name(ctx.ops.resource(COSName.XOBJECT, "Fm", stream)).op("Do\n");
        // Rethrown only after the form is placed, so page() still ends the page.
        if (stopped != null) throw stopped;
    }

    private COSStream form(
            Rectangle2D box, boolean group, COSName groupColorSpace) {
        // Created in the output's document, so the same form can be used from any page.
        COSStream stream = document.getDocument().createCOSStream();
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.FORM);
        // The BBox is the box in the space the form is drawn in. Nothing outside it shows.
        stream.setItem(COSName.BBOX, rectArray(box));
        // A transparency group dictionary, given a group colour space only when one is asked for,
        // as softMask asks for DeviceGray.
        if (group) {
            COSDictionary dictionary = new COSDictionary();
            dictionary.setItem(COSName.TYPE, COSName.GROUP);
            dictionary.setItem(COSName.S, COSName.TRANSPARENCY);
            if (groupColorSpace != null) dictionary.setItem(COSName.CS, groupColorSpace);
            stream.setItem(COSName.GROUP, dictionary);
        }
        return stream;
    }

    private static COSArray rectArray(Rectangle2D r) {
        COSArray array = new COSArray();
        // PDF order: lower-left x and y, then upper-right x and y.
        array.add(new COSFloat((float) r.getMinX()));
        array.add(new COSFloat((float) r.getMinY()));
        array.add(new COSFloat((float) r.getMaxX()));
        array.add(new COSFloat((float) r.getMaxY()));
        return array;
    }

    /** A fill and stroke alpha as the state it is applied with, once per document. */
    private void alpha(XpsOps ops, double fill, double stroke) throws IOException {
        // Both values are clamped to [0, 1] before being used as the key, so 1.2 and 1.0 share one
        // state.
        float f = (float) Math.max(0, Math.min(1, fill));
        float s = (float) Math.max(0, Math.min(1, stroke));
        // The fill alpha's float bits go in the high 32 bits and the stroke's in the low 32. The
        // mask stops sign extension. For example, fill 1.0 and stroke 0.5 give 0x3f8000003f000000.
        long key = ((long) Float.floatToIntBits(f) << 32) | Float.floatToIntBits(s) & 0xffff_ffffL;
        // One dictionary per pair for the whole document. Each stream still registers it in its
        // own resources.
        COSDictionary state = alphas.computeIfAbsent(key, k -> {
            COSDictionary dictionary = new COSDictionary();
            dictionary.setItem(COSName.TYPE, COSName.EXT_G_STATE);
            dictionary.setItem(COSName.CA_NS, new COSFloat(f));
            dictionary.setItem(COSName.CA, new COSFloat(s));
            return dictionary;
        });
        // The state applies until the enclosing Q.
        ops.name(ops.resource(COSName.EXT_G_STATE, "Gs", state)).op("gs\n");
    }

    /** Draws a brush into an alpha soft mask and applies it to what follows. */
    private void mask(Brush brush, Rectangle2D box, Ctx ctx) throws IOException {
        // A transparency group over the box. An alpha soft mask takes its values from the group's
        // computed alpha.
        COSStream stream = form(box, true, null);
        PDResources resources = new PDResources();
        stream.setItem(COSName.RESOURCES, resources.getCOSObject());
        XpsOps inner = new XpsOps(XpsOps.flate(stream), resources, box);
        // A new Ctx with no canvas, no page mapping and throwaway collections, but the caller's
        // depth and part.
        Ctx drawn = new Ctx(inner, null, null, ctx.depth, ctx.part, new ArrayList<>(), new java.util.HashMap<>());
        try {
            // Nothing in a mask becomes a link or a named destination.
            paint(brush, new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight()), 1, drawn, false);
        } finally {
            inner.close();
        }
        // An alpha soft mask. What is painted after it is multiplied by the alpha of the mask's
        // content.
        COSDictionary mask = new COSDictionary();
        mask.setItem(COSName.TYPE, COSName.MASK);
        mask.setItem(COSName.S, COSName.ALPHA);
        mask.setItem(COSName.G, stream);
        // A new state for every mask. Unlike the plain alpha states, these are not cached.
        COSDictionary states = new COSDictionary();
        states.setItem(COSName.TYPE, COSName.EXT_G_STATE);
        states.setItem(COSName.SMASK, mask);
        // The mask applies to everything painted after this until the enclosing Q.
        ctx.ops.name(ctx.ops.resource(COSName.EXT_G_STATE, "Gs", states)).op("gs\n");
    }

    private void path(XpsElement element, Scope scope, Ctx ctx) throws IOException {
        // The element's own opacity. A solid opacity mask may lower it further below.
        double opacity = opacity(element);
        if (opacity <= 0) return;
        // Both brushes are resolved before anything is written, so an element with neither can
        // return early.
        Brush fill = brush(element, "Fill", scope);
        Brush stroke = brush(element, "Stroke", scope);
        String navigate = XpsXml.attr(element, "FixedPage.NavigateUri");
        String name = XpsXml.attr(element, "Name");
        // A path with nothing to paint is still kept when it has a link or a name, because its
        // bounds are needed.
        if (fill == null && stroke == null && navigate == null && name == null) return;
        // An opaque solid rectangle with nothing else on it is written as a plain box, without
        // building a geometry or saving the state.
        if (stroke == null
                && navigate == null
                && name == null
                && opacity >= 1
                && element.firstChild == null
                && ctx.accumulators.isEmpty()
                && boxable(fill)
                && XpsXml.attr(element, "RenderTransform") == null
                && XpsXml.attr(element, "Clip") == null
                && XpsXml.attr(element, "OpacityMask") == null) {
            // Only the Data attribute's own text is tried. A resource reference, or a Path.Data
            // property, goes the general way.
            String data = XpsXml.attr(element, "Data");
            // XpsGeometry.rectangle gives −1 when the data is not a plain rectangle. Otherwise it
            // returns the segment cost and fills the scratch array.
            int cost = data == null || XpsXml.staticResource(data) != null
                    ? -1
                    : XpsGeometry.rectangle(data, rectangle);
            // The fast path records no bounds, which is why it needs no accumulators, no link and
            // no name.
            if (cost >= 0) {
                // The rectangle still counts against the page's segment budget.
                spend.spend(cost);
                // The last four entries of the scratch array are what ops.box takes. The colour is
                // plain RGB because boxable ruled out a profile.
                ctx.ops.box(rectangle[12], rectangle[13], rectangle[14], rectangle[15],
                        fill.color().rgb());
                return;
            }
        }
        // Segments are spent here. A budget overrun throws out of the method before any save is
        // written.
        XpsGeometry geometry = geometry(element, "Data", scope);
        // An empty geometry draws nothing and records no bounds, even for a link or a name.
        if (geometry == null || geometry.isEmpty()) return;
        XpsOps ops = ctx.ops;
        // Everything below, including the clip, alpha and mask, is scoped to this save.
        ops.q();
        try {
            // The RenderTransform is resolved in the element's scope. The clip and the painting
            // below are drawn in the transformed space.
            ops.cm(transform(element, "RenderTransform", scope));
            // A clip that cannot be written skips the element. The Q in finally still runs.
            if (!clip(element, scope, ctx)) return;
            Brush opacityMask = brush(element, "OpacityMask", scope);
            boolean masked = false;
            if (opacityMask != null) {
                if (opacityMask.kind().equals("SolidColorBrush")) {
                    opacity *= opacityMask.color().alpha() * opacityMask.opacity();
                    if (opacity <= 0) return;
                } else {
                    // Any other opacity mask becomes a soft mask over what the path paints.
                    masked = true;
                    // The mask is sized to what the path paints, stroke included, with a 1-unit
                    // margin added to the widest miter.
                    mask(opacityMask,
                            clampRect(painted(geometry, element, stroke != null, 1)), ctx);
                }
            }
            // Read from the fill geometry. Stroke-only operators do not depend on it.
            boolean evenOdd = geometry.fill.getWindingRule() == Path2D.WIND_EVEN_ODD;
            // A solid fill and a solid stroke that need no caps or miters drawn apart are
            // painted from one path.
            boolean sweep = fill != null && fill.kind().equals("SolidColorBrush")
                    && stroke != null && stroke.kind().equals("SolidColorBrush")
                    && !geometry.strokeDiffers() && !ownCaps(element)
                    && clippedMiters(element, geometry.fill) == null
                    && opacity >= 1 && (!masked || !(stroke.color().alpha()
                    * stroke.opacity() < 1));
            // The sweep needs an opaque element, and when masked an opaque stroke, so one path can
            // carry both colours without a group.
            if (sweep) {
                // The brush's colour alpha, the brush's opacity and the element's opacity
                // multiplied. For example, 0.5 × 1 × 0.8 = 0.4.
                double fillAlpha = fill.color().alpha() * fill.opacity() * opacity;
                double strokeAlpha = stroke.color().alpha() * stroke.opacity() * opacity;
                // One graphics state carries separate fill and stroke alphas. Nothing is written
                // when both are opaque.
                if (fillAlpha < 1 || strokeAlpha < 1) alpha(ops, fillAlpha, strokeAlpha);
                fill(ops, fill.color());
                stroke(ops, stroke.color());
                // strokeStyle returns null for a zero thickness, so a path whose stroke has no
                // width is only filled.
                boolean toSweep = strokeAlpha > 0
                        && strokeStyle(element, ops) != null;
                boolean toFill = fillAlpha > 0;
                // The separate passes keep the translucent stroke from overlapping the fill under
                // one operator.
                if (toSweep && toFill && strokeAlpha < 1) {
                    // A translucent stroke is painted after the fill, from a path of its own.
                    if (ops.path(geometry.fill, null)) ops.op(evenOdd ? "f*\n" : "f\n");
                    // The path is written a second time, because the fill operator consumed the
                    // first.
                    if (ops.path(geometry.fill, null)) ops.op("S\n");
                } else if (toSweep || toFill) {
                    // B and B* fill and then stroke in one operator. For example, an opaque
                    // even-odd fill with a stroke gives "B*", and a stroke alone gives "S".
                    if (ops.path(geometry.fill, null))
                        ops.op(toSweep && toFill ? evenOdd ? "B*\n" : "B\n"
                                : toSweep ? "S\n" : evenOdd ? "f*\n" : "f\n");
                }
            } else if ((fill != null && stroke != null && opacity < 1) || masked) {
                // A translucent fill and stroke, or a masked path, are faded together as one
                // group, so the stroke does not show the fill through it.
                group(
                        opacity,
                        ctx,
                        c -> {
                            if (fill != null) paint(fill, geometry.fill, 1, c, false);
                            if (stroke != null) stroke(element, stroke, geometry.strokePath(), 1, c);
                        });
            } else {
                // An opaque axis-aligned rectangle is written as a box.
                double[] rect = fill != null && stroke == null && opacity >= 1
                        ? box(fill, geometry)
                        : null;
                // Written without a path, a save or a colour space. Only opaque RGB fills of an
                // axis-aligned rectangle get here.
                if (rect != null) {
                    ops.box(rect[0], rect[1], rect[2], rect[3], fill.color().rgb());
                } else if (fill != null) {
                    // Other brushes, and translucent solid fills, paint with the element's
                    // opacity.
                    paint(fill, geometry.fill, opacity, ctx, false);
                }
                // The stroke is drawn after the fill, so it sits on top, as the painting order
                // requires.
                if (stroke != null) stroke(element, stroke, geometry.strokePath(), opacity, ctx);
            }
            // The painted bounds on the page, for links, names and enclosing canvases.
            if ((navigate != null || name != null || !ctx.accumulators.isEmpty())
                    && ctx.toPage != null) {
                // A margin of 0 adds only half the stroke's width to the bounds, not the miter
                // reach used for masks.
                Rectangle2D bounds =
                        painted(geometry, element, stroke != null, 0);
                // Mapped onto the page through the current transform, RenderTransform included.
                Rectangle2D onPage =
                        ctx.pageTransform().createTransformedShape(bounds).getBounds2D();
                // Enclosing canvases receive the path's bounds before the path's own link is
                // placed.
                accumulate(ctx, onPage);
                navigate(navigate, name, onPage, ctx);
            }
        } finally {
            // Runs on every return inside the try as well, so the q written above is always
            // closed.
            ops.Q();
        }
    }

    /** Scratch space for XpsGeometry.rectangle. */
    private final double[] rectangle = new double[16];

    /** Scratch space for box(). */
    private final double[] boxCoords = new double[6];

    /**
     * Scratch arrays for box(). They are reused by every call, so box's result is only valid until
     * the next call.
     */
    private final double[] boxX = new double[5];
    private final double[] boxY = new double[5];
    /**
     * box() returns this array itself. ops.box reads its values at once.
     */
    private final double[] boxFound = new double[4];

    /** Whether a brush is an opaque solid colour without a colour profile of its own. */
    private boolean boxable(Brush fill) {
        // The colour must have no profile, because the box is written with plain RGB.
        return fill != null
                && fill.kind().equals("SolidColorBrush")
                && fill.color().alpha() * fill.opacity() >= 1
                && profiles.space(fill.color()) == null;
    }

    /**
     * The bounds of a path that is a single closed axis-aligned rectangle, filled with an
     * opaque solid brush; null otherwise.
     */
    private double[] box(Brush fill, XpsGeometry geometry) {
        // Walks the path once. It gives up as soon as the outline can no longer be a single closed
        // rectangle.
        if (!boxable(fill)) return null;
        double[] p = boxCoords;
        double[] xs = boxX;
        double[] ys = boxY;
        int n = 0;
        boolean closed = false;
        // The path as it is, untransformed, so the box comes out in the current space.
        for (java.awt.geom.PathIterator i = geometry.fill.getPathIterator(null);
                !i.isDone();
                i.next()) {
            int segment = i.currentSegment(p);
            // Any segment after a close means a second figure.
            if (closed) return null;
            if (segment == java.awt.geom.PathIterator.SEG_MOVETO) {
                // A second move starts a second figure. The first move is not recorded separately,
                // because it is followed by line-to points.
                if (n != 0) return null;
            } else if (segment == java.awt.geom.PathIterator.SEG_CLOSE) {
                // The close adds no point. The loop goes on, only to reject any segment that
                // follows.
                closed = true;
                continue;
            } else if (segment != java.awt.geom.PathIterator.SEG_LINETO) return null;
            // A point repeating the last one adds no corner.
            if (n > 0 && p[0] == xs[n - 1] && p[1] == ys[n - 1]) continue;
            // At most five distinct points are allowed, so the fifth may repeat the first.
            if (n == 5) return null;
            xs[n] = p[0];
            ys[n] = p[1];
            n++;
        }
        // Worked example: M0,0 L10,0 L10,5 L0,5 L0,0 Z gives the points (0,0), (10,0), (10,5),
        // (0,5), (0,0). n is 5 with the last equal to the first, so n becomes 4. Four points
        // without a close are rejected.
        if (n == 5 && xs[4] == xs[0] && ys[4] == ys[0]) n = 4;
        else if (n != 4 || !closed) return null;
        // The sides alternate horizontal and vertical, starting with either.
        boolean horizontal = ys[0] == ys[1] && xs[1] == xs[2] && ys[2] == ys[3] && xs[3] == xs[0];
        // For example, the square above passes the horizontal test: y0 = y1 = 0, x1 = x2 = 10, y2
        // = y3 = 5 and x3 = x0 = 0.
        boolean vertical = xs[0] == xs[1] && ys[1] == ys[2] && xs[2] == xs[3] && ys[3] == ys[0];
        if (!horizontal && !vertical) return null;
        // Opposite corners 0 and 2 span the rectangle, in either winding direction.
        double x = Math.min(xs[0], xs[2]);
        double x2 = Math.max(xs[0], xs[2]);
        double y = Math.min(ys[0], ys[2]);
        double y2 = Math.max(ys[0], ys[2]);
        // A zero or negative size, NaN or infinity is rejected, so the box written always has a
        // positive area.
        if (!(x2 > x && y2 > y) || !Double.isFinite(x2 - x) || !Double.isFinite(y2 - y)) return null;
        boxFound[0] = x;
        boxFound[1] = y;
        boxFound[2] = x2;
        boxFound[3] = y2;
        return boxFound;
    }

    /** The bounds of what a path paints, its stroke included when it has one. */
    private static Rectangle2D painted(
            XpsGeometry geometry, XpsElement element, boolean stroke, double margin) {
        // A path with no current point is empty and has no bounds of its own.
        Rectangle2D painted =
                geometry.fill.getCurrentPoint() == null ? null : geometry.fill.getBounds2D();
        // Where the stroke geometry differs from the fill geometry, its bounds are added too.
        if (stroke && geometry.strokeDiffers() && geometry.stroke.getCurrentPoint() != null) {
            Rectangle2D drawn = geometry.stroke.getBounds2D();
            if (painted == null) {
                painted = drawn;
            } else {
                painted.add(drawn);
            }
        }
        // An empty path counts as a zero-sized rectangle at the origin, which a stroke margin can
        // still widen.
        if (painted == null) painted = new Rectangle2D.Double();
        // Worked example: thickness 2, miter limit 10 and margin 1 give half = 2·10 + 1 = 21. With
        // margin 0, half is 1.
        if (stroke) {
            // With a margin, the widest miter the stroke can reach and the margin besides;
            // without, half the stroke's width.
            double half = margin > 0
                    ? thickness(element)
                            * Math.max(1, Math.min(1000, XpsXml.number(
                                    XpsXml.attr(element, "StrokeMiterLimit"), 10)))
                            + margin
                    : thickness(element) / 2;
            // The rectangle grows by half on every side.
            painted = new Rectangle2D.Double(painted.getX() - half, painted.getY() - half,
                    painted.getWidth() + 2 * half, painted.getHeight() + 2 * half);
        }
        return painted;
    }

    /** Adds page bounds to every rectangle collecting for an enclosing canvas. */
    private static void accumulate(Ctx ctx, Rectangle2D drawn) {
        // Every canvas on the enclosing chain receives the bounds, so a nested link area also
        // counts towards each outer one.
        for (Rectangle2D ink : ctx.accumulators) {
            // The NaN marker set by canvas() means nothing has been collected yet.
            if (Double.isNaN(ink.getX())) {
                ink.setRect(drawn);
            } else {
                ink.add(drawn);
            }
        }
    }

    /**
     * Records the position of a name, and places a link for a NavigateUri over the bounds,
     * given in the page's units: out for an absolute URI, else to a named destination or a
     * page of the package.
     */
    private void navigate(
            String navigate,
            String name,
            Rectangle2D onPage,
            Ctx ctx)
            throws IOException {
        // Masks and visuals have no canvas, so nothing inside them becomes a name or a link.
        if (ctx.canvas == null) return;
        // A rectangle with neither width nor height records nothing.
        if (onPage.isEmpty() && onPage.getWidth() <= 0 && onPage.getHeight() <= 0) return;
        // The first position recorded for a name wins. At most 100,000 names are kept per page.
        if (name != null && !ctx.names.containsKey(name) && ctx.names.size() < 100_000) {
            ctx.names.put(name, new double[] {Math.max(0, onPage.getX()), Math.max(0, onPage.getY())});
        }
        // The cap counts links attempted, including those dropped below for having no area.
        if (navigate == null || pageLinks >= MAX_LINKS) return;
        pageLinks++;
        // Page units become points, with left and top measured from the page's top-left corner.
        float left = (float) (onPage.getX() * POINTS);
        float top = (float) (onPage.getY() * POINTS);
        float width = (float) (onPage.getWidth() * POINTS);
        float height = (float) (onPage.getHeight() * POINTS);
        // A link needs an area.
        if (!(width > 0) || !(height > 0)) return;
        // Surrounding whitespace is not part of the link.
        String value = navigate.strip();
        // An absolute URI, of any scheme, links out.
        if (value.matches("^[A-Za-z][A-Za-z0-9+.\\-]*:.*")) {
            ctx.canvas.link(left, top, width, height, value);
            return;
        }
        // A relative link resolves against the part it is written in.
        String part = XpsPackage.destination(ctx.part, value);
        // A value that cannot be resolved places no link.
        if (part == null) return;
        // The package maps the part to the name it knows it by. The current page's fixed document
        // is passed along for this.
        String pointed = pkg.known(part, currentDocument);
        if (pointed.indexOf('#') >= 0) {
            // A link with a fragment goes to the named destination.
            ctx.canvas.linkTo(left, top, width, height, pointed);
            return;
        }
        // A link to a page goes to that page; one to a fixed document to its first page.
        Integer pageNumber = pageIndex.get(pointed);
        // A name that is not a page part is tried as a fixed document, which leads to its first
        // page.
        if (pageNumber == null) pageNumber = firstPageOf(pointed);
        // A link to an unknown part is dropped.
        if (pageNumber != null) ctx.canvas.linkTo(left, top, width, height, pageKey(pageNumber));
    }

    /**
     * The stroke width, defaulting to 1.
     */
    private static double thickness(XpsElement element) {
        double value = XpsXml.number(XpsXml.attr(element, "StrokeThickness"), 1);
        // A negative value, NaN or one of 1e6 or more falls back to 1. Zero is kept, and callers
        // take it to mean "no stroke".
        return value >= 0 && value < 1e6 ? value : 1;
    }

    /**
     * A stroke's caps: the start, end and dash cap kinds, with the dash pattern and phase when
     * dashed.
     */
    record Caps(int start, int end, double thickness, int dash, double[] pattern, double phase) {
        /**
         * Caps with no dash, pattern or phase, for strokes that are not dashed.
         */
        Caps(int start, int end, double thickness) {
            this(start, end, thickness, 0, null, 0);
        }

        /** Whether caps are to be drawn as shapes besides the stroke. */
        boolean drawn() {
            // Codes: 0 flat, 1 round, 2 square, 3 triangle. PDF has no triangle cap, and one line
            // cap covers both ends, so differing ends are drawn as shapes too.
            return pattern != null || start != end || start == 3;
        }
    }

    /**
     * Callers strip the attribute first. An absent attribute is read as an empty string and gives
     * 0.
     */
    private static int cap(String value) {
        return switch (value) {
            case "Round" -> 1;
            case "Square" -> 2;
            case "Triangle" -> 3;
            // Flat, and values that cannot be read.
            default -> 0;
        };
    }

    /** Whether the stroke has a usable dash pattern. */
    private static boolean dashed(XpsElement element, double thickness) {
        // Over 512 entries, the stroke is drawn solid.
        double[] dash = XpsXml.numbers(XpsXml.attr(element, "StrokeDashArray"));
        // No entries at all means the stroke is solid.
        if (dash.length == 0 || dash.length > 512) return false;
        boolean drawn = false;
        double total = 0;
        for (double on : dash) {
            // A negative entry makes the stroke solid.
            if (on < 0) return false;
            // An all-zero pattern draws nothing visible, so it is treated as solid. For example,
            // "0 0" is solid.
            if (on > 0) drawn = true;
            total += on;
        }
        // A pattern under 0.05 units long in all is drawn solid.
        return drawn && total * thickness >= 0.05;
    }

    /** Whether the stroke needs caps drawn apart from PDF's line cap. */
    private static boolean ownCaps(XpsElement element) {
        // Must agree with strokeStyle's choice. path() relies on it to decide whether one combined
        // fill-and-stroke path is enough.
        double thickness = thickness(element);
        if (thickness <= 0) return false;
        // With no attribute, both ends are 0 (flat).
        int start = cap(element.getAttribute("StrokeStartLineCap").strip());
        int end = cap(element.getAttribute("StrokeEndLineCap").strip());
        // A dashed stroke always uses a butt line cap, so any cap other than flat, at either end
        // or on the dashes, must be drawn as shapes.
        if (dashed(element, thickness)) {
            return start != 0 || end != 0 || cap(element.getAttribute("StrokeDashCap").strip()) != 0;
        }
        // Caps alike at both ends are PDF's own line cap, except triangles.
        return start != end || start == 3;
    }

    /**
     * Sets the stroke's width, dash, line cap, join and miter limit. Returns the caps left to
     * draw as shapes, NO_CAPS when there are none, or null when nothing is stroked.
     */
    private Caps strokeStyle(XpsElement element, XpsOps ops) throws IOException {
        // Writes the line width first. The dash, cap, join and miter limit follow.
        double thickness = thickness(element);
        if (thickness <= 0) return null;
        // For example, a StrokeThickness of 2 writes "2 w".
        ops.num(thickness).op("w\n");
        // Worked example: the pattern "1 1" at thickness 0.02 totals 0.04, which is under 0.05, so
        // it is drawn solid.
        boolean dashed = dashed(element, thickness);
        double[] scaled = null;
        double shifted = 0;
        if (dashed) {
            // The array is read again here, because dashed() returned only a yes or no.
            double[] dash = XpsXml.numbers(XpsXml.attr(element, "StrokeDashArray"));
            // An odd-length pattern is written twice over.
            double[] rest = dash.length % 2 == 1 ? doubled(dash) : dash;
            // At most 512 entries.
            double[] full = rest.length <= 512 ? rest : java.util.Arrays.copyOf(rest, 512);
            // Each entry is scaled by the thickness. For example, "2 1 3" at thickness 2 becomes
            // [4 2 6 4 2 6].
            scaled = new double[full.length];
            ops.op("[");
            for (int i = 0; i < full.length; i++) {
                scaled[i] = full[i] * thickness;
                ops.num(scaled[i]);
            }
            // The offset is in thicknesses as well. For example, 0.5 at thickness 2 shifts the
            // pattern by 1.
            shifted = XpsXml.number(XpsXml.attr(element, "StrokeDashOffset"), 0) * thickness;
            ops.op("] ").num(shifted).op("d\n");
        }
        // The cap kinds, read again for the Caps built below.
        int start = cap(element.getAttribute("StrokeStartLineCap").strip());
        int end = cap(element.getAttribute("StrokeEndLineCap").strip());
        // Replaced below. It stays only when its caps are drawn as shapes on an undashed stroke.
        Caps caps = new Caps(start, end, thickness);
        int lineCap;
        if (dashed) {
            int dash = cap(element.getAttribute("StrokeDashCap").strip());
            // A dashed stroke always gets a butt line cap in PDF.
            lineCap = 0;
            // When every cap is flat, nothing extra is drawn.
            caps =
                    dash == 0 && start == 0 && end == 0
                            ? null
                            : new Caps(start, end, thickness, dash, scaled, shifted);
        } else if (caps.drawn()) {
            // Caps drawn as shapes sit on a butt cap.
            lineCap = 0;
        } else {
            // Caps alike at both ends are PDF's own line cap.
            lineCap = start;
            caps = null;
        }
        // PDF line caps 0, 1 and 2 are butt, round and projecting square, matching codes 0 to 2.
        ops.integer(lineCap == 3 ? 1 : lineCap).op("J\n");
        // PDF line joins 0, 1 and 2 are miter, round and bevel. A missing or unknown value gives a
        // miter.
        int join =
                switch (element.getAttribute("StrokeLineJoin").strip()) {
                    case "Round" -> 1;
                    case "Bevel" -> 2;
                    default -> 0;
                };
        ops.integer(join).op("j\n");
        // The miter limit, clamped to [1, 1000] with a default of 10, matching the reach used for
        // masks and pattern boxes.
        ops.num(miterLimit(element)).op("M\n");
        // Callers tell "stroked but nothing extra to draw" (NO_CAPS) from "not stroked" (null).
        return caps == null ? NO_CAPS : caps;
    }

    /**
     * Its drawn() is false: no pattern, both ends flat.
     */
    private static final Caps NO_CAPS = new Caps(0, 0, 0);

    /** The most dash caps drawn for one path. */
    static final int MAX_DASH_CAPS = 200_000;

    /**
     * Clamped to [1, 1000], so PDF always receives a valid limit.
     */
    private static double miterLimit(XpsElement element) {
        return Math.max(1, Math.min(1000, XpsXml.number(XpsXml.attr(element, "StrokeMiterLimit"), 10)));
    }

    /**
     * The clipped miters XPS draws where a join passes the miter limit, which PDF bevels
     * instead; null when there are none.
     */
    static Path2D clippedMiters(XpsElement element, Shape path) {
        // The thickness and join kind decide whether any miter needs filling in.
        double thickness = thickness(element);
        String join = element.getAttribute("StrokeLineJoin").strip();
        // Only miter joins are checked. Round and bevel joins match PDF's own.
        if (thickness <= 0
                || !(join.isEmpty() || join.equals("Miter"))
                // A dashed stroke is left to PDF's joins.
                || dashed(element, thickness)) return null;
        // Half the thickness is the distance from the centre line to each stroke edge.
        return clippedMiters(path, thickness / 2, miterLimit(element));
    }

    /**
     * Walks the path, keeping the subpath's start, the current point, the direction arriving at it
     * and the first direction leaving the start.
     */
    static Path2D clippedMiters(Shape path, double half, double limit) {
        // Stays null unless some join exceeds the limit.
        Path2D joins = null;
        double[] p = new double[6];
        // pdx and pdy hold the previous segment's end direction. fdx and fdy hold the first
        // segment's start direction.
        double sx = 0, sy = 0, x = 0, y = 0, pdx = 0, pdy = 0, fdx = 0, fdy = 0;
        // "have" means a previous segment exists to join. "first" means the subpath's starting
        // direction is known.
        boolean have = false, first = false;
        for (java.awt.geom.PathIterator i = path.getPathIterator(null);
                !i.isDone();
                i.next()) {
            // The segment's end point and its tangents at the start (idx, idy) and the end (dex,
            // dey) are worked out below.
            int kind = i.currentSegment(p);
            // A move starts a new subpath with nothing to join.
            if (kind == java.awt.geom.PathIterator.SEG_MOVETO) {
                sx = x = p[0];
                sy = y = p[1];
                have = false;
                first = false;
                continue;
            }
            // For a line, both tangents are the line's own direction.
            double x1, y1, dex, dey, idx, idy;
            switch (kind) {
                // A straight segment's tangent at both ends is the line itself.
                case java.awt.geom.PathIterator.SEG_LINETO -> {
                    x1 = p[0];
                    y1 = p[1];
                    dex = idx = x1 - x;
                    dey = idy = y1 - y;
                }
                // A curve's tangent at an end falls back to a further control point where the
                // nearest one coincides with the end.
                case java.awt.geom.PathIterator.SEG_QUADTO -> {
                    // The start tangent points towards the control point, and the end tangent
                    // comes from it.
                    x1 = p[2];
                    y1 = p[3];
                    idx = p[0] - x;
                    idy = p[1] - y;
                    if (Math.hypot(idx, idy) < 1e-9) {
                        idx = x1 - x;
                        idy = y1 - y;
                    }
                    // If the control point sits on the end, the chord is used instead.
                    dex = x1 - p[0];
                    dey = y1 - p[1];
                    if (Math.hypot(dex, dey) < 1e-9) {
                        dex = x1 - x;
                        dey = y1 - y;
                    }
                }
                // A cubic tries each further control point in turn before falling back to the
                // chord.
                case java.awt.geom.PathIterator.SEG_CUBICTO -> {
                    x1 = p[4];
                    y1 = p[5];
                    idx = p[0] - x;
                    idy = p[1] - y;
                    if (Math.hypot(idx, idy) < 1e-9) {
                        idx = p[2] - x;
                        idy = p[3] - y;
                    }
                    if (Math.hypot(idx, idy) < 1e-9) {
                        idx = x1 - x;
                        idy = y1 - y;
                    }
                    // The end tangent comes from the second control point, then the first, then
                    // the start.
                    dex = x1 - p[2];
                    dey = y1 - p[3];
                    if (Math.hypot(dex, dey) < 1e-9) {
                        dex = x1 - p[0];
                        dey = y1 - p[1];
                    }
                    if (Math.hypot(dex, dey) < 1e-9) {
                        dex = x1 - x;
                        dey = y1 - y;
                    }
                }
                // The closing line back to the subpath's start.
                default -> {
                    x1 = sx;
                    y1 = sy;
                    dex = idx = x1 - x;
                    dey = idy = y1 - y;
                }
            }
            // A segment without a direction joins nothing.
            if (Math.hypot(idx, idy) >= 1e-9 && Math.hypot(dex, dey) >= 1e-9) {
                // The join sits at the current point, between the previous end direction and this
                // segment's start direction.
                if (have) joins = miter(joins, x, y, pdx, pdy, idx, idy, half, limit);
                // Only the first directed segment of a subpath sets the direction its closing join
                // needs.
                if (!first) {
                    fdx = idx;
                    fdy = idy;
                    first = true;
                }
                // A degenerate segment leaves the previous direction and point as they were, so
                // the join skips over it.
                pdx = dex;
                pdy = dey;
                have = true;
                x = x1;
                y = y1;
            }
            // Worked example: the square M0,0 L10,0 L10,10 L0,10 Z meets joins at three corners
            // inside the loop and at (0,0) here. Every turn is 90°, so inverseMiter is about
            // 0.707. At limit 10 the product is about 7.07, no miter is added and the result is
            // null.
            if (kind == java.awt.geom.PathIterator.SEG_CLOSE) {
                // The join where a closed subpath meets its start.
                if (have && first) joins = miter(joins, sx, sy, pdx, pdy, fdx, fdy, half, limit);
                // After a close, the current point returns to the start and the next segment has
                // nothing to join.
                x = sx;
                y = sy;
                have = first = false;
            }
        }
        return joins;
    }

    /**
     * Adds the clipped miter of one join, as a quadrilateral from the outer stroke edges out
     * to the miter limit, when PDF would bevel the join.
     */
    private static Path2D miter(
            Path2D joins,
            double px,
            double py,
            double ix,
            double iy,
            double ox,
            double oy,
            double half,
            double limit) {
        // The tangents are normalised to unit vectors. Callers have already ruled out zero
        // lengths.
        double inLength = Math.hypot(ix, iy);
        double outLength = Math.hypot(ox, oy);
        double ux = ix / inLength;
        double uy = iy / inLength;
        double vx = ox / outLength;
        double vy = oy / outLength;
        // The stroke width over the miter length; a miter within the limit is PDF's own.
        double inverseMiter = Math.sqrt(Math.max(0, (1 + ux * vx + uy * vy) / 2));
        // PDF bevels when the miter ratio (1 ÷ inverseMiter) exceeds the limit, which is when the
        // product is below 1. For example, a 90° turn (about 0.707) is bevelled at limit 1 but not
        // at limit 2.
        if (inverseMiter * limit >= 1) return joins;
        // The outer side of the join, and the normals towards it.
        double cross = ux * vy - uy * vx;
        // The sign of the cross product picks which side of the turn is outer.
        double side = cross > 0 ? -1 : 1;
        // a and b are the unit normals towards the outer edge of the incoming and outgoing
        // segments.
        double ax = -uy * side;
        double ay = ux * side;
        double bx = -vy * side;
        double by = vx * side;
        // The miter's direction, between the two outer normals.
        double mx = ax + bx;
        // A near-zero sum means the segments run straight back on each other. The incoming
        // direction then stands in for the miter direction.
        double my = ay + by;
        // The length of the summed normals, tested just below against a tiny threshold.
        double mLength0 = Math.hypot(mx, my);
        double mux, muy;
        // In that case the incoming direction is used.
        if (mLength0 < 1e-9) {
            mux = ux;
            muy = uy;
        } else {
            mux = mx / mLength0;
            muy = my / mLength0;
        }
        // Worked example: u = (1, 0), v = (0, 1), half 1 and limit 1 give a = (0, −1) and b = (1,
        // 0). The miter direction is (1, −1)/√2, alongU ≈ 0.707, and reach = (1 − 0.707)/0.707 ≈
        // 0.414.
        double alongU = ux * mux + uy * muy;
        // How far the clipped miter runs along each edge past the bevel.
        double reach = (limit * half - half * inverseMiter) / alongU;
        // No quadrilateral is added when the miter runs along or behind the edge, or when it would
        // not reach past the bevel.
        if (!(alongU > 1e-9) || !(reach > 0)) return joins;
        // The two outer stroke-edge points at the join, half a thickness out along each normal.
        double px0 = px + half * ax;
        double py0 = py + half * ay;
        double px1 = px + half * bx;
        double py1 = py + half * by;
        // The corners in order: the incoming edge point, that point pushed forward by reach, the
        // outgoing edge point pulled back by reach, and the outgoing edge point.
        double[] corners = new double[] {
            px0,
            py0,
            px0 + reach * ux,
            py0 + reach * uy,
            px1 - reach * vx,
            py1 - reach * vy,
            px1,
            py1
        };
        // The shoelace sum, which is twice the signed area. Its sign gives the corners'
        // orientation.
        double area = 0;
        // Wraps from the last corner back to the first.
        for (int k = 0; k < 8; k += 2) {
            int m = (k + 2) % 8;
            area += corners[k] * corners[m + 1] - corners[m] * corners[k + 1];
        }
        // The non-zero rule, so overlapping quadrilaterals from neighbouring joins fill without
        // holes.
        if (joins == null) joins = new Path2D.Double(Path2D.WIND_NON_ZERO);
        // Every quadrilateral is written with the same orientation, so overlapping ones fill
        // as one under the non-zero rule.
        if (area >= 0) {
            joins.moveTo(corners[0], corners[1]);
            joins.lineTo(corners[2], corners[3]);
            joins.lineTo(corners[4], corners[5]);
            joins.lineTo(corners[6], corners[7]);
        } else {
            // Reversed, so every quadrilateral turns the same way as those written with a positive
            // area.
            joins.moveTo(corners[6], corners[7]);
            joins.lineTo(corners[4], corners[5]);
            joins.lineTo(corners[2], corners[3]);
            joins.lineTo(corners[0], corners[1]);
        }
        joins.closePath();
        return joins;
    }

    /**
     * The caps of a dashed stroke: at the start and end of every subpath and at both ends of
     * every dash, walked along the flattened path, at most MAX_DASH_CAPS of them.
     */
    static Path2D dashCaps(Shape path, Caps caps) {
        // An empty path is returned for a pattern that draws nothing, so callers can always fill
        // the result.
        Path2D.Double caps2 = new Path2D.Double(Path2D.WIND_NON_ZERO);
        double half = caps.thickness() / 2;
        double[] pattern = caps.pattern();
        double length = 0;
        for (double p : pattern) length += p;
        // A pattern whose total is not positive has no dashes to cap.
        if (!(length > 0)) return caps2;
        // Held in an array, so dashEnd can decrease one count shared over the whole walk.
        int[] budget = new int[] {MAX_DASH_CAPS};
        double[] p = new double[6];
        double sx = 0, sy = 0, x = 0, y = 0, ux = 1, uy = 0;
        // "open" means the current subpath has moved, and "drawing" means the walk is inside a
        // dash.
        boolean open = false, drawing = true;
        int gap = 0;
        double remaining = 0;
        // Curves are flattened to within a twentieth of half the thickness, but never finer than
        // 0.01, with at most 12 levels of subdivision.
        java.awt.geom.PathIterator i = new java.awt.geom.FlatteningPathIterator(
                path.getPathIterator(null), Math.max(0.01, half / 20), 12);
        // The iterator is advanced at the end of each pass, after its segment has been handled.
        while (!i.isDone()) {
            int kind = i.currentSegment(p);
            if (kind == java.awt.geom.PathIterator.SEG_MOVETO) {
                // The open subpath's end gets its cap; the next subpath restarts the pattern
                // at the phase.
                if (open && drawing) dashEnd(caps2, x, y, ux, uy, caps.end(), half, budget);
                // Each subpath restarts both its start point and the pattern.
                sx = x = p[0];
                sy = y = p[1];
                // Worked example: pattern [4, 2] with phase 5 takes away 4 (into the gap, index 1,
                // remaining 2), then 1 more, leaving remaining 1 in a gap.
                double left = caps.phase() % length;
                if (left < 0) left += length;
                // Each new subpath starts from the first entry before the phase is applied.
                gap = 0;
                remaining = pattern[0];
                // The phase is consumed entry by entry until it runs out.
                while (left > 0) {
                    if (left >= remaining) {
                        left -= remaining;
                        gap = (gap + 1) % pattern.length;
                        remaining = pattern[gap];
                    } else {
                        remaining -= left;
                        left = 0;
                    }
                }
                // Even-indexed entries are dashes and odd-indexed ones are gaps.
                drawing = gap % 2 == 0;
                open = false;
            } else {
                // A close walks the line back to the subpath's start.
                double nx = kind == java.awt.geom.PathIterator.SEG_CLOSE ? sx : p[0];
                double ny = kind == java.awt.geom.PathIterator.SEG_CLOSE ? sy : p[1];
                // Steps of 1e-12 or less move nowhere and leave the direction unchanged.
                double step = Math.hypot(nx - x, ny - y);
                if (step > 1e-12) {
                    ux = (nx - x) / step;
                    uy = (ny - y) / step;
                    // The first segment that moves gives the direction, so the start cap faces
                    // backwards along it, but only if the walk begins inside a dash.
                    if (!open) {
                        open = true;
                        if (drawing) dashEnd(caps2, x, y, -ux, -uy, caps.start(), half, budget);
                    }
                    // The distance walked along this segment so far.
                    double walked = 0;
                    // Each dash or gap that ends within this segment puts a cap at its boundary.
                    // The loop stops early once the cap budget is spent.
                    while (step - walked >= remaining && budget[0] > 0) {
                        walked += remaining;
                        double ex = x + ux * walked;
                        double ey = y + uy * walked;
                        // A dash's end faces forwards, the start of the next dash backwards.
                        if (drawing) {
                            dashEnd(caps2, ex, ey, ux, uy, caps.dash(), half, budget);
                        } else {
                            dashEnd(caps2, ex, ey, -ux, -uy, caps.dash(), half, budget);
                        }
                        // Crossing a boundary switches between dash and gap and moves to the next
                        // entry, wrapping round the pattern.
                        drawing = !drawing;
                        gap = (gap + 1) % pattern.length;
                        remaining = pattern[gap];
                    }
                    // The part of the current entry used up by this segment carries over into the
                    // next one.
                    remaining -= step - walked;
                    x = nx;
                    y = ny;
                }
                // A closed subpath's end gets the end cap if it finishes inside a dash.
                if (kind == java.awt.geom.PathIterator.SEG_CLOSE) {
                    if (open && drawing) dashEnd(caps2, x, y, ux, uy, caps.end(), half, budget);
                    open = false;
                }
            }
            i.next();
        }
        // The last subpath, if left open, gets its end cap.
        if (open && drawing) dashEnd(caps2, x, y, ux, uy, caps.end(), half, budget);
        return caps2;
    }

    /** One cap, unless flat or over the budget. */
    private static void dashEnd(
            Path2D caps, double x, double y, double ux, double uy, int cap, double half, int[] budget) {
        // Flat caps add nothing and do not use up the budget.
        if (cap == 0 || budget[0] <= 0) return;
        // One cap is used from the shared budget.
        budget[0]--;
        capShape(caps, x, y, ux, uy, cap, half);
    }

    static Path2D capShapes(Shape path, Caps caps) {
        // A dashed stroke gets caps on every dash. This branch handles only the two ends of each
        // open subpath.
        if (caps.pattern() != null) return dashCaps(path, caps);
        Path2D.Double caps2 = new Path2D.Double(Path2D.WIND_NON_ZERO);
        double half = caps.thickness() / 2;
        double[] p = new double[6];
        // The start of the current subpath and the current point.
        double startX = 0, startY = 0, x = 0, y = 0;
        double[] startDir = null, endDir = null;
        boolean open = false;
        // Not flattened, because only the end tangents are needed here.
        java.awt.geom.PathIterator i = path.getPathIterator(null);
        while (!i.isDone()) {
            int kind = i.currentSegment(p);
            switch (kind) {
                case java.awt.geom.PathIterator.SEG_MOVETO -> {
                    // The previous subpath, if left open, gets its caps before the next one
                    // begins.
                    if (open) ends(caps2, startX, startY, startDir, x, y, endDir, caps, half);
                    startX = p[0];
                    startY = p[1];
                    x = startX;
                    y = startY;
                    startDir = null;
                    endDir = null;
                    open = false;
                }
                // Closed subpaths have no ends, so they get no caps.
                case java.awt.geom.PathIterator.SEG_CLOSE -> {
                    open = false;
                    x = startX;
                    y = startY;
                }
                default -> {
                    // The number of points the segment kind adds: 1 for a line, 2 for a quadratic,
                    // 3 for a cubic.
                    int segments = kind == java.awt.geom.PathIterator.SEG_LINETO
                            ? 1
                            : kind == java.awt.geom.PathIterator.SEG_QUADTO ? 2 : 3;
                    // The current point first, then the segment's points. Only the first segments
                    // + 1 pairs are read.
                    double[] control = new double[] {x, y, p[0], p[1], p[2], p[3], p[4], p[5]};
                    // The first direction leaving the start, and the last one reaching the end.
                    if (startDir == null) {
                        // The start direction points towards the first point that differs from the
                        // start, control points included.
                        for (int k = 1; k <= segments && startDir == null; k++)
                            startDir = unit(control[2 * k] - x, control[2 * k + 1] - y);
                    }
                    // The segment's end point, which becomes the new current point.
                    double ex = control[2 * segments], ey = control[2 * segments + 1];
                    double[] dir = null;
                    // The end direction comes from the nearest earlier point that differs from the
                    // end.
                    for (int k = segments - 1; k >= 0 && dir == null; k--)
                        dir = unit(ex - control[2 * k], ey - control[2 * k + 1]);
                    // A segment with no direction keeps the previous end direction.
                    if (dir != null) endDir = dir;
                    x = ex;
                    y = ey;
                    open = true;
                }
            }
            i.next();
        }
        // A subpath left open has both of its caps.
        if (open) ends(caps2, startX, startY, startDir, x, y, endDir, caps, half);
        return caps2;
    }

    private static double[] unit(double x, double y) {
        // The vector's length, used to scale it to unit length.
        double length = Math.hypot(x, y);
        // Gives null for a zero-length or non-finite vector, so degenerate segments give no
        // direction.
        return length <= 1e-12 || !Double.isFinite(length) ? null : new double[] {x / length, y / length};
    }

    /** The caps at both ends of one open subpath, each facing outwards. */
    private static void ends(
            Path2D caps,
            double startX,
            double startY,
            double[] startDir,
            double x,
            double y,
            double[] endDir,
            Caps spec,
            double half) {
        // A subpath that never gets a direction, such as a single point, gets its caps along x.
        if (startDir == null) {
            // A subpath without a direction gets its caps along x.
            startDir = new double[] {1, 0};
            endDir = startDir;
        }
        // The start cap faces backwards, away from the path.
        capShape(caps, startX, startY, -startDir[0], -startDir[1], spec.start(), half);
        capShape(caps, x, y, endDir[0], endDir[1], spec.end(), half);
    }

    /** One cap shape at a point, facing outwards along (dx, dy): round, square or triangle. */
    private static void capShape(Path2D caps, double x, double y, double dx, double dy, int cap, double half) {
        // n is the side offset and o the forward offset, each half a thickness long.
        double nx = -dy * half, ny = dx * half;
        // o points outwards along the given direction.
        double ox = dx * half, oy = dy * half;
        switch (cap) {
            case 1 -> {
                // A half circle, as two Bézier quarter arcs.
                final double arc = 0.5522847498;
                // Starts on one edge of the stroke, runs round through the tip at o, and ends on
                // the other edge.
                caps.moveTo(x + nx, y + ny);
                caps.curveTo(x + nx + ox * arc, y + ny + oy * arc, x + ox + nx * arc, y + oy + ny * arc, x + ox, y + oy);
                caps.curveTo(x + ox - nx * arc, y + oy - ny * arc, x - nx + ox * arc, y - ny + oy * arc, x - nx, y - ny);
                caps.closePath();
            }
            case 2 -> {
                // Worked example: at (0, 0) facing (1, 0) with half 1, the square cap's corners
                // are (0, 1), (1, 1), (1, −1) and (0, −1).
                caps.moveTo(x + nx, y + ny);
                caps.lineTo(x + nx + ox, y + ny + oy);
                caps.lineTo(x - nx + ox, y - ny + oy);
                caps.lineTo(x - nx, y - ny);
                caps.closePath();
            }
            case 3 -> {
                // The triangle's point lies half a thickness out, on the centre line.
                caps.moveTo(x + nx, y + ny);
                caps.lineTo(x + ox, y + oy);
                caps.lineTo(x - nx, y - ny);
                caps.closePath();
            }
            default -> {}
        }
    }

    /** The pattern written twice over. */
    private static double[] doubled(double[] dash) {
        // Both halves are the same pattern, so an odd number of entries alternates correctly
        // between dashes and gaps.
        double[] both = new double[dash.length * 2];
        System.arraycopy(dash, 0, both, 0, dash.length);
        System.arraycopy(dash, 0, both, dash.length, dash.length);
        return both;
    }

    /** A stroke of the geometry, in the space it is built in. */
    private void stroke(XpsElement element, Brush brush, Shape shape, double opacity, Ctx ctx)
            throws IOException {
        // The stroke is drawn in the space the shape is given in, under the current transform.
        XpsOps ops = ctx.ops;
        // A solid brush strokes directly in its colour.
        if (brush.kind().equals("SolidColorBrush")) {
            double alpha = brush.color().alpha() * brush.opacity() * opacity;
            if (alpha <= 0) return;
            // The width, dash, colour and alpha stay inside this save.
            ops.q();
            // The same alpha for fill and stroke, because the caps and miters are filled in the
            // stroke's colour.
            if (alpha < 1) alpha(ops, alpha, alpha);
            stroke(ops, brush.color());
            // strokeStyle writes the stroke settings into the stream. It returns null for zero
            // thickness, in which case nothing is drawn.
            Caps caps = strokeStyle(element, ops);
            if (caps != null && ops.path(shape, null)) {
                ops.op("S\n");
                // Cap shapes and clipped miters are filled areas, so the fill colour is set to the
                // stroke's colour first.
                if (caps.drawn()) {
                    fill(ops, brush.color());
                    if (ops.path(capShapes(shape, caps), null)) ops.op("f\n");
                }
                // The clipped miters PDF has bevelled are filled in.
                Path2D joins = clippedMiters(element, shape);
                // Filled only where PDF's bevel falls short of XPS's clipped miter.
                if (joins != null) {
                    fill(ops, brush.color());
                    if (ops.path(joins, null)) ops.op("f\n");
                }
            }
            ops.Q();
            return;
        }
        // A stroke of no width draws nothing; PDF would draw a hairline.
        double width = thickness(element);
        // A non-solid brush with no width draws nothing.
        if (width <= 0) return;
        // The area the stroke can reach, with its widest miter.
        Rectangle2D box = shape.getBounds2D();
        // Worked example: width 2 with miter limit 10 gives 2·10 + 1 = 21 units of margin around
        // the shape.
        double margin =
                width
                                * Math.max(1, Math.min(1000, XpsXml.number(
                                        XpsXml.attr(element, "StrokeMiterLimit"), 10)))
                        + 1;
        Rectangle2D clip = new Rectangle2D.Double(
                box.getX() - margin,
                box.getY() - margin,
                box.getWidth() + 2 * margin,
                box.getHeight() + 2 * margin);
        // Clamped, so the gradient's period count and the mask form stay bounded.
        clip = clampRect(clip);
        // The gradient's shade, kept for its soft mask.
        Shade shade = null;
        // Filled in below by one of the two branches.
        COSDictionary pattern;
        double alpha;
        // Gradients become a shading pattern. Image and visual brushes become a tiling pattern.
        if (brush.kind().equals("LinearGradientBrush")
                || brush.kind().equals("RadialGradientBrush")) {
            // The shade is worked out over the whole area the stroke may reach.
            shade = shade(brush, clip, opacity);
            if (shade == null) return;
            // A gradient that comes out as one colour is stroked as a solid brush.
            if (shade.solid() != null) {
                stroke(element, shade.solid(), shape, opacity, ctx);
                return;
            }
            // A shading pattern, PatternType 2.
            pattern = new COSDictionary();
            pattern.setItem(COSName.TYPE, COSName.PATTERN);
            pattern.setInt(COSName.PATTERN_TYPE, 2);
            pattern.setItem(COSName.SHADING, shade.shading());
            // A pattern's matrix maps into the default space of the stream it is used in, not the
            // current space. The current transform therefore goes in first, then the shading's.
            AffineTransform concat = new AffineTransform(ops.ctm);
            concat.concatenate(shade.transform());
            double[] m = new double[6];
            concat.getMatrix(m);
            pattern.setItem(COSName.MATRIX, floats(m));
            alpha = shade.alpha();
        } else {
            // A null source, such as a missing image or an empty viewbox, draws no stroke.
            Tile source = tileSource(brush, opacity, ctx);
            if (source == null) return;
            // Tile mode None, or no mode, gives a single copy that never repeats.
            pattern = pattern(source, ops, source.mode().isEmpty() || source.mode().equals("None"));
            alpha = source.alpha();
        }
        // The alpha, soft mask and pattern colours stay inside this save.
        ops.q();
        try {
            // A varying alpha needs a soft mask. Otherwise a plain alpha state is enough when the
            // alpha is below 1.
            if (shade != null && shade.alphaShading() != null) softMask(ops, shade, clip);
            else if (alpha < 1) alpha(ops, alpha, alpha);
            // The pattern is registered in this stream's resources.
            COSName name = ops.resource(COSName.PATTERN, "P", pattern);
            // CS and SCN set the stroking colour to the pattern.
            ops.op("/Pattern CS ").name(name).op("SCN\n");
            ops.forgetColors();
            // The stroke settings are written after the colour, inside the save.
            Caps caps = strokeStyle(element, ops);
            if (caps != null && ops.path(shape, null)) {
                ops.op("S\n");
                // Caps and clipped miters are filled with the same pattern.
                Path2D joins = clippedMiters(element, shape);
                // The same pattern is set as the fill colour, so caps and miters match the stroke.
                if (caps.drawn() || joins != null) ops.op("/Pattern cs ").name(name).op("scn\n");
                if (caps.drawn() && ops.path(capShapes(shape, caps), null)) ops.op("f\n");
                if (joins != null && ops.path(joins, null)) ops.op("f\n");
            }
        } finally {
            ops.Q();
        }
    }

    /**
     * Fills a shape with a brush: a solid colour, a gradient or a tiled picture.
     * {@code forbidden} tells that a clip to the shape is already in force.
     */
    private void paint(Brush brush, Shape shape, double opacity, Ctx ctx, boolean forbidden)
            throws IOException {
        // The shape is painted in the current space.
        XpsOps ops = ctx.ops;
        // Shapes that are not Path2D, such as rectangles, use the non-zero rule.
        boolean evenOdd = shape instanceof Path2D p && p.getWindingRule() == Path2D.WIND_EVEN_ODD;
        // Other brush kinds paint nothing.
        switch (brush.kind()) {
            case "SolidColorBrush" -> {
                double alpha = brush.color().alpha() * brush.opacity() * opacity;
                if (alpha <= 0) return;
                ops.q();
                // Only the fill alpha is changed here. The stroke alpha is left at 1.
                if (alpha < 1) alpha(ops, alpha, 1);
                fill(ops, brush.color());
                if (ops.path(shape, null)) ops.op(evenOdd ? "f*\n" : "f\n");
                ops.Q();
            }
            case "LinearGradientBrush", "RadialGradientBrush" ->
                    gradient(brush, shape, evenOdd, opacity, ctx, forbidden);
            case "ImageBrush", "VisualBrush" -> tile(brush, shape, evenOdd, opacity, ctx, forbidden);
            default -> {}
        }
    }

    /** The shape as the clipping path it is drawn with, unless that is already in force. */
    private boolean clipTo(XpsOps ops, Shape shape, boolean evenOdd, boolean inEffect) throws IOException {
        // When the caller's clip is already in force, as with a glyph run's text clip, no path is
        // written again.
        if (inEffect) return true;
        // Starts the clip path.
        ops.begin();
        if (!ops.path(shape, null)) return false;
        ops.op(evenOdd ? "W* n\n" : "W n\n");
        return true;
    }

    /** A gradient stop: its offset, color and opacity. */
    record Stop(double offset, float[] rgb, float alpha) {}

    /**
     * The brush's gradient stops, at most 1024, sorted by offset, with stops at 0 and 1 taking
     * the colours the gradient has there.
     */
    private List<Stop> stops(XpsElement brush) {
        // Stops are read from the "<Brush>.GradientStops" property element.
        XpsElement holder = XpsXml.child(brush, brush.getLocalName() + ".GradientStops");
        List<Stop> stops = new ArrayList<>();
        if (holder != null) {
            // Each GradientStop is read in document order.
            for (XpsElement stop : XpsXml.children(holder, "GradientStop")) {
                XpsColor color = XpsColor.parse(XpsXml.attr(stop, "Color"), owner(stop), profiles);
                // A stop whose colour cannot be parsed is skipped, and the others are kept.
                if (color == null) continue;
                double offset = XpsXml.number(XpsXml.attr(stop, "Offset"), 0);
                stops.add(new Stop(offset, color.rgb(), color.alpha()));
                // At most 1024 stops are read.
                if (stops.size() >= 1024) break;
            }
        }
        // The sort is stable, so stops that share an offset keep their document order.
        stops.sort(java.util.Comparator.comparingDouble(Stop::offset));
        // An empty list tells callers there is nothing to paint.
        if (stops.isEmpty()) return stops;
        List<Stop> ends = new ArrayList<>();
        // Worked example: red at 0.2 and blue at 0.6 give red at 0, red at 0.2, blue at 0.6 and
        // blue at 1. Black at −0.5 and white at 0.5 give mid-grey at 0.
        Stop before = colorAt(stops, 0), after = colorAt(stops, 1);
        ends.add(before);
        // Stops at or beyond the ends are replaced by the two interpolated end stops.
        for (Stop stop : stops) if (stop.offset() > 0 && stop.offset() < 1) ends.add(stop);
        ends.add(after);
        return ends;
    }

    /** The colour a gradient has at an offset, interpolated between the stops around it. */
    private static Stop colorAt(List<Stop> stops, double offset) {
        // Walks the sorted stops to the first one at or past the offset.
        Stop below = null;
        for (Stop stop : stops) {
            if (stop.offset() >= offset) {
                // Stops that share an offset give no interpolation. The upper stop's colour is
                // taken.
                if (below != null && stop.offset() != below.offset()) {
                    double t = (offset - below.offset()) / (stop.offset() - below.offset());
                    return new Stop(offset, lerp(below.rgb(), stop.rgb(), t),
                            (float) (below.alpha() + (stop.alpha() - below.alpha()) * t));
                }
                // The offset is at or before the first stop, so that stop's colour is used.
                return new Stop(offset, stop.rgb(), stop.alpha());
            }
            below = stop;
        }
        // The offset is past every stop, so the last stop's colour is used.
        Stop last = stops.get(stops.size() - 1);
        return new Stop(offset, last.rgb(), last.alpha());
    }

    /**
     * Linear interpolation for each RGB channel. t = 0 gives from, and t = 1 gives to.
     */
    private static float[] lerp(float[] from, float[] to, double t) {
        return new float[] {
            (float) (from[0] + (to[0] - from[0]) * t),
            (float) (from[1] + (to[1] - from[1]) * t),
            (float) (from[2] + (to[2] - from[2]) * t)
        };
    }

    /**
     * The stops with seven more between each pair, their colours mixed in linear light, for a
     * gradient interpolated in scRGB.
     */
    private static List<Stop> linearLight(List<Stop> stops) {
        // Eight steps per pair means seven new stops between each pair.
        final int span = 8;
        List<Stop> out = new ArrayList<>();
        for (int i = 0; i < stops.size(); i++) {
            Stop stop = stops.get(i);
            out.add(stop);
            if (i + 1 >= stops.size()) break;
            Stop next = stops.get(i + 1);
            // A pair sharing an offset gets no stops in between.
            if (next.offset() <= stop.offset()) continue;
            // For a pair at 0 and 1, the new offsets are 0.125, 0.25, …, 0.875.
            for (int s = 1; s < span; s++) {
                double t = (double) s / span;
                float[] mixed = new float[3];
                for (int c = 0; c < 3; c++) {
                    // Each channel is moved into linear light, mixed there, and converted back
                    // with gamma.
                    double from = XpsColor.linear(stop.rgb()[c]);
                    mixed[c] = XpsColor.gamma(from
                            + (XpsColor.linear(next.rgb()[c]) - from) * t);
                }
                // The alpha is mixed linearly, without any gamma.
                out.add(
                        new Stop(
                                stop.offset() + t * (next.offset() - stop.offset()),
                                mixed,
                                (float) (stop.alpha() + t * (next.alpha() - stop.alpha()))));
            }
        }
        return out;
    }

    /**
     * The stops as a PDF function: one exponential function per pair of stops, stitched over
     * their offsets. The alpha form gives the stops' alpha as gray, for an alpha shading.
     */
    private static COSDictionary function(List<Stop> stops, boolean alpha) {
        // One type 2 function per neighbouring pair of stops. With N = 1 each one is a straight
        // blend from C0 to C1.
        List<COSDictionary> functions = new ArrayList<>();
        COSArray bounds = new COSArray();
        COSArray encode = new COSArray();
        // The stops list always holds at least two stops when not empty, because stops() adds both
        // ends.
        for (int i = 0; i + 1 < stops.size(); i++) {
            Stop a = stops.get(i), b = stops.get(i + 1);
            COSDictionary function = new COSDictionary();
            // An exponential function over [0, 1].
            function.setInt(COSName.FUNCTION_TYPE, 2);
            function.setItem(COSName.DOMAIN, floats(0, 1));
            function.setItem(
                    COSName.C0,
                    alpha ? floats(a.alpha()) : floats(a.rgb()[0], a.rgb()[1], a.rgb()[2]));
            function.setItem(
                    COSName.C1,
                    alpha ? floats(b.alpha()) : floats(b.rgb()[0], b.rgb()[1], b.rgb()[2]));
            // An exponent of 1 gives linear interpolation.
            function.setInt(COSName.N, 1);
            functions.add(function);
            // Interior offsets become the stitching bounds. For example, stops at 0, 0.3 and 1
            // give Bounds [0.3].
            if (i > 0) bounds.add(new COSFloat((float) a.offset()));
            encode.add(COSInteger.get(0));
            encode.add(COSInteger.get(1));
        }
        // A single pair needs no stitching.
        if (functions.size() == 1) return functions.get(0);
        COSDictionary stitching = new COSDictionary();
        stitching.setInt(COSName.FUNCTION_TYPE, 3);
        stitching.setItem(COSName.DOMAIN, floats(0, 1));
        COSArray functions2 = new COSArray();
        for (COSDictionary f : functions) functions2.add(f);
        stitching.setItem(COSName.FUNCTIONS, functions2);
        stitching.setItem(COSName.BOUNDS, bounds);
        stitching.setItem(COSName.ENCODE, encode);
        return stitching;
    }

    /**
     * The function repeated once per period over [start, end), reversed in odd periods when
     * the gradient is reflected.
     */
    private static COSDictionary periodic(COSDictionary function, int start, int end, boolean mirror) {
        // A single period starting at 0 is the function itself.
        if (start == 0 && end == 1) return function;
        COSDictionary stitching = new COSDictionary();
        stitching.setInt(COSName.FUNCTION_TYPE, 3);
        // The domain covers whole periods. For example, −1 to 2 spans three copies.
        stitching.setItem(COSName.DOMAIN, floats(start, end));
        COSArray functions = new COSArray();
        COSArray bounds = new COSArray();
        COSArray encode = new COSArray();
        // One copy of the function per integer period.
        for (int p = start; p < end; p++) {
            functions.add(function);
            // The bounds fall at the integers between periods.
            if (p > start) bounds.add(COSInteger.get(p));
            // floorMod keeps negative periods in step. For example, period −1 is odd and reversed
            // when mirroring.
            boolean backwards = mirror && Math.floorMod(p, 2) == 1;
            encode.add(COSInteger.get(backwards ? 1 : 0));
            encode.add(COSInteger.get(backwards ? 0 : 1));
        }
        stitching.setItem(COSName.FUNCTIONS, functions);
        stitching.setItem(COSName.BOUNDS, bounds);
        stitching.setItem(COSName.ENCODE, encode);
        return stitching;
    }

    /**
     * Each value is stored as a PDF real, at float precision.
     */
    private static COSArray floats(double... values) {
        COSArray array = new COSArray();
        for (double value : values) {
            array.add(new COSFloat((float) value));
        }
        return array;
    }

    /**
     * A gradient as drawn: its shading, an alpha shading when the stops' alpha varies, the
     * transform of the shading's coordinates and a constant alpha; or a solid brush to draw
     * instead.
     */
    record Shade(
            COSDictionary shading,
            COSDictionary alphaShading,
            AffineTransform transform,
            double alpha,
            Brush solid) {}

    /** The shading a gradient brush draws over an area, or null when it draws nothing. */
    private Shade shade(Brush brush, Rectangle2D shape, double opacity) {
        // Gives null when the gradient draws nothing. For a zero-length line or a zero radius, it
        // gives a solid brush instead of a shading.
        XpsElement element = brush.element();
        List<Stop> loaded = stops(element);
        // A gradient without usable stops paints nothing.
        if (loaded.isEmpty()) return null;
        // In the scRGB interpolation mode, the stops are first filled in with steps mixed in
        // linear light.
        if ("ScRgbLinearInterpolation"
                .equals(element.getAttribute("ColorInterpolationMode").strip()))
            loaded = linearLight(loaded);
        // The brush's Transform resolves in the brush's own scope.
        AffineTransform brushTransform = transform(element, "Transform", brush.scope());
        if (brushTransform == null) brushTransform = new AffineTransform();
        Rectangle2D local;
        try {
            // The area is taken into brush space to count the periods it spans. A transform that
            // cannot be inverted draws nothing.
            local = brushTransform.createInverse().createTransformedShape(shape).getBounds2D();
        } catch (java.awt.geom.NoninvertibleTransformException degenerate) {
            return null;
        }
        // The spread method decides whether the gradient repeats or reflects beyond its line.
        String spread = element.getAttribute("SpreadMethod").strip();
        // Any other spread method pads: the shading's Extend carries the end colours outwards.
        boolean repeat = spread.equals("Repeat"), reflect = spread.equals("Reflect");
        COSDictionary shading = new COSDictionary();
        COSDictionary alphaShading = null;
        // True for LinearGradientBrush. Any other gradient kind is drawn as radial.
        boolean linear = element.getLocalName().equals("LinearGradientBrush");
        // For a radial gradient: the scaling that turns circles of RadiusX into its ellipses.
        AffineTransform circle = new AffineTransform();
        int first = 0, last = 1;
        COSArray coords;
        if (linear) {
            // The default line runs from (0, 0) to (1, 1).
            double[] start = XpsXml.point(XpsXml.attr(element, "StartPoint"));
            double[] end = XpsXml.point(XpsXml.attr(element, "EndPoint"));
            if (start == null) start = new double[] {0, 0};
            if (end == null) end = new double[] {1, 1};
            // The line's direction and its squared length.
            double dx = end[0] - start[0], dy = end[1] - start[1];
            double squared = dx * dx + dy * dy;
            // A line of no length paints the last stop's colour.
            if (squared < 1e-12) {
                // A line of no length is drawn in the last stop's colour, at the brush's opacity.
                return new Shade(
                        null,
                        null,
                        null,
                        0,
                        new Brush(
                                "SolidColorBrush",
                                new XpsColor(
                                        loaded.get(loaded.size() - 1).alpha(),
                                        loaded.get(loaded.size() - 1).rgb(),
                                        null,
                                        null),
                                null,
                                brush.opacity(),
                                brush.scope()));
            }
            // Only Repeat and Reflect need periods beyond the single one.
            if (repeat || reflect) {
                // The periods the area spans along the line, at most MAX_PERIODS.
                double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
                // Worked example: the line (0, 0)→(10, 0) over x from −5 to 25 projects to t from
                // −0.5 to 2.5, so first = −1 and last = 3.
                for (double[] corner : corners(local)) {
                    double t =
                            ((corner[0] - start[0]) * dx + (corner[1] - start[1]) * dy) / squared;
                    low = Math.min(low, t);
                    high = Math.max(high, t);
                }
                // Past ±1e9 periods the single period stays.
                if (Math.abs(low) < 1e9 && Math.abs(high) < 1e9) {
                    // The period the area's lowest projection falls in.
                    first = (int) Math.floor(low);
                    // The period count is capped at MAX_PERIODS counted from the first period.
                    last = (int) Math.min(Math.ceil(high), first + MAX_PERIODS);
                    // At least one period is always drawn.
                    if (last <= first) last = first + 1;
                }
            }
            // The shading's axis is stretched over the periods. In the example, it runs from (−10,
            // 0) to (30, 0).
            coords =
                    floats(
                            start[0] + first * dx,
                            start[1] + first * dy,
                            start[0] + last * dx,
                            start[1] + last * dy);
            // Type 2 is an axial shading.
            shading.setInt(COSName.SHADING_TYPE, 2);
        } else {
            // The radial gradient's centre, focus and two radii.
            double[] center = XpsXml.point(XpsXml.attr(element, "Center"));
            double[] focus = XpsXml.point(XpsXml.attr(element, "GradientOrigin"));
            double radiusX = XpsXml.number(XpsXml.attr(element, "RadiusX"), 0);
            double radiusY = XpsXml.number(XpsXml.attr(element, "RadiusY"), 0);
            // The centre defaults to (0, 0), and the focus defaults to the centre.
            if (center == null) center = new double[] {0, 0};
            if (focus == null) focus = center;
            // A gradient of no radius paints the last stop's colour.
            if (!(radiusX > 0) || !(radiusY > 0)) {
                return new Shade(
                        null,
                        null,
                        null,
                        0,
                        new Brush(
                                "SolidColorBrush",
                                new XpsColor(
                                        loaded.get(loaded.size() - 1).alpha(),
                                        loaded.get(loaded.size() - 1).rgb(),
                                        null,
                                        null),
                                null,
                                brush.opacity(),
                                brush.scope()));
            }
            // For example, RadiusX 10 and RadiusY 5 give a ratio of 0.5.
            double ratio = radiusY / radiusX;
            // Circles scaled in y about the centre give the ellipses; the focus is moved into
            // the circles' space.
            circle.translate(center[0], center[1]);
            // Scales y about the centre, turning circles of RadiusX into the ellipses.
            circle.scale(1, ratio);
            circle.translate(-center[0], -center[1]);
            // The focus's y is moved into the circles' space by dividing its offset from the
            // centre by the ratio.
            double fx = focus[0], fy = center[1] + (focus[1] - center[1]) / ratio;
            // Without repeating, a single period is drawn.
            last = 1;
            // Repeat and Reflect need enough periods for the circles to cover the area.
            if (repeat || reflect) {
                // Enough periods for the circles to cover the area, at most MAX_PERIODS.
                double reaches = 0;
                Rectangle2D local2;
                try {
                    // The area is moved into the circles' space, so its distances can be measured
                    // against RadiusX.
                    local2 = circle.createInverse().createTransformedShape(local).getBounds2D();
                } catch (java.awt.geom.NoninvertibleTransformException degenerate) {
                    local2 = local;
                }
                // The area corner farthest from the focus.
                for (double[] corner : corners(local2)) {
                    reaches = Math.max(reaches, Math.hypot(corner[0] - fx, corner[1] - fy));
                }
                // The shortest distance from the focus to the edge, which is how far the gradient
                // advances per period.
                double toEdge = radiusX - Math.hypot(center[0] - fx, center[1] - fy);
                // Worked example: radius 10, focus at the centre and a corner 35 away give
                // ceil(3.5) + 1 = 5 periods. A focus within 1% of the radius from the edge uses
                // MAX_PERIODS.
                last =
                        Math.max(
                                1,
                                Math.min(
                                        MAX_PERIODS,
                                        toEdge > radiusX * 0.01
                                                ? (int) Math.ceil(reaches / toEdge) + 1
                                                : MAX_PERIODS));
            }
            // The start circle sits at the focus with radius 0. The end circle's centre and radius
            // are scaled out by the number of periods.
            coords =
                    floats(
                            fx,
                            fy,
                            0,
                            fx + last * (center[0] - fx),
                            fy + last * (center[1] - fy),
                            last * radiusX);
            // Type 3 is a radial shading.
            shading.setInt(COSName.SHADING_TYPE, 3);
        }
        // The stop function is repeated over the periods, mirrored in alternate periods when
        // reflecting.
        COSDictionary function = periodic(function(loaded, false), first, last, reflect);
        // The shading's colours are RGB, matching the stop function's three outputs.
        shading.setItem(COSName.COLORSPACE, COSName.DEVICERGB);
        // The start and end of the axis, or the two circles, worked out above.
        shading.setItem(COSName.COORDS, coords);
        // The domain matches the periodic function's domain.
        shading.setItem(COSName.DOMAIN, floats(first, last));
        shading.setItem(COSName.FUNCTION, function);
        // Extend on both sides fills the area beyond the coordinates with the end colours.
        COSArray extend = new COSArray();
        extend.add(COSBoolean.TRUE);
        extend.add(COSBoolean.TRUE);
        shading.setItem(COSName.EXTEND, extend);
        // True when any stop's alpha differs from the first stop's.
        boolean varying = false;
        // The first stop's alpha, compared against the others.
        float base = loaded.get(0).alpha();
        // Differences up to 1e-4 count as one constant alpha.
        for (Stop stop : loaded)
            if (Math.abs(stop.alpha() - base) > 1e-4) {
                varying = true;
                break;
            }
        // A gradient transparent throughout draws nothing; a varying alpha goes into an alpha
        // shading for a soft mask.
        double gradientOpacity = brush.opacity() * opacity * (varying ? 1 : base);
        // Nothing is drawn when the combined opacity is zero or below.
        if (gradientOpacity <= 0) return null;
        // A varying alpha goes into an alpha shading, used as a soft mask.
        if (varying) {
            List<Stop> alphas = new ArrayList<>();
            for (Stop stop : loaded)
                alphas.add(new Stop(stop.offset(), stop.rgb(), (float) (stop.alpha() * gradientOpacity)));
            // A copy of the shading with the same coordinates, domain and Extend, so the mask
            // lines up with the colours.
            alphaShading = new COSDictionary(shading);
            // Grey, so the mask's values come from the luminosity of that grey.
            alphaShading.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
            // The alpha stops, already multiplied by the brush's and the element's opacity, are
            // repeated like the colours.
            alphaShading.setItem(
                    COSName.FUNCTION, periodic(function(alphas, true), first, last, reflect));
        }
        // The brush's transform, after the circle-to-ellipse scaling.
        AffineTransform shadingTransform = new AffineTransform(brushTransform);
        // The brush transform is applied after the circle-to-ellipse scaling.
        shadingTransform.concatenate(circle);
        // With a soft mask, the constant alpha is 1, because the mask already carries the opacity.
        return new Shade(shading, alphaShading, shadingTransform,
                varying ? 1 : gradientOpacity, null);
    }

    /** A luminosity soft mask drawn from the shade's alpha shading over the area. */
    private void softMask(XpsOps ops, Shade shade, Rectangle2D area) throws IOException {
        // The area is clamped, so the mask form stays bounded.
        Rectangle2D clipped = clampRect(area);
        // A grey transparency group, as a luminosity mask requires.
        COSStream form = form(clipped, true, COSName.DEVICEGRAY);
        PDResources resources = new PDResources();
        form.setItem(COSName.RESOURCES, resources.getCOSObject());
        // The mask form's own stream, which draws the alpha shading.
        XpsOps mask = new XpsOps(XpsOps.flate(form), resources, clipped);
        mask.q();
        // The same transform the colour shading is drawn with, so mask and colours line up.
        mask.cm(shade.transform());
        // sh paints the shading over the form's whole box.
        mask.name(mask.resource(COSName.SHADING, "Sh", shade.alphaShading())).op("sh\n");
        mask.close();
        // The soft mask dictionary.
        COSDictionary dictionary = new COSDictionary();
        dictionary.setItem(COSName.TYPE, COSName.MASK);
        // With a luminosity mask, grey values become the alpha: white is opaque and black is
        // transparent.
        dictionary.setItem(COSName.S, COSName.LUMINOSITY);
        dictionary.setItem(COSName.G, form);
        COSDictionary state = new COSDictionary();
        state.setItem(COSName.TYPE, COSName.EXT_G_STATE);
        state.setItem(COSName.SMASK, dictionary);
        // The mask applies to what is painted after this, until the caller's Q.
        ops.name(ops.resource(COSName.EXT_G_STATE, "Gs", state)).op("gs\n");
    }

    /** A gradient drawn along its line over the shape: an axial shading, or a radial one. */
    private void gradient(
            Brush brush, Shape shape, boolean evenOdd, double opacity, Ctx ctx, boolean forbidden)
            throws IOException {
        // The shade is worked out over the shape's bounds in the current space.
        Rectangle2D bounds = shape.getBounds2D();
        // Null when the gradient draws nothing.
        Shade shade = shade(brush, bounds, opacity);
        if (shade == null) return;
        // A gradient that is one colour is painted as that solid brush.
        if (shade.solid() != null) {
            paint(shade.solid(), shape, opacity, ctx, forbidden);
            return;
        }
        XpsOps ops = ctx.ops;
        // The clip, mask and transform all stay inside this save.
        ops.q();
        try {
            // A clip that cannot be written draws nothing. The Q in finally still runs.
            if (!clipTo(ops, shape, evenOdd, forbidden)) return;
            // A varying alpha uses the soft mask, and a constant alpha below 1 uses an alpha
            // state.
            if (shade.alphaShading() != null) softMask(ops, shade, bounds);
            else if (shade.alpha() < 1) alpha(ops, shade.alpha(), shade.alpha());
            // The shading is drawn in brush space.
            ops.cm(shade.transform());
            // sh fills the whole clip with the shading.
            ops.name(ops.resource(COSName.SHADING, "Sh", shade.shading())).op("sh\n");
        } finally {
            ops.Q();
        }
    }

    /**
     * The rectangle's four corners, in no particular turning order.
     */
    private static double[][] corners(Rectangle2D bounds) {
        return new double[][] {
            {bounds.getMinX(), bounds.getMinY()},
            {bounds.getMaxX(), bounds.getMinY()},
            {bounds.getMinX(), bounds.getMaxY()},
            {bounds.getMaxX(), bounds.getMaxY()}
        };
    }

    /**
     * What a tiling brush is drawn with: its content, the placement of that content in
     * viewbox units, the brush's transform, viewbox, viewport, tile mode and alpha.
     */
    record Tile(
            COSStream content,
            AffineTransform placement,
            AffineTransform transform,
            double[] viewbox,
            double[] viewport,
            String mode,
            double alpha) {}

    /** The content of an image or visual brush, or null when there is nothing to draw. */
    private Tile tileSource(Brush brush, double opacity, Ctx ctx) throws IOException {
        // Gives the content and its placement for an image or visual brush.
        XpsElement element = brush.element();
        // A brush without both a Viewbox and a Viewport draws nothing.
        double[] viewbox = XpsXml.rect(XpsXml.attr(element, "Viewbox"));
        double[] viewport = XpsXml.rect(XpsXml.attr(element, "Viewport"));
        // A brush without a positive viewbox and viewport draws nothing.
        if (viewbox == null || viewport == null
                || !(viewbox[2] > 0) || !(viewbox[3] > 0)
                || !(viewport[2] > 0) || !(viewport[3] > 0))
            return null;
        // The brush's and the element's opacity combined.
        double alpha = brush.opacity() * opacity;
        if (alpha <= 0) return null;
        COSStream content;
        AffineTransform placement;
        // Any kind other than ImageBrush is handled as a visual.
        if (element.getLocalName().equals("ImageBrush")) {
            // The ImageSource attribute is read for the image and an optional colour profile.
            XpsImages.Source source = XpsImages.source(XpsXml.attr(element, "ImageSource"));
            // The image is resolved against the part the brush was read from. That part can be a
            // remote dictionary.
            String image = source == null ? null : OfficeZip.resolve(base(element, ctx), source.image());
            // The image's colour profile, when the source names one.
            String profile =
                    image == null || source.profile() == null
                            ? null
                            : OfficeZip.resolve(base(element, ctx), source.profile());
            // images returns null when the picture cannot be used, and the brush then draws
            // nothing.
            XpsImages.Image picture = image == null ? null : images.image(image, profile, profiles);
            if (picture == null) return null;
            // The image XObject is drawn as it is.
            content = picture.image().getCOSObject();
            // The unit image square, upright, over the picture's width and height.
            placement = new AffineTransform(picture.width(), 0, 0, -picture.height(), 0, picture.height());
        } else {
            // Nested visual brushes stop at MAX_VISUAL_DEPTH.
            if (ctx.depth >= MAX_VISUAL_DEPTH) return null;
            Scope scope = brush.scope();
            String value = XpsXml.attr(element, "Visual");
            XpsElement referred;
            // A Visual attribute must be a static resource reference.
            if (value != null) {
                String key = XpsXml.staticResource(value);
                // The visual's scope is the one holding the key, so its own references resolve
                // there. A value that is not a reference gives no scope and no visual.
                scope = key == null || brush.scope() == null ? null : brush.scope().owner(key);
                // The visual is read from that scope's own map, not searched for outwards.
                referred = scope == null ? null : scope.map().get(key);
            } else {
                // A Visual property element keeps the brush's scope.
                referred = property(element, "Visual");
            }
            // No visual means no tile.
            if (referred == null) return null;
            // visual() caches the form by element and viewbox. It returns null for a visual that
            // refers to itself or one past the cap.
            content = visual(referred, scope, viewbox, ctx);
            if (content == null) return null;
            // A visual is drawn in viewbox units already.
            placement = new AffineTransform();
        }
        // No transform means the identity.
        AffineTransform transform = transform(element, "Transform", brush.scope());
        // The tile mode is stripped. An absent attribute gives an empty string, which callers
        // treat like None.
        return new Tile(content, placement, transform == null ? new AffineTransform() : transform,
                viewbox, viewport, element.getAttribute("TileMode").strip(), alpha);
    }

    /**
     * A tile as a tiling pattern: the viewport, repeated and flipped by the tile mode, or a
     * single copy that never repeats.
     */
    private COSStream pattern(Tile tile, XpsOps ops, boolean single)
            throws IOException {
        // Builds a PatternType 1 tiling pattern whose cell holds one viewport, or two per axis
        // when flipping.
        double[] viewbox = tile.viewbox();
        double[] viewport = tile.viewport();
        String mode = tile.mode();
        // A flipping mode makes the pattern cell twice as wide or high.
        boolean flipX = !single && (mode.equals("FlipX") || mode.equals("FlipXY"));
        // FlipY and FlipXY double the cell's height.
        boolean flipY = !single && (mode.equals("FlipY") || mode.equals("FlipXY"));
        // For example, a viewport 50 wide under FlipX gives a cell 100 wide.
        double width = viewport[2] * (flipX ? 2 : 1);
        double height = viewport[3] * (flipY ? 2 : 1);
        // Viewbox to viewport scale.
        double scaleX = viewport[2] / viewbox[2];
        // The viewbox-to-viewport scale factor in y.
        double scaleY = viewport[3] / viewbox[3];
        // Created in the output's document.
        COSStream tilePattern = document.getDocument().createCOSStream();
        tilePattern.setItem(COSName.TYPE, COSName.PATTERN);
        // PatternType 1 is a tiling pattern.
        tilePattern.setInt(COSName.PATTERN_TYPE, 1);
        // PaintType 1 means the cell carries its own colours.
        tilePattern.setInt(COSName.PAINT_TYPE, 1);
        // TilingType 1 means constant spacing.
        tilePattern.setInt(COSName.TILING_TYPE, 1);
        // The cell's box starts at the origin. The viewport's origin is moved into the matrix
        // instead.
        tilePattern.setItem(
                COSName.BBOX,
                rectArray(new Rectangle2D.Double(0, 0, width, height)));
        // A single copy gets a step so large that it never repeats.
        double unbounded = Math.max(1e6, 1000 * Math.max(width, height));
        // For example, a 50 × 40 cell steps by 50 × 40 when tiled, or by 1,000,000 as a single
        // copy.
        tilePattern.setItem(COSName.X_STEP, new COSFloat((float) (single ? unbounded : width)));
        tilePattern.setItem(COSName.Y_STEP, new COSFloat((float) (single ? unbounded : height)));
        // Pattern space: the current transform, the brush's transform, then the viewport's origin.
        AffineTransform matrix = new AffineTransform(ops.ctm);
        // The brush's transform comes after the current transform, as in a shading pattern's
        // matrix.
        matrix.concatenate(tile.transform());
        // The translation to the viewport's origin is applied last.
        matrix.translate(viewport[0], viewport[1]);
        double[] m = new double[6];
        matrix.getMatrix(m);
        // The pattern matrix is written as six numbers.
        tilePattern.setItem(COSName.MATRIX, floats(m));
        PDResources resources = new PDResources();
        tilePattern.setItem(COSName.RESOURCES, resources.getCOSObject());
        XpsOps inner =
                new XpsOps(
                        XpsOps.flate(tilePattern),
                        resources,
                        new Rectangle2D.Double(0, 0, width, height));
        // Maps the viewbox onto the viewport, relative to the viewport's corner. For example, a
        // viewbox 0,0,100,100 into a 50-wide viewport scales by 0.5.
        AffineTransform mapping =
                new AffineTransform(
                        scaleX, 0, 0, scaleY, -viewbox[0] * scaleX, -viewbox[1] * scaleY);
        // Draws one copy per cell quarter: two across when flipping in x, two down when flipping
        // in y.
        for (int j = 0; j < (flipY ? 2 : 1); j++) {
            for (int i = 0; i < (flipX ? 2 : 1); i++) {
                inner.q();
                AffineTransform flip = new AffineTransform();
                // The second copy across is mirrored: x' = 2w − x takes [0, w] onto [2w, w].
                if (i == 1) {
                    flip.translate(2 * viewport[2], 0);
                    flip.scale(-1, 1);
                }
                // The second copy down is mirrored in y the same way.
                if (j == 1) {
                    flip.translate(0, 2 * viewport[3]);
                    flip.scale(1, -1);
                }
                // The mirroring comes before the clip, so each copy is clipped to its own quarter.
                inner.cm(flip);
                // Each copy is clipped to one viewport.
                inner.rect(new Rectangle2D.Double(0, 0, viewport[2], viewport[3]));
                inner.op("W n\n");
                // The viewbox mapping and the content's placement follow.
                inner.cm(mapping);
                // The placement puts the content where the viewbox maps it.
                inner.cm(tile.placement());
                inner.name(inner.resource(COSName.XOBJECT, "X", tile.content())).op("Do\n");
                inner.Q();
            }
        }
        // The cell's stream is finished before the pattern is used.
        inner.close();
        return tilePattern;
    }

    /**
     * Fills a shape with an image or visual brush: a single copy, clipped to the shape and the
     * viewport, for tile mode None; a tiling pattern otherwise.
     */
    private void tile(
            Brush brush, Shape shape, boolean evenOdd, double opacity, Ctx ctx, boolean forbidden)
            throws IOException {
        // Null means there is nothing to draw, and the shape stays unpainted.
        Tile tile = tileSource(brush, opacity, ctx);
        if (tile == null) return;
        double[] viewbox = tile.viewbox();
        double[] viewport = tile.viewport();
        // The same viewbox-to-viewport scale that pattern() uses.
        double scaleX = viewport[2] / viewbox[2];
        double scaleY = viewport[3] / viewbox[3];
        XpsOps ops = ctx.ops;
        // The alpha, clips and transforms stay inside this save.
        ops.q();
        try {
            // The combined opacity is applied as one alpha for everything the tile draws.
            if (tile.alpha() < 1) alpha(ops, tile.alpha(), tile.alpha());
            // Tile mode None, or no mode, draws one copy directly, without a pattern.
            if (tile.mode().isEmpty() || tile.mode().equals("None")) {
                // A clip that cannot be written draws nothing. The Q in finally still runs.
                if (!clipTo(ops, shape, evenOdd, forbidden)) return;
                // The brush transform puts the viewport into the shape's space.
                ops.cm(tile.transform());
                // The copy is clipped to the viewport as well as to the shape.
                ops.rect(new Rectangle2D.Double(viewport[0], viewport[1], viewport[2], viewport[3]));
                ops.op("W n\n");
                // Worked example: viewbox 0,0,100,100 into viewport 10,20,50,50 gives scale 0.5
                // and offset (10, 20).
                ops.cm(new AffineTransform(
                        scaleX, 0, 0, scaleY,
                        viewport[0] - viewbox[0] * scaleX, viewport[1] - viewbox[1] * scaleY));
                // The content's own placement, which flips a picture upright.
                ops.cm(tile.placement());
                ops.name(ops.resource(COSName.XOBJECT, "X", tile.content())).op("Do\n");
                return;
            }
            // A tiled mode becomes a repeating pattern.
            COSName name = ops.resource(COSName.PATTERN, "P", pattern(tile, ops, false));
            // The pattern is set as the fill colour.
            ops.op("/Pattern cs ").name(name).op("scn\n");
            ops.forgetColors();
            // With a clip to the shape already in force, its bounds are filled.
            if (forbidden) {
                // The shape's bounds are filled, clamped, and the clip already in force cuts them
                // down to the shape.
                ops.rect(clampRect(shape.getBounds2D()));
                ops.op("f\n");
            } else if (ops.path(shape, null)) {
                ops.op(evenOdd ? "f*\n" : "f\n");
            }
        } finally {
            ops.Q();
        }
    }

    /**
     * How deep visual brushes may nest inside each other's content.
     */
    static final int MAX_VISUAL_DEPTH = 8;

    /** A visual drawn into a form over its viewbox, kept per visual and viewbox. */
    private COSStream visual(XpsElement brush, Scope scope, double[] viewbox, Ctx ctx)
            throws IOException {
        // Keyed by the element and its viewbox, so one visual shown over two viewboxes gets two
        // forms.
        VisualKey stamp = new VisualKey(brush, viewbox[0], viewbox[1], viewbox[2], viewbox[3]);
        // A form already drawn for this key is reused.
        COSStream cached = visuals.get(stamp);
        // A cache hit returns the same form.
        if (cached != null) return cached;
        // At most 10000 visuals are drawn.
        if (visuals.size() > 10_000) return null;
        // A visual met again while it is being drawn refers to itself, and is left out.
        if (drawing.contains(brush)) return null;
        // A plain form, not a group, whose box is the viewbox, so content outside it is cut off.
        COSStream content =
                form(new Rectangle2D.Double(viewbox[0], viewbox[1], viewbox[2], viewbox[3]), false, null);
        // The form has its own resources.
        PDResources resources = new PDResources();
        content.setItem(COSName.RESOURCES, resources.getCOSObject());
        XpsOps inner =
                new XpsOps(
                        XpsOps.flate(content),
                        resources,
                        new Rectangle2D.Double(viewbox[0], viewbox[1], viewbox[2], viewbox[3]));
        // No canvas and no page mapping, so nothing inside is linked or named. The depth goes up
        // by one for the nesting check.
        Ctx drawn = new Ctx(inner, null, null, ctx.depth + 1, ctx.part, new ArrayList<>(), new java.util.HashMap<>());
        // Marked before drawing and unmarked in finally, so a Budget or a failure never leaves it
        // marked.
        drawing.add(brush);
        try {
            // Drawn through element(), so the visual counts against the page's element and segment
            // budgets.
            element(brush, scope, drawn);
        } finally {
            // Always runs, even when drawing fails.
            drawing.remove(brush);
            inner.close();
        }
        // Cached only after drawing succeeds. A failure propagates before this point.
        visuals.put(stamp, content);
        return content;
    }

    /** A glyph as it is set: its index, its origin and its advance, with the text it stands for. */
    private record Placed(int gid, double x, double y, double advance, String text) {}

    /**
     * Draws one Glyphs run: layout, then text operators, then any non-solid brush through the text
     * clip.
     */
    private void glyphs(XpsElement element, Scope scope, Ctx ctx) throws IOException {
        // The run's own opacity, clamped to [0, 1].
        double opacity = opacity(element);
        // A fully transparent run draws nothing.
        if (opacity <= 0) return;
        // A run without a Fill draws nothing.
        Brush brush = brush(element, "Fill", scope);
        // No brush means no drawing.
        if (brush == null) return;
        // FontRenderingEmSize must be positive and at most 1,000,000, or the run is skipped.
        double size = XpsXml.number(XpsXml.attr(element, "FontRenderingEmSize"), 0);
        // A size of zero or below, NaN or one over 1,000,000 ends here.
        if (!(size > 0) || size > 1_000_000) return;
        String fontUri = XpsXml.attr(element, "FontUri");
        // The font resolves against the part the run was read from, and its fragment is kept.
        String part = fontUri == null ? null : resolveFont(base(element, ctx), fontUri);
        XpsFonts.Font font = part == null ? null : fonts.font(part);
        // An absent UnicodeString is read as an empty string, which never takes the fallback font.
        String unicode = element.getAttribute("UnicodeString");
        if (font == null) {
            // Without its font, a run with text is set in the fallback font.
            missingGlyphRuns++;
            // A run with no text gives no fallback and draws nothing, though it was still counted
            // as missing.
            font = unicode.isBlank() ? null : fonts.fallback();
            if (font == null) return;
        }
        // A leading "{}" escapes the string and is not text.
        if (unicode.startsWith("{}")) unicode = unicode.substring(2);
        // The glyph indices, advances and offsets, if any.
        String indices = XpsXml.attr(element, "Indices");
        // IsSideways is read case-insensitively.
        boolean sideways = "true".equalsIgnoreCase(element.getAttribute("IsSideways").strip());
        // An odd bidi level runs right to left.
        boolean rtl =
                !sideways && (int) XpsXml.number(XpsXml.attr(element, "BidiLevel"), 0) % 2 == 1;
        // The run's pen starts at the origin point.
        double originX = XpsXml.number(XpsXml.attr(element, "OriginX"), 0);
        double originY = XpsXml.number(XpsXml.attr(element, "OriginY"), 0);
        // StyleSimulations decides the simulated bold and italic.
        String simulation = element.getAttribute("StyleSimulations").strip();
        // Bold is simulated by widening advances and stroking the outlines.
        boolean bold =
                simulation.equals("BoldSimulation") || simulation.equals("BoldItalicSimulation");
        // Glyph positions in the run's space, before any RenderTransform.
        List<Placed> placed = layout(font, unicode, indices, size, originX, originY, rtl,
                sideways, bold);
        // A run that lays out no glyphs draws nothing.
        if (placed.isEmpty()) return;
        // Italic is simulated by shearing the text matrix in text().
        boolean italic =
                simulation.equals("ItalicSimulation")
                        || simulation.equals("BoldItalicSimulation");
        // A left-to-right run whose glyphs all map to their text on one baseline, unsheared,
        // needs no ActualText.
        boolean direct = !rtl && !sideways && !font.substitute;
        // The first glyph's baseline, which all the others are compared against.
        double level = placed.get(0).y();
        // font.map decides whether each glyph maps back to its own text.
        for (Placed p : placed)
            direct &= font.map(p.gid(), p.text()) && Math.abs(p.y() - level) < 1e-6;
        // The run's content goes into the caller's stream.
        XpsOps ops = ctx.ops;
        // speaker is the run's RenderTransform. It may be null.
        AffineTransform speaker = transform(element, "RenderTransform", scope);
        // The combined transform checked for shear.
        AffineTransform target = new AffineTransform(ops.ctm);
        if (speaker != null) target.concatenate(speaker);
        // Shear from any enclosing transform also calls for ActualText.
        direct &= Math.abs(target.getShearX()) < 1e-9 && Math.abs(target.getShearY()) < 1e-9;
        // The save bounds the transform, clip, colours and text state.
        ops.q();
        try {
            // The RenderTransform applies to the clip, the mask and the text alike.
            ops.cm(speaker);
            // A clip that cannot be written skips the run. The Q in finally still runs.
            if (!clip(element, scope, ctx)) return;
            // The run's area, for masks, brushes and links.
            Rectangle2D area = runBounds(font, placed, size, sideways);
            // The opacity mask is resolved in the run's scope.
            Brush maskBrush = brush(element, "OpacityMask", scope);
            boolean masked = false;
            if (maskBrush != null) {
                // A solid mask folds into the opacity, as it does for paths and canvases.
                if (maskBrush.kind().equals("SolidColorBrush")) {
                    opacity *= maskBrush.color().alpha() * maskBrush.opacity();
                    if (opacity <= 0) return;
                } else {
                    // Any other opacity mask becomes a soft mask over the run's area.
                    masked = true;
                    // The soft mask covers the run's area, clamped.
                    mask(maskBrush, clampRect(area), ctx);
                }
            }
            // Only a solid brush fills the glyphs directly.
            boolean solid = brush.kind().equals("SolidColorBrush");
            // A non-solid brush is treated as alpha 1 here. Its own opacity is applied when it
            // paints.
            double alpha = solid ? brush.color().alpha() * brush.opacity() * opacity : 1;
            // A fully transparent solid colour draws nothing.
            if (solid && alpha <= 0) return;
            // Otherwise the run's text is given as ActualText.
            if (!direct && !unicode.isEmpty()) {
                // The text is given as UTF-16BE, after the FEFF byte order mark.
                ops.op("/Span <</ActualText <FEFF");
                // Each UTF-16 unit is written as four hex digits, up to 10,000 units.
                for (int k = 0; k < unicode.length() && k < 10_000; k++) ops.hex4(unicode.charAt(k));
                ops.op(">>> BDC\n");
            }
            // A solid brush sets its colours before the text.
            if (solid) {
                // The alpha covers fill and stroke, since bold also strokes.
                if (alpha < 1) alpha(ops, alpha, alpha);
                fill(ops, brush.color());
                // Simulated bold strokes the outlines as well.
                if (bold) {
                    // Bold strokes in the fill's colour.
                    stroke(ops, brush.color());
                    // Worked example: size 20 gives a line width of 0.4 with a round join.
                    ops.num(size * 0.02).op("w 1 j\n");
                }
            }
            // The text object starts.
            ops.op("BT\n");
            // The font is set at size 1, because the text matrix carries the size.
            ops.name(ops.resource(COSName.FONT, "F", font.dict)).op("1 Tf\n");
            // A non-solid brush clips to the glyphs and paints the area after; simulated bold
            // fills and strokes.
            if (!solid) ops.op("7 Tr\n");
            else if (bold) ops.op("2 Tr\n");
            // Writes the positioned glyphs.
            text(ops, font, placed, size, italic, sideways);
            ops.op("ET\n");
            // A masked gradient paints inside its own group at opacity 1, carrying the faded
            // opacity inside.
            if (!solid && masked && brush.kind().endsWith("GradientBrush")) {
                // A masked gradient is painted in a group of its own.
                final double faded = opacity;
                // The group inherits the text clip, because the clip is in force in the caller's
                // stream.
                group(
                        1,
                        ctx,
                        c -> paint(brush, area, faded, c, true));
            } else if (!solid) paint(brush, area, opacity, ctx, true);
            // Closes the marked span opened before the text.
            if (!direct && !unicode.isEmpty()) ops.op("EMC\n");
            // The run's page bounds, for links, names and enclosing canvases.
            String navigate = XpsXml.attr(element, "FixedPage.NavigateUri");
            String name = XpsXml.attr(element, "Name");
            // Bounds are only worked out where they are used.
            if ((navigate != null || name != null || !ctx.accumulators.isEmpty())
                    && ctx.toPage != null) {
                // The run's area, mapped onto the page.
                Rectangle2D onPage =
                        ctx.pageTransform().createTransformedShape(area).getBounds2D();
                accumulate(ctx, onPage);
                navigate(navigate, name, onPage, ctx);
            }
        } finally {
            ops.Q();
        }
    }

    /** The part the element's document was read from. */
    private String owner(XpsElement element) {
        // Null for an element whose root was never registered this page.
        return owners.get(element.root());
    }

    /** The part relative references in an element resolve against. */
    private String base(XpsElement element, Ctx ctx) {
        // Falls back to the page part when the element's root has no owner.
        String part = owners.get(element.root());
        return part != null ? part : ctx.part;
    }

    /** A font URI resolved against a part, its fragment kept. */
    private String resolveFont(String base, String uri) {
        // Only the part before the '#' is resolved as a path.
        int hash = uri.indexOf('#');
        // For example, "../f.ttf#1" resolves the path part, and "#1" is added back below.
        String part = OfficeZip.resolve(base, hash < 0 ? uri : uri.substring(0, hash));
        if (part == null) return null;
        // The fragment is added back unchanged.
        return hash < 0 ? part : part + uri.substring(hash);
    }

    /** The bounds of a laid-out run, from the font's advances, ascent and descent. */
    private static Rectangle2D runBounds(
            XpsFonts.Font font, List<Placed> placed, double size, boolean sideways) {
        // The smallest box holding every glyph, from its origin, advance, ascent and descent.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Placed p : placed) {
            // The advance in em times the size gives units.
            double advance = font.advance(p.gid()) * size;
            // A sideways glyph takes up its ascent and descent across x and its advance along y.
            if (sideways) {
                minX = Math.min(minX, p.x() - font.ascent * size);
                maxX = Math.max(maxX, p.x() - font.descent * size);
                minY = Math.min(minY, p.y() - advance);
                maxY = Math.max(maxY, p.y());
            } else {
                // An upright glyph runs from its origin along x, with the ascent and descent
                // spanning y.
                minX = Math.min(minX, p.x());
                maxX = Math.max(maxX, p.x() + advance);
                minY = Math.min(minY, p.y() - font.ascent * size);
                maxY = Math.max(maxY, p.y() - font.descent * size);
            }
        }
        // The width and height are never negative.
        return new Rectangle2D.Double(
                minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
    }

    /**
     * Writes the glyphs: one TJ per baseline, with adjustments where the positions differ from
     * the font's widths; sideways glyphs one at a time.
     */
    private void text(
            XpsOps ops, XpsFonts.Font font, List<Placed> placed, double size, boolean italic, boolean sideways)
            throws IOException {
        // Simulated italic shears the text matrix.
        double slant = italic ? 0.364 : 0;
        // i moves on inside the loop, by one glyph or by one baseline's worth.
        for (int i = 0, n = placed.size(); i < n; ) {
            Placed start = placed.get(i);
            // A sideways glyph gets its own matrix, turned a quarter turn.
            if (sideways) {
                // The glyph turned a quarter turn.
                ops.num(0)
                        .num(-size)
                        .num(-size)
                        .num(-slant * size)
                        .num(start.x())
                        .num(start.y())
                        .op("Tm\n<");
                // The glyph's code, written as four hex digits.
                ops.hex4(font.code(start.gid()));
                ops.op("> Tj\n");
                i++;
                continue;
            }
            // The y scale is −size, because the stream's y grows downwards under the page
            // transform.
            ops.num(size).num(0).num(slant * size).num(-size).num(start.x()).num(start.y()).op("Tm\n[<");
            ops.hex4(font.code(start.gid()));
            // x tracks where PDF will put the next glyph, using the width the PDF font records.
            double x = start.x() + rounded(font, start.gid()) * size;
            int j = i + 1;
            // Glyphs on the same baseline, within 1e-6, share one TJ.
            while (j < n && Math.abs(placed.get(j).y() - start.y()) < 1e-6) {
                Placed p = placed.get(j);
                // Worked example: size 10, with the next glyph expected at 105 but placed at 106,
                // gives drift = (105 − 106)/10·1000 = −100. A negative TJ number moves the glyph
                // right.
                double drift = (x - p.x()) / size * 1000;
                // Only drifts larger than 0.05 thousandths of an em are written.
                if (Math.abs(drift) > 0.05) {
                    // Adjustments of 0.05 thousandths of an em or less are not written.
                    ops.op("> ").num(drift).op("<");
                    // After an adjustment, PDF's position matches the glyph's own.
                    x = p.x();
                }
                ops.hex4(font.code(p.gid()));
                x += rounded(font, p.gid()) * size;
                j++;
            }
            // A change of baseline ends the array. The next glyph starts a new Tm.
            ops.op(">] TJ\n");
            i = j;
        }
    }

    /** A glyph's width as the PDF font records it, in em. */
    private static double rounded(XpsFonts.Font font, int gid) {
        // The PDF width is given in thousandths of an em.
        return font.width(gid) / 1000.0;
    }

    /**
     * Lays out a Glyphs run from its UnicodeString and Indices: per entry a glyph index, an
     * advance and offsets, with cluster mappings "(n:m)" tying n UTF-16 units to m glyphs.
     * Entries without an index take the glyph of the next code point.
     */
    private List<Placed> layout(
            XpsFonts.Font font,
            String unicode,
            String indices,
            double size,
            double originX,
            double originY,
            boolean rtl,
            boolean sideways,
            boolean bold) {
        // The glyphs as they are placed.
        List<Placed> out = new ArrayList<>();
        // The code points, and the UTF-16 offset each one starts at.
        int[] codePoints = unicode.codePoints()
                .limit(MAX_GLYPHS_PER_RUN)
                .toArray();
        // starts[k] is the UTF-16 offset of code point k. For example, "aé" followed by one
        // surrogate pair gives 0, 1, 2, 4.
        int[] starts = new int[codePoints.length + 1];
        int offset = 0;
        // Each offset is the previous one plus the code point's UTF-16 length.
        for (int k = 0; k < codePoints.length; k++) {
            starts[k] = offset;
            offset += Character.charCount(codePoints[k]);
            starts[k + 1] = offset;
        }
        // The UTF-16 units covered by the code points kept. This is below the string's length when
        // the code-point limit cut it.
        int total = codePoints.length == 0 ? 0 : starts[codePoints.length];
        // The pen's x position.
        double pen = originX;
        double placedX;
        double placedY;
        // The UTF-16 offset reached in the string.
        int at = 0;
        // The Indices entries, split at semicolons.
        List<String> groups = new ArrayList<>();
        // No Indices means every glyph comes from the text.
        if (indices != null) {
            int start = 0;
            // Splitting stops after MAX_GLYPHS_PER_RUN + 1 groups.
            while (groups.size() <= MAX_GLYPHS_PER_RUN) {
                int end = indices.indexOf(';', start);
                groups.add(indices.substring(start, end < 0 ? indices.length() : end));
                if (end < 0) break;
                start = end + 1;
            }
        }
        // The index of the next Indices group.
        int group = 0;
        // Glyphs still to come of the current cluster.
        int left = 0;
        // Each pass places one glyph, up to MAX_GLYPHS_PER_RUN.
        while (out.size() < MAX_GLYPHS_PER_RUN) {
            String g = group < groups.size() ? groups.get(group).strip() : null;
            // The loop ends when no Indices group is left and all the text is used.
            if (g == null && at >= total) break;
            // By default, one UTF-16 unit and one glyph.
            int letters = 1;
            int repeats = 1;
            String spec = g == null ? "" : g;
            boolean driveless = false;
            // A cluster "(n:m)" ties n UTF-16 units to m glyphs. For example, "(1:3)" gives
            // letters 1 and repeats 3.
            if (spec.startsWith("(")) {
                int close = spec.indexOf(')');
                if (close > 0) {
                    String drive = spec.substring(1, close);
                    int colon = drive.indexOf(':');
                    // A missing ":m" means one glyph.
                    int n = (int) XpsXml.number(colon < 0 ? drive : drive.substring(0, colon), 1);
                    int m = colon < 0 ? 1 : (int) XpsXml.number(drive.substring(colon + 1), 1);
                    // n is clamped to [0, 1000] and m to [1, 1000].
                    letters = Math.max(0, Math.min(n, 1000));
                    repeats = Math.max(1, Math.min(m, 1000));
                    driveless = true;
                    spec = spec.substring(close + 1);
                }
            }
            // A glyph with no text carries an empty string.
            String text = "";
            int value = -1;
            // The later glyphs of a cluster take no text and no code point.
            if (left > 0) {
                left--; // Further glyphs of a cluster take no text.
            } else {
                int begin = at;
                // Outside a cluster, a glyph takes one code point.
                if (!driveless && at < total) {
                    // A code point outside a cluster covers one or two units, two for a surrogate
                    // pair.
                    int index = indexOfUnit(starts, codePoints.length, at);
                    // When the offset falls inside a pair, one unit is taken.
                    letters = index >= 0 ? Character.charCount(codePoints[index]) : 1;
                }
                // The end is clamped, so a cluster that runs past the text takes only what is
                // left.
                int end = Math.min(total, begin + letters);
                text = begin < end ? unicode.substring(begin, end) : "";
                // The first code point, used when the glyph has to be looked up.
                if (!text.isEmpty()) value = text.codePointAt(0);
                at = end;
                // A cluster of m glyphs leaves m − 1 still to come.
                if (driveless) left = repeats - 1;
            }
            // The fields are index, advance, offset x and offset y. The −1 limit keeps empty
            // trailing fields.
            String[] fields = spec.split(",", -1);
            int gid = -1;
            // An empty or missing index field leaves −1, which takes the code point's glyph.
            if (fields.length > 0 && !fields[0].isBlank()) gid = (int) XpsXml.number(fields[0], -1);
            // A missing or invalid index, or a substitute font, takes the code point's glyph.
            if (gid < 0 || gid >= font.glyphs || font.substitute) gid = value >= 0 ? font.glyph(value) : 0;
            // Simulated bold widens the default advance by 0.01 em.
            double advance = (sideways ? font.verticalAdvance(gid) : font.advance(gid))
                    + (bold ? 0.01 : 0);
            // Advances are given in hundredths of an em. For example, "50" at size 12 moves the
            // pen 6 units.
            double next = fields.length > 1 && !fields[1].isBlank()
                    ? XpsXml.number(fields[1], advance * 100) / 100
                    : advance;
            // The x offset is given in hundredths of an em.
            double dx = fields.length > 2 && !fields[2].isBlank()
                    ? XpsXml.number(fields[2], 0) / 100
                    : 0;
            double dy = fields.length > 3 && !fields[3].isBlank()
                    ? XpsXml.number(fields[3], 0) / 100
                    : 0;
            // A sideways glyph's x is its pen position plus the ascent, with the offset sign
            // flipped for right to left.
            if (sideways) {
                // Sideways glyphs are centred across the baseline.
                placedX = (rtl ? pen - next * size : pen) + (rtl ? -dx : dx) * size + font.ascent * size;
                // A sideways glyph is centred across the baseline, by half its horizontal advance.
                placedY = originY - dy * size + font.advance(gid) * size / 2;
            } else if (rtl) {
                // Right-to-left moves the pen back before the glyph is placed, so the glyph ends
                // where the pen was.
                pen -= next * size;
                placedX = pen - dx * size;
                placedY = originY - dy * size;
            } else {
                // Left-to-right places the glyph at the pen plus its offset.
                placedX = pen + dx * size;
                placedY = originY - dy * size;
            }
            // The pen moves on after the glyph. The right-to-left case moved it already.
            if (sideways) pen += rtl ? -next * size : next * size;
            else if (!rtl) pen += next * size;
            // The advance is stored in units.
            out.add(new Placed(gid, placedX, placedY, next * size, text));
            group++;
            // The loop also stops once the Indices groups and the text are both used up, with no
            // cluster glyphs pending.
            if (g == null && at >= total
                    || group >= groups.size() && at >= total && left == 0) break;
        }
        return out;
    }

    /** The index of the code point starting at a UTF-16 offset, or -1. */
    private static int indexOfUnit(int[] starts, int units, int offset) {
        // A binary search over the ascending start offsets.
        int lo = 0;
        int hi = units - 1;
        // The range narrows until the offset is found or the range is empty.
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // An exact match means a code point starts at this offset.
            if (starts[mid] == offset) return mid;
            if (starts[mid] < offset) lo = mid + 1;
            else hi = mid - 1;
        }
        return -1;
    }

    /**
     * Finishes the fonts, and adds warnings about fonts and pictures that could not be used.
     * Called once all pages are drawn.
     */
    void finish() throws IOException {
        // The fonts are finished first, so the list of failed fonts is complete.
        fonts.finish();
        // Also triggered by runs that fell back without any failed font, for example one whose
        // FontUri could not be resolved.
        if (missingGlyphRuns > 0 || !fonts.failed().isEmpty()) {
            // Counts at least one font, even when only missing runs were seen.
            int missing = Math.max(1, fonts.failed().size());
            XpsFonts.Font replacement = fonts.fallback();
            // Names the fallback by its part name without its first character.
            warnings.add(missing + (missing == 1 ? " font" : " fonts")
                    + " of the XPS document could not be read; "
                    + (missing == 1 ? "its" : "their") + " text "
                    + (replacement == null ? "is missing from the PDF" : "uses "
                            + replacement.part.substring(1) + " instead"));
        }
        // The pictures counted by the images helper, each class reported once.
        if (images.hdPhotos() > 0) {
            warnings.add(images.hdPhotos() + " HD Photo (JPEG XR) picture"
                    + (images.hdPhotos() == 1 ? " was" : "s were")
                    + " left out: that format is not supported");
        }
        // Pictures drawn without their colour profile are reported in the same way.
        if (images.unprofiled() > 0) {
            warnings.add(images.unprofiled() + " picture"
                    + (images.unprofiled() == 1 ? " was" : "s were")
                    + " drawn without " + (images.unprofiled() == 1 ? "its" : "their")
                    + " colour profile: the document's profiled pictures are larger than 128 MB");
        }
        // Pictures that could not be read are reported last.
        if (images.unreadable() > 0) {
            warnings.add(images.unreadable() + " picture"
                    + (images.unreadable() == 1 ? "" : "s")
                    + " of the XPS document could not be read and "
                    + (images.unreadable() == 1 ? "was" : "were")
                    + " left out");
        }
    }
}
