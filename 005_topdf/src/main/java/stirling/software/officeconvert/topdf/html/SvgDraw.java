/*
 * Converts one parsed SVG document into vector drawing on a new PDF page. The static render sizes
 * the page from the root's width, height and viewBox, creates a drawer and a page canvas, and
 * afterwards turns the drawer's flags and budget into warnings. root pushes the first viewport,
 * and each element then passes through element (counting and filtering by name, depth and
 * conditions), the instance render (transform, then whether a transparency group is needed) and
 * content, which dispatches to groups, use, nested svg, text, images and shapes. Masks, clip
 * masks, gradient alpha masks and pattern tiles are drawn by swapping the canvas field for a form
 * and putting it back afterwards, and paint servers are registered in the resources of whichever
 * page or form is current. Nested calls set and restore mutable drawer state in order: the
 * viewport stack, the set of references being drawn (which breaks cycles), the context paints,
 * dash measurements, the raw override and the group depth.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;

import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.json.MediaBytes;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.io.DecodedPicture;
import stirling.software.officeconvert.topdf.io.PictureDecoder;
import stirling.software.officeconvert.topdf.pdf.Crop;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/**
 * Draws a parsed SVG drawing onto a PDF page as vectors: paths stay paths, text is drawn by
 * {@link SvgText}, gradients become PDF shadings and patterns tiling patterns, and opacity,
 * masks, clips and filters are composited through transparency groups. Work is charged against
 * a budget; once it is spent the rest of the drawing is left out and a warning says so.
 */
final class SvgDraw {

    /** Elements drawn before the rest is left out. */
    static final int MAX_ELEMENTS = 200_000;

    /** Deepest element nesting drawn; deeper elements are left out. */
    static final int MAX_DEPTH = 64;

    /** Nested use references followed. */
    static final int MAX_USE_DEPTH = 24;

    /** Nested transparency groups; deeper content is drawn without a group of its own. */
    static final int MAX_GROUP_DEPTH = 24;

    /** Distinct pattern tiles drawn per drawing; equal ones are reused. */
    static final int MAX_PATTERN_CELLS = 2_000;

    /** Work units a drawing may cost. */
    static final long MAX_WORK = 400_000_000L;

    /** Longest path data drawn; a longer path cuts the drawing short. */
    static final int MAX_PATH_CHARS = 8_000_000;

    /** The largest page side, in points. */
    static final float MAX_PAGE_PT = 14_400f;

    /** Bytes the drawing's compressed nested SVG pictures may unpack to between them. */
    static final long MAX_NESTED_UNPACKED = 1L << 20;

    /**
     * The parsed drawing being converted; its root, specified styles and reference lookups (byUrl,
     * target, href) are read throughout the walk.
     */
    final SvgDoc doc;

    /**
     * Destination document: newPage and newForm create the canvases drawn to, and document() is
     * handed to picture decoding.
     */
    final PdfOutput output;

    /**
     * Fonts for text, including any data: URI web fonts the drawing declares (see withWebFonts); a
     * nested SVG picture is drawn with this same library.
     */
    final FontLibrary fonts;

    /**
     * Shared list that render appends user-facing messages to; a nested SVG picture's drawer is
     * given the same list.
     */
    final List<String> warnings;

    /**
     * Current drawing target: the page during render, swapped for a form by capture and
     * patternCell and put back in their finally blocks. Anything that writes must read this field
     * at drawing time rather than keep an earlier value, or it would draw into a finished form.
     */
    PdfCanvas canvas;

    /** Viewport sizes, innermost on top: percentage lengths resolve against them. */
    private final Deque<float[]> viewports = new ArrayDeque<>();

    /** Elements currently being drawn through a reference, for cycle detection. */
    private final Set<Element> active = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Cache for domStyle, keyed by identity so two equal-looking elements never share an entry;
     * entries stay for the whole drawing.
     */
    private final Map<Element, SvgStyle> domStyles = new IdentityHashMap<>();

    /** Everything the drawing has spent; shared with nested SVG pictures. */
    private Budget budget = new Budget();

    /** Transparency groups and forms currently being captured. */
    private int groups;

    /** A linked picture or file was left out -- named in the warnings. */
    private boolean externalSkipped;

    /**
     * Text drawer for text elements and text outlines in clip paths; it is created in the
     * constructor with this drawer, so it sees the same canvas and state.
     */
    final SvgText text;

    // The paints context-fill and context-stroke resolve to inside a marker or a use: those of
    // the element it hangs from. Null elsewhere, where both paint nothing.
    Paint contextFill, contextStroke;

    /** The root element's viewBox transform, applied when its children are drawn. */
    private AffineTransform rootView;

    /** Nested feImage renders in progress; filters apply only while there are fewer than two. */
    int feImages;

    /** Filters whose effects are currently being drawn. */
    final Set<Element> activeFilters = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Colour matrices of the filter being applied: plain colours drawn meanwhile are recoloured
        by them. */
    List<float[]> recolour;

    /** The element whose filter is currently being applied. */
    Element filtering;

    /** Markers refused because they reached back into an enclosing mask's content. */
    private int markerLoops;

    /** Masks and other references open when the current mask was entered: a marker reaching one
        of them is a loop. */
    private Set<Element> maskOuter = Set.of();

    /**
     * When non-null, raw() returns a copy of this transform instead of building one from the
     * canvas. paintWith sets it only while building a server for an inherited context paint, so
     * the gradient or pattern is laid out where the paint came from; patternCell clears it for the
     * cell's own content.
     */
    private AffineTransform rawOverride;

    /**
     * The drawing's root element, remembered so transform can resolve the root's transform-origin
     * against its own size.
     */
    private Element rootElement;

    /**
     * The root viewport size in user units; transform pushes it as a temporary viewport when
     * resolving the root's transform-origin.
     */
    private float[] rootSize;

    /**
     * A paint: a colour, or a gradient or pattern server with an optional fallback colour. A
     * paint passed on as context-fill or context-stroke carries the raw transform and the box
     * of the place it came from.
     */
    record Paint(int rgb, float alpha, Element server, boolean none, String fallback,
            AffineTransform space, Rectangle2D box) {

        /**
         * The only paint built with none set; callers test none() to skip a fill or stroke, and
         * every other constructor call here passes false.
         */
        static final Paint NONE = new Paint(0, 0, null, true);

        /**
         * A paint with no fallback colour and no pinned transform or box.
         */
        Paint(int rgb, float alpha, Element server, boolean none) {
            this(rgb, alpha, server, none, null);
        }

        /**
         * A paint with a fallback but no pinned place; the fallback stays as colour text, parsed
         * again by paint() only when the server draws nothing.
         */
        Paint(int rgb, float alpha, Element server, boolean none, String fallback) {
            this(rgb, alpha, server, none, fallback, null, null);
        }

        /** Pins a server paint to the raw transform and box it is inherited from; colours and
            paints already pinned stay as they are. */
        Paint inContext(AffineTransform transform, Rectangle2D bounds) {
            // An already pinned paint keeps its first place, so passing a context paint on through
            // nested markers or uses never moves its gradient or pattern.
            return server == null || space != null ? this
                    : new Paint(rgb, alpha, server, none, fallback, transform, bounds);
        }
    }

    /**
     * A drawing step run later, usually inside capture, so the same code can draw either to the
     * current canvas or into a transparency group form.
     */
    @FunctionalInterface
    interface Content {
        void draw() throws IOException;
    }

    /** Work and structure spent so far. */
    static final class Budget {
        /**
         * Elements started, counted by element() before its name, depth and display checks; once
         * past MAX_ELEMENTS the walk stops.
         */
        long elements;
        /**
         * Abstract work units: path and point text length, picture bytes, decoded pixels,
         * flattened segments, attribute scans and one unit per bbox call.
         */
        long work;
        /**
         * New pattern cell forms created; cells reused from patternCells are not counted again.
         */
        int patternCells;
        /**
         * Bytes by which nested compressed pictures grew when unpacked, summed across all of them
         * and held against MAX_NESTED_UNPACKED.
         */
        long unpacked;
        /** Nested compressed pictures would have unpacked past the limit -- named in the warnings. */
        boolean picturesLeftOut;
        /** Content was left out because of a depth or size limit. */
        boolean cutShort;
    }

    /** Everything a pattern tile's drawing depends on: equal keys share one form. */
    private record PatternCell(Element pattern, float width, float height,
            AffineTransform content, float viewWidth, float viewHeight,
            Paint fill, Paint stroke, int groups, Set<Element> open,
            int feImages, Set<Element> filters) {
    }

    /** Pattern tiles already drawn, by {@link PatternCell}. */
    private final Map<PatternCell, PDFormXObject> patternCells = new HashMap<>();

    /**
     * The constructor is private: only render and nestedSvgImage build drawers, and they set the
     * canvas, and for nested pictures the budget and group depth, afterwards.
     */
    private SvgDraw(SvgDoc doc, PdfOutput output, FontLibrary fonts, List<String> warnings) {
        this.doc = doc;
        this.output = output;
        this.fonts = fonts;
        this.warnings = warnings;
        text = new SvgText(this);
    }

    /**
     * Sizes the drawing in CSS pixels from width and height, filling a missing side from the
     * viewBox aspect ratio and otherwise from the 300 by 150 default. Width 200 with no height and
     * viewBox 0 0 100 50 gives 200 by 100; neither size and no usable viewBox gives 300 by 150.
     * !(w > 0) is true for NaN as well as zero or negative, so unreadable and non-positive sizes
     * both count as missing.
     */
    static float[] pageSize(Element root) {
        var box = numbers(SvgDoc.attr(root, "viewBox"));
        float w = length(SvgDoc.attr(root, "width"), 16, Float.NaN, Float.NaN);
        float h = length(SvgDoc.attr(root, "height"), 16, Float.NaN, Float.NaN);

        boolean knownBox = box.length == 4 && box[2] > 0 && box[3] > 0;
        if (!(w > 0) && !(h > 0)) {
            w = knownBox ? box[2] : 300;
            h = knownBox ? box[3] : 150;
        } else if (!(w > 0)) {
            w = knownBox ? h * box[2] / box[3] : 300;
        } else if (!(h > 0)) {
            h = knownBox ? w * box[3] / box[2] : 150;
        }
        return new float[] { w, h };
    }

    /** Draws the drawing on a new page; true when part of it was left out. */
    static boolean render(SvgDoc doc, PdfOutput output, FontLibrary fonts, List<String> warnings)
            throws IOException {
        float[] size = pageSize(doc.root);

        // Drawing units are CSS pixels at 96 per inch and PDF points are 72 per inch, hence 0.75:
        // an 800 by 600 drawing becomes a 600 by 450 point page.
        float scale = 0.75f;
        float w = size[0] * scale, h = size[1] * scale;

        float limit = Math.max(w, h);
        // An oversized drawing is scaled down uniformly so its longer side is exactly MAX_PAGE_PT.
        // A 40000 px wide drawing gives 30000 pt, so scale becomes 0.75 × 14400 / 30000 = 0.36 and
        // the width 14400 pt, with the height shrunk by the same factor.
        if (limit > MAX_PAGE_PT) {
            scale *= MAX_PAGE_PT / limit;
            w = size[0] * scale;
            h = size[1] * scale;
        }
        // A page side is never below one point, even for a tiny drawing.
        float width = Math.max(1, w);
        float height = Math.max(1, h);

        var draw = new SvgDraw(doc, output, withWebFonts(fonts, doc, warnings), warnings);
        // try-with-resources closes the page canvas after drawing, also when drawing throws,
        // before the warnings are worked out.
        try (var canvas = output.newPage(width, height)) {
            draw.canvas = canvas;
            // The page canvas works in points; scaling it once here lets every later coordinate be
            // given in drawing pixels.
            canvas.scale(scale, scale);
            draw.root(doc.root, size[0], size[1]);
        }
        if (draw.externalSkipped) {
            warnings.add("Pictures and other files the SVG drawing links to were left out: only"
                    + " data: URIs and the drawing itself are read");
        }
        if (draw.budget.picturesLeftOut) {
            warnings.add("Compressed SVG pictures inside the drawing could not be converted:"
                    + " together they unpack to more than 1 MB");
        }
        // spent() covers the element and work limits; cutShort covers the depth and path-size
        // limits set during the walk.
        boolean cutShort = draw.spent() || draw.budget.cutShort;
        if (cutShort) {
            warnings.add("Only part of the SVG drawing could be converted: it is larger, more"
                    + " detailed or more deeply nested than can be drawn");
        }
        // The result reports content left out for size reasons; skipped external links only add a
        // warning and do not count.
        return draw.budget.picturesLeftOut || cutShort;
    }

    // The drawing's own @font-face rules, where their sources are data: URIs; other sources are
    // not fetched.
    private static FontLibrary withWebFonts(FontLibrary fonts, SvgDoc doc, List<String> warnings) {
        // Without @font-face rules the caller's library is returned untouched.
        if (doc.css.fontFaces.isEmpty()) {
            return fonts;
        }
        List<WebFonts.Face> faces = new ArrayList<>();
        for (var face : doc.css.fontFaces) {
            String src = face.get("src");
            if (src == null) {
                continue;
            }
            // Only the data: alternatives are kept.
            List<String> data = new ArrayList<>();
            // Each comma-separated alternative is kept whole, format hints included, when the URL
            // Css.firstUrl finds in it starts with data:, compared case-insensitively; a face with
            // no such alternative is dropped.
            for (var source : Css.splitTopLevel(src, ',')) {
                String url = Css.firstUrl(source);
                if (url != null && url.regionMatches(true, 0, "data:", 0, 5)) {
                    data.add(source);
                }
            }
            if (data.isEmpty()) {
                continue;
            }
            // The descriptors are copied into a new map before src is narrowed, so the parsed CSS
            // itself is not changed.
            var decoded = new HashMap<>(face);
            decoded.put("src", String.join(",", data));
            faces.add(new WebFonts.Face(decoded, ""));
        }
        try {
            // Any IOException or runtime failure while loading keeps the original library, so an
            // unreadable web font leaves text to the fonts already available; a load yielding no
            // fonts does the same.
            var loaded = WebFonts.load(faces, null, warnings);
            return loaded.fonts().isEmpty() ? fonts : fonts.withFonts(loaded.fonts());
        } catch (IOException | RuntimeException unreadable) {
            return fonts;
        }
    }

    /**
     * Draws the root element: checks display and the conditional attributes, paints any CSS
     * background-color over the full viewport, pushes the root viewport, then hands the element to
     * the common render path.
     */
    private void root(Element svg, float width, float height) throws IOException {
        var style = SvgStyle.root().child(doc.specified(svg));
        if (style.own("display", "inline").equalsIgnoreCase("none") || !conditionsPass(svg)) {
            return;
        }

        // background-color is read only from the root's own declarations, and a colour Css.color
        // rejects or reports as negative paints nothing.
        var background = style.own("background-color", "");
        var bg = background.isEmpty() ? null : Css.color(background);
        if (bg != null && bg >= 0) {
            var fill = new Path2D.Float();
            fill.moveTo(0, 0);
            fill.lineTo(width, 0);
            fill.lineTo(width, height);
            fill.lineTo(0, height);
            fill.closePath();
            // The rectangle is in drawing pixels before any viewBox transform, so it covers the
            // whole page whatever the viewBox says.
            fill(fill, new Paint(bg, Css.alpha(background), null, false), 1, null, style);
        }

        var box = numbers(SvgDoc.attr(svg, "viewBox"));
        var view = viewBox(box, SvgDoc.attr(svg, "preserveAspectRatio"), 0, 0, width, height);
        // Percentages inside the root resolve against the viewBox size when it is usable,
        // otherwise against the viewport width and height.
        viewports.push(box.length == 4 && box[2] > 0 && box[3] > 0
                ? new float[] { box[2], box[3] } : new float[] { width, height });
        canvas.save();
        try {
            // The viewBox is not applied here: render applies the root's own transform and effects
            // first, and content applies rootView just before the children, so effect boxes on the
            // root are known in both spaces.
            rootView = view;
            rootElement = svg;
            rootSize = new float[] { width, height };
            render(svg, style, "svg", 0, 0);
        } finally {
            // The save and the viewport push are undone even if drawing throws, so no stale state
            // outlives the root.
            canvas.restore();
            viewports.pop();
        }
    }

    // ---- Services used throughout --------------------------------------------------------

    /** A number from attribute text, or the fallback. */
    static float number(String value, float fallback) {
        // Null, blank, unparseable, infinite and NaN text all give the fallback, so a caller never
        // gets a non-finite number from here unless the fallback itself is one.
        if (value == null) {
            return fallback;
        }
        value = value.strip();
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            // strip() has already removed surrounding whitespace; Float.parseFloat still accepts
            // forms such as '1e3', a leading '+' or a trailing 'f'.
            float n = Float.parseFloat(value);
            return Float.isFinite(n) ? n : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** A list of numbers, with a minus sign also separating them as in path data. */
    static float[] numbers(String value) {
        // A minus sign directly after a digit starts a new number in SVG lists, so each '-' gets a
        // space before it and exponent signs are joined back. '10-5' becomes '10 -5', while '1e-5'
        // becomes '1e -5' and then '1e-5' again.
        return Svg.numbers(value == null ? "" : value
                .replace("-", " -").replace("e -", "e-").replace("E -", "E-"));
    }

    /** A CSS length in user units; the em is the text's, percentages are of the given base. */
    static float length(String value, float em, float percentBase, float fallback) {
        if (value == null) {
            return fallback;
        }
        value = value.strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("auto")) {
            return fallback;
        }
        // The unit is split off by walking back over trailing letters, then over at most one '%'.
        // '12.5mm' splits into '12.5' and 'mm', '50%' into '50' and '%', and 'px' alone leaves an
        // empty number that fails to parse and gives the fallback.
        int split = value.length();
        while (split > 0 && Character.isLetter(value.charAt(split - 1))) {
            split--;
        }
        if (split > 0 && value.charAt(split - 1) == '%') {
            split--;
        }
        float amount;
        try {
            amount = Float.parseFloat(value.substring(0, split).strip());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
        if (!Float.isFinite(amount)) {
            return fallback;
        }
        // Units convert at 96 px per inch: 12pt gives 12 × 4 / 3 = 16, 1in gives 96 and 2cm about
        // 75.6. rem is fixed at 16, ex and ch are half the em, and % takes the given base, so 50%
        // of a 200 base is 100.
        float result = switch (value.substring(split)) {
            case "", "px" -> amount;
            case "in" -> amount * 96;
            case "cm" -> amount * 96 / 2.54f;
            case "mm" -> amount * 96 / 25.4f;
            case "q" -> amount * 96 / 101.6f;
            case "pt" -> amount * 4 / 3;
            case "pc" -> amount * 16;
            case "em" -> amount * em;
            case "rem" -> amount * 16;
            case "ex", "ch" -> amount * em / 2;
            case "%" -> amount * percentBase / 100;
            // An unknown unit, such as vw or a misspelling, yields NaN, which the final check
            // turns into the fallback.
            default -> Float.NaN;
        };
        return Float.isFinite(result) ? result : fallback;
    }

    /**
     * Width of the innermost viewport, the base for horizontal percentages; 100 when no viewport
     * has been pushed.
     */
    float vw() {
        return viewports.isEmpty() ? 100 : viewports.peek()[0];
    }

    /**
     * Height of the innermost viewport, the base for vertical percentages; 100 when none has been
     * pushed.
     */
    float vh() {
        return viewports.isEmpty() ? 100 : viewports.peek()[1];
    }

    /**
     * Percentage base for lengths that are neither horizontal nor vertical, such as r and
     * stroke-width: the viewport diagonal divided by √2. A 300 by 400 viewport gives √((90000 +
     * 160000) / 2) ≈ 353.6.
     */
    float diagonal() {
        float w = vw(), h = vh();
        return (float) Math.sqrt((w * w + h * h) / 2);
    }

    /**
     * Reads an attribute as a horizontal length: em from the style's font size, percentages of the
     * viewport width, and the fallback when the attribute is missing or unreadable.
     */
    float x(Element element, String attribute, SvgStyle style, float fallback) {
        return length(SvgDoc.attr(element, attribute), style.fontSize, vw(), fallback);
    }

    /**
     * Reads an attribute as a vertical length, with percentages of the viewport height.
     */
    float y(Element element, String attribute, SvgStyle style, float fallback) {
        return length(SvgDoc.attr(element, attribute), style.fontSize, vh(), fallback);
    }

    /**
     * Reads an attribute as a length whose percentages are of the viewport diagonal, as circle
     * radii are.
     */
    float d(Element element, String attribute, SvgStyle style, float fallback) {
        return length(SvgDoc.attr(element, attribute), style.fontSize, diagonal(), fallback);
    }

    /** The element's own transform about its transform-origin, or null when it has none. */
    AffineTransform transform(SvgStyle style, Element element) {
        // Only the element's own declarations are read: ancestors' transforms are already on the
        // canvas by the time a child is drawn.
        String value = style.own.get("transform");
        if (value == null || value.isBlank() || value.equalsIgnoreCase("none")) {
            return null;
        }
        // An unreadable list gives null, so the element is drawn untransformed rather than left
        // out.
        var parsed = parseTransform(value);
        if (parsed == null) {
            return null;
        }
        // The root element's origin resolves against its own size, its centre by default.
        if (element == rootElement && rootSize != null) {
            var origin = style.own.get("transform-origin");
            // rootSize is pushed so that percentages and keywords in the root's origin resolve
            // against its own width and height, and popped again straight after.
            viewports.push(rootSize);
            try {
                return withOrigin(parsed, origin == null || origin.isBlank() ? "center" : origin,
                        style.fontSize);
            } finally {
                viewports.pop();
            }
        }
        return withOrigin(parsed, style.own.get("transform-origin"), style.fontSize);
    }

    /**
     * Applies a transform about the point its transform-origin names; without one, about the
     * user-space origin.
     */
    AffineTransform withOrigin(AffineTransform transform, String origin, float em) {
        if (origin == null || origin.isBlank()) {
            return transform;
        }
        // originOf reads percentages and keywords against the viewport on top of the stack, so the
        // result depends on which viewport is pushed at the time of the call.
        var point = originOf(origin, em);
        if (point[0] == 0 && point[1] == 0) {
            return transform;
        }
        // The result is translate(origin) × transform × translate(−origin): rotate(90) about
        // origin (10, 0) keeps (10, 0) in place and maps (20, 0) to (10, 10).
        var shifted = AffineTransform.getTranslateInstance(point[0], point[1]);
        shifted.concatenate(transform);
        shifted.translate(-point[0], -point[1]);
        return shifted;
    }

    /**
     * The point a transform-origin names, in user space. Keywords may come in either order, a
     * percentage counts off the viewport, and a part not named is the axis's centre.
     */
    private float[] originOf(String value, float em) {
        // The value is split on whitespace and commas; only the first two parts are used.
        String[] parts = value.strip().toLowerCase(Locale.ROOT).split("[\\s,]+");
        String first = parts[0], second = parts.length > 1 ? parts[1] : null;
        // A vertical keyword first, or a horizontal one second, means the parts are swapped.
        if (second == null ? first.equals("top") || first.equals("bottom")
                : first.equals("top") || first.equals("bottom")
                || second.equals("left") || second.equals("right")) {
            String swapped = first;
            first = second;
            second = swapped;
        }
        return new float[] { originPart(first, em, vw()), originPart(second, em, vh()) };
    }

    /**
     * Keywords map to 0, half or the full extent; anything else is a length whose percentage is of
     * the extent, and an unreadable part counts as 0. With extent 200, 'right' gives 200 and '25%'
     * gives 50.
     */
    private static float originPart(String part, float em, float extent) {
        return switch (part == null ? "center" : part) {
            case "left", "top" -> 0;
            case "center" -> extent / 2;
            case "right", "bottom" -> extent;
            default -> length(part, em, extent, 0);
        };
    }

    /**
     * A transform list as one user-space affine transform. Null when any part cannot be read,
     * so the whole attribute is ignored.
     */
    static AffineTransform parseTransform(String value) {
        // Functions are concatenated left to right onto one matrix, so the rightmost acts on
        // points first, as SVG requires: 'translate(10) scale(2)' maps (1, 0) to (12, 0).
        var result = new AffineTransform();
        String lower = value.toLowerCase(Locale.ROOT);

        // guard caps the functions read at 256; if more follow, the leftover text makes the final
        // check return null.
        int at = 0, guard = 0;
        while (at < lower.length() && guard++ < 256) {
            int open = lower.indexOf('(', at);
            int close = lower.indexOf(')', open + 1);
            if (open < 0 || close < 0) {
                break;
            }
            // The function name is the text since the previous function, with stray commas
            // dropped; matching is case-insensitive because the whole value was lower-cased.
            String op = lower.substring(at, open).replace(",", " ").strip();
            // The unit suffixes deg and px are erased before the numbers are read, so
            // 'rotate(45deg)' reads as 45 and 'translate(5px)' as 5.
            var args = numbers(lower.substring(open + 1, close)
                    .replace("deg", "").replace("px", ""));
            switch (op) {
                case "matrix" -> {
                    // A wrong argument count for matrix, translate, scale or rotate rejects the
                    // whole attribute; rotate accepts one or three numbers.
                    if (args.length != 6) {
                        return null;
                    }
                    result.concatenate(new AffineTransform(args[0], args[1], args[2], args[3],
                            args[4], args[5]));
                }
                case "translate" -> {
                    if (args.length < 1 || args.length > 2) {
                        return null;
                    }
                    result.translate(args[0], args.length > 1 ? args[1] : 0);
                }
                case "scale" -> {
                    if (args.length < 1 || args.length > 2) {
                        return null;
                    }
                    result.scale(args[0], args.length > 1 ? args[1] : args[0]);
                }
                case "rotate" -> {
                    // With three numbers the rotation is about (cx, cy), which
                    // AffineTransform.rotate builds as translate, rotate and translate back.
                    if (args.length == 3) {
                        result.rotate(Math.toRadians(args[0]), args[1], args[2]);
                    } else if (args.length == 1) {
                        result.rotate(Math.toRadians(args[0]));
                    } else {
                        return null;
                    }
                }
                // Skew angles are in degrees; a missing angle shears by 0.
                case "skewx" -> result.shear(args.length > 0 ? Math.tan(Math.toRadians(args[0])) : 0, 0);
                case "skewy" -> result.shear(0, args.length > 0 ? Math.tan(Math.toRadians(args[0])) : 0);
                // The CSS single-axis forms; a missing argument is zero.
                case "translatex" -> result.translate(args.length > 0 ? args[0] : 0, 0);
                case "translatey" -> result.translate(0, args.length > 0 ? args[0] : 0);
                // Any other name, including CSS forms such as scaleX or rotateZ that have no case
                // here, rejects the whole list.
                default -> {
                    return null;
                }
            }
            // Commas and whitespace between functions are skipped before the next name is read.
            at = close + 1;
            while (at < lower.length() && (lower.charAt(at) == ',' || Character.isWhitespace(lower.charAt(at)))) {
                at++;
            }
        }
        // Text left after the last function, such as an unclosed 'rotate(', makes the whole list
        // unreadable.
        return at < lower.length() && !lower.substring(at).isBlank() ? null : result;
    }

    /** The viewBox mapping to a viewport, in the aspect's own terms; null when the box is unusable. */
    static AffineTransform viewBox(float[] box, String aspect, float x, float y,
            float width, float height) {
        // A viewBox needs four numbers with positive width and height; NaN sizes fail the !(x > 0)
        // tests and give null.
        if (box.length != 4 || !(box[2] > 0) || !(box[3] > 0)) {
            return null;
        }
        var result = new AffineTransform();
        String preserve = aspect == null ? "" : aspect.strip().toLowerCase(Locale.ROOT);
        // A leading 'defer' keyword is dropped and the rest read as usual.
        if (preserve.startsWith("defer")) {
            preserve = preserve.substring(5).strip();
        }
        float sx = width / box[2], sy = height / box[3];
        // 'none' scales each axis on its own: box 0 0 100 50 into a 200 by 200 viewport scales x
        // by 2 and y by 4.
        if (preserve.startsWith("none")) {
            result.translate(x, y);
            result.scale(sx, sy);
            result.translate(-box[0], -box[1]);
            return result;
        }
        // meet takes the smaller scale so the whole box fits, slice the larger so it covers. Box 0
        // 0 100 50 into 200 by 200 with xMidYMid meet scales by 2 and shifts y by (200 − 100) ×
        // 0.5 = 50; with slice it scales by 4 and shifts x by (200 − 400) × 0.5 = −100.
        float scale = preserve.endsWith("slice") ? Math.max(sx, sy) : Math.min(sx, sy);
        // Alignment keywords are matched by substring on lower-cased text; an empty value means
        // xMidYMid, and an unrecognised word centres both axes.
        String alignment = preserve.isEmpty() ? "xmidymid" : preserve.split("\\s+")[0];
        float justifyX = alignment.contains("xmin") ? 0 : alignment.contains("xmax") ? 1 : 0.5f;
        float justifyY = alignment.contains("ymin") ? 0 : alignment.contains("ymax") ? 1 : 0.5f;
        result.translate(x + (width - box[2] * scale) * justifyX,
                y + (height - box[3] * scale) * justifyY);
        result.scale(scale, scale);
        result.translate(-box[0], -box[1]);
        return result;
    }

    // ---- Style ---------------------------------------------------------------------------

    /** The style an element has where it stands in the tree, inherited from its ancestors; cached. */
    SvgStyle domStyle(Element element) {
        var known = domStyles.get(element);
        if (known != null) {
            return known;
        }
        var parent = element.parent();
        // An element whose parent has no parent of its own, the top of the tree, inherits from the
        // root style; every other element inherits from its parent's cached style, computed
        // recursively on first use.
        var inherited = parent == null || parent.parent() == null ? SvgStyle.root() : domStyle(parent);
        var result = inherited.child(doc.specified(element));
        domStyles.put(element, result);
        return result;
    }

    // ---- The walk -------------------------------------------------------------------------

    /** Adds work to the budget. */
    void charge(long units) {
        // Negative amounts are ignored, so the work total only grows.
        budget.work += Math.max(0, units);
    }

    /**
     * Neither counter ever goes down, so once this turns true it stays true for the rest of the
     * drawing, and later steps that test it return early.
     */
    boolean spent() {
        return budget.work > MAX_WORK || budget.elements > MAX_ELEMENTS;
    }

    /** Draws a container's children, leaving out the one given, if any. */
    void group(Element group, SvgStyle style, int depth, int useDepth,
            Element opening) throws IOException {
        // Each child goes through element(), so it is counted, styled from the given parent style
        // and can be cut off by the budget; the opening child is skipped by identity.
        for (var child : group.children()) {
            if (child != opening) {
                element(child, style, depth + 1, useDepth);
            }
        }
    }

    /** The conditional processing attributes: requiredExtensions never passes, and systemLanguage
        passes when it lists English. */
    static boolean conditionsPass(Element element) {
        // An element that has requiredExtensions at all fails, even when the value is empty.
        if (SvgDoc.has(element, "requiredExtensions")) {
            return false;
        }
        if (SvgDoc.has(element, "systemLanguage")) {
            // The list is comma separated and compared without case: 'fr, en-GB' passes, while
            // 'fr' and 'english' fail, and so does an empty systemLanguage.
            String languages = SvgDoc.attr(element, "systemLanguage").toLowerCase(Locale.ROOT);
            boolean english = false;
            for (String language : languages.split(",")) {
                language = language.strip();
                if (language.equals("en") || language.startsWith("en-")) {
                    english = true;
                }
            }
            return english;
        }
        return true;
    }

    /** One child of a drawing: counted, styled, and drawn by what it is. */
    void element(Element element, SvgStyle parent, int depth, int useDepth) throws IOException {
        // The count rises before the name, depth and display checks, so elements that end up
        // skipped still use up the element budget.
        if (++budget.elements > MAX_ELEMENTS || spent()) {
            return;
        }
        // Every 256 elements, stop if the conversion was interrupted.
        if ((budget.elements & 255) == 0) {
            // The mask test is true when the count is a multiple of 256, keeping the interruption
            // check off the per-element path.
            PdfFiles.stopIfInterrupted();
        }
        String name = SvgDoc.local(element);
        // Only these draw where they stand; symbols, clip paths and the like draw through
        // references.
        switch (name) {
            // Other names, such as defs, symbol, marker, clipPath, mask and the gradients, draw
            // nothing where they stand; they are reached through references.
            case "g", "a", "svg", "switch", "use", "path", "rect", "circle", "ellipse", "line",
                  "polyline", "polygon", "text", "image" -> { }
            default -> { return; }
        }
        // Depth beyond MAX_DEPTH marks the drawing cut short, which render later reports in a
        // warning.
        if (depth > MAX_DEPTH) {
            budget.cutShort = true;
            return;
        }
        if (!conditionsPass(element)) {
            return;
        }
        // The style inherits from the style passed in, not from the element's place in the tree,
        // so an element drawn through use inherits from the use.
        var style = parent.child(doc.specified(element));
        if (style.own("display", "inline").equalsIgnoreCase("none")) {
            return;
        }
        render(element, style, name, depth, useDepth);
    }

    /** One node: its transform, then opacity, mask, filter, clip and blending, then the content. */
    private void render(Element element, SvgStyle style, String name, int depth, int useDepth)
            throws IOException {
        // A transform with a near-zero determinant collapses the element to a line or a point, so
        // nothing is drawn.
        var transform = transform(style, element);
        if (transform != null && Math.abs(transform.getDeterminant()) < 1e-12) {
            return;
        }
        // Opacity, mask, filter, clip-path, blending and isolation come from the element's own
        // declarations only, so children never pick them up a second time.
        float opacity = Css.opacity(style.own("opacity", "1"));
        String maskRef = style.own("mask", "none");
        String filterRef = style.own("filter", "none");
        String clipRef = style.own("clip-path", "none");
        String blend = style.own("mix-blend-mode", "normal").toLowerCase(Locale.ROOT);
        boolean isolate = style.own("isolation", "auto").equalsIgnoreCase("isolate");
        if (opacity <= 0) {
            return;
        }
        Element mask = maskRef.equalsIgnoreCase("none") ? null : doc.byUrl(maskRef);
        // A mask reference to anything but a mask hides the element.
        if (mask != null && !SvgDoc.local(mask).equals("mask")) {
            return;
        }
        // A mask reached again from inside its own content is left out there.
        if (mask != null && active.contains(mask)) {
            mask = null;
        }
        // SvgFilter.state classifies the filter reference: negative hides the element, zero means
        // nothing to apply, positive means the filter is applied.
        int filterState = !filterRef.equalsIgnoreCase("none") && !filterRef.isBlank()
                ? SvgFilter.state(this, filterRef) : 0;
        if (filterState < 0) {
            return;
        }
        boolean filtered = filterState > 0 && feImages < 2;
        Element clip = clipRef.equalsIgnoreCase("none") ? null : doc.byUrl(clipRef);
        // A clip-path reference to any element other than a clipPath hides the element, as a bad
        // mask reference does.
        if (clip != null && !SvgDoc.local(clip).equals("clippath")) {
            return;
        }
        // Everything below runs between one save and one restore, so the transform and clip never
        // leak to siblings, early returns included.
        canvas.save();
        try {
            if (transform != null) {
                canvas.transform(transform);
            }
            Rectangle2D box = null;
            Shape clipPath = null;
            boolean clipMasked = false;
            if (clip != null) {
                // The box is measured in the element's own user space, after its transform went
                // onto the canvas, which is where objectBoundingBox clip units apply.
                box = bbox(element, style, name, 0);
                clipPath = clipShape(clip, box, 0);
                if (clipPath == null) {
                    // Not computable as a shape: the clip is applied as a soft mask instead.
                    clipMasked = true;
                } else if (clipPath.getBounds2D().isEmpty()) {
                    return;
                }
            } else if (!clipRef.equalsIgnoreCase("none")
                    && clipRef.toLowerCase(Locale.ROOT).startsWith("inset(")
                    || clipRef.toLowerCase(Locale.ROOT).startsWith("circle(")) {
                // Basic shapes are measured against the element's box: inset(10%) on a 200 by 100
                // box keeps the rectangle 20 in from the left and right and 10 from the top and
                // bottom.
                clipPath = basicShape(clipRef, element, style, name);
            }

            // A shape whose fill and stroke do not overlap carries its opacity in its own paints;
            // everything else that needs compositing gets a transparency group.
            boolean layered = opacity < 1 && (!isShape(name) || !simpleOpacity(element, style, name))
                    || mask != null || filtered || !blend.equals("normal") || isolate || clipMasked;
            // For a shape drawn with only fill or only stroke and no markers, multiplying its
            // paint alphas by the opacity looks the same as compositing it whole, so no group is
            // made; a filled and stroked shape needs a group, or the fill would show through a
            // translucent stroke.
            if (!layered) {
                if (clipPath != null) {
                    canvas.clip(clipPath);
                }
                content(element, style, name, depth, useDepth, opacity < 1 ? opacity : 1);
                return;
            }

            // Past the group limit the element still draws, but its opacity, mask, filter,
            // blending and clip are all dropped, since the clip is only set further down.
            if (groups >= MAX_GROUP_DEPTH) {
                // Too deep for another group: drawn without its effects.
                content(element, style, name, depth, useDepth, 1);
                return;
            }

            // Masks, filters and clip masks all need the element's box; it is computed here once
            // if the clip branch did not already.
            if (box == null && (mask != null || filtered || clipMasked)) {
                box = bbox(element, style, name, 0);
            }
            // The root's box is in its viewBox units; its filter region is in the page's.
            var filterBox = element == doc.root && rootView != null && box != null
                    ? rootView.createTransformedShape(box).getBounds2D() : box;
            // The clip is set on the outer canvas, so it cuts the finished group where the group
            // is painted.
            if (clipPath != null) {
                canvas.clip(clipPath);
            }
            // The filter, when there is one, runs innermost, inside the group that then takes
            // opacity, blending and masks; the content opacity is 1 because the group carries it.
            composite(() -> {
                if (filtered) {
                    SvgFilter.apply(this, filterRef, element, style, filterBox,
                            () -> content(element, style, name, depth, useDepth, 1));
                } else {
                    content(element, style, name, depth, useDepth, 1);
                }
            }, opacity, blend, mask, clipMasked ? clip : null, element, style, box);
        } finally {
            canvas.restore();
        }
    }

    /** A CSS inset() or circle() clip against the element's box. */
    private Shape basicShape(String clipRef, Element element, SvgStyle style, String name) {
        var box = bbox(element, style, name, 0);
        if (box == null) {
            return null;
        }
        String lower = clipRef.strip().toLowerCase(Locale.ROOT);
        int open = lower.indexOf('('), close = lower.lastIndexOf(')');
        if (open < 0 || close < open) {
            return null;
        }
        // Arguments follow CSS shorthand order: one value for all sides, two for vertical then
        // horizontal, three for top, horizontal and bottom, four for top, right, bottom and left.
        var args = lower.substring(open + 1, close).strip().split("\\s+");
        if (lower.startsWith("inset(")) {
            float top = length(args[0], style.fontSize, (float) box.getHeight(), 0);
            float right = length(args.length > 1 ? args[1] : args[0], style.fontSize, (float) box.getWidth(), 0);
            float bottom = length(args.length > 2 ? args[2] : args[0], style.fontSize, (float) box.getHeight(), 0);
            float left = length(args.length > 3 ? args[3] : (args.length > 1 ? args[1] : args[0]),
                    style.fontSize, (float) box.getWidth(), 0);
            // Top and bottom percentages are of the box height, left and right of its width; a
            // negative remaining size gives an empty rectangle.
            return new Rectangle2D.Double(box.getX() + left, box.getY() + top,
                    box.getWidth() - left - right, box.getHeight() - top - bottom);
        }
        if (lower.startsWith("circle(")) {
            // A radius percentage is of the box diagonal over √2, and any unreadable value,
            // keywords included, gives half the shorter side. circle(50%) on a 200 by 100 box
            // gives a radius of about 79.1; circle(closest-side) gives 50.
            float radius = length(args[0], style.fontSize,
                    (float) Math.hypot(box.getWidth(), box.getHeight()) / (float) Math.sqrt(2),
                    (float) Math.min(box.getWidth(), box.getHeight()) / 2);
            // The circle is centred on the box centre.
            var center = box.getCenterX();
            var middle = box.getCenterY();
            return new Ellipse2D.Double(center - radius, middle - radius, 2 * radius, 2 * radius);
        }
        return null;
    }

    /**
     * Leaf elements with geometry; image is included so opacity folding and box handling treat it
     * as a shape, and callers needing outlines leave image out themselves.
     */
    private static boolean isShape(String name) {
        return switch (name) {
            case "path", "rect", "circle", "ellipse", "line", "polyline", "polygon", "image" -> true;
            default -> false;
        };
    }

    /**
     * Whether a shape's opacity may be folded into its paints: it is not both filled and
     * stroked, so nothing of it overlaps, and it has no markers.
     */
    private boolean simpleOpacity(Element element, SvgStyle style, String name) {
        // An image has no separate fill and stroke, so its opacity can always go to the picture
        // itself.
        if (name.equals("image")) {
            return true;
        }
        boolean filled = !paint(style.get("fill"), style).none();
        // A stroke of zero width cannot overlap the fill, so it does not count as stroked.
        boolean stroked = !paint(style.get("stroke"), style).none() && strokeWidth(style) > 0;
        // Any marker property other than none counts, even when its reference resolves to nothing.
        boolean marked = isShape(name)
                && (!style.get("marker-start").equalsIgnoreCase("none")
                        || !style.get("marker-mid").equalsIgnoreCase("none")
                        || !style.get("marker-end").equalsIgnoreCase("none"));
        return (!filled || !stroked) && !marked;
    }

    /** Element names a switch may pick. */
    private static final Set<String> SWITCHABLE = Set.of(
            "path", "rect", "circle", "ellipse", "line", "polyline", "polygon", "text",
            "g", "svg", "use", "image", "switch", "a", "foreignobject");

    /** The content itself, under whatever the wrappers asked for. */
    private void content(Element element, SvgStyle style, String name, int depth, int useDepth,
            float opacity) throws IOException {
        switch (name) {
            case "g", "a" -> group(element, style, depth, useDepth, null);
            case "switch" -> {
                // Only the first child that passes its conditions draws.
                for (var child : element.children()) {
                    var childName = SvgDoc.local(child);
                    if (conditionsPass(child) && SWITCHABLE.contains(childName)) {
                        element(child, style, depth + 1, useDepth);
                        break;
                    }
                }
            }
            case "svg" -> {
                // rootView is cleared as it is taken, so the root's viewBox is applied at most
                // once in a drawing.
                if (element == doc.root) {
                    // The root viewport was pushed by the caller already.
                    var view = rootView;
                    rootView = null;
                    if (view != null) {
                        canvas.transform(view);
                    }
                    group(element, style, depth, useDepth, null);
                } else {
                    // NaN sizes tell nested to read width and height from the element itself.
                    nested(element, style, depth, useDepth, Float.NaN, Float.NaN);
                }
            }
            case "use" -> use(element, style, depth, useDepth);
            // Only shapes and images can arrive here with opacity below 1; text, groups and
            // everything else with opacity are layered by render and receive 1.
            case "text" -> text.draw(element, style, opacity);
            case "image" -> image(element, style, opacity);
            default -> shape(element, style, name, opacity);
        }
    }

    // ---- Layers: masks, composites and filters -------------------------------------------

    /**
     * Draws the content into a transparency group and paints that with the opacity, blend mode,
     * mask and clip-path mask given.
     */
    void composite(Content content, float opacity, String blend, Element mask,
            Element clip, Element context, SvgStyle style, Rectangle2D box) throws IOException {
        // The canvas transform at entry is reused as the group's starting transform, so content
        // drawn inside lands where it would have on the canvas.
        var raw = canvas.transform();
        var group = capture(content, raw);
        if (group == null) {
            return;
        }

        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        boolean stated = false;
        // Opacity becomes one constant alpha for both fill and stroke in a single graphics state,
        // applied to the group as a whole.
        if (opacity < 1) {
            state.setNonStrokingAlphaConstant(opacity);
            state.setStrokingAlphaConstant(opacity);
            stated = true;
        }
        String blendMode = blendName(blend);
        if (blendMode != null) {
            state.getCOSObject().setName(COSName.BM, blendMode);
            stated = true;
        }

        PDFormXObject smask = null;
        boolean alpha = false;
        if (mask != null) {
            // Whatever is open now is outside the mask: a marker inside it reaching back there is
            // a loop.
            final int loops = markerLoops;
            // maskOuter is replaced only for the duration of maskForm and put back after, so each
            // nested mask sees the references open at its own entry.
            var outer = maskOuter;
            maskOuter = Collections.newSetFromMap(new IdentityHashMap<>());
            maskOuter.addAll(active);
            try {
                smask = maskForm(mask, context, style, box, raw);
            } finally {
                maskOuter = outer;
            }
            // mask-type comes from the mask's style, falling back to its attribute; only 'alpha'
            // selects an alpha soft mask, anything else luminosity.
            alpha = SvgDoc.lower(domStyle(mask).own("mask-type",
                    SvgDoc.attr(mask, "mask-type"))).equals("alpha");
            if (markerLoops > loops) {
                // The mask looped back through a marker: drawn unmasked.
                smask = null;
            } else if (smask == null) {
                // A mask without a usable region hides everything.
                return;
            }
        }
        if (clip != null) {
            // A clip mask is always used as an alpha mask: its children were filled opaque, so
            // coverage alone decides.
            var clipForm = clipMaskForm(clip, box, raw);
            if (clipForm == null) {
                return;
            }
            if (smask != null) {
                // The mask takes the group's soft mask, so the clip is applied by a group of its
                // own around the content.
                final var baked = group;
                var clipState = smaskState(clipForm, true);
                group = capture(() -> {
                    var out = canvas.stream();
                    out.saveGraphicsState();
                    // Inside the inner capture the current transform is the user transform, so it
                    // is undone to page units before drawing the baked form, whose content already
                    // includes that transform.
                    out.transform(new Matrix(rawInverse()));
                    out.setGraphicsStateParameters(clipState);
                    out.drawForm(baked);
                    out.restoreGraphicsState();
                }, raw);
                if (group == null) {
                    return;
                }
            } else {
                smask = clipForm;
                alpha = true;
            }
        }
        if (smask != null) {
            COSDictionary smaskDict = smaskDict(smask, alpha);
            state.getCOSObject().setItem(COSName.SMASK, smaskDict);
            stated = true;
        }

        PDPageContentStream out = canvas.stream();
        out.saveGraphicsState();
        try {
            // The group form already contains the full page transform, so the current user
            // transform is inverted before drawForm; otherwise the content would be transformed
            // twice.
            out.transform(new Matrix(rawInverse()));
            if (stated) {
                out.setGraphicsStateParameters(state);
            }
            out.drawForm(group);
        } finally {
            out.restoreGraphicsState();
        }
    }

    /**
     * A graphics state that only sets a soft mask, used for the clip mask wrapped around a group
     * that also has a mask.
     */
    private PDExtendedGraphicsState smaskState(PDFormXObject form, boolean alpha) {
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.getCOSObject().setItem(COSName.SMASK, smaskDict(form, alpha));
        return state;
    }

    /**
     * Builds the PDF soft mask dictionary: S selects Alpha or Luminosity, and G is the
     * transparency group whose alpha or luminance becomes the mask.
     */
    private static COSDictionary smaskDict(PDFormXObject form, boolean alpha) {
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.MASK);
        dict.setItem(COSName.S, alpha ? COSName.ALPHA : COSName.LUMINOSITY);
        dict.setItem(COSName.G, form);
        return dict;
    }

    /** The inverse of {@link #raw()}: PDF units of the page being written to user units. */
    AffineTransform rawInverse() {
        // A singular raw transform gives the identity instead of an exception; raw is only
        // singular when the canvas transform is.
        try {
            return raw().createInverse();
        } catch (NoninvertibleTransformException impossible) {
            return new AffineTransform();
        }
    }

    /** The transform from user units to PDF units of the page being written. */
    AffineTransform raw() {
        // The override is copied so callers may concatenate onto the result without changing it.
        if (rawOverride != null) {
            return new AffineTransform(rawOverride);
        }
        // The canvas is top-down, the page bottom-up: flip, then the canvas transform.
        AffineTransform raw = new AffineTransform(1, 0, 0, -1, 0, canvas.height());
        raw.concatenate(canvas.transform());
        return raw;
    }

    /**
     * Draws the content into a form the size of the canvas, under the given transform, as an
     * isolated transparency group.
     */
    PDFormXObject capture(Content scope, AffineTransform raw) throws IOException {
        PdfCanvas saved = canvas;
        // The form is as large as the current canvas, so whatever the content draws where the
        // canvas would show it fits inside.
        var form = output.newForm(saved.width(), saved.height(),
                Math.max(saved.width(), saved.height()));
        // Swapping the canvas field redirects every drawing call, nested captures included, into
        // the form until the finally block puts the saved canvas back.
        canvas = form;
        // groups counts nesting for MAX_GROUP_DEPTH and goes back down even when drawing throws.
        groups++;
        try {
            // The form starts with the caller's transform, so content drawn in user units lands in
            // the same place as it would on the outer canvas.
            canvas.transform(raw);
            scope.draw();
        } finally {
            groups--;
            canvas = saved;
            form.close();
        }
        PDFormXObject result = form.form();
        // The group dictionary marks the form as an isolated transparency group in DeviceRGB, so
        // its content composites over a transparent backdrop before the group's own alpha, blend
        // mode or soft mask applies.
        COSDictionary group = new COSDictionary();
        group.setItem(COSName.TYPE, COSName.GROUP);
        group.setItem(COSName.S, COSName.TRANSPARENCY);
        group.setItem(COSName.CS, COSName.DEVICERGB);
        group.setBoolean(COSName.I, true);
        result.getCOSObject().setItem(COSName.GROUP, group);
        return result;
    }

    /**
     * Maps the lower-cased CSS blend keyword to the PDF blend mode name of the same meaning; null
     * leaves BM unset.
     */
    private static String blendName(String svgMode) {
        return switch (svgMode) {
            case "multiply" -> "Multiply";
            case "screen" -> "Screen";
            case "overlay" -> "Overlay";
            case "darken" -> "Darken";
            case "lighten" -> "Lighten";
            case "color-dodge" -> "ColorDodge";
            case "color-burn" -> "ColorBurn";
            case "hard-light" -> "HardLight";
            case "soft-light" -> "SoftLight";
            case "difference" -> "Difference";
            case "exclusion" -> "Exclusion";
            case "hue" -> "Hue";
            case "saturation" -> "Saturation";
            case "color" -> "Color";
            case "luminosity" -> "Luminosity";
            // Normal and unknown modes blend normally.
            default -> null;
        };
    }

    /** The mask's content as a form for a soft mask; null when the mask has no usable region. */
    private PDFormXObject maskForm(Element mask, Element context, SvgStyle outer, Rectangle2D box,
            AffineTransform right) throws IOException {
        // Past the group limit, or when this mask is already being drawn, the result is null,
        // which composite normally treats as hiding the element.
        if (groups >= MAX_GROUP_DEPTH || !active.add(mask)) {
            return null;
        }
        try {
            // maskUnits defaults to objectBoundingBox and maskContentUnits to userSpaceOnUse; both
            // are compared without case.
            boolean userSpace = SvgDoc.lower(SvgDoc.attr(mask, "maskUnits"))
                    .equals("userspaceonuse");
            boolean contentInBox = SvgDoc.lower(SvgDoc.attr(mask, "maskContentUnits"))
                    .equals("objectboundingbox");
            var style = domStyle(mask);

            Rectangle2D region;
            if (userSpace) {
                // userSpaceOnUse defaults are −10% and 120% of the viewport: a 500 by 400 viewport
                // gives the region (−50, −40, 600, 480).
                region = new Rectangle2D.Double(x(mask, "x", style, -0.1f * vw()),
                        y(mask, "y", style, -0.1f * vh()), x(mask, "width", style, 1.2f * vw()),
                        y(mask, "height", style, 1.2f * vh()));
            } else {
                if (box == null || box.getWidth() <= 0 || box.getHeight() <= 0) {
                    // Without a box the object-space region has nothing to be.
                    return null;
                }
                // Object units place the region by fractions of the box: box (10, 10, 100, 50)
                // with the defaults gives (0, 5, 120, 60).
                region = new Rectangle2D.Double(box.getX() + fraction(mask, "x", -0.1f) * box.getWidth(),
                        box.getY() + fraction(mask, "y", -0.1f) * box.getHeight(),
                        fraction(mask, "width", 1.2f) * box.getWidth(),
                        fraction(mask, "height", 1.2f) * box.getHeight());
            }
            if (region.getWidth() <= 0 || region.getHeight() <= 0) {
                return null;
            }
            if (contentInBox && (box == null || box.getWidth() <= 0 || box.getHeight() <= 0)) {
                return null;
            }
            // A mask may carry its own mask, applied to the mask's content.
            String contentMask = style.own("mask", "none");
            final Element nested = contentMask.equalsIgnoreCase("none") ? null
                    : doc.byUrl(contentMask);
            // The region clips the mask content in user space, before any content-unit scaling.
            return capture(() -> {
                canvas.clip(region);
                // objectBoundingBox content is drawn in a unit square stretched over the box, so a
                // child rect of width 0.5 covers half the box width.
                if (contentInBox) {
                    canvas.translate((float) box.getX(), (float) box.getY());
                    canvas.scale((float) box.getWidth(), (float) box.getHeight());
                }
                if (nested != null && SvgDoc.local(nested).equals("mask")) {
                    // A nested mask is applied as a composite inside this capture, so the inner
                    // mask shapes what this mask's content contributes.
                    composite(() -> group(mask, style, 0, 0, null), 1f, "normal", nested,
                            null, context, outer, box);
                } else {
                    group(mask, style, 0, 0, null);
                }
            }, right);
        } finally {
            // The mask is released even if capture throws, so a later use of it is not mistaken
            // for a loop.
            active.remove(mask);
        }
    }

    /** A mask's region fraction -- "-10%", "1.2" -- as a fraction of the box. */
    private static float fraction(Element mask, String attribute, float fallback) {
        // Values are plain numbers or percentages: '-10%' gives −0.1 and '1.2' gives 1.2; an
        // unreadable percentage gives the fallback, as fallback × 100 / 100 is the fallback.
        String value = SvgDoc.attr(mask, attribute).strip();
        if (value.isEmpty()) {
            return fallback;
        }
        if (value.endsWith("%")) {
            return number(value.substring(0, value.length() - 1), fallback * 100) / 100;
        }
        return number(value, fallback);
    }

    /**
     * The clip path's children filled in white, as a soft mask for a clip that cannot be
     * computed as a shape.
     */
    private PDFormXObject clipMaskForm(Element clip, Rectangle2D box, AffineTransform right)
            throws IOException {
        // A clip path already open yields null, which makes composite hide the element.
        if (!active.add(clip)) {
            return null;
        }
        try {
            boolean objectBox = SvgDoc.lower(SvgDoc.attr(clip, "clipPathUnits"))
                    .equals("objectboundingbox");
            if (objectBox && (box == null || box.getWidth() <= 0 || box.getHeight() <= 0)) {
                return null;
            }
            var style = domStyle(clip);
            return capture(() -> {
                // The clip path's own transform goes on the canvas before the box mapping, so
                // points are mapped into the box first and then transformed.
                var own = transform(style, clip);
                if (own != null) {
                    canvas.transform(own);
                }
                if (objectBox) {
                    canvas.translate((float) box.getX(), (float) box.getY());
                    canvas.scale((float) box.getWidth(), (float) box.getHeight());
                }
                var saved = contextFill;
                for (var child : clip.children()) {
                    clipChild(child, style);
                }
                contextFill = saved;
            }, right);
        } finally {
            active.remove(clip);
        }
    }

    /** One clip path child, filled in white into the mask form. */
    private void clipChild(Element element, SvgStyle surroundings) throws IOException {
        String name = SvgDoc.local(element);
        if (!conditionsPass(element)) {
            return;
        }
        // The child's style inherits from the clip path's tree style, not from the element being
        // clipped.
        var style = surroundings.child(doc.specified(element));
        // Children with display none or hidden visibility add nothing to the mask, matching
        // clipShape.
        if (style.own("display", "inline").equalsIgnoreCase("none") || !style.visible()) {
            return;
        }
        Element shapeElement = element;
        var transform = transform(style, element);
        canvas.save();
        try {
            if (transform != null) {
                canvas.transform(transform);
            }
            // A use in a clip path contributes its target's outline, offset by the use's x and y
            // and then the target's own transform; only one level of use is followed.
            if (name.equals("use")) {
                shapeElement = doc.target(element);
                if (shapeElement == null) {
                    return;
                }
                canvas.translate(x(element, "x", style, 0), y(element, "y", style, 0));
                name = SvgDoc.local(shapeElement);
                style = style.child(doc.specified(shapeElement));
                var own = transform(style, shapeElement);
                if (own != null) {
                    canvas.transform(own);
                }
            }
            // Text contributes its glyph outlines; other names go through geometry, which gives
            // null for anything without an outline.
            Shape shape = name.equals("text") ? text.outline(shapeElement, style) : geometry(shapeElement, style, name);
            if (shape == null) {
                return;
            }
            // A clip child's own clip-path narrows its coverage.
            String childClip = style.own("clip-path", "none");
            var childRef = childClip.equalsIgnoreCase("none") ? null : doc.byUrl(childClip);
            if (childRef != null && SvgDoc.local(childRef).equals("clippath")) {
                // The child's own clip is measured against this child's outline bounds and narrows
                // the canvas when it can be computed as a shape; otherwise it is ignored.
                var nested = clipShape(childRef, shape.getBounds2D(), 1);
                if (nested != null) {
                    canvas.clip(nested);
                }
            }
            Path2D path = new Path2D.Double(shape);
            // clip-rule, not fill-rule, picks the winding rule, and append reports it so the
            // matching fill operator is used.
            path.setWindingRule(SvgDoc.lower(style.get("clip-rule")).equals("evenodd")
                    ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
            PDPageContentStream stream = canvas.stream();
            stream.saveGraphicsState();
            // Gray 1 is opaque white; the mask form is read as an alpha mask, where only coverage
            // counts.
            stream.setNonStrokingColor(1f);
            if (append(stream, path)) {
                stream.fillEvenOdd();
            } else {
                stream.fill();
            }
            stream.restoreGraphicsState();
        } finally {
            canvas.restore();
        }
    }

    /**
     * A clip path as one shape in the current user space: the union of its children, intersected
     * with the clip path's own clip-path. Null when it cannot be computed as a shape; an empty
     * shape when it clips everything away.
     */
    Shape clipShape(Element clip, Rectangle2D box, int chain) {
        // chain caps clip-path nesting at eight levels and active catches cycles; either case
        // gives null, meaning not computable, rather than an empty clip.
        if (chain > 8 || !active.add(clip)) {
            return null;
        }
        try {
            boolean objectBox = SvgDoc.lower(SvgDoc.attr(clip, "clipPathUnits"))
                    .equals("objectboundingbox");
            // In object units with no usable box the clip has nothing to cover, so it clips
            // everything away.
            if (objectBox && (box == null || box.getWidth() <= 0 || box.getHeight() <= 0)) {
                return new Rectangle2D.Double();
            }
            var style = domStyle(clip);
            // right maps child coordinates into the current user space: the clip path's own
            // transform, then for object units the box mapping, then per child its own transform.
            var right = new AffineTransform();
            var own = transform(style, clip);
            if (own != null) {
                right.concatenate(own);
            }
            if (objectBox) {
                right.translate(box.getX(), box.getY());
                right.scale(box.getWidth(), box.getHeight());
            }
            Area area = null;
            Path2D.Double sole = null;
            int shapes = 0;
            for (var child : clip.children()) {
                String name = SvgDoc.local(child);
                if (!conditionsPass(child)) {
                    continue;
                }
                // Children inherit from the clip path's tree style, so the clipped element's
                // clip-rule or visibility has no say here.
                var childStyle = style.child(doc.specified(child));
                if (childStyle.own("display", "inline").equalsIgnoreCase("none")
                        || !childStyle.visible()) {
                    continue;
                }
                // Only shapes other than image, plus text and use, contribute; groups and other
                // containers inside a clip path are passed over.
                if (!isShape(name) && !name.equals("text") && !name.equals("use")
                        || name.equals("image")) {
                    continue;
                }
                var childRight = new AffineTransform(right);
                var childOwn = transform(childStyle, child);
                if (childOwn != null) {
                    childRight.concatenate(childOwn);
                }
                Element shapeElement = child;
                if (name.equals("use")) {
                    shapeElement = doc.target(child);
                    if (shapeElement == null) {
                        continue;
                    }
                    childRight.translate(x(child, "x", childStyle, 0), y(child, "y", childStyle, 0));
                    name = SvgDoc.local(shapeElement);
                    if (!isShape(name) && !name.equals("text") || name.equals("image")) {
                        continue;
                    }
                    childStyle = childStyle.child(doc.specified(shapeElement));
                    var useOwn = transform(childStyle, shapeElement);
                    if (useOwn != null) {
                        childRight.concatenate(useOwn);
                    }
                }
                String childClip = childStyle.own("clip-path", "none");
                var subClip = childClip.equalsIgnoreCase("none") ? null : doc.byUrl(childClip);
                if (!childClip.equalsIgnoreCase("none") && (subClip == null
                        || !SvgDoc.local(subClip).equals("clippath"))) {
                    // A child clipped by something that is not a clip path: not computable.
                    return null;
                }
                Shape geometryShape = name.equals("text") ? text.outline(shapeElement, childStyle)
                        : geometry(shapeElement, childStyle, name);
                if (geometryShape == null) {
                    continue;
                }
                Shape childShape = geometryShape;
                // A sub-clip that is already open is skipped, leaving this child unclipped, while
                // one that cannot be computed makes the whole clip path fall back to a clip mask
                // in render.
                if (subClip != null && !active.contains(subClip)) {
                    var nested = clipShape(subClip, geometryShape.getBounds2D(), chain + 1);
                    if (nested == null) {
                        return null;
                    }
                    var narrowed = new Path2D.Double(geometryShape);
                    narrowed.setWindingRule(SvgDoc.lower(childStyle.get("clip-rule")).equals("evenodd")
                            ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
                    var narrowedArea = new Area(narrowed);
                    narrowedArea.intersect(new Area(nested));
                    childShape = narrowedArea;
                }
                // Copying through childRight puts the outline into the current user space before
                // it joins the union.
                var path = new Path2D.Double(childShape, childRight);
                if (childShape == geometryShape) {
                    // An area has no winding rule of its own; a plain outline takes its clip-rule.
                    path.setWindingRule(SvgDoc.lower(childStyle.get("clip-rule")).equals("evenodd")
                            ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
                }
                shapes++;
                // An Area is created only once a second child appears, so a one-child clip keeps
                // its own path, curves and winding rule.
                if (shapes == 1) {
                    sole = path;
                } else {
                    if (area == null) {
                        area = new Area(sole);
                    }
                    area.add(new Area(path));
                }
            }
            // No contributing children gives an empty rectangle, which clips everything away.
            Shape reached = shapes == 0 ? new Rectangle2D.Double() : area != null ? area : sole;
            // A clip path under its own clip-path keeps only what both admit.
            String clipRef = style.own("clip-path", "none");
            var parentClip = clipRef.equalsIgnoreCase("none") ? null : doc.byUrl(clipRef);
            if (parentClip != null && SvgDoc.local(parentClip).equals("clippath")
                    && !active.contains(parentClip)) {
                var outer = clipShape(parentClip, box, chain + 1);
                if (outer == null) {
                    return null;
                }
                var intersected = new Area(reached);
                intersected.intersect(new Area(outer));
                reached = intersected;
            } else if (parentClip == null && !clipRef.equalsIgnoreCase("none")) {
                return null;
            }
            return reached;
        } finally {
            active.remove(clip);
        }
    }

    /** A node's box in its user space, read from its geometry alone; null when it has none. */
    Rectangle2D bbox(Element element, SvgStyle style, String name, int depth) {
        // Each call costs one work unit, so deeply shared use trees are bounded by the budget as
        // well as by the depth limit of 16.
        charge(1);
        if (depth > 16 || spent()) {
            return null;
        }
        switch (name) {
            case "text" -> {
                return text.bbox(element, style);
            }
            case "rect", "circle", "ellipse", "line", "polyline", "polygon", "path" -> {
                var geometry = geometry(element, style, name);
                return geometry == null ? null : geometry.getBounds2D();
            }
            case "image" -> {
                // An image's box is its x, y, width and height as written; missing sizes count as
                // 0, not as the picture's natural size.
                float w = x(element, "width", style, 0), h = y(element, "height", style, 0);
                return new Rectangle2D.Double(x(element, "x", style, 0), y(element, "y", style, 0), w, h);
            }
            case "svg", "symbol", "g", "a", "use", "switch" -> {
                var kids = new ArrayList<>(element.children());
                var affine = new AffineTransform();
                if (name.equals("use")) {
                    var target = doc.target(element);
                    // The target is added to active while measured, so a use chain that reaches
                    // itself returns null instead of recursing.
                    if (target == null || !active.add(target)) {
                        return null;
                    }
                    try {
                        affine.translate(x(element, "x", style, 0), y(element, "y", style, 0));
                        var tName = SvgDoc.local(target);
                        var tStyle = style.child(doc.specified(target));
                        var own = transform(tStyle, target);
                        if (own != null && !tName.equals("symbol")) {
                            affine.concatenate(own);
                        }
                        var inner = bbox(target, tStyle, tName, depth + 1);
                        // The inner box is mapped into the use's space and boxed again, so a
                        // rotated target gives a larger axis-aligned box.
                        return inner == null ? null : affine.createTransformedShape(inner).getBounds2D();
                    } finally {
                        active.remove(target);
                    }
                }
                // A nested svg is measured through its viewport; the root's children are measured
                // directly, in the root's viewBox units.
                if (name.equals("svg") && element != doc.root) {
                    return nestedBox(element, style, kids, depth);
                }

                return kidsBox(style, kids, depth);
            }
            default -> {
                return null;
            }
        }
    }

    /** A nested viewport's box in the parent's user units, cut to the viewport unless its
        overflow shows. */
    private Rectangle2D nestedBox(Element element, SvgStyle style, List<Element> kids, int depth) {
        float x = x(element, "x", style, 0), y = y(element, "y", style, 0);
        // A missing width or height means 100% of the current viewport.
        float w = x(element, "width", style, vw()), h = y(element, "height", style, vh());
        if (!(w > 0) || !(h > 0)) {
            return null;
        }
        var viewBox = numbers(SvgDoc.attr(element, "viewBox"));
        var view = viewBox(viewBox, SvgDoc.attr(element, "preserveAspectRatio"), x, y, w, h);
        // The nested viewport is pushed so the children's percentages resolve as they do when
        // drawn.
        viewports.push(view != null ? new float[] { viewBox[2], viewBox[3] } : new float[] { w, h });
        try {
            var spread = kidsBox(style, kids, depth);
            if (spread == null) {
                return null;
            }
            var placed = (view != null ? view : AffineTransform.getTranslateInstance(x, y))
                    .createTransformedShape(spread).getBounds2D();
            // Overflow defaults to hidden, so the box is normally cut to the viewport rectangle;
            // visible and auto keep the whole spread.
            String overflow = SvgDoc.lower(style.own("overflow", "hidden"));
            if (!overflow.equals("visible") && !overflow.equals("auto")) {
                var box = new Rectangle2D.Float(x, y, w, h);
                // Content wholly outside the viewport shows nothing.
                if (!placed.intersects(box)) {
                    return null;
                }
                placed = placed.createIntersection(box);
            }
            return placed;
        } finally {
            viewports.pop();
        }
    }

    /** The union of the drawable children's boxes. */
    private Rectangle2D kidsBox(SvgStyle style, List<Element> kids, int depth) {
        Rectangle2D result = null;
        for (var child : kids) {
            String name = SvgDoc.local(child);
            // Only the names element() draws count; defs, symbols, markers and the like add
            // nothing to the box.
            if (!isShape(name) && !name.equals("g") && !name.equals("text") && !name.equals("use")
                    && !name.equals("a") && !name.equals("svg") && !name.equals("switch")) {
                continue;
            }
            var childStyle = style.child(doc.specified(child));
            if (childStyle.own("display", "inline").equalsIgnoreCase("none")) {
                continue;
            }
            var spot = bbox(child, childStyle, name, depth + 1);
            if (spot == null) {
                continue;
            }
            // Each child's own transform maps its box into this container's space, and the union
            // is taken of the boxed results.
            var childTransform = transform(childStyle, child);
            if (childTransform != null) {
                spot = childTransform.createTransformedShape(spot).getBounds2D();
            }
            result = result == null ? spot : result.createUnion(spot);
        }
        return result;
    }

    /** A shape's geometry in user space, without markers or stroke. */
    Shape geometry(Element element, SvgStyle style, String name) {
        switch (name) {
            case "rect" -> {
                float w = x(element, "width", style, 0), h = y(element, "height", style, 0);
                if (!(w > 0) || !(h > 0)) {
                    return null;
                }
                // Negative or unreadable radii count as absent; an absent radius takes the other's
                // value, both absent give square corners, and each is then capped at half its
                // side. rx 30 alone on a 40 by 100 rect gives rx 20 and ry 30.
                float rxPresent = x(element, "rx", style, Float.NaN);
                float ryPresent = y(element, "ry", style, Float.NaN);
                if (!(rxPresent >= 0)) rxPresent = Float.NaN;
                if (!(ryPresent >= 0)) ryPresent = Float.NaN;
                if (Float.isNaN(rxPresent)) {
                    rxPresent = Float.isNaN(ryPresent) ? 0 : ryPresent;
                }
                if (Float.isNaN(ryPresent)) {
                    ryPresent = rxPresent;
                }
                float rx = Math.min(rxPresent, w / 2), ry = Math.min(ryPresent, h / 2);
                float rxFinal = x(element, "x", style, 0), ryFinal = y(element, "y", style, 0);
                // Corners are rounded only when both radii are positive; otherwise a closed
                // four-point path is returned.
                if (rx > 0 && ry > 0) {
                    return roundRect(rxFinal, ryFinal, w, h, rx, ry);
                }
                var path = new Path2D.Float();
                path.moveTo(rxFinal, ryFinal);
                path.lineTo(rxFinal + w, ryFinal);
                path.lineTo(rxFinal + w, ryFinal + h);
                path.lineTo(rxFinal, ryFinal + h);
                path.closePath();
                return path;
            }
            case "circle" -> {
                // A radius percentage is of the viewport diagonal; zero, negative or unreadable
                // radii draw nothing.
                float r = d(element, "r", style, 0);
                if (!(r > 0)) {
                    return null;
                }
                return ellipse(x(element, "cx", style, 0), y(element, "cy", style, 0), r, r);
            }
            case "ellipse" -> {
                // As with rect, a negative radius counts as absent and an absent one copies the
                // other, so an ellipse with only rx 10 is a circle of radius 10.
                float rx = x(element, "rx", style, Float.NaN), ry = y(element, "ry", style, Float.NaN);
                if (rx < 0) rx = Float.NaN;
                if (ry < 0) ry = Float.NaN;
                if (Float.isNaN(rx)) rx = ry;
                if (Float.isNaN(ry)) ry = rx;
                if (!(rx > 0) || !(ry > 0)) {
                    return null;
                }
                return ellipse(x(element, "cx", style, 0), y(element, "cy", style, 0), rx, ry);
            }
            case "line" -> {
                var path = new Path2D.Float();
                path.moveTo(x(element, "x1", style, 0), y(element, "y1", style, 0));
                path.lineTo(x(element, "x2", style, 0), y(element, "y2", style, 0));
                return path;
            }
            case "polyline", "polygon" -> {
                String points = SvgDoc.attr(element, "points");
                // The points text is charged by length before parsing, so a huge point list wears
                // down the budget.
                charge(points.length());
                float[] numbers = numbers(points);
                // At least two points are needed; a trailing odd number is ignored, since only
                // complete pairs are read.
                if (numbers.length < 4) {
                    return null;
                }
                var path = new Path2D.Float();
                path.moveTo(numbers[0], numbers[1]);
                for (int i = 2; i + 1 < numbers.length; i += 2) {
                    path.lineTo(numbers[i], numbers[i + 1]);
                }
                if (name.equals("polygon")) {
                    path.closePath();
                }
                return path;
            }
            case "path" -> {
                String data = SvgDoc.attr(element, "d");
                // Path data over MAX_PATH_CHARS is not parsed at all and marks the drawing cut
                // short.
                if (data.length() > MAX_PATH_CHARS) {
                    budget.cutShort = true;
                    return null;
                }
                charge(data.length());
                return SvgPath.parse(data);
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Four cubic quarter arcs from the rightmost point through the bottom, left and top; KAPPA is
     * the usual control-point distance for drawing a quarter circle as one cubic Bézier.
     */
    private static Shape ellipse(float cx, float cy, float rx, float ry) {
        final double KAPPA = 0.5522847498;
        var path = new Path2D.Double();
        path.moveTo(cx + rx, cy);
        path.curveTo(cx + rx, cy + ry * KAPPA, cx + rx * KAPPA, cy + ry, cx, cy + ry);
        path.curveTo(cx - rx * KAPPA, cy + ry, cx - rx, cy + ry * KAPPA, cx - rx, cy);
        path.curveTo(cx - rx, cy - ry * KAPPA, cx - rx * KAPPA, cy - ry, cx, cy - ry);
        path.curveTo(cx + rx * KAPPA, cy - ry, cx + rx, cy - ry * KAPPA, cx + rx, cy);
        path.closePath();
        return path;
    }

    /**
     * Runs from the end of the top-left corner along the top edge, joining the four straight edges
     * with cubic quarter arcs built with the same factor as ellipse.
     */
    private static Shape roundRect(float x, float y, float w, float h, float rx, float ry) {
        double k = 0.5522847498;
        var path = new Path2D.Double();
        path.moveTo(x + rx, y);
        path.lineTo(x + w - rx, y);
        path.curveTo(x + w - rx + rx * k, y, x + w, y + ry - ry * k, x + w, y + ry);
        path.lineTo(x + w, y + h - ry);
        path.curveTo(x + w, y + h - ry + ry * k, x + w - rx + rx * k, y + h, x + w - rx, y + h);
        path.lineTo(x + rx, y + h);
        path.curveTo(x + rx - rx * k, y + h, x, y + h - ry + ry * k, x, y + h - ry);
        path.lineTo(x, y + ry);
        path.curveTo(x, y + ry - ry * k, x + rx - rx * k, y, x + rx, y);
        path.closePath();
        return path;
    }

    // ---- Painting shapes ------------------------------------------------------------------

    /** A plain shape: geometry, then fill, stroke and markers in its paint order. */
    private void shape(Element element, SvgStyle style, String name, float opacity)
            throws IOException {
        if (name.equals("rect") && (!(x(element, "width", style, 0) > 0) || !(y(element, "height", style, 0) > 0))) {
            return;
        }
        var geometry = geometry(element, style, name);
        if (geometry == null) {
            return;
        }
        var path = new Path2D.Double(geometry);
        // fill-rule sets the winding rule on the path, which append later reads back to choose
        // between fill and fillEvenOdd.
        path.setWindingRule(SvgDoc.lower(style.get("fill-rule")).equals("evenodd")
                ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        // Shapes carry markers; an image never does.
        boolean markable = isShape(name) && !name.equals("image");
        paintShape(path, element, style, opacity, markable);
    }

    /** Paints an outline in its paint order, markers included where asked. */
    void paintShape(Path2D path, Element element, SvgStyle style, float opacity,
            boolean markable) throws IOException {
        boolean visible = style.visible();
        // The box for object-unit paint servers is the outline's bounds, without stroke width or
        // markers.
        Rectangle2D box = path.getBounds2D();
        for (String step : paintOrder(style.get("paint-order"))) {
            switch (step) {
                case "fill" -> {
                    if (visible) {
                        Paint paint = paint(style.get("fill"), style);
                        if (!paint.none()) {
                            fill(path, paint, opacity * Css.opacity(style.get("fill-opacity")), box, style);
                        }
                    }
                }
                case "stroke" -> {
                    if (visible) {
                        Paint paint = paint(style.get("stroke"), style);
                        float width = strokeWidth(style);
                        if (!paint.none() && width > 0) {
                            // Dashes are measured against this outline's length and scaled by
                            // its pathLength; capped strokes draw their zero-length subpaths as
                            // dots.
                            float savedScale = dashScale;
                            double savedKeep = dashedLength;
                            // dashedLength and dashScale are fields that stroke and strokeStyle
                            // read, so they are set for this one stroke and restored in the
                            // finally block.
                            dashedLength = dashes(style) == null ? 0 : pathLength(path);
                            dashScale = dashScale(element, style, dashedLength);
                            // Butt caps draw nothing for zero-length subpaths, so only round and
                            // square caps need the dots rewrite.
                            boolean butt = SvgDoc.lower(style.get("stroke-linecap")).equals("butt");
                            try {
                                stroke(butt ? path : dots(path), paint,
                                        opacity * Css.opacity(style.get("stroke-opacity")), box, style, width);
                            } finally {
                                dashScale = savedScale;
                                dashedLength = savedKeep;
                            }
                        }
                    }
                }
                case "markers" -> {
                    if (markable && visible) {
                        markers(path, element, style);
                    }
                }
                default -> { }
            }
        }
    }

    /**
     * The path with every subpath that never leaves its starting point turned into one
     * zero-length line, so that round and square caps draw it as a dot.
     */
    static Path2D dots(Path2D path) {
        // A path without a dot subpath is returned as it is, without copying.
        if (!hasDot(path)) {
            return path;
        }
        var out = new Path2D.Double(path.getWindingRule());
        var points = new ArrayList<double[]>();
        var verbs = new ArrayList<Integer>();
        double[] p = new double[6];
        int moves = 0;
        // At most two million segments are read; the buffers hold one subpath at a time.
        for (var seg = path.getPathIterator(null); !seg.isDone() && moves++ < 2_000_000; seg.next()) {
            int kind = seg.currentSegment(p);
            // A new move ends the previous subpath, whose buffered points are written out whole or
            // collapsed into one dot.
            if (kind == PathIterator.SEG_MOVETO && !points.isEmpty()) {
                flushDot(out, points, verbs);
            }
            points.add(p.clone());
            verbs.add(kind);
        }
        flushDot(out, points, verbs);
        return out;
    }

    /**
     * Coordinate pairs a PathIterator segment fills in: three for a cubic, two for a quadratic,
     * none for a close, one for a move or line.
     */
    private static int points(int verb) {
        return switch (verb) {
            case PathIterator.SEG_CUBICTO -> 3;
            case PathIterator.SEG_QUADTO -> 2;
            case PathIterator.SEG_CLOSE -> 0;
            default -> 1;
        };
    }

    /** Whether some subpath has more than one segment and none of its points leaves its start. */
    private static boolean hasDot(Path2D path) {
        // legs counts segments after each move, and a subpath qualifies only with at least two,
        // since a single zero-length line is already a dot as it stands. 'M5 5 L5 5 Z' qualifies;
        // 'M5 5 L5 5' and 'M5 5 L6 5 L5 5' do not.
        double[] p = new double[6];
        double originX = 0, originY = 0;
        int legs = 0, guard = 0;
        boolean asDot = false;
        for (var seg = path.getPathIterator(null); !seg.isDone() && guard++ < 2_000_000; seg.next()) {
            int kind = seg.currentSegment(p);
            if (kind == PathIterator.SEG_MOVETO) {
                if (asDot && legs > 1) {
                    return true;
                }
                originX = p[0];
                originY = p[1];
                legs = 0;
                asDot = true;
            } else {
                legs += 1;
                // points(kind) limits the comparison to the pairs the segment really carries, so a
                // close's leftover array contents are never compared.
                for (int moved = 0, len = points(kind); moved < len; moved++) {
                    if (p[2 * moved] != originX || p[2 * moved + 1] != originY) {
                        asDot = false;
                    }
                }
            }
        }
        return asDot && legs > 1;
    }

    /**
     * Writes one buffered subpath to out, either unchanged or collapsed into a moveTo and a lineTo
     * at its start, then empties the buffers for the next subpath.
     */
    private static void flushDot(Path2D.Double out, List<double[]> points, List<Integer> verbs) {
        if (points.isEmpty()) {
            return;
        }
        double[] p = points.get(0);
        // A subpath is a dot when it starts with a move and every later point is that point.
        boolean asDot = points.size() > 2 && verbs.get(0) == PathIterator.SEG_MOVETO;
        for (int index = 1; index < points.size() && asDot; index++) {
            double[] q = points.get(index);
            for (int moved = 0, len = points(verbs.get(index)); moved < len; moved++) {
                if (q[2 * moved] != p[0] || q[2 * moved + 1] != p[1]) {
                    asDot = false;
                }
            }
        }
        if (asDot) {
            out.moveTo(p[0], p[1]);
            out.lineTo(p[0], p[1]);
        } else {
            for (int index = 0; index < points.size(); index++) {
                double[] q = points.get(index);
                switch (verbs.get(index)) {
                    case PathIterator.SEG_MOVETO -> out.moveTo(q[0], q[1]);
                    case PathIterator.SEG_LINETO -> out.lineTo(q[0], q[1]);
                    case PathIterator.SEG_QUADTO -> out.quadTo(q[0], q[1], q[2], q[3]);
                    case PathIterator.SEG_CUBICTO -> out.curveTo(q[0], q[1], q[2], q[3], q[4], q[5]);
                    default -> out.closePath();
                }
            }
        }
        points.clear();
        verbs.clear();
    }

    /**
     * The paint order: the listed keywords first, the rest in their default order. An unreadable
     * list leaves the default order.
     */
    static List<String> paintOrder(String value) {
        // 'stroke' gives stroke, fill, markers and 'markers fill' gives markers, fill, stroke; an
        // unknown or repeated keyword, as in 'stroke stroke', falls back to fill, stroke, markers.
        value = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("normal")) {
            return List.of("fill", "stroke", "markers");
        }
        var listed = new ArrayList<String>();
        for (var word : value.split("\\s+")) {
            if (!(word.equals("fill") || word.equals("stroke") || word.equals("markers"))
                    || listed.contains(word)) {
                return List.of("fill", "stroke", "markers");
            }
            listed.add(word);
        }
        for (var step : List.of("fill", "stroke", "markers")) {
            if (!listed.contains(step)) {
                listed.add(step);
            }
        }
        return listed;
    }

    /**
     * stroke-width is read through style.get, so it can come from ancestors; percentages are of
     * the viewport diagonal, and missing or unreadable gives 1.
     */
    float strokeWidth(SvgStyle style) {
        return length(style.get("stroke-width"), style.fontSize, diagonal(), 1);
    }

    /** A paint from its value -- "url(#id) red", a server alone, or a colour. */
    Paint paint(String value, SvgStyle style) {
        value = value == null ? "" : value.strip();
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.isEmpty() || lower.equals("none")) {
            return Paint.NONE;
        }
        if (lower.equals("context-fill")) {
            // Outside a use or marker the context paints are null and paint nothing.
            return contextFill == null ? Paint.NONE : contextFill;
        }
        if (lower.equals("context-stroke")) {
            return contextStroke == null ? Paint.NONE : contextStroke;
        }
        if (lower.equals("currentcolor")) {
            // currentColor takes the colour from the style's color, always fully opaque.
            return new Paint(style.color, 1, null, false);
        }
        if (lower.startsWith("url(")) {
            // The url part ends at the first ')' and whatever follows is the fallback; an unclosed
            // url takes the whole value and leaves no fallback.
            int close = value.indexOf(')');
            Element server = doc.byUrl(value.substring(0, close < 0 ? value.length() : close + 1));
            value = close < 0 ? "" : value.substring(close + 1).strip();
            if (server != null) {
                String kind = SvgDoc.local(server);
                if (kind.equals("lineargradient") || kind.equals("radialgradient") || kind.equals("pattern")) {
                    // Only gradients and patterns are servers; the fallback text is kept as it is
                    // for paintWith to parse if the server draws nothing.
                    return new Paint(0, 1, server, false, value.isEmpty() ? null : value);
                }
            }
            // The reference names nothing drawable: the fallback after it is used instead.
            if (value.isEmpty() || value.toLowerCase(Locale.ROOT).startsWith("url(")) {
                return Paint.NONE;
            }
            // The fallback is parsed as a paint of its own, so 'url(#missing) currentColor' gives
            // the current colour.
            return paint(value, style);
        }
        String colorValue = percentAlpha(value);
        Integer rgb = Css.color(colorValue);
        // A null or negative result from Css.color paints nothing; otherwise the alpha comes from
        // the colour text itself.
        return rgb == null ? Paint.NONE : rgb < 0 ? Paint.NONE
                : new Paint(rgb, Css.alpha(colorValue), null, false);
    }

    /** CSS system colour names, as hex so {@code Css.color} takes them. */
    private static final java.util.Map<String, String> SYSTEM_COLOURS = java.util.Map.ofEntries(
            java.util.Map.entry("activeborder", "#c0c0c0"),
            java.util.Map.entry("activecaption", "#000080"),
            java.util.Map.entry("appworkspace", "#808080"),
            java.util.Map.entry("background", "#008080"),
            java.util.Map.entry("buttonface", "#c0c0c0"),
            java.util.Map.entry("buttonhighlight", "#ffffff"),
            java.util.Map.entry("buttonshadow", "#808080"),
            java.util.Map.entry("buttontext", "#000000"),
            java.util.Map.entry("captiontext", "#ffffff"),
            java.util.Map.entry("graytext", "#808080"),
            java.util.Map.entry("highlight", "#000080"),
            java.util.Map.entry("highlighttext", "#ffffff"),
            java.util.Map.entry("inactiveborder", "#c0c0c0"),
            java.util.Map.entry("inactivecaption", "#808080"),
            java.util.Map.entry("inactivecaptiontext", "#c0c0c0"),
            java.util.Map.entry("infobackground", "#ffffe1"),
            java.util.Map.entry("infotext", "#000000"),
            java.util.Map.entry("menu", "#c0c0c0"),
            java.util.Map.entry("menutext", "#000000"),
            java.util.Map.entry("scrollbar", "#c0c0c0"),
            java.util.Map.entry("threeddarkshadow", "#000000"),
            java.util.Map.entry("threedface", "#c0c0c0"),
            java.util.Map.entry("threedhighlight", "#ffffff"),
            java.util.Map.entry("threedlightshadow", "#dfdfdf"),
            java.util.Map.entry("threedshadow", "#808080"),
            java.util.Map.entry("window", "#ffffff"),
            java.util.Map.entry("windowframe", "#000000"),
            java.util.Map.entry("windowtext", "#000000"));

    /**
     * A colour as {@code Css.color} reads it: system colour names as hex, and a percentage alpha
     * in rgb()/rgba()/hsl()/hsla() turned into a fraction.
     */
    static String percentAlpha(String colour) {
        // System colour names are only looked up for short text without parentheses.
        if (colour.length() <= 20 && colour.indexOf('(') < 0) {
            String word = SYSTEM_COLOURS.get(colour.strip().toLowerCase(Locale.ROOT));
            if (word != null) {
                return word;
            }
        }
        int open = colour.indexOf('('), close = colour.lastIndexOf(')');
        // Text over 200 characters or without a function call passes through untouched.
        if (open < 0 || close < open || colour.length() > 200) {
            return colour;
        }
        String function = colour.substring(0, open).strip().toLowerCase(Locale.ROOT);
        if (!(function.equals("rgb") || function.equals("rgba") || function.equals("hsl") || function.equals("hsla"))) {
            return colour;
        }
        String tail = colour.substring(open + 1, close).strip();
        // The alpha candidate is the text after the last comma, slash or space, and only a value
        // ending in '%' is rewritten.
        int slash = Math.max(Math.max(tail.lastIndexOf(','), tail.lastIndexOf('/')), tail.lastIndexOf(' '));
        if (slash < 0 || !tail.endsWith("%")) {
            return colour;
        }
        String value = tail.substring(slash + 1).strip();
        // The last part is an alpha only after a slash, or as the fourth comma-separated value.
        boolean modern = tail.charAt(slash) == '/'
                || tail.chars().filter(character -> character == ',').count() == 3;
        if (!modern) {
            return colour;
        }
        float percent = number(value.substring(0, value.length() - 1), Float.NaN);
        if (!Float.isFinite(percent)) {
            return colour;
        }
        // The percentage is clamped to 0..1 and written back as a fraction after the separator, so
        // 'rgba(255, 0, 0, 50%)' becomes 'rgba(255, 0, 0, 0.5)'.
        float alpha = Math.max(0, Math.min(1, percent / 100));
        return colour.substring(0, open + 1) + tail.substring(0, slash + 1)
                + (tail.charAt(slash) == ' ' ? "" : " ") + alpha + ")";
    }

    /** Fills an outline with a paint at an opacity. */
    void fill(Path2D path, Paint paint, float opacity, Rectangle2D box, SvgStyle style)
            throws IOException {
        // A fill passes stroke width 0, which paintWith reads only for strokes.
        paintWith(path, paint, opacity, box, style, false, 0);
    }

    /** Strokes an outline with a paint at an opacity. */
    void stroke(Path2D path, Paint paint, float opacity, Rectangle2D box, SvgStyle style, float width)
            throws IOException {
        // A dashed stroke reached without a measured outline measures it here, for the dash limit.
        if (!(dashedLength > 0) && dashes(style) != null) {
            // The earlier length is put back after painting, whether or not painting succeeds.
            double savedKeep = dashedLength;
            dashedLength = pathLength(path);
            try {
                paintWith(path, paint, opacity, box, style, true, width);
            } finally {
                dashedLength = savedKeep;
            }
        } else {
            paintWith(path, paint, opacity, box, style, true, width);
        }
    }

    /**
     * Sets up colour or pattern, alpha and soft mask in a saved graphics state, appends the
     * outline, then fills or strokes it. opacity is the element's folded opacity times fill- or
     * stroke-opacity and is multiplied here by the paint's own alpha.
     */
    private void paintWith(Path2D path, Paint paint, float opacity, Rectangle2D box,
            SvgStyle style, boolean stroking, float strokeWidth) throws IOException {
        float alpha = opacity * paint.alpha();
        if (alpha <= 0) {
            return;
        }
        PDPageContentStream stream = canvas.stream();
        Server server = null;
        if (paint.server() != null) {
            // rawOverride and box are swapped only while the server is built, so the pattern
            // matrix and object-unit box describe the place the context paint came from.
            var previous = rawOverride;
            if (paint.space() != null) {
                // An inherited paint is laid out in the place it came from.
                rawOverride = paint.space();
                box = paint.box();
            }
            try {
                server = server(paint.server(), box, style);
            } finally {
                rawOverride = previous;
            }
        }
        if (paint.server() != null && server == null) {
            // The server draws nothing here: its fallback colour is used where there is one,
            // unless a gradient with stops merely has nothing to do on this box.
            boolean emptyBox = box == null || box.getWidth() <= 0 || box.getHeight() <= 0;
            if (paint.fallback() == null) {
                return;
            }
            // A gradient with stops that still gives nothing on a usable box, such as one whose
            // transform makes it singular, draws nothing rather than its fallback; a pattern or a
            // gradient without stops uses the fallback.
            if (stops(paint.server()).size() > 0 && !emptyBox && !SvgDoc.local(paint.server()).equals("pattern")) {
                return;
            }
            paint = paint(paint.fallback(), style);
            // A fallback that is none or itself a server paints nothing.
            if (paint.none() || paint.server() != null) {
                return;
            }
            alpha = opacity * paint.alpha();
        }
        if (server != null && server.solid() != null) {
            // A gradient that comes down to one colour is painted as that colour.
            alpha *= server.solid().getAlpha() / 255f;
            paint = new Paint(server.solid().getRGB() & 0xFFFFFF, 1, null, false);
            server = null;
            if (alpha <= 0) {
                return;
            }
        }
        // Under a colour-matrix filter, plain colours are recoloured directly.
        if (server == null && recolour != null && !recolour.isEmpty()) {
            float[] px = { ((paint.rgb() >> 16) & 0xFF) / 255F, ((paint.rgb() >> 8) & 0xFF) / 255F,
                    (paint.rgb() & 0xFF) / 255F, alpha };
            for (var m : recolour) {
                float r = px[0], g = px[1], b = px[2], a = px[3];
                px[0] = Math.clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4], 0, 1);
                px[1] = Math.clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9], 0, 1);
                px[2] = Math.clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14], 0, 1);
                px[3] = Math.clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19], 0, 1);
            }
            alpha = px[3];
            if (alpha <= 0) {
                return;
            }
            paint = new Paint((Math.round(px[0] * 255) << 16) | (Math.round(px[1] * 255) << 8)
                    | Math.round(px[2] * 255), 1, null, false);
        }
        // A translucent stroke in a gradient or pattern is filled as its outline instead.
        if (stroking && server != null && alpha < 1 && strokeWidth > 0 && dashes(style) == null) {
            String strokeCap = SvgDoc.lower(style.get("stroke-linecap"));
            String strokeJoin = SvgDoc.lower(style.get("stroke-linejoin"));
            float miter = number(style.get("stroke-miterlimit"), 4);
            var ink = new BasicStroke(strokeWidth,
                    strokeCap.equals("round") ? BasicStroke.CAP_ROUND
                            : strokeCap.equals("square") ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT,
                    strokeJoin.equals("round") ? BasicStroke.JOIN_ROUND
                            : strokeJoin.equals("bevel") ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER,
                    miter >= 1 ? Math.min(miter, 1000) : 4);
            path = new Path2D.Double(ink.createStrokedShape(path), null);
            stroking = false;
        }
        stream.saveGraphicsState();
        try {
            // A graphics state is made only when there is something to set: constant alpha below 1
            // or a gradient's alpha mask.
            if (alpha < 1 || server != null && server.alphaMask() != null) {
                PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                if (alpha < 1) {
                    if (stroking) state.setStrokingAlphaConstant(alpha); else state.setNonStrokingAlphaConstant(alpha);
                }
                if (server != null && server.alphaMask() != null) {
                    state.getCOSObject().setItem(COSName.SMASK, smaskDict(server.alphaMask(), false));
                    // The soft mask is set in page space, then user space is restored.
                    stream.transform(new Matrix(rawInverse()));
                    stream.setGraphicsStateParameters(state);
                    stream.transform(new Matrix(raw()));
                } else {
                    stream.setGraphicsStateParameters(state);
                }
            }
            if (server != null) {
                COSName pattern = server.name();
                PDColor color = new PDColor(pattern, new PDPattern(null));
                if (stroking) stream.setStrokingColor(color); else stream.setNonStrokingColor(color);
            } else {
                int rgb = paint.rgb();
                float r = ((rgb >> 16) & 0xFF) / 255f;
                float g = ((rgb >> 8) & 0xFF) / 255f;
                float b = (rgb & 0xFF) / 255f;
                if (stroking) stream.setStrokingColor(r, g, b); else stream.setNonStrokingColor(r, g, b);
            }
            // Stroke settings are written only when stroking; an outline converted above is
            // filled.
            if (stroking) strokeStyle(stream, style, strokeWidth);
            boolean rule = append(stream, path);
            if (stroking) {
                stream.stroke();
            } else if (rule) {
                stream.fillEvenOdd();
            } else {
                stream.fill();
            }
        } finally {
            stream.restoreGraphicsState();
        }
    }

    /** The scale pathLength puts on the dashes of the stroke being drawn; infinite for a
        pathLength of zero. */
    private float dashScale = 1;

    /** Length of the dashed outline being stroked, 0 when none; bounds the number of dashes. */
    private double dashedLength;

    /** Dashes along one stroke beyond which it is drawn solid. */
    private static final double MAX_DASHES = 100_000;

    /** The scale a pathLength attribute puts on the dashes: the measured length over the declared
        one; 1 when there is none. */
    private float dashScale(Element element, SvgStyle style, double pathLength) {
        // A declared pathLength of 50 on an outline measured at 100 gives scale 2, so a dash of 5
        // becomes 10 user units. Only shape elements with a positive measured length are scaled; a
        // declared 0 gives infinity, and a negative or unreadable one gives 1.
        if (element == null || !(pathLength > 0) || !SvgDoc.has(element, "pathLength")
                || !isShape(SvgDoc.local(element))) {
            return 1;
        }
        float declared = number(SvgDoc.attr(element, "pathLength"), Float.NaN);
        if (declared == 0) {
            return Float.POSITIVE_INFINITY;
        }
        if (!(declared > 0)) {
            return 1;
        }
        float scale = (float) (pathLength / declared);
        return Float.isFinite(scale) && scale > 0 ? scale : 1;
    }

    /** The outline's flattened length; the segments walked are charged. */
    private double pathLength(Path2D path) {
        // Curves are flattened with a tolerance of 0.01 and the straight pieces summed, closing
        // segments included; at most a million segments are walked.
        double length = 0, x = 0, y = 0, sx = 0, sy = 0;
        double[] p = new double[6];
        int moves = 0;
        for (var seg = path.getPathIterator(null, 0.01); !seg.isDone() && moves++ < 1_000_000; seg.next()) {
            switch (seg.currentSegment(p)) {
                case PathIterator.SEG_MOVETO -> { sx = x = p[0]; sy = y = p[1]; }
                case PathIterator.SEG_LINETO -> { length += Math.hypot(p[0] - x, p[1] - y); x = p[0]; y = p[1]; }
                case PathIterator.SEG_CLOSE -> { length += Math.hypot(sx - x, sy - y); x = sx; y = sy; }
                default -> { }
            }
        }
        charge(moves);
        return length;
    }

    /**
     * Writes width, cap, join, miter limit and dashes to the stream. Unknown caps and joins become
     * butt and miter; a miter limit below 1 or unreadable becomes 4, and one above 1000 is capped
     * at 1000.
     */
    void strokeStyle(PDPageContentStream stream, SvgStyle style, float width) throws IOException {
        stream.setLineWidth(width);
        stream.setLineCapStyle(switch (SvgDoc.lower(style.get("stroke-linecap"))) {
            case "round" -> 1;
            case "square" -> 2;
            default -> 0;
        });
        String join = SvgDoc.lower(style.get("stroke-linejoin"));
        stream.setLineJoinStyle(join.equals("round") ? 1 : join.equals("bevel") ? 2 : 0);
        float miter = number(style.get("stroke-miterlimit"), 4);
        stream.setMiterLimit(miter >= 1 ? Math.min(miter, 1000) : 4);
        float[] dashes = dashes(style);
        // pathLength="0" stretches every dash without end: a leading zero dash leaves one dot at
        // the start.
        if (dashes != null && !Float.isFinite(dashScale) && dashes[0] == 0 && dashes.length > 1
                && dashes[1] > 0) {
            // A gap of twice the length plus one is longer than the whole outline, so after the
            // zero dash at the start nothing else is drawn.
            stream.setLineDashPattern(new float[] { 0, (float) Math.max(1, 2 * dashedLength + 1) }, 0);
        } else if (dashes != null) {
            // The dash offset resolves against the diagonal and is scaled like the dashes.
            float phase = length(style.get("stroke-dashoffset"), style.fontSize, diagonal(), 0);
            double sum = 0;
            for (int i = 0; i < dashes.length; i++) {
                dashes[i] *= dashScale;
                sum += dashes[i];
            }
            phase *= dashScale;
            // A stroke that would carry too many dashes is drawn solid.
            if (Float.isFinite(dashScale) && (!(dashedLength > 0) || dashedLength / sum <= MAX_DASHES)) {
                stream.setLineDashPattern(dashes, phase);
            }
        }
    }

    /** The dash lengths in user units, repeated to an even count; null when the stroke is solid. */
    float[] dashes(SvgStyle style) {
        String value = style.get("stroke-dasharray").strip();
        if (value.isEmpty() || value.equalsIgnoreCase("none")) {
            return null;
        }
        // Commas and whitespace both separate entries; more than 1000 entries make the stroke
        // solid.
        String[] tokens = value.replace(',', ' ').trim().split("\\s+");
        if (tokens.length > 1000) {
            return null;
        }
        float[] values = new float[tokens.length];
        float total = 0;
        for (int i = 0; i < tokens.length; i++) {
            values[i] = length(tokens[i], style.fontSize, diagonal(), Float.NaN);
            // A negative or unreadable entry makes the whole list invalid and the stroke solid, as
            // does a list summing to zero.
            if (!(values[i] >= 0)) {
                return null;
            }
            total += values[i];
        }
        if (!(total > 0)) {
            return null;
        }
        // An odd list is repeated to make an even one.
        if (values.length % 2 == 1) {
            // So '5 3 2' becomes 5 3 2 5 3 2, and dash and gap roles keep alternating on each
            // repeat.
            var doubled = new float[values.length * 2];
            System.arraycopy(values, 0, doubled, 0, values.length);
            System.arraycopy(values, 0, doubled, values.length, values.length);
            values = doubled;
        }
        return values;
    }

    /**
     * Appends the outline to the content stream, quadratic curves raised to cubic ones; returns
     * whether its winding rule is even-odd.
     */
    static boolean append(PDPageContentStream stream, Shape outline) throws IOException {
        // sx and sy track the current point, which a quadratic segment needs as its start when
        // raised to a cubic.
        var segments = outline.getPathIterator(null);
        double[] p = new double[6];
        double sx = 0, sy = 0;
        for (; !segments.isDone(); segments.next()) {
            switch (segments.currentSegment(p)) {
                case PathIterator.SEG_MOVETO -> { stream.moveTo((float) p[0], (float) p[1]); sx = p[0]; sy = p[1]; }
                case PathIterator.SEG_LINETO -> { stream.lineTo((float) p[0], (float) p[1]); sx = p[0]; sy = p[1]; }
                case PathIterator.SEG_QUADTO -> {
                    // PDF has no quadratic curves; the cubic with these control points is exact.
                    final double TWO_THIRDS = 2.0 / 3;
                    // From (0, 0) with control (3, 3) to (6, 0) the cubic controls come out at (2,
                    // 2) and (4, 2).
                    stream.curveTo((float) (sx + TWO_THIRDS * (p[0] - sx)), (float) (sy + TWO_THIRDS * (p[1] - sy)),
                            (float) (p[2] + TWO_THIRDS * (p[0] - p[2])), (float) (p[3] + TWO_THIRDS * (p[1] - p[3])),
                            (float) p[2], (float) p[3]);
                    sx = p[2];
                    sy = p[3];
                }
                case PathIterator.SEG_CUBICTO -> {
                    stream.curveTo((float) p[0], (float) p[1], (float) p[2], (float) p[3],
                            (float) p[4], (float) p[5]);
                    sx = p[4];
                    sy = p[5];
                }
                case PathIterator.SEG_CLOSE -> stream.closePath();
                default -> { }
            }
        }
        // The winding rule is read from the iterator, so the caller picks fill or fillEvenOdd from
        // the shape's own setting.
        return segments.getWindingRule() == PathIterator.WIND_EVEN_ODD;
    }

    /** The resources of the page or form being drawn, created when missing. */
    PDResources resources() {
        // Patterns and forms have to be registered in the resources of the target that uses them:
        // the form's when drawing into one, otherwise the page's.
        if (canvas.form() != null) {
            PDResources resources = canvas.form().getResources();
            if (resources == null) {
                resources = new PDResources();
                canvas.form().setResources(resources);
            }
            return resources;
        }
        PDResources resources = canvas.page().getResources();
        if (resources == null) {
            resources = new PDResources();
            canvas.page().setResources(resources);
        }
        return resources;
    }

    // ---- Gradients and patterns -----------------------------------------------------------

    /** A paint server as drawn: a pattern name with an optional soft mask, or one solid colour. */
    record Server(COSName name, PDFormXObject alphaMask, Color solid) {}

    /**
     * One gradient stop: offset in 0..1, colour as 0xRRGGBB and alpha in 0..1 with stop-opacity
     * already applied.
     */
    record Stop(float offset, int rgb, float alpha) {}

    /** A transform attribute, inherited along the href chain of gradients and patterns; null when
        absent, unreadable or singular. */
    private AffineTransform validTransform(Element element, String attribute) {
        // Walks at most 16 href hops; the first element with a readable value decides, while an
        // unreadable value moves the walk on to the next link. A near-singular result gives null.
        int hops = 0;
        for (Element at = element; hops < 16 && at != null; hops++) {
            if (SvgDoc.has(at, attribute)) {
                var parsed = parseTransform(SvgDoc.attr(at, attribute));
                if (parsed != null) {
                    var style = domStyle(at);
                    var placed = withOrigin(parsed,
                            style.own("transform-origin", SvgDoc.attr(at, "transform-origin")), style.fontSize);
                    return Math.abs(placed.getDeterminant()) < 1e-12 ? null : placed;
                }
            }
            var next = doc.target(at);
            // A self-reference or a link to something other than a gradient or pattern ends the
            // chain.
            if (next == null || next == at) {
                break;
            }
            String kind = SvgDoc.local(next);
            if (!kind.equals("lineargradient") && !kind.equals("radialgradient") && !kind.equals("pattern")) {
                break;
            }
            at = next;
        }
        return null;
    }

    /** Geometry attributes, inherited only from gradients of the same kind. */
    private static final Set<String> GEOMETRY = Set.of("x1", "y1", "x2", "y2", "cx", "cy", "r", "fx", "fy", "fr");

    /** The first element along the href chain that sets the attribute, or null. */
    private Element chained(Element element, String attribute) {
        // Geometry attributes such as cx or x1 are taken only from gradients of the same kind and
        // only when readable, so a radialGradient linking to a linearGradient takes its units and
        // spread but not its coordinates.
        String kind = SvgDoc.local(element);
        int hops = 0;
        for (Element at = element; hops < 16 && at != null; hops++) {
            if (SvgDoc.has(at, attribute) && (!GEOMETRY.contains(attribute)
                    || SvgDoc.local(at).equals(kind) && validCoordinate(SvgDoc.attr(at, attribute)))) {
                return at;
            }
            var next = doc.target(at);
            if (next == null || next == at) {
                break;
            }
            String nextKind = SvgDoc.local(next);
            if (!nextKind.equals("lineargradient") && !nextKind.equals("radialgradient")
                    && !nextKind.equals("pattern")) {
                break;
            }
            at = next;
        }
        return null;
    }

    /**
     * A percentage needs only a finite number; anything else must read as a length, with an em of
     * 16 and a percentage base of 1.
     */
    private static boolean validCoordinate(String value) {
        String trimmed = value.strip();
        if (trimmed.endsWith("%")) {
            return Float.isFinite(number(trimmed.substring(0, trimmed.length() - 1), Float.NaN));
        }
        return Float.isFinite(length(trimmed, 16, 1, Float.NaN));
    }

    /**
     * The attribute's text from the first element in the chain that sets it, or the fallback when
     * none does.
     */
    private String chainedAttr(Element element, String attribute, String fallback) {
        Element owner = chained(element, attribute);
        return owner == null ? fallback : SvgDoc.attr(owner, attribute);
    }

    /** The gradient's stops, from the first element along its href chain that has any. */
    private List<Stop> stops(Element gradient) {
        // Stops are taken whole from the first element in the chain that has any; stops from
        // different elements are never merged.
        int hops = 0;
        for (Element at = gradient; hops < 16 && at != null; hops++) {
            var list = new ArrayList<Stop>();
            float last = 0;
            for (var child : at.children()) {
                if (!SvgDoc.local(child).equals("stop")) {
                    continue;
                }
                var style = domStyle(child);
                String offsetValue = SvgDoc.attr(child, "offset").strip();
                // Offsets never go backwards.
                float offset = Math.max(last, Math.max(0, Math.min(1, offsetValue.endsWith("%")
                        ? number(offsetValue.substring(0, offsetValue.length() - 1), 0) / 100
                        : number(offsetValue, 0))));
                last = offset;
                // stop-color defaults to black and is taken from the stop's own declarations only.
                String colour = percentAlpha(style.own("stop-color", "black"));
                int rgb;
                float alpha;
                if (colour.equalsIgnoreCase("currentcolor")) {
                    rgb = style.color;
                    alpha = 1;
                } else {
                    Integer parsed = Css.color(colour);
                    rgb = parsed != null && parsed >= 0 ? parsed : 0;
                    // A colour Css.color rejects gives black; a negative result gives black at
                    // alpha 0.
                    alpha = parsed != null && parsed < 0 ? 0 : Css.alpha(colour);
                }
                list.add(new Stop(offset, rgb, alpha * Css.opacity(style.own("stop-opacity", "1"))));
                // Stops after the 1025th on one element are ignored.
                if (list.size() > 1024) {
                    break;
                }
            }
            if (!list.isEmpty()) {
                return list;
            }
            var next = doc.target(at);
            // Only gradients, of either kind, continue the chain.
            if (next == null || next == at || !SvgDoc.local(next).endsWith("gradient")) {
                break;
            }
            at = next;
        }
        return List.of();
    }

    /**
     * A gradient or pattern as a PDF pattern in the current resources; one solid colour when a
     * gradient comes down to one; null when it cannot be drawn here.
     */
    private Server server(Element element, Rectangle2D box, SvgStyle style) throws IOException {
        // Patterns go to pattern(); gradients are built here.
        String kind = SvgDoc.local(element);
        if (kind.equals("pattern")) {
            return pattern(element, box, style);
        }
        List<Stop> stops = stops(element);
        if (stops.isEmpty()) {
            return null;
        }
        // A single stop paints as that one colour everywhere, with no shading.
        if (stops.size() == 1) {
            Stop stop = stops.get(0);
            return new Server(null, null, new Color(stop.rgb() >> 16 & 0xFF, stop.rgb() >> 8 & 0xFF,
                    stop.rgb() & 0xFF, Math.round(stop.alpha() * 255f)));
        }
        if (stops.get(0).offset() <= 0 && stops.get(1).offset() <= 0) {
            // Several stops at zero: the last of them starts the gradient, right after the first.
            var merged = new ArrayList<>(stops);
            // Stops A at 0, B at 0 and C at 0.5 become A at 0, B at 0.0001 and C at 0.5, so the
            // colour jumps to B almost at once.
            int last = 1;
            while (last + 1 < merged.size() && merged.get(last + 1).offset() <= 0) {
                last++;
            }
            Stop start = merged.get(last);
            float next = last + 1 < merged.size() ? merged.get(last + 1).offset() : 1;
            merged.subList(1, last + 1).clear();
            merged.add(1, new Stop(Math.min(0.0001f, next / 2), start.rgb(), start.alpha()));
            stops = merged;
        }
        // gradientUnits defaults to objectBoundingBox; anything other than userSpaceOnUse counts
        // as object units.
        boolean objectBox = !SvgDoc.lower(chainedAttr(element, "gradientUnits", "objectBoundingBox"))
                .equals("userspaceonuse");
        if (objectBox && (box == null || box.getWidth() <= 0 || box.getHeight() <= 0)) {
            return null;
        }
        var space = new AffineTransform();
        // space maps gradient coordinates to user space: the gradientTransform acts first and the
        // box mapping, for object units, after it.
        if (objectBox) {
            space.translate(box.getX(), box.getY());
            space.scale(box.getWidth(), box.getHeight());
        }
        var own = validTransform(element, "gradientTransform");
        if (own != null) {
            space.concatenate(own);
        }
        if (Math.abs(space.getDeterminant()) < 1e-12) {
            return null;
        }
        String spread = SvgDoc.lower(chainedAttr(element, "spreadMethod", "pad"));
        boolean radial = kind.equals("radialgradient");
        var gradientStyle = domStyle(element);
        float[] geometry;
        if (radial) {
            // cx, cy and r default to 50%, and the focus defaults to the centre when no element in
            // the chain sets fx or fy.
            float cx = coord(element, "cx", objectBox, gradientStyle, true, 0.5f);
            float cy = coord(element, "cy", objectBox, gradientStyle, false, 0.5f);
            float r = coordD(element, "r", objectBox, gradientStyle, 0.5f);
            Element focusX = chained(element, "fx");
            Element focusY = chained(element, "fy");
            float fx = focusX == null ? cx : coord(element, "fx", objectBox, gradientStyle, true, cx);
            float fy = focusY == null ? cy : coord(element, "fy", objectBox, gradientStyle, false, cy);
            float fr = coordD(element, "fr", objectBox, gradientStyle, 0);
            // A non-positive radius paints the last stop's colour everywhere.
            if (!(r > 0)) {
                Stop stop = stops.get(stops.size() - 1);
                return new Server(null, null, new Color(stop.rgb() >> 16 & 0xFF, stop.rgb() >> 8 & 0xFF,
                        stop.rgb() & 0xFF, Math.round(stop.alpha() * 255f)));
            }
            // A focus on or outside the circle is pulled just inside it.
            double reach = Math.hypot(fx - cx, fy - cy);
            if (reach >= r) {
                // The focus is pulled to 99% of the radius: centre (0.5, 0.5), r 0.5 and focus
                // (1.5, 0.5) give reach 1, so the focus moves to (0.995, 0.5).
                double pull = r * 0.99 / reach;
                fx = (float) (cx + (fx - cx) * pull);
                fy = (float) (cy + (fy - cy) * pull);
            }
            // The focal radius is clamped to 0..r.
            float focalRadius = Math.max(0, Math.min(fr, r));
            // PDF radial coordinates list the starting circle first, here the focal circle, then
            // the outer circle.
            geometry = new float[] { fx, fy, focalRadius, cx, cy, r };
        } else {
            geometry = new float[] { coord(element, "x1", objectBox, gradientStyle, true, 0),
                    coord(element, "y1", objectBox, gradientStyle, false, 0),
                    coord(element, "x2", objectBox, gradientStyle, true, 1),
                    coord(element, "y2", objectBox, gradientStyle, false, 0) };
            // A linear gradient with coincident end points paints the last stop's colour
            // everywhere.
            if (geometry[0] == geometry[2] && geometry[1] == geometry[3]) {
                Stop stop = stops.get(stops.size() - 1);
                return new Server(null, null, new Color(stop.rgb() >> 16 & 0xFF, stop.rgb() >> 8 & 0xFF,
                        stop.rgb() & 0xFF, Math.round(stop.alpha() * 255f)));
            }
        }
        // pad, the default, needs nothing more, since the shading's Extend entries continue the
        // end colours; repeat and reflect are unrolled into more stops when the box reaches past
        // one period.
        if (spread.equals("reflect") || spread.equals("repeat")) {
            var repeated = repeat(stops, geometry, radial, space, box, spread.equals("reflect"));
            if (repeated != null) {
                stops = repeated.stops();
                geometry = repeated.geo();
            }
        }
        if (SvgDoc.lower(gradientStyle.get("color-interpolation")).equals("linearrgb")) {
            stops = linearStops(stops);
        }
        boolean translucent = false;
        for (Stop stop : stops) {
            // Any stop under 0.999 alpha makes the gradient translucent; its alphas are then drawn
            // as a separate greyscale shading used as a soft mask.
            if (stop.alpha() < 0.999f) {
                translucent = true;
                break;
            }
        }
        PDShading shading = shading(geometry, radial, stops, false);
        // A pattern matrix maps pattern space to the default space of the page or form, not to the
        // current transform, so raw() supplies the full page transform before the gradient space.
        var matrix = raw();
        matrix.concatenate(space);
        var pattern = new PDShadingPattern();
        pattern.setShading(shading);
        pattern.setMatrix(matrix);
        COSName name = resources().add(pattern);
        PDFormXObject alphaMask = null;
        if (translucent) {
            alphaMask = alphaForm(shading(geometry, radial, stops, true), space);
        }
        return new Server(name, alphaMask, null);
    }

    /** Adds in-between stops so that interpolating in sRGB follows linearRGB. */
    private static List<Stop> linearStops(List<Stop> stops) {
        // Inserts evenly spaced stops between each pair that differ in colour and rise in offset,
        // splitting each into 12 intervals, or 2 when there are over 64 stops. Channels are
        // blended after SvgFilter.linear and converted back with SvgFilter.srgb; alpha is blended
        // directly.
        var result = new ArrayList<Stop>();
        int steps = stops.size() > 64 ? 2 : 12;
        for (int index = 0; index < stops.size(); index++) {
            Stop from = stops.get(index);
            result.add(from);
            if (index + 1 >= stops.size()) {
                break;
            }
            Stop to = stops.get(index + 1);
            if (!(to.offset() <= from.offset()) && from.rgb() != to.rgb()) {
                for (int step = 1; step < steps; step++) {
                    float t = (float) step / steps;
                    int rgb = 0;
                    for (int shift = 16; shift >= 0; shift -= 8) {
                        float start = SvgFilter.linear((from.rgb() >> shift & 0xFF) / 255f);
                        float end = SvgFilter.linear((to.rgb() >> shift & 0xFF) / 255f);
                        rgb |= Math.max(0, Math.min(255,
                                Math.round(SvgFilter.srgb(start + (end - start) * t) * 255f))) << shift;
                    }
                    result.add(new Stop(from.offset() + (to.offset() - from.offset()) * t, rgb,
                            from.alpha() + (to.alpha() - from.alpha()) * t));
                }
            }
        }
        return result;
    }

    /** The gradient's opacity as a greyscale form, for a luminosity soft mask. */
    private PDFormXObject alphaForm(PDShading shading, AffineTransform space) throws IOException {
        // The current canvas transform is passed to capture, so the mask form lines up with the
        // shading pattern drawn on the page.
        var current = canvas.transform();
        return capture(() -> {
            PDPageContentStream stream = canvas.stream();
            var matrix = raw();
            matrix.concatenate(space);
            var pattern = new PDShadingPattern();
            pattern.setShading(shading);
            pattern.setMatrix(matrix);
            COSName name = resources().add(pattern);
            stream.saveGraphicsState();
            stream.setNonStrokingColor(new PDColor(name, new PDPattern(null)));
            var inverse = rawInverse();
            // A square reaching 100000 page units each way, mapped back into user space, is filled
            // so the greyscale covers the whole form under any transform.
            double reach = 100_000;
            append(stream, inverse.createTransformedShape(
                    new Rectangle2D.Double(-reach, -reach, 2 * reach, 2 * reach)));
            stream.fill();
            stream.restoreGraphicsState();
        }, current);
    }

    /**
     * Stops and geometry after repeat or reflect unrolling.
     */
    record Repeated(List<Stop> stops, float[] geo) {}

    /** Where a point falls on a two-circle radial gradient, as a multiple of its length. */
    private static double focalReach(float[] geometry, Point2D point) {
        // Solves for t where the point lies on the circle blended between the focal circle (t = 0)
        // and the outer circle (t = 1): a·t² − 2b·t + c = 0. The larger root is taken, and a point
        // with no real solution counts as 1.
        double dx = geometry[3] - geometry[0];
        double dy = geometry[4] - geometry[1];
        double dr = geometry[5] - geometry[2];
        double px = point.getX() - geometry[0];
        double py = point.getY() - geometry[1];
        double a = dx * dx + dy * dy - dr * dr;
        double b = px * dx + py * dy + geometry[2] * dr;
        double c = px * px + py * py - geometry[2] * geometry[2];
        double scale = dx * dx + dy * dy + dr * dr;
        if (!(scale > 0)) {
            return 1;
        }
        // With a nearly zero the equation is linear and t = c / 2b.
        if (Math.abs(a) <= 1e-9 * scale) {
            double t = c / (2 * b);
            return Double.isFinite(t) ? t : 1;
        }
        double discriminant = b * b - a * c;
        if (discriminant < 0) {
            return 1;
        }
        double t = a < 0 ? (b - Math.sqrt(discriminant)) / a : (b + Math.sqrt(discriminant)) / a;
        return Double.isFinite(t) ? t : 1;
    }

    /**
     * Unrolls spreadMethod repeat or reflect into explicit stops over the periods the box
     * reaches; null when the box stays within one period.
     */
    private Repeated repeat(List<Stop> stops, float[] geometry, boolean radial, AffineTransform space,
            Rectangle2D box, boolean reflect) {
        if (box == null) {
            return null;
        }
        AffineTransform inverse;
        try {
            inverse = space.createInverse();
        } catch (NoninvertibleTransformException singular) {
            return null;
        }
        // The box corners, mapped back into gradient space, give the range of t the shape can
        // reach.
        Point2D[] corners = { new Point2D.Double(box.getMinX(), box.getMinY()),
                new Point2D.Double(box.getMaxX(), box.getMinY()),
                new Point2D.Double(box.getMinX(), box.getMaxY()),
                new Point2D.Double(box.getMaxX(), box.getMaxY()) };
        double low = 0, high = 1;
        for (Point2D corner : corners) {
            Point2D local = inverse.transform(corner, null);
            double reach;
            if (radial) {
                reach = focalReach(geometry, local);
            } else {
                double dx = geometry[2] - geometry[0];
                double dy = geometry[3] - geometry[1];
                reach = ((local.getX() - geometry[0]) * dx + (local.getY() - geometry[1]) * dy) / (dx * dx + dy * dy);
            }
            low = Math.min(low, reach);
            high = Math.max(high, reach);
        }
        // Linear gradients can repeat backwards into negative t; radial ones start at the focal
        // circle, t = 0.
        int first = radial ? 0 : (int) Math.floor(low);
        int last = (int) Math.ceil(high);
        // One period starting at 0 needs no unrolling; more than 64 periods are cut to 64 from the
        // first.
        if (last - first > 64 || last - first <= 1 && first == 0) {
            if (last - first <= 64) {
                return null;
            }
            last = first + 64;
        }
        int periods = last - first;
        var repeated = new ArrayList<Stop>();
        for (int period = first; period < last; period++) {
            // floorMod keeps the reflection alternating through negative periods: period −1 is
            // mirrored and period 0 is not.
            boolean mirrored = reflect && Math.floorMod(period, 2) == 1;
            for (int index = 0; index < stops.size(); index++) {
                Stop stop = stops.get(mirrored ? stops.size() - 1 - index : index);
                float offset = mirrored ? 1 - stop.offset() : stop.offset();
                // A linear gradient whose box reaches t from −0.5 to 2.3 gives first −1, last 3
                // and four periods; a stop at 0.25 in period 0 lands at (0 + 1 + 0.25) / 4 =
                // 0.3125.
                repeated.add(new Stop((period - first + offset) / periods, stop.rgb(), stop.alpha()));
            }
        }
        float[] spread = geometry.clone();
        if (radial) {
            // The outer circle is pushed out to t = last along the line from the focal circle, so
            // the shading spans every period.
            spread[3] = geometry[0] + (geometry[3] - geometry[0]) * last;
            spread[4] = geometry[1] + (geometry[4] - geometry[1]) * last;
            spread[5] = geometry[2] + (geometry[5] - geometry[2]) * last;
        } else {
            double dx = geometry[2] - geometry[0];
            double dy = geometry[3] - geometry[1];
            // The axis is stretched to cover periods first to last, matching the rescaled offsets.
            spread[0] = (float) (geometry[0] + dx * first);
            spread[1] = (float) (geometry[1] + dy * first);
            spread[2] = (float) (geometry[0] + dx * last);
            spread[3] = (float) (geometry[1] + dy * last);
        }
        return new Repeated(repeated, spread);
    }

    /** A gradient coordinate: a fraction of the box in object units, else a length against the
        viewport. */
    private float coord(Element element, String attribute, boolean objectBox, SvgStyle style,
            boolean horizontal, float fallback) {
        // In object units an absent value is the fallback fraction and a percentage becomes a
        // fraction, '25%' giving 0.25; in user space an absent value is the fallback times the
        // viewport width or height, so x2 defaults to 100% of the width.
        String value = chainedAttr(element, attribute, "");
        if (value.isEmpty()) {
            return objectBox ? fallback : fallback * (horizontal ? vw() : vh());
        }
        if (objectBox) {
            String trimmed = value.strip();
            if (trimmed.endsWith("%")) {
                return number(trimmed.substring(0, trimmed.length() - 1), fallback * 100) / 100;
            }
            return length(trimmed, style.fontSize, 1, fallback);
        }
        return length(value, style.fontSize, horizontal ? vw() : vh(), fallback);
    }

    /** A gradient radius, as {@link #coord} but against the viewport's diagonal. */
    private float coordD(Element element, String attribute, boolean objectBox, SvgStyle style,
            float fallback) {
        // As coord, but user-space percentages and the fallback scale with the viewport diagonal,
        // so an absent r in user space is 50% of it.
        String value = chainedAttr(element, attribute, "");
        if (value.isEmpty()) {
            return objectBox ? fallback : fallback * diagonal();
        }
        if (objectBox) {
            String trimmed = value.strip();
            if (trimmed.endsWith("%")) {
                return number(trimmed.substring(0, trimmed.length() - 1), fallback * 100) / 100;
            }
            return length(trimmed, style.fontSize, 1, fallback);
        }
        return length(value, style.fontSize, diagonal(), fallback);
    }

    /**
     * Builds an axial (type 2) or radial (type 3) shading in DeviceRGB, or in DeviceGray carrying
     * the stop alphas for a mask; Extend is true at both ends, continuing the end colours as SVG
     * pad does.
     */
    private static PDShading shading(float[] geometry, boolean radial, List<Stop> stops, boolean alpha)
            throws IOException {
        PDShading shading = radial ? new PDShadingType3(new COSDictionary())
                : new PDShadingType2(new COSDictionary());
        shading.setShadingType(radial ? 3 : 2);
        shading.setColorSpace(alpha ? PDDeviceGray.INSTANCE : PDDeviceRGB.INSTANCE);
        COSArray coords = new COSArray();
        for (float value : geometry) {
            coords.add(new COSFloat(value));
        }
        shading.getCOSObject().setItem(COSName.COORDS, coords);
        COSArray extend = new COSArray();
        extend.add(COSBoolean.TRUE);
        extend.add(COSBoolean.TRUE);
        shading.getCOSObject().setItem(COSName.EXTEND, extend);
        shading.getCOSObject().setItem(COSName.FUNCTION, function(stops, alpha));
        return shading;
    }

    /** The stops as one function over 0..1: a stitching function of one interpolation per pair. */
    private static COSDictionary function(List<Stop> stops, boolean alpha) {
        var padded = new ArrayList<>(stops);
        // Padding with the first and last colour makes the function cover all of 0..1: stops at
        // 0.2 and 0.8 become 0, 0.2, 0.8 and 1, giving three interpolations with bounds 0.2 and
        // 0.8.
        if (padded.get(0).offset() > 0) {
            padded.add(0, new Stop(0, padded.get(0).rgb(), padded.get(0).alpha()));
        }
        Stop last = padded.get(padded.size() - 1);
        if (last.offset() < 1) {
            padded.add(new Stop(1, last.rgb(), last.alpha()));
        }
        COSArray functions = new COSArray();
        COSArray bounds = new COSArray();
        COSArray encode = new COSArray();
        for (int index = 0; index + 1 < padded.size(); index++) {
            Stop from = padded.get(index);
            Stop to = padded.get(index + 1);
            functions.add(pair(from, to, alpha));
            if (index + 2 < padded.size()) {
                bounds.add(new COSFloat(to.offset()));
            }
            encode.add(COSInteger.ZERO);
            encode.add(COSInteger.ONE);
        }
        // Two stops need no stitching, so their single interpolation is used directly.
        if (functions.size() == 1) {
            return (COSDictionary) functions.getObject(0);
        }
        COSDictionary stitching = new COSDictionary();
        stitching.setInt(COSName.FUNCTION_TYPE, 3);
        COSArray domain = new COSArray();
        domain.add(COSInteger.ZERO);
        domain.add(COSInteger.ONE);
        stitching.setItem(COSName.DOMAIN, domain);
        stitching.setItem(COSName.FUNCTIONS, functions);
        stitching.setItem(COSName.BOUNDS, bounds);
        stitching.setItem(COSName.ENCODE, encode);
        return stitching;
    }

    /**
     * An exponential function with N 1, which interpolates linearly from C0 to C1 over 0..1.
     */
    private static COSDictionary pair(Stop from, Stop to, boolean alpha) {
        COSDictionary function = new COSDictionary();
        function.setInt(COSName.FUNCTION_TYPE, 2);
        COSArray domain = new COSArray();
        domain.add(COSInteger.ZERO);
        domain.add(COSInteger.ONE);
        function.setItem(COSName.DOMAIN, domain);
        function.setItem(COSName.C0, components(from, alpha));
        function.setItem(COSName.C1, components(to, alpha));
        function.setInt(COSName.N, 1);
        return function;
    }

    /**
     * Three RGB components in 0..1, or the alpha alone for a greyscale mask shading.
     */
    private static COSArray components(Stop stop, boolean alpha) {
        COSArray components = new COSArray();
        if (alpha) {
            components.add(new COSFloat(stop.alpha()));
        } else {
            components.add(new COSFloat((stop.rgb() >> 16 & 0xFF) / 255f));
            components.add(new COSFloat((stop.rgb() >> 8 & 0xFF) / 255f));
            components.add(new COSFloat((stop.rgb() & 0xFF) / 255f));
        }
        return components;
    }

    /** A pattern as a tiling pattern whose one cell draws the pattern's content. */
    private Server pattern(Element pattern, Rectangle2D box, SvgStyle style) throws IOException {
        // A pattern already open, the group limit or a spent budget gives null, and paintWith then
        // uses the fallback or draws nothing.
        if (groups >= MAX_GROUP_DEPTH || spent() || !active.add(pattern)) {
            return null;
        }
        try {
            // patternUnits defaults to objectBoundingBox and patternContentUnits to
            // userSpaceOnUse; either in object units needs a usable box.
            boolean objectUnits = !SvgDoc.lower(chainedAttr(pattern, "patternUnits", "objectBoundingBox"))
                    .equals("userspaceonuse");
            boolean contentInBox = SvgDoc.lower(chainedAttr(pattern, "patternContentUnits", "userSpaceOnUse"))
                    .equals("objectboundingbox");
            if ((objectUnits || contentInBox)
                    && (box == null || box.getWidth() <= 0 || box.getHeight() <= 0)) {
                return null;
            }
            var patternStyle = domStyle(pattern);
            float x, y, width, height;
            if (objectUnits) {
                // In object units x, y, width and height are fractions of the box: width 0.25 on a
                // 200 wide box gives a 50 wide tile.
                x = (float) (box.getX() + frac(chainedAttr(pattern, "x", "0")) * box.getWidth());
                y = (float) (box.getY() + frac(chainedAttr(pattern, "y", "0")) * box.getHeight());
                width = (float) (frac(chainedAttr(pattern, "width", "0")) * box.getWidth());
                height = (float) (frac(chainedAttr(pattern, "height", "0")) * box.getHeight());
            } else {
                x = length(chainedAttr(pattern, "x", "0"), patternStyle.fontSize, vw(), 0);
                y = length(chainedAttr(pattern, "y", "0"), patternStyle.fontSize, vh(), 0);
                width = length(chainedAttr(pattern, "width", "0"), patternStyle.fontSize, vw(), 0);
                height = length(chainedAttr(pattern, "height", "0"), patternStyle.fontSize, vh(), 0);
            }
            // width and height default to 0, so a pattern that never sets a positive tile size
            // draws nothing.
            if (!(width > 0) || !(height > 0)) {
                return null;
            }
            // The content comes from the first pattern along the href chain that has any.
            Element source = pattern;
            for (int hop = 0; hop < 16; hop++) {
                boolean drawable = false;
                for (var child : source.children()) {
                    String childName = SvgDoc.local(child);
                    // Any child other than title and desc makes a pattern the content source; at
                    // most 16 links are followed.
                    if (!childName.equals("title") && !childName.equals("desc")) {
                        drawable = true;
                        break;
                    }
                }
                if (drawable) {
                    break;
                }
                var next = doc.target(source);
                if (next == null || !SvgDoc.local(next).equals("pattern")) {
                    break;
                }
                source = next;
            }
            var own = validTransform(pattern, "patternTransform");
            float[] cellBox = numbers(chainedAttr(pattern, "viewBox", ""));
            String aspect = chainedAttr(pattern, "preserveAspectRatio", "");
            var content = new AffineTransform();
            var view = viewBox(cellBox, aspect, 0, 0, width, height);
            // A viewBox fits the content into the tile and takes precedence over
            // patternContentUnits; without one, object content units scale by the box size.
            if (view != null) {
                content = view;
            } else if (contentInBox) {
                content.scale(box.getWidth(), box.getHeight());
            }
            // The tile matrix maps tile space to page space: page transform, then
            // patternTransform, then the tile origin.
            var matrix = raw();
            if (own != null) {
                matrix.concatenate(own);
            }
            matrix.translate(x, y);
            double scale = Math.sqrt(Math.abs(matrix.getDeterminant()));
            // A tile wider or taller than a million page units, or a degenerate matrix, gives
            // null.
            if (!(scale > 1e-9) || width * scale > 1e6 || height * scale > 1e6) {
                return null;
            }
            float cellWidth = Math.max(width, 0.001f);
            float cellHeight = Math.max(height, 0.001f);
            // The key holds everything the cell's drawing depends on, context paints and the open
            // references included, so a cached cell is reused only when all of these match.
            var key = new PatternCell(pattern, cellWidth, cellHeight, new AffineTransform(content),
                    view == null ? vw() : 0, view == null ? vh() : 0, contextFill, contextStroke,
                    groups, Set.copyOf(active), feImages, Set.copyOf(activeFilters));
            PDFormXObject cell = patternCells.get(key);
            if (cell == null) {
                // Only newly drawn cells count against MAX_PATTERN_CELLS.
                if (++budget.patternCells > MAX_PATTERN_CELLS) {
                    return null;
                }
                cell = patternCell(source, patternStyle, cellWidth, cellHeight, content,
                        view == null ? null : cellBox);
                patternCells.put(key, cell);
            }
            var tiling = new PDTilingPattern();
            tiling.setBBox(new PDRectangle(0, 0, cellWidth, cellHeight));
            tiling.setXStep(cellWidth);
            tiling.setYStep(cellHeight);
            // Paint type 1 is a coloured tiling pattern and tiling type 1 keeps constant spacing;
            // the steps equal the tile size, so tiles abut.
            tiling.setPaintType(1);
            tiling.setTilingType(1);
            var tileResources = new PDResources();
            COSName cellName = tileResources.add(cell);
            tiling.setResources(tileResources);
            // The tile's own content stream only invokes the cell form by name; the drawing itself
            // lives in the shared form.
            try (OutputStream out = tiling.getContentStream().createOutputStream()) {
                out.write(("/" + cellName.getName() + " Do\n").getBytes(StandardCharsets.US_ASCII));
            }
            // The cell was drawn top-down; the tile is bottom-up.
            matrix.concatenate(new AffineTransform(1f, 0f, 0f, -1f, 0f, cellHeight));
            tiling.setMatrix(matrix);
            COSName name = resources().add(tiling);
            return new Server(name, null, null);
        } finally {
            active.remove(pattern);
        }
    }

    /** Draws the pattern's content into one cell form. */
    private PDFormXObject patternCell(Element source, SvgStyle style, float width, float height,
            AffineTransform content, float[] viewBox) throws IOException {
        PdfCanvas saved = canvas;
        // A fresh form canvas the size of the tile, carrying nothing of the outer drawing's
        // transform.
        PdfCanvas cell = output.newForm(width, height, 0);
        canvas = cell;
        // The whole viewport stack is copied and restored afterwards, so pushes made by the cell
        // cannot unbalance the outer stack even when drawing fails.
        var savedViewports = new ArrayDeque<>(viewports);
        groups++;
        float savedScale = dashScale;
        double savedLength = dashedLength;
        var savedOverride = rawOverride;
        // Dash measurements and the raw override belong to the outer stroke or paint, so they are
        // cleared for the cell's content and restored after.
        dashScale = 1;
        dashedLength = 0;
        rawOverride = null;
        try {
            cell.transform(content);
            if (viewBox != null) {
                // Only a viewBox changes the viewport; otherwise percentages in the content
                // resolve against the outer viewport.
                viewports.push(new float[] { viewBox[2], viewBox[3] });
            }
            // Children are drawn with depth and use depth restarting at 0, under the pattern's
            // tree style.
            group(source, style, 0, 0, null);
        } finally {
            rawOverride = savedOverride;
            dashScale = savedScale;
            dashedLength = savedLength;
            groups--;
            canvas = saved;
            cell.close();
            viewports.clear();
            viewports.addAll(savedViewports);
        }
        return cell.form();
    }

    /** A number or percentage as a fraction. */
    private static float frac(String value) {
        // '25%' gives 0.25, '0.5' gives 0.5 and anything unreadable gives 0.
        String trimmed = value.strip();
        if (trimmed.endsWith("%")) {
            return number(trimmed.substring(0, trimmed.length() - 1), 0) / 100;
        }
        return number(trimmed, 0);
    }

    // ---- References, viewports and pictures ----------------------------------------------

    /** Draws a use element's target in the use's place. */
    private void use(Element use, SvgStyle style, int depth, int useDepth) throws IOException {
        Element target = doc.target(use);
        // The target is drawn only when it resolves, the use depth is below MAX_USE_DEPTH and it
        // is not already being drawn; an unresolved link that is not a fragment only marks
        // external content as skipped.
        if (target != null && useDepth < MAX_USE_DEPTH && active.add(target)) {
            Paint savedFill = contextFill;
            Paint savedStroke = contextStroke;
            try {
                // A use inside its own target would draw itself without end.
                for (Element up = use; up != null; up = up.parent()) {
                    if (up == target) {
                        return;
                    }
                }
                Paint fill = paint(style.get("fill"), style);
                Paint stroke = paint(style.get("stroke"), style);
                // Plain colours are passed on as they are; when either paint is a server both are
                // pinned to this place and the use's box, so context-fill inside the target lays a
                // gradient out as it would be on the use.
                if (fill.server() == null && stroke.server() == null) {
                    contextFill = fill;
                    contextStroke = stroke;
                } else {
                    var place = raw();
                    // The target is released while measuring because bbox on a use adds its target
                    // to active itself and would refuse one already there.
                    active.remove(target);
                    var box = bbox(use, style, "use", 0);
                    active.add(target);
                    contextFill = fill.inContext(place, box);
                    contextStroke = stroke.inContext(place, box);
                }
                // x and y shift everything drawn for the target, symbol and nested svg included.
                canvas.translate(x(use, "x", style, 0), y(use, "y", style, 0));
                String kind = SvgDoc.local(target);
                if (kind.equals("symbol")) {
                    var symbolStyle = style.child(doc.specified(target));
                    if (symbolStyle.own("display", "inline").equalsIgnoreCase("none")) {
                        return;
                    }
                    // A symbol's size comes from the use, else from the symbol's own width and
                    // height, else from the current viewport.
                    float width = x(use, "width", style, Float.NaN);
                    float height = y(use, "height", style, Float.NaN);
                    if (Float.isNaN(width)) {
                        width = x(target, "width", symbolStyle, vw());
                    }
                    if (Float.isNaN(height)) {
                        height = y(target, "height", symbolStyle, vh());
                    }
                    if (!(width > 0) || !(height > 0)) {
                        return;
                    }
                    // A symbol's own transform applies here, before its clip and viewBox.
                    var own = transform(symbolStyle, target);
                    if (own != null) {
                        canvas.transform(own);
                    }
                    float symbolX = x(target, "x", symbolStyle, 0);
                    float symbolY = y(target, "y", symbolStyle, 0);
                    float[] symbolBox = numbers(SvgDoc.attr(target, "viewBox"));
                    var view = viewBox(symbolBox, SvgDoc.attr(target, "preserveAspectRatio"),
                            symbolX, symbolY, width, height);
                    String overflow = SvgDoc.lower(symbolStyle.own("overflow", "hidden"));
                    // Overflow defaults to hidden, clipping to the symbol's viewport.
                    if (!overflow.equals("visible") && !overflow.equals("auto")) {
                        canvas.clip(new Rectangle2D.Float(symbolX, symbolY, width, height));
                    }
                    if (view != null) {
                        canvas.transform(view);
                        viewports.push(new float[] { symbolBox[2], symbolBox[3] });
                    } else {
                        canvas.translate(symbolX, symbolY);
                        viewports.push(new float[] { width, height });
                    }
                    try {
                        // A symbol is drawn through group rather than render, so its own opacity
                        // is handled here; past the group limit it draws opaque.
                        float opacity = Css.opacity(symbolStyle.own("opacity", "1"));
                        if (opacity <= 0) {
                            return;
                        }
                        if (opacity < 1 && groups < MAX_GROUP_DEPTH) {
                            composite(() -> group(target, symbolStyle, depth, useDepth + 1, null), opacity,
                                    "normal", null, null, target, symbolStyle, null);
                        } else {
                            group(target, symbolStyle, depth, useDepth + 1, null);
                        }
                    } finally {
                        viewports.pop();
                    }
                    return;
                }
                if (kind.equals("svg")) {
                    var svgStyle = style.child(doc.specified(target));
                    if (svgStyle.own("display", "inline").equalsIgnoreCase("none")) {
                        return;
                    }
                    // A referenced svg takes its size from the use when given; NaN lets nested
                    // read the element's own width and height.
                    nested(target, svgStyle, depth, useDepth + 1, x(use, "width", style, Float.NaN),
                            y(use, "height", style, Float.NaN));
                    return;
                }
                // Any other target is drawn as a child of the use, inheriting the use's style
                // rather than that of its own ancestors.
                element(target, style, depth + 1, useDepth + 1);
                return;
            } finally {
                // Context paints and the active mark are restored on every exit, early returns
                // included.
                contextFill = savedFill;
                contextStroke = savedStroke;
                active.remove(target);
            }
        }
        if (target == null && !SvgDoc.href(use).isEmpty() && !SvgDoc.href(use).startsWith("#")) {
            externalSkipped = true;
        }
    }

    /** A nested svg: its viewport, clip and viewBox, then its children. A NaN size is read from
        the element itself. */
    private void nested(Element svg, SvgStyle style, int depth, int useDepth, float width, float height)
            throws IOException {
        float x = x(svg, "x", style, 0);
        float y = y(svg, "y", style, 0);
        // A missing width or height is 100% of the current viewport.
        float w = Float.isNaN(width) ? x(svg, "width", style, vw()) : width;
        float h = Float.isNaN(height) ? y(svg, "height", style, vh()) : height;
        if (!(w > 0) || !(h > 0)) {
            return;
        }
        String overflow = SvgDoc.lower(style.own("overflow", "hidden"));
        if (!overflow.equals("visible") && !overflow.equals("auto")) {
            // The clip is the viewport rectangle in the parent's units, set before the viewBox
            // transform.
            canvas.clip(new Rectangle2D.Float(x, y, w, h));
        }
        float[] box = numbers(SvgDoc.attr(svg, "viewBox"));
        var view = viewBox(box, SvgDoc.attr(svg, "preserveAspectRatio"), x, y, w, h);
        // With a usable viewBox the children's percentages resolve against the viewBox size,
        // otherwise against the viewport's.
        if (view != null) {
            canvas.transform(view);
            viewports.push(new float[] { box[2], box[3] });
        } else {
            canvas.translate(x, y);
            viewports.push(new float[] { w, h });
        }
        try {
            group(svg, style, depth, useDepth, null);
        } finally {
            viewports.pop();
        }
    }

    /** An image element: only data: URIs are read; SVG pictures are drawn as vectors. */
    private void image(Element element, SvgStyle style, float opacity) throws IOException {
        // Hidden visibility skips the picture; display none was already handled by element().
        if (!style.visible()) {
            return;
        }
        String href = SvgDoc.href(element);
        // Only data: URIs are decoded; any other non-empty link is noted for the external-content
        // warning and draws nothing.
        byte[] bytes = dataUri(href);
        if (bytes == null) {
            if (!href.isEmpty()) {
                externalSkipped = true;
            }
            return;
        }
        float x = x(element, "x", style, 0);
        float y = y(element, "y", style, 0);
        // The media type is the header between 'data:' and the comma, parameters included, such as
        // 'image/svg+xml;base64'.
        String mediaType = href.substring(5, Math.max(5, href.indexOf(','))).toLowerCase(Locale.ROOT);
        // SVG is recognised by its media type or by '<svg' near the start of the bytes, and drawn
        // as vectors instead of decoded as a picture.
        if (mediaType.contains("svg") || looksLikeSvg(bytes)) {
            nestedSvgImage(bytes, element, style, x, y, opacity);
            return;
        }
        // Encoded bytes are charged before decoding and pixels after, so a large picture can stop
        // the drawing at either point.
        charge(bytes.length);
        if (spent()) {
            return;
        }
        // WebP data is converted first; a WebP that cannot be converted draws nothing.
        if (WebP.is(bytes)) {
            MediaBytes redrawn = WebP.redraw(bytes);
            if (redrawn == null) {
                return;
            }
            bytes = redrawn.bytes();
        }
        DecodedPicture picture;
        // Any decode failure leaves the picture out without stopping the drawing.
        try {
            picture = PictureDecoder.decode(output.document(), bytes);
        } catch (IOException | RuntimeException unreadable) {
            return;
        }
        if (picture == null) {
            return;
        }
        charge((long) Math.max(0, picture.pixelWidth()) * Math.max(0, picture.pixelHeight()));
        if (spent()) {
            return;
        }
        String rendering = SvgDoc.lower(style.get("image-rendering"));
        // Smoothing is off for image-rendering optimizeSpeed, pixelated or crisp-edges and on for
        // anything else.
        if (!picture.vector() && picture.image() != null) {
            picture.image().setInterpolate(!rendering.equals("optimizespeed")
                    && !rendering.equals("pixelated") && !rendering.equals("crisp-edges"));
        }
        // Pixel size is preferred as the natural size; pictures without pixels fall back to their
        // natural size.
        float naturalWidth = picture.pixelWidth() > 0 ? picture.pixelWidth() : picture.naturalWidth();
        float naturalHeight = picture.pixelHeight() > 0 ? picture.pixelHeight() : picture.naturalHeight();
        float width = x(element, "width", style, Float.NaN);
        float height = y(element, "height", style, Float.NaN);
        // A missing side keeps the natural aspect: a 200 by 100 picture given width 50 gets height
        // 25.
        if (Float.isNaN(width) && Float.isNaN(height)) {
            width = naturalWidth;
            height = naturalHeight;
        } else if (Float.isNaN(width)) {
            width = naturalHeight > 0 ? height * naturalWidth / naturalHeight : 0;
        } else if (Float.isNaN(height)) {
            height = naturalWidth > 0 ? width * naturalHeight / naturalWidth : 0;
        }
        if (width > 0 && height > 0 && naturalWidth > 0 && naturalHeight > 0) {
            placeImage(picture, naturalWidth, naturalHeight, x, y, width, height,
                    SvgDoc.attr(element, "preserveAspectRatio"), opacity);
        }
    }

    /** Places picture bytes in a box, fitted by the aspect value given. */
    void picture(byte[] bytes, float x, float y, float width, float height, String aspect,
            String rendering) throws IOException {
        byte[] data = bytes;
        if (WebP.is(data)) {
            MediaBytes redrawn = WebP.redraw(data);
            if (redrawn == null) {
                return;
            }
            data = redrawn.bytes();
        }
        DecodedPicture picture;
        try {
            picture = PictureDecoder.decode(output.document(), data);
        } catch (IOException | RuntimeException unreadable) {
            return;
        }
        // Non-positive or NaN box sizes draw nothing.
        if (picture == null || !(width > 0) || !(height > 0)) {
            return;
        }
        charge((long) Math.max(0, picture.pixelWidth()) * Math.max(0, picture.pixelHeight()));
        if (spent()) {
            return;
        }
        float naturalWidth = picture.pixelWidth() > 0 ? picture.pixelWidth() : picture.naturalWidth();
        float naturalHeight = picture.pixelHeight() > 0 ? picture.pixelHeight() : picture.naturalHeight();
        if (naturalWidth > 0 && naturalHeight > 0) {
            if (!picture.vector() && picture.image() != null) {
                picture.image().setInterpolate(!rendering.equals("optimizespeed")
                        && !rendering.equals("pixelated") && !rendering.equals("crisp-edges"));
            }
            // Pictures placed this way always draw at full opacity.
            placeImage(picture, naturalWidth, naturalHeight, x, y, width, height, aspect, 1);
        }
    }

    /**
     * The picture's natural grid serves as a viewBox fitted into the box by the aspect value, and
     * the box clips any slice overflow. A 200 by 100 picture in a 100 by 100 box with the default
     * meet is scaled by 0.5 and centred 25 units down.
     */
    private void placeImage(DecodedPicture picture, float naturalWidth, float naturalHeight, float x,
            float y, float width, float height, String aspect, float opacity) throws IOException {
        var view = viewBox(new float[] { 0, 0, naturalWidth, naturalHeight }, aspect, x, y, width, height);
        canvas.save();
        try {
            canvas.clip(new Rectangle2D.Float(x, y, width, height));
            canvas.transform(view);
            canvas.image(picture, 0, 0, naturalWidth, naturalHeight, Crop.NONE, 0, false, false, opacity);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Only the first 512 bytes are checked, decoded as Latin-1 so every byte maps to a character,
     * for '<svg' in any case.
     */
    private static boolean looksLikeSvg(byte[] bytes) {
        int head = Math.min(bytes.length, 512);
        return new String(bytes, 0, head, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT).contains("<svg");
    }

    /** An SVG picture inside the drawing, drawn as vectors by a drawer of its own that shares
        this one's canvas and budget. */
    private void nestedSvgImage(byte[] bytes, Element element, SvgStyle style, float x, float y,
            float opacity) throws IOException {
        // The packed bytes are charged up front, and pictures are left out once more than four
        // groups are open.
        charge(bytes.length);
        if (groups > 4 || spent()) {
            return;
        }
        byte[] unpacked;
        try {
            // The unpack limit is this picture's size plus what remains of the shared allowance;
            // going past it flags pictures left out, while corrupt data is just skipped.
            unpacked = SvgDoc.gunzip(bytes, bytes.length + Math.max(0L, MAX_NESTED_UNPACKED - budget.unpacked));
        } catch (ZipException | EOFException corrupt) {
            return;
        } catch (IOException tooLarge) {
            budget.picturesLeftOut = true;
            return;
        }
        // Only the growth from unpacking counts against the shared allowance, and it is charged as
        // work as well.
        budget.unpacked += Math.max(0, unpacked.length - bytes.length);
        charge(unpacked.length - bytes.length);
        SvgDoc inner;
        try {
            inner = SvgDoc.parseUnpacked(unpacked);
        } catch (IOException | RuntimeException unreadable) {
            return;
        }
        float[] size = pageSize(inner.root);
        float width = x(element, "width", style, Float.NaN);
        float height = y(element, "height", style, Float.NaN);
        if (Float.isNaN(width) && Float.isNaN(height)) {
            width = size[0];
            height = size[1];
        } else if (Float.isNaN(width)) {
            // A missing side keeps the picture's own aspect: a 300 by 150 picture at width 100
            // gets height 50.
            width = height * size[0] / size[1];
        } else if (Float.isNaN(height)) {
            height = width * size[1] / size[0];
        }
        if (!(width > 0) || !(height > 0)) {
            return;
        }
        float[] innerBox = numbers(SvgDoc.attr(inner.root, "viewBox"));
        // Without a four-number viewBox the picture's own size, starting at 0, 0, serves as one.
        if (innerBox.length != 4) {
            innerBox = new float[] { 0, 0, size[0], size[1] };
        }
        // The image element's preserveAspectRatio fits the picture into the box; the inner root's
        // own value is not read.
        var view = viewBox(innerBox, SvgDoc.attr(element, "preserveAspectRatio"), x, y, width, height);
        if (view == null) {
            return;
        }
        // The inner drawer shares canvas, budget, fonts and warnings, starts one group deeper and
        // has the picture's viewBox size as its viewport.
        var draw = new SvgDraw(inner, output, fonts, warnings);
        draw.canvas = canvas;
        draw.groups = groups + 1;
        draw.budget = budget;
        draw.viewports.push(new float[] { innerBox[2], innerBox[3] });
        canvas.save();
        try {
            canvas.clip(new Rectangle2D.Float(x, y, width, height));
            if (opacity < 1) {
                composite(() -> {
                    // capture has swapped this drawer's canvas for the group form, so the inner
                    // drawer is pointed at that form before drawing.
                    draw.canvas = canvas;
                    canvas.transform(view);
                    // The inner root's children are drawn directly under the root's style; the
                    // root element itself goes through no render step.
                    draw.group(inner.root, SvgStyle.root().child(inner.specified(inner.root)), 0, 0, null);
                }, opacity, "normal", null, null, element, style, null);
            } else {
                canvas.transform(view);
                draw.group(inner.root, SvgStyle.root().child(inner.specified(inner.root)), 0, 0, null);
            }
        } finally {
            canvas.restore();
        }
    }

    /** The bytes of a data: URI, base64 or percent-encoded; null for anything else. */
    static byte[] dataUri(String uri) {
        // The scheme match ignores case; the header between 'data:' and the first comma decides
        // between base64 and percent-encoding.
        if (uri == null || !uri.regionMatches(true, 0, "data:", 0, 5)) {
            return null;
        }
        int comma = uri.indexOf(',');
        if (comma < 0) {
            return null;
        }
        String header = uri.substring(5, comma).toLowerCase(Locale.ROOT);
        String payload = uri.substring(comma + 1);
        // Payloads longer than 134217728 characters are refused before decoding.
        if (payload.length() > 134_217_728) {
            return null;
        }
        try {
            if (header.endsWith(";base64")) {
                // Whitespace is removed first so wrapped base64 decodes; invalid base64 gives
                // null.
                return Base64.getMimeDecoder().decode(payload.replaceAll("\\s", ""));
            }
            return percentDecoded(payload);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * The text is encoded as UTF-8 and each %XX with two hex digits becomes one byte; anything
     * else, such as '%zz' or a '%' too near the end, passes through unchanged. 'a%20b' gives the
     * bytes of 'a b'.
     */
    private static byte[] percentDecoded(String text) {
        var out = new ByteArrayOutputStream(text.length());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == '%' && i + 2 < bytes.length) {
                int high = Character.digit(bytes[i + 1], 16);
                int low = Character.digit(bytes[i + 2], 16);
                if (high >= 0 && low >= 0) {
                    out.write(high << 4 | low);
                    i += 2;
                    continue;
                }
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    // ---- Markers ---------------------------------------------------------------------------

    /** A path vertex with the directions of the segments coming in and going out. */
    private record Vertex(double x, double y, double in, double out, boolean hasIn, boolean hasOut) {}

    /** Draws the markers on an outline's vertices, with the outline's paints as context paints. */
    private void markers(Path2D path, Element element, SvgStyle style) throws IOException {
        // Each marker property is resolved once per outline; references to anything other than a
        // marker are ignored.
        Element start = marker(style.get("marker-start"));
        Element mid = marker(style.get("marker-mid"));
        Element end = marker(style.get("marker-end"));
        if (start == null && mid == null && end == null) {
            return;
        }
        List<Vertex> vertices = vertices(path);
        if (vertices.isEmpty()) {
            return;
        }
        float strokeWidth = strokeWidth(style);
        Paint fill = paint(style.get("fill"), style);
        Paint stroke = paint(style.get("stroke"), style);
        Paint savedFill = contextFill;
        Paint savedStroke = contextStroke;
        // The host's raw transform and outline bounds pin server paints, so context-fill inside
        // the marker lays out a gradient as it lies on the host.
        var place = raw();
        Rectangle2D bounds = path.getBounds2D();
        contextFill = fill.inContext(place, bounds);
        contextStroke = stroke.inContext(place, bounds);
        try {
            for (int index = 0; index < vertices.size(); index++) {
                // The first vertex takes marker-start and the last marker-end; a one-vertex
                // outline gets only marker-start.
                Element marker = index == 0 ? start : index == vertices.size() - 1 ? end : mid;
                if (marker != null) {
                    drawMarker(marker, vertices.get(index), index == 0, strokeWidth);
                }
            }
        } finally {
            contextFill = savedFill;
            contextStroke = savedStroke;
        }
    }

    /**
     * Resolves a marker property's url to a marker element; none, blank or anything else gives
     * null.
     */
    private Element marker(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("none")) {
            return null;
        }
        Element element = doc.byUrl(value);
        return element != null && SvgDoc.local(element).equals("marker") ? element : null;
    }

    /** Patterns each marker's content refers to, cached. */
    private final Map<Element, List<Element>> markerPatterns = new IdentityHashMap<>();

    /** A pattern the marker's content refers to that is being drawn now, or null. */
    private Element activeUnder(Element marker) {
        // Each marker's pattern list is computed once and kept for the whole drawing.
        for (Element pattern : markerPatterns.computeIfAbsent(marker, this::patternsUnder)) {
            if (active.contains(pattern)) {
                return pattern;
            }
        }
        return null;
    }

    /** The patterns referred to from anywhere in a marker's displayed content. */
    private List<Element> patternsUnder(Element marker) {
        var found = new ArrayList<Element>();
        Deque<Element> pending = new ArrayDeque<>();
        pending.push(marker);
        int visited = 0;
        // A depth-first walk over the marker's subtree that gives up with an empty list beyond
        // 2000 elements.
        while (!pending.isEmpty()) {
            if (++visited > 2000) {
                return List.of();
            }
            Element at = pending.pop();
            // Each element visited costs its attribute count plus one work unit.
            charge(at.attributesSize() + 1L);
            // Descendants with display none declared are not searched.
            if (at != marker && SvgDoc.lower((String) doc.specified(at).getOrDefault("display", ""))
                    .strip().equals("none")) {
                continue;
            }
            // Every url() in every attribute is tried, so fill, stroke, style and other values are
            // all searched.
            for (Attribute attribute : at.attributes()) {
                String value = attribute.getValue();
                int close;
                for (int open = value.indexOf("url("); open >= 0;
                        open = close < 0 ? -1 : value.indexOf("url(", close)) {
                    close = value.indexOf(')', open);
                    Element referenced = doc.byUrl(value.substring(open, close < 0 ? value.length() : close + 1));
                    if (referenced != null && SvgDoc.local(referenced).equals("pattern")
                            && !found.contains(referenced)) {
                        found.add(referenced);
                    }
                }
            }
            for (var child : at.children()) {
                pending.push(child);
            }
        }
        return found;
    }

    /** One marker at one vertex: placed, turned by its orient and scaled by the stroke width. */
    private void drawMarker(Element marker, Vertex vertex, boolean first, float strokeWidth)
            throws IOException {
        // Markers draw nothing past the group limit or once the budget is spent.
        if (groups >= MAX_GROUP_DEPTH || spent()) {
            return;
        }
        // A marker already open, or one whose content uses a pattern being drawn right now, is
        // refused to break loops; when that open element belongs to an enclosing mask, the refusal
        // is counted so composite draws that mask's element unmasked.
        Element open = active.contains(marker) ? marker : activeUnder(marker);
        if (open != null) {
            if (maskOuter.contains(open)) {
                markerLoops++;
            }
            return;
        }
        active.add(marker);
        try {
            var style = domStyle(marker);
            if (style.own("display", "inline").equalsIgnoreCase("none")) {
                return;
            }
            // markerWidth and markerHeight default to 3.
            float width = x(marker, "markerWidth", style, 3);
            float height = y(marker, "markerHeight", style, 3);
            if (!(width > 0) || !(height > 0)) {
                return;
            }
            String orient = SvgDoc.attr(marker, "orient").strip().toLowerCase(Locale.ROOT);
            double angle;
            // A fixed orient is an angle with an optional unit; auto follows the path, and
            // auto-start-reverse turns the first marker round by 180 degrees.
            if (!orient.equals("auto") && !orient.equals("auto-start-reverse")) {
                angle = Math.toRadians(angleOf(orient));
            } else {
                angle = bisector(vertex);
                if (first && orient.equals("auto-start-reverse")) {
                    angle += Math.PI;
                }
            }
            // markerUnits defaults to strokeWidth, which scales the marker by the host's stroke
            // width.
            boolean userSpace = SvgDoc.lower(SvgDoc.attr(marker, "markerUnits")).equals("userspaceonuse");
            float[] markerBox = numbers(SvgDoc.attr(marker, "viewBox"));
            var view = viewBox(markerBox, SvgDoc.attr(marker, "preserveAspectRatio"), 0, 0, width, height);
            float refX = x(marker, "refX", style, 0);
            float refY = y(marker, "refY", style, 0);
            // refX and refY are in viewBox units, so they are mapped through the view to find the
            // point that must sit on the vertex.
            Point2D ref = view == null ? new Point2D.Float(refX, refY)
                    : view.transform(new Point2D.Float(refX, refY), null);
            canvas.save();
            try {
                // Translate to the vertex, rotate, scale, then shift back by the reference point:
                // the reference point lands on the vertex and the marker turns about it.
                canvas.translate((float) vertex.x(), (float) vertex.y());
                canvas.transform(AffineTransform.getRotateInstance(angle));
                if (!userSpace) {
                    canvas.scale(strokeWidth, strokeWidth);
                }
                canvas.translate((float) -ref.getX(), (float) -ref.getY());
                String declared = style.own.get("overflow");
                // overflow inherit takes the parent's value, defaulting to visible; otherwise
                // overflow defaults to hidden and clips to the marker viewport.
                String overflow = declared != null && declared.strip().equalsIgnoreCase("inherit")
                        && style.parent != null
                        ? SvgDoc.lower(style.parent.own("overflow", "visible"))
                        : SvgDoc.lower(style.own("overflow", "hidden"));
                if (!overflow.equals("visible") && !overflow.equals("auto")) {
                    canvas.clip(new Rectangle2D.Float(0, 0, width, height));
                }
                if (view != null) {
                    canvas.transform(view);
                    viewports.push(new float[] { markerBox[2], markerBox[3] });
                } else {
                    viewports.push(new float[] { width, height });
                }
                // groups counts the marker as a nesting level, so markers inside markers stop at
                // MAX_GROUP_DEPTH.
                groups++;
                try {
                    // Children restart depth and use depth at 0.
                    group(marker, style, 0, 0, null);
                } finally {
                    groups--;
                    viewports.pop();
                }
            } finally {
                canvas.restore();
            }
        } finally {
            active.remove(marker);
        }
    }

    /** An orient angle in degrees, from deg, grad, rad or turn. */
    private static float angleOf(String value) {
        // '90' gives 90, '0.25turn' 90, '100grad' 90 and '1.5708rad' about 90. grad is tested
        // before rad because 'grad' also ends in 'rad'; an unreadable number gives 0.
        String trimmed = value.strip();
        float factor = 1;
        if (trimmed.endsWith("deg")) {
            trimmed = trimmed.substring(0, trimmed.length() - 3);
        } else if (trimmed.endsWith("grad")) {
            trimmed = trimmed.substring(0, trimmed.length() - 4);
            factor = 0.9f;
        } else if (trimmed.endsWith("rad")) {
            trimmed = trimmed.substring(0, trimmed.length() - 3);
            factor = 57.29578f;
        } else if (trimmed.endsWith("turn")) {
            trimmed = trimmed.substring(0, trimmed.length() - 4);
            factor = 360;
        }
        return number(trimmed, 0) * factor;
    }

    /** The direction halfway between the incoming and outgoing ones. */
    private static double bisector(Vertex vertex) {
        // The turn is wrapped into −π..π so the halfway direction takes the short way: in 0 and
        // out 3π/2 give turn −π/2 and a bisector of −π/4.
        if (vertex.hasIn() && vertex.hasOut()) {
            double in = vertex.in();
            double turn = vertex.out() - in;
            while (turn > Math.PI) {
                turn -= 2 * Math.PI;
            }
            while (turn < -Math.PI) {
                turn += 2 * Math.PI;
            }
            return in + turn / 2;
        }
        // An end point has only one direction, and a lone point uses 0.
        return vertex.hasIn() ? vertex.in() : vertex.hasOut() ? vertex.out() : 0;
    }

    /**
     * The outline's vertices with their directions. Segments are kept as {kind, start x, start y,
     * end x, end y, first control x, first control y, second control x, second control y}.
     */
    private static List<Vertex> vertices(Path2D path) {
        // Segments are first collected into arrays so each vertex can see the segment after it;
        // kinds are 0 move, 1 line, 2 quadratic, 3 cubic and 4 close.
        var segments = new ArrayList<double[]>();
        var iterator = path.getPathIterator(null);
        double[] p = new double[6];
        double startX = 0, startY = 0, x = 0, y = 0;
        while (!iterator.isDone()) {
            switch (iterator.currentSegment(p)) {
                case PathIterator.SEG_MOVETO -> {
                    segments.add(new double[] { 0, p[0], p[1] });
                    startX = p[0];
                    startY = p[1];
                    x = p[0];
                    y = p[1];
                }
                case PathIterator.SEG_LINETO -> {
                    // A line's control points are its own ends and a quadratic repeats its one
                    // control, so startAngle and endAngle treat every kind alike.
                    segments.add(new double[] { 1, x, y, p[0], p[1], x, y, p[0], p[1] });
                    x = p[0];
                    y = p[1];
                }
                case PathIterator.SEG_QUADTO -> {
                    segments.add(new double[] { 2, x, y, p[2], p[3], p[0], p[1], p[0], p[1] });
                    x = p[2];
                    y = p[3];
                }
                case PathIterator.SEG_CUBICTO -> {
                    segments.add(new double[] { 3, x, y, p[4], p[5], p[0], p[1], p[2], p[3] });
                    x = p[4];
                    y = p[5];
                }
                case PathIterator.SEG_CLOSE -> {
                    segments.add(new double[] { 4, x, y, startX, startY, x, y, startX, startY });
                    x = startX;
                    y = startY;
                }
                default -> { }
            }
            iterator.next();
            // Collection stops once more than 200000 segments are kept.
            if (segments.size() > 200_000) {
                break;
            }
        }
        var vertices = new ArrayList<Vertex>();
        double lastAngle = 0;
        boolean drawn = false;
        int subpathStart = -1;
        double startOut = 0;
        for (int index = 0; index < segments.size(); index++) {
            double[] segment = segments.get(index);
            // A vertex leaves in the start direction of the next segment, unless that segment is a
            // move or there is none.
            boolean followed = index + 1 < segments.size() && segments.get(index + 1)[0] != 0;
            double out = followed ? startAngle(segments.get(index + 1)) : 0;
            if (segment[0] == 0) {
                // A move's incoming angle is the previous subpath's last one, but hasIn is false,
                // so bisector ignores it.
                vertices.add(new Vertex(segment[1], segment[2], lastAngle, out, false, followed));
                subpathStart = vertices.size() - 1;
                startOut = out;
                drawn = false;
            } else {
                double in = endAngle(segment);
                if (segment[0] == 4) {
                    // A closed subpath's start also comes in from its closing segment.
                    if (subpathStart >= 0) {
                        Vertex opening = vertices.get(subpathStart);
                        vertices.set(subpathStart, new Vertex(opening.x(), opening.y(), in, opening.out(),
                                true, opening.hasOut()));
                    }
                    // The closing vertex leaves along the subpath's first segment, so a marker at
                    // a closed corner bisects the closing and opening directions.
                    vertices.add(new Vertex(segment[3], segment[4], in, startOut, true, true));
                } else {
                    vertices.add(new Vertex(segment[3], segment[4], in, out, true, followed));
                }
                lastAngle = in;
                drawn = true;
            }
        }
        if (!drawn && vertices.size() == 1) {
            return vertices;
        }
        return vertices;
    }

    /** The direction a segment leaves its start in, from its first point apart from the start. */
    private static double startAngle(double[] segment) {
        // Checks the first control, the second control, then the end, taking the first point more
        // than 1e-9 away from the start; a fully degenerate segment gives 0.
        double x = segment[1];
        double y = segment[2];
        for (double[] point : new double[][] { { segment[5], segment[6] }, { segment[7], segment[8] },
                { segment[3], segment[4] } }) {
            if (Math.abs(point[0] - x) > 1e-9 || Math.abs(point[1] - y) > 1e-9) {
                return Math.atan2(point[1] - y, point[0] - x);
            }
        }
        return 0;
    }

    /** The direction a segment arrives at its end in, from its last point apart from the end. */
    private static double endAngle(double[] segment) {
        // The mirror of startAngle: second control, first control, then start, measured towards
        // the end point.
        double x = segment[3];
        double y = segment[4];
        for (double[] point : new double[][] { { segment[7], segment[8] }, { segment[5], segment[6] },
                { segment[1], segment[2] } }) {
            if (Math.abs(point[0] - x) > 1e-9 || Math.abs(point[1] - y) > 1e-9) {
                return Math.atan2(y - point[1], x - point[0]);
            }
        }
        return 0;
    }
}
