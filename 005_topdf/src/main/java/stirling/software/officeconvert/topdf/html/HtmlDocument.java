/*
 * Turns an HTML file into a laid-out document written through a DocSink, which the OutputStream
 * overloads wrap in a DocxWriter. Every public write and lay overload ends in the private lay.
 * That method installs font predicates drawn from a FontLibrary into the static state of Look and
 * Glyphs, runs convert, and clears that state again in a finally block. convert parses the HTML
 * with Jsoup and reads the page rules into a Section, scaling large pages down and folding root
 * and body side spacing into the page margins. It then loads web fonts, builds headers and footers
 * from margin boxes plus a repeating background and fixed-box layer, and flows the body into the
 * sink. The returned Laid reports the fit a repeat pass should use when the content was wider than
 * the column.
 */
package stirling.software.officeconvert.topdf.html;

import static java.util.Locale.ROOT;
import static java.util.Map.entry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.docx.DocxWriter;
import stirling.software.officeconvert.json.JsonModel;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.topdf.HtmlAssets;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.text.Converted;

/** Lays an HTML file out through a document sink. */
public final class HtmlDocument {

    public static final String FIXED_LAYER_LIMIT_WARNING =
            "Only the first boxes fixed to the page are repeated on every page; the rest are"
                    + " drawn once, where they stand";

    /**
     * Upper bound, in points, for a page dimension given as a length in a size rule; size() drops
     * a length above it or below 72.
     */
    static final float MAX_PAPER = 14_400f;
    static final float MAX_ZOOMED_MARGIN = 0.25f; // zoomed margins are capped at this share of the page
    /**
     * Lower clamp for the fit passed to the private lay and for the fit computed for a repeat
     * pass.
     */
    static final float LEAST_FIT = 2f / 3f;
    /**
     * Default margin on every side of a page that has no book mark.
     */
    static final float PAGE_MARGIN = 27.75f;
    /**
     * Margin used by a book page that has an explicit size, and the default margin for the cover
     * page built in convert.
     */
    static final float COVER_MARGIN = 56.25f;
    // The page rule property that marks a book page.
    public static final String BOOK_PAGE = "-office-convert-book";
    public static final String BOOK_COVER = "office-convert-cover";
    // Book page margins: a margin below the least one is replaced by the book margin.
    static final float BOOK_LEAST_MARGIN = 36f;
    /**
     * Default margin of a book page without a size, and the width a too-narrow book margin is
     * widened to (within the ceiling).
     */
    static final float BOOK_MARGIN = 72f;
    /**
     * bookMargin's tail margin: the bottom margin minus this value, clamped to 0..48, gives how
     * far text may stretch down.
     */
    static final float BOOK_TAIL_MARGIN = 24f;
    /**
     * Used by inset() as the body's side margin when the body's styles set none.
     */
    static final float BODY_MARGIN = 6f; // the user agent's 8px body margin, in points

    /**
     * Static members only; no instances.
     */
    private HtmlDocument() {}

    // Memory estimate for an input of the given size: a fixed base plus 20 bytes per input byte,
    // saturating on overflow.
    public static long estimate(long size) {
        // 6 MiB base; for a 1000-byte input the result is 6291456 + 20000 = 6311456.
        long heap = 6L << 20;
        long object = 20L * Math.max(0, size);
        // A negative sum is taken as overflow and saturates to Long.MAX_VALUE.
        return heap + object < 0 ? Long.MAX_VALUE : heap + object;
    }

    /**
     * The laid-out result: the conversion, the fit a repeat pass should use, the loaded web fonts,
     * the link targets and the running strings.
     */
    public record Laid(
            Converted converted,
            float fit,
            List<byte[]> fonts,
            Map<String, String> targets,
            Map<String, String[]> runningStrings,
            // The factor the page was scaled down by; 1 when it was laid at its own size.
            float scale) {
        /**
         * Defaults scale to 1, for a page laid at its own size.
         */
        public Laid(
                Converted converted,
                float fit,
                List<byte[]> fonts,
                Map<String, String> targets,
                Map<String, String[]> runningStrings) {
            this(converted, fit, fonts, targets, runningStrings, 1f);
        }
    }

    public static Converted write(Path html, OutputStream docx) throws IOException {
        return write(html, docx, null);
    }

    /**
     * The writer is closed by try-with-resources once lay returns or throws.
     */
    public static Converted write(Path html, OutputStream docx, FontLibrary library)
            throws IOException {
        try (var sink = new DocxWriter(docx)) {
            // Runs at fit 1 and minimum 1, with no assets and no page numbers, and keeps only the
            // conversion result.
            return lay(html, sink, library, 1f, 1f, HtmlAssets.NONE, Map.of()).converted();
        }
    }

    public static Laid lay(Path html, OutputStream docx, FontLibrary library, float fit)
            throws IOException {
        return lay(html, docx, library, fit, HtmlAssets.NONE);
    }

    /** Wraps the assets so that each one is read only once. */
    public static HtmlAssets readOnce(HtmlAssets assets) {
        // The private lay casts the result to Linked, so this must always return a Linked; an
        // input that already is one is returned as is rather than wrapped twice.
        return assets instanceof Linked ? assets : new Linked(assets);
    }

    /** Lays the page at the given {@code fit}. */
    public static Laid lay(Path html, OutputStream docx, FontLibrary library, float fit,
            HtmlAssets assets) throws IOException {
        return lay(html, docx, library, fit, assets, Map.of());
    }

    /** Lays the page with the fitting and numbering inputs. */
    public static Laid lay(Path html, OutputStream docx, FontLibrary library, float fit,
            HtmlAssets assets, Map<String, Integer> pages) throws IOException {
        return lay(html, docx, library, fit, 1f, assets, pages);
    }

    /** {@code minimum} is the least factor the page is scaled down by. */
    public static Laid lay(Path html, OutputStream docx, FontLibrary library, float fit,
            float minimum, HtmlAssets assets, Map<String, Integer> pages) throws IOException {
        // Unlike the write overloads, this path turns on exactSizes() on the writer before laying
        // out.
        try (var sink = new DocxWriter(docx).exactSizes()) {
            return lay(html, sink, library, fit, minimum, assets, pages);
        }
    }

    /**
     * The DocSink overloads do not close the sink; the caller owns it.
     */
    public static Converted write(Path html, DocSink docx) throws IOException {
        return write(html, docx, null);
    }

    public static Converted write(Path html, DocSink docx, FontLibrary library) throws IOException {
        return lay(html, docx, library, 1f, 1f, HtmlAssets.NONE, Map.of()).converted();
    }

    public static Converted write(
            Path html, DocSink docx, FontLibrary library, HtmlAssets assets) throws IOException {
        return lay(html, docx, library, 1f, 1f, assets, Map.of()).converted();
    }

    private static Laid lay(
            Path html,
            DocSink sink,
            FontLibrary library,
            float fit,
            float minimum,
            HtmlAssets assets,
            Map<String, Integer> pages)
            throws IOException {
        // The finally block clears the static root size, drawable predicate, generics and glyph
        // fonts whether conversion succeeds or throws.
        try {
            if (library != null) {
                var drawable = new HashMap<String, Boolean>();
                // Each face name is checked against the library once per call; computeIfAbsent
                // memoizes the answer in a map that lives only for this call.
                Look.drawable(name -> drawable.computeIfAbsent(name, face -> installed(library, face)));
                var ownFace = new HashMap<String, Boolean>();
                Look.ownFace(name -> ownFace.computeIfAbsent(name, face -> ownFace(library, face)));
                Look.generics(generics(library));
                Glyphs.fonts(library);
            }
            // The fit is clamped to LEAST_FIT..1, so 0.5 becomes 0.667 and 1.2 becomes 1.
            return convert(
                    html, sink, Math.max(LEAST_FIT, Math.min(1f, fit)), minimum,
                    (Linked) readOnce(assets), pages);
        } finally {
            Css.clearRootSize();
            Look.clearDrawable();
            Look.clearGenerics();
            Glyphs.clearFonts();
        }
    }

    // Per library, each generic family mapped to the first FONTCONFIG_ORDER face it holds.
    // Weak-keyed, so a library's entry goes with the library.
    private static final Map<FontLibrary, Map<String, String>> GENERIC_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static Map<String, String> generics(FontLibrary library) {
        // Computed once per library. For each generic family, the faces are tried in
        // FONTCONFIG_ORDER and the first the library holds exactly wins; a generic with no such
        // face is left out. The result is immutable.
        return GENERIC_CACHE.computeIfAbsent(
                library,
                loaded -> {
                    var map = new HashMap<String, String>();
                    Look.FONTCONFIG_ORDER.forEach(
                            (generic, faces) -> {
                                for (String face : faces)
                                    if (loaded.exact(face, false, false) != null) {
                                        map.put(generic, face);
                                        // Returning from the lambda ends the search for this
                                        // generic only; forEach moves on to the next one.
                                        return;
                                    }
                            });
                    return Map.copyOf(map);
                });
    }

    // Metric-compatible stand-ins for common faces.
    private static final Map<String, List<String>> METRIC_TWINS = Map.ofEntries(
            entry("arial", List.of("Liberation Sans", "Arimo")),
            entry("helvetica", List.of("Liberation Sans", "Arimo", "Nimbus Sans", "TeX Gyre Heros")),
            entry("times new roman", List.of("Liberation Serif", "Tinos")),
            entry("times", List.of("Liberation Serif", "Tinos", "Nimbus Roman", "TeX Gyre Termes")),
            entry("courier new", List.of("Liberation Mono", "Cousine")),
            entry("courier", List.of("Liberation Mono", "Cousine", "Nimbus Mono PS", "TeX Gyre Cursor")),
            entry("arial narrow", List.of("Liberation Sans Narrow")),
            entry("calibri", List.of("Carlito")),
            entry("cambria", List.of("Caladea")),
            entry("georgia", List.of("Gelasio")));

    /**
     * A face counts as the document's own when the library holds it, holds the library's
     * substitute for it, or holds one of its metric twins. Twins are keyed by the stripped,
     * lower-cased name, so " Arial " finds Liberation Sans and Arimo.
     */
    private static boolean ownFace(FontLibrary library, String face) {
        if (library.exact(face, false, false) != null) return true;
        // The library's own substitute for the face.
        String substitute = library.substitute(face);
        if (substitute != null && library.exact(substitute, false, false) != null) return true;
        for (String twin : METRIC_TWINS.getOrDefault(face.strip().toLowerCase(ROOT), List.of()))
            if (library.exact(twin, false, false) != null) return true;
        return false;
    }

    /**
     * Wider than ownFace: FontLibrary's look-alikes also count, so a face can be drawable without
     * counting as the document's own face.
     */
    private static boolean installed(FontLibrary library, String face) {
        if (ownFace(library, face)) return true;
        for (String alias : FontLibrary.lookAlikes(face))
            if (library.exact(alias, false, false) != null) return true;
        return false;
    }

    /** The content width in px: the viewport units' base. */
    private static float viewportPx(Section page) {
        // Points to CSS px at 0.75pt per px. A 595.3pt page with 27.75pt margins gives (595.3 -
        // 55.5) / 0.75 = 719.7px.
        return (page.pageWidth - page.marginLeft - page.marginRight) / 0.75f;
    }

    private static Laid convert(
            Path html,
            DocSink sink,
            float fit,
            float minimum,
            Linked linked,
            Map<String, Integer> pages)
            throws IOException {
        // A null charset lets Jsoup detect the encoding from a byte-order mark or meta tag; the
        // empty base URI leaves link resolution to linked.rebase.
        byte[] source = Files.readAllBytes(html);
        Document dom = Jsoup.parse(new ByteArrayInputStream(source), null, "");
        // Image inputs are laid out as images, marked as such.
        for (Element input : dom.select("input[type=image]")) {
            // Retagged so layout treats the input as an image; the user-data flag keeps its origin
            // for later readers.
            input.tagName("img");
            input.attributes().userData("officeconvert.imageInput", Boolean.TRUE);
        }
        // Links resolve against the document's base, if it has one.
        Element baseElement = dom.selectFirst("base[href]");
        // Only the first base element with an href counts; null clears any base.
        linked.rebase(baseElement == null ? null : baseElement.attr("href"));

        // The page rules (size, margins) before anything is read against them.
        Section book = null;
        float[] calipers = null; // how far the cover page's margins differ from the book page's
        // This first cascade uses the default page's width only to read the page rules. The
        // cascade used for layout is built again once the real page width, and so the vw base, is
        // known.
        Map<String, String> pagePairs =
                new Cascade(dom, viewportPx(JsonModel.defaultPage()), linked).page();
        Section section = page(pagePairs);
        // When the book mark is set, `book` holds the cover page, built from the same pairs
        // without the mark and with COVER_MARGIN as its default. For a book with no size, the book
        // margins default to 72 and the cover's to 56.25, so each caliper is 15.75.
        if (pagePairs.containsKey(BOOK_PAGE)) {
            // The cover page is the book page without the book mark.
            var coverPairs = new HashMap<>(pagePairs);
            coverPairs.remove(BOOK_PAGE);
            book = page(coverPairs, COVER_MARGIN);
            calipers =
                    new float[] {
                        section.marginTop - book.marginTop,
                        section.marginBottom - book.marginBottom,
                        section.marginLeft - book.marginLeft,
                        section.marginRight - book.marginRight
                    };
        }
        // A large page is laid out scaled down, by at least the minimum factor.
        float enlargement =
                Math.max(minimum, Math.max(section.pageWidth, section.pageHeight) / 9600f);
        if (enlargement != 1f) {
            // Shrinks the page and its margins. The calipers are divided by the same factor so the
            // cover margins stay in step with the shrunken page.
            enlarge(section, enlargement);
            if (calipers != null)
                for (int i = 0; i < calipers.length; i++) calipers[i] /= enlargement;
        }
        // Rebuilt against the final content width, after any scaling.
        var root = new Cascade(dom, viewportPx(section), linked);
        // A scaled page with margin boxes keeps its margins at their zoomed size.
        if (enlargement > 1 && hasMarginBoxes(root)) zoomMargins(section, enlargement);
        Generated.Result generated = Generated.apply(dom, root, pages);
        // The root's and <body>'s inline margins and padding narrow the content box.
        float[] inset = inset(section, root, dom);
        List<String> warnings = new ArrayList<>();
        if (generated.droppedStrings())
            warnings.add("Only the first 64 running string names were kept: the document sets more");

        // @font-face files load here, before any glyph is measured.
        WebFonts.Loaded loaded = WebFonts.load(root.faces(), linked, warnings);
        // The current predicates are captured and wrapped, so a loaded family passes in addition
        // to whatever passed before. The comparison is case-insensitive, so a loaded "Roboto"
        // matches "roboto".
        if (!loaded.families().isEmpty()) {
            // A loaded family counts as drawable and as the document's own face.
            Predicate<String> drawable = Look.drawable();
            var fetched = new HashSet<String>();
            loaded.families().forEach(family -> fetched.add(family.toLowerCase(ROOT)));
            Look.drawable(name -> fetched.contains(name.toLowerCase(ROOT)) || drawable.test(name));
            Predicate<String> badged = Look.ownFace();
            Look.ownFace(name -> fetched.contains(name.toLowerCase(ROOT)) || badged.test(name));
        }

        // A document with its own page rules is not fitted.
        boolean paged = root.declaresPages();
        // Captured before the fit divides the page, so the repeat-pass check at the end compares
        // the wanted width against the unfitted column.
        float widthBefore = section.pageWidth - section.marginLeft - section.marginRight;
        // layoutFit stays 1 unless the page is really fitted; the cover offsets are divided by it
        // later.
        float layoutFit = fit < 1f && !paged ? fit : 1f;
        if (fit < 1f && !paged) {
            // Dividing by a fit below 1 enlarges the page: at 0.8 a 595.3pt width becomes 744.1.
            // The insets already sit inside the margins, so they are divided too to stay in step.
            enlarge(section, fit);
            inset[0] /= fit;
            inset[1] /= fit;
        }
        Element rootElement = dom.selectFirst("html");
        Element body = dom.body();
        Look base = new Look();
        // Measured after the fit and the insets, so it is the column the body is laid into.
        float contentWidth = section.pageWidth - section.marginLeft - section.marginRight;
        Map<String, String> rootPaint = rootElement == null
                ? Map.of() : resolved(root, rootElement, base);
        // The body's styles resolve against a look that inherits from the root element's, when
        // there is one.
        if (rootElement != null) base = base.child(rootPaint, contentWidth, false);
        Css.rootSize(base.size); // the root font size that rem units resolve against
        Map<String, String> resolved = resolved(root, body, base);
        var look = base.child(resolved, contentWidth, false);
        var style = new StyleSheet(look.run());
        style.hyphenation = root.hyphenates();
        style.widowControl = true;
        style.autoSpace = false;
        style.kerning = true;
        DocSink.HeaderFooterSet margins =
                new DocSink.HeaderFooterSet(List.of(), List.of(), List.of(), List.of(), false);
        // Left and right page bands are built only when some page rule styles left or right pages;
        // first-page bands likewise need first-page rules.
        boolean leftPages = root.styledPages("left") || root.styledPages("right");
        boolean firstPage = root.styledPages("first");
        var rightPage = root.margins("right");
        var leftPage = root.margins("left");
        // The first page's boxes are read as a right page with the first selector.
        var firstPageBoxes = root.margins("right", "first");
        if (MarginBoxes.any(rightPage)
                || leftPages && MarginBoxes.any(leftPage)
                || firstPage && MarginBoxes.any(firstPageBoxes)) {
            // Margin boxes become headers and footers: right pages, left pages and the first page.
            DocSink.HeaderFooterSet right = MarginBoxes.running(rightPage, base, contentWidth);
            DocSink.HeaderFooterSet left =
                    leftPages ? MarginBoxes.running(leftPage, base, contentWidth) : null;
            DocSink.HeaderFooterSet first =
                    firstPage ? MarginBoxes.running(firstPageBoxes, base, contentWidth) : null;
            // The left-page bands go in the even header and footer slots. orBlank always runs with
            // leftPages true here, so an empty left band becomes one blank paragraph.
            margins =
                    new DocSink.HeaderFooterSet(
                            right.header(),
                            right.footer(),
                            left == null ? List.of() : orBlank(left.header(), leftPages),
                            left == null ? List.of() : orBlank(left.footer(), leftPages),
                            firstPage,
                            first == null ? List.of() : first.header(),
                            first == null ? List.of() : first.footer());
            section.titlePage = firstPage;
            // Half the margin less 6, at least 6: a 72pt top margin gives 30, and a 20pt one gives
            // 6.
            section.headerDistance = Math.max(6f, section.marginTop / 2 - 6f);
            section.footerDistance = Math.max(6f, section.marginBottom / 2 - 6f);
        }
        var context = new HtmlContext(root, style, sink, warnings, section, linked);
        // A cover page with its own margins gets its own section.
        if (calipers != null && (calipers[0] != 0 || calipers[1] != 0 || calipers[2] != 0 || calipers[3] != 0)) {
            var cover = section.copy();
            // The calipers were not divided by the fit, while the section was, so they are divided
            // here. At fit 0.8 a 15.75 caliper becomes 19.69; at fit 1, 72 less 15.75 gives the
            // cover's 56.25.
            cover.marginTop -= calipers[0] / layoutFit;
            cover.marginBottom -= calipers[1] / layoutFit;
            cover.marginLeft -= calipers[2] / layoutFit;
            cover.marginRight -= calipers[3] / layoutFit;
            cover.tailStretch = 0;
            context.cover(cover);
        }
        context.inset(inset[0], inset[1]);
        context.generated(generated);
        // The page background: the root's background image if it has one, else the body's.
        List<Inline> layer = new ArrayList<>(Backgrounds.paint(
                Backgrounds.url(rootPaint) != null ? rootPaint : resolved,
                look, context.images(), 0, 0,
                section.pageWidth, section.pageHeight, false));
        // -1 means no canvas colour.
        int paper = canvasColor(rootPaint, resolved);
        // A body with its own colour over a coloured root is drawn as a box of its own.
        int box = bodyBoxColor(rootPaint, resolved, paper);
        // A body that spans the whole width colours the canvas instead.
        if (box >= 0 && fullWidth(resolved)) {
            // When the body spans the whole width and has a box colour, that colour becomes the
            // canvas and no separate box is drawn; white becomes no canvas at all.
            paper = box == 0xFFFFFF ? -1 : box;
            box = -1;
        }
        context.canvas(paper);
        // Added first so it lies under the background images. It spans the content area widened by
        // both insets, the area inside the page margins before the insets were folded in.
        if (paper >= 0)
            layer.addFirst(new Inline.Shape(
                    section.marginLeft - inset[0],
                    section.marginTop,
                    section.pageWidth - section.marginLeft - section.marginRight + inset[0] + inset[1],
                    section.pageHeight - section.marginTop - section.marginBottom,
                    paper));
        // The fixed-position boxes are laid only when the context reports positions.
        if (context.positions()) layer.addAll(Flow.fixedLayer(context, body, look, section));
        if (!layer.isEmpty()) {
            // The background and fixed boxes ride in the header, so they repeat on every page.
            margins = withFixed(margins, layer, look);
            // The header distance is kept at least 1.5pt inside the top margin, and never below 0.
            section.headerDistance =
                    Math.min(section.headerDistance, Math.max(0, section.marginTop - 1.5f));
        }
        // The sink must begin before any block is written; blocks then arrive through sink::block
        // as Flow produces them.
        sink.begin(style, margins);
        // Records absolute min-width and width from the root and then the body as widths the
        // content asks for.
        least(context, rootPaint, base);
        least(context, resolved, look);
        if (fixed(rootPaint) || fixed(resolved)) context.scrolling(1);
        new Flow(context, sink::block, false)
                .root(body, look, new Flow.Frame(0, 0, contentWidth, box));
        String author = null;
        Element metaAuthor = dom.selectFirst("meta[name=author]");
        if (metaAuthor != null) author = metaAuthor.attr("content");
        // The author comes from the content attribute of the first meta element named author, and
        // stays null without one.
        sink.finish(context.lastSection(), null, context.numbering(), style, dom.title(), author);
        if (root.leftOutRules()) context.warn(
                "Some style rules were left out: the style sheets hold more than 200000 rules"
                        + " or 8 MB, or need too much matching");
        // Content wider than the column by more than 2% asks for a smaller fit on a repeat pass.
        float laidFit = 1f;
        // Content wider than 102% of the column asks for a smaller fit. With a 540pt column and
        // 600pt wanted: min(618, 810) = 618, and 540 / 618 gives 0.874. Wanting 1000pt hits the
        // 810 cap and gives 0.667.
        if (!paged && context.wanted() > widthBefore * 1.02f)
            laidFit = Math.max(
                    LEAST_FIT, widthBefore / Math.min(context.wanted() * 1.03f, widthBefore / LEAST_FIT));
        return new Laid(
                new Converted(warnings, context.truncated()),
                fit < 1f ? (paged ? 1f : fit) : laidFit,
                loaded.fonts(),
                context.targetBookmarks(),
                context.runningStrings(),
                enlargement);
    }

    // The canvas colour: the root's background colour, else the body's; white counts as none.
    private static int canvasColor(Map<String, String> rootPaint, Map<String, String> resolved) {
        // Negative colour values are treated as no colour, the same as a missing one.
        Integer color = Css.color(rootPaint.get("background-color"));
        if (color == null || color < 0) color = Css.color(resolved.get("background-color"));
        return color != null && color >= 0 && color != 0xFFFFFF ? color : -1;
    }

    // Whether the body has no side margins and no width narrower than the page.
    private static boolean fullWidth(Map<String, String> resolved) {
        for (String side : new String[] {"margin-left", "margin-right"}) {
            // A missing side margin defaults to "8px", the user agent's body margin, so a body
            // without a zero margin rule is never full width. An unparseable value also fails.
            Float size = Css.length(resolved.getOrDefault(side, "8px").strip(), 12f, 0);
            if (size == null || size != 0) return false;
        }
        for (String axis : new String[] {"width", "max-width"}) {
            String value = resolved.getOrDefault(axis, "").strip().toLowerCase(ROOT);
            // Only empty, auto, none and 100% leave the width unrestricted; any other value, such
            // as 80%, fails.
            if (!value.isEmpty() && !value.equals("auto") && !value.equals("none")
                    && !value.equals("100%"))
                return false;
        }
        return true;
    }

    /**
     * Returns the body's colour only when the root and the body both have a colour and the body's
     * differs from the canvas. With a #EEEEEE root and a white body, the result is 0xFFFFFF.
     */
    private static int bodyBoxColor(Map<String, String> root, Map<String, String> resolved, int canvas) {
        Integer rootColor = Css.color(root.get("background-color"));
        Integer bodyColor = Css.color(resolved.get("background-color"));
        if (rootColor != null && rootColor >= 0 && bodyColor != null && bodyColor >= 0 && bodyColor != canvas)
            return bodyColor;
        return -1;
    }

    private static DocSink.HeaderFooterSet withFixed(
            DocSink.HeaderFooterSet margins, List<Inline> layer, Look base) {
        var header = new ArrayList<>(margins.header());
        // The copied list shares its paragraphs, so the layer goes in front of the first existing
        // header paragraph's inlines. When there is no header, an anchor paragraph holding the
        // layer is made instead.
        if (header.isEmpty()) header.add(Flow.anchorParagraph(layer, 0, base.run()));
        else header.getFirst().inlines.addAll(0, layer);
        // Every other band and the title-page flag are carried over unchanged.
        return new DocSink.HeaderFooterSet(
                header, margins.footer(), margins.evenHeader(), margins.evenFooter(),
                margins.titlePage(), margins.firstHeader(), margins.firstFooter());
    }

    // An empty band on styled left/right pages still gets one blank paragraph.
    private static List<Paragraph> orBlank(List<Paragraph> bands, boolean boxes) {
        return bands.isEmpty() && boxes ? List.of(new Paragraph()) : bands;
    }

    // Records absolute min-width and width values as the width the content asks for.
    private static void least(HtmlContext context, Map<String, String> resolved, Look look) {
        for (String rule : new String[] {"min-width", "width"}) {
            String value = resolved.get(rule);
            // Percentages and vw values are skipped because they do not give an absolute width;
            // lengths resolve against the look's font size.
            Float size = value == null || value.contains("%") || value.contains("vw")
                    ? null : Css.length(value, look.size, 0);
            if (size != null) context.wants(size);
        }
    }

    private static boolean fixed(Map<String, String> resolved) {
        // Compared case-insensitively after stripping; a missing position is not fixed.
        return "fixed".equalsIgnoreCase(resolved.getOrDefault("position", "").strip());
    }

    // Folds the root's and body's left and right margins and padding into the page margins,
    // capped at a third of the content width each, and returns the two shifts.
    private static float[] inset(Section section, Cascade root, Document dom) {
        Element rootElement = dom.selectFirst("html");
        var base = new Look();
        Map<String, String> rootPaint = rootElement == null
                ? Map.of() : resolved(root, rootElement, base);
        // The root look here inherits from the full page width, not the content width used in
        // convert.
        Look baseLook = rootElement == null
                ? base : base.child(rootPaint, section.pageWidth, false);
        Map<String, String> bodyStyle = resolved(root, dom.body(), baseLook);
        float frame = section.pageWidth - section.marginLeft - section.marginRight;
        float[] shift = new float[2];
        for (String side : new String[] {"left", "right"}) {
            // The root's margin and padding plus the body's margin and padding, with the body
            // margin defaulting to 6pt. A plain body with a 540pt column gives 6pt a side.
            float inset = side(rootPaint, "margin-" + side, 0, frame)
                    + side(rootPaint, "padding-" + side, 0, frame)
                    + side(bodyStyle, "margin-" + side, BODY_MARGIN, frame)
                    + side(bodyStyle, "padding-" + side, 0, frame);
            // Each side is clamped to 0 at least and to a third of the column at most: 180pt for a
            // 540pt column.
            inset = Math.max(0, Math.min(inset, frame / 3));
            if (side.equals("left")) {
                section.marginLeft += inset;
                shift[0] = inset;
            } else {
                section.marginRight += inset;
                shift[1] = inset;
            }
        }
        return shift;
    }

    private static float side(
            Map<String, String> style, String key, float fallback, float frame) {
        String value = style.get(key);
        if (value == null) return fallback;
        Float size = Css.length(value, 12f, frame);
        // A missing key gives the fallback, an unparseable value gives 0, and a negative length is
        // raised to 0.
        return size == null ? 0 : Math.max(0, size);
    }

    /** Whether the page rules set any margin boxes. */
    private static boolean hasMarginBoxes(Cascade root) {
        // The same three page kinds that convert turns into header and footer bands.
        return MarginBoxes.any(root.margins("right"))
                || MarginBoxes.any(root.margins("left"))
                || MarginBoxes.any(root.margins("right", "first"));
    }

    /** Scales the margins up by the enlargement, each capped at a quarter of the page. */
    private static void zoomMargins(Section section, float enlargement) {
        // The caps apply to the already shrunken page.
        float widthCap = section.pageWidth * MAX_ZOOMED_MARGIN;
        float heightCap = section.pageHeight * MAX_ZOOMED_MARGIN;
        section.marginLeft = Math.min(section.marginLeft * enlargement, widthCap);
        section.marginRight = Math.min(section.marginRight * enlargement, widthCap);
        section.marginTop = Math.min(section.marginTop * enlargement, heightCap);
        section.marginBottom = Math.min(section.marginBottom * enlargement, heightCap);
    }

    private static void enlarge(Section section, float enlargement) {
        section.pageWidth /= enlargement;
        section.pageHeight /= enlargement;
        section.marginLeft /= enlargement;
        section.marginRight /= enlargement;
        section.marginTop /= enlargement;
        section.marginBottom /= enlargement;
        // tailStretch is scaled with the margins, so the bottom stretch stays the same share of
        // the page.
        section.tailStretch /= enlargement;
    }

    private static Map<String, String> resolved(Cascade root, Element element, Look inherit) {
        Map<String, String> declared = root.declared(element);
        // Custom properties resolve in a scope built from the inherited look's variables and the
        // element's own declarations, before shorthands are expanded. The declared map is changed
        // in place and returned.
        Vars.resolve(declared, Vars.scope(inherit.vars, declared));
        Css.expandShorthands(declared);
        return declared;
    }

    static Section page(Map<String, String> style) {
        return page(style, PAGE_MARGIN);
    }

    private static Section page(Map<String, String> style, float margin) {
        Section section = JsonModel.defaultPage();
        String size = style.get("size");
        // Without the book mark the given margin is used; a book page with no size gets
        // BOOK_MARGIN, and a book page with a size gets COVER_MARGIN.
        float indent =
                !style.containsKey(BOOK_PAGE) ? margin : size == null ? BOOK_MARGIN : COVER_MARGIN;
        section.marginTop = indent;
        section.marginBottom = indent;
        section.marginLeft = indent;
        section.marginRight = indent;
        if (size != null) {
            size(section, size.toLowerCase(ROOT));
        }
        // Margins leave at least 36pt on each side of the page's middle.
        float ceiling = Math.min(section.pageWidth, section.pageHeight) / 2 - 36;
        section.marginTop = margin(style.get("margin-top"), section.marginTop, ceiling);
        section.marginBottom = margin(style.get("margin-bottom"), section.marginBottom, ceiling);
        section.marginLeft = margin(style.get("margin-left"), section.marginLeft, ceiling);
        section.marginRight = margin(style.get("margin-right"), section.marginRight, ceiling);
        // Only a book page with no size has its margins widened. A 72pt bottom margin gives a 48pt
        // stretch, and a 50pt one gives 26pt.
        if (style.containsKey(BOOK_PAGE) && size == null) {
            section.marginTop = bookMargin(section.marginTop, ceiling);
            section.marginBottom = bookMargin(section.marginBottom, ceiling);
            section.marginLeft = bookMargin(section.marginLeft, ceiling);
            section.marginRight = bookMargin(section.marginRight, ceiling);
            // Text may run into the bottom margin, down to the tail margin, by at most 48pt.
            section.tailStretch =
                    Math.max(0, Math.min(section.marginBottom - BOOK_TAIL_MARGIN, 48));
        }
        return section;
    }

    // A book margin narrower than the least one is widened to the book margin.
    private static float bookMargin(float side, float ceiling) {
        // For example, 20 becomes 72, or the ceiling when that is smaller; 36 and above stay as
        // they are.
        return side < BOOK_LEAST_MARGIN ? Math.min(ceiling, BOOK_MARGIN) : side;
    }

    private static float margin(String value, float fallback, float ceiling) {
        Float size = value == null ? null : Css.length(value, 12f, 0);
        // An absent or unparseable value keeps the fallback; a parsed one is clamped to
        // 0..ceiling.
        return size == null ? fallback : Math.max(0, Math.min(ceiling, size));
    }

    private static void size(Section section, String size) {
        var dimensions = new ArrayList<Float>();
        boolean landscape = false;
        // Tokens are read in order, so a later named size or the lengths override an earlier one.
        // Lengths outside 72..MAX_PAPER are dropped.
        for (String part : Css.tokens(size)) {
            switch (part) {
                case "a4" -> set(section, 595.3f, 841.9f);
                case "a5" -> set(section, 419.5f, 595.3f);
                case "a3" -> set(section, 841.9f, 1190.6f);
                case "b5" -> set(section, 498.9f, 708.7f);
                case "letter" -> set(section, 612, 792);
                case "legal" -> set(section, 612, 1008);
                case "ledger" -> set(section, 792, 1224);
                case "landscape" -> landscape = true;
                default -> {
                    Float value = Css.length(part, 12f, 0);
                    if (value != null && value >= 72 && value <= MAX_PAPER) dimensions.add(value);
                }
            }
        }
        // One accepted length makes a square page; two or more set the width and height from the
        // first two, and the rest are ignored.
        if (dimensions.size() == 1) set(section, dimensions.get(0), dimensions.get(0));
        else if (dimensions.size() >= 2) set(section, dimensions.get(0), dimensions.get(1));
        // landscape swaps only a portrait page: "a4 landscape" gives 841.9 by 595.3, and a page
        // already wider than tall is left as it is.
        if (landscape && section.pageWidth < section.pageHeight) {
            set(section, section.pageHeight, section.pageWidth);
        }
    }

    private static void set(Section section, float width, float height) {
        section.pageWidth = width;
        section.pageHeight = height;
    }
}
