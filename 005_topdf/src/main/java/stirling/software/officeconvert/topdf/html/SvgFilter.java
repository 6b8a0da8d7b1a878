/*
 * Applies CSS filter functions and SVG filter elements to a drawn subtree of an SVG being rendered
 * into a PDF page. apply parses the filter list and takes the cheapest route that gives the
 * result: a plain clip when every url() primitive passes its source through, a chain of colour
 * matrices for colour-only functions on a plain shape, or otherwise the raster path. The raster
 * path captures the content as a form and rasterises it with PDFBox onto a premultiplied float
 * layer (Img) sized within MAX_PIXELS. It then feeds the layer through each step (function for CSS
 * functions, run and primitive for filter elements) and paints the final layer back as a
 * flate-encoded image in device space. SvgDraw holds the shared state: its budget is charged
 * before each pass, and its recolour list, active-filter set, feImage depth and filtering element
 * are set around a run and restored afterwards.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.jsoup.nodes.Element;

import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.memory.Admission;

/**
 * SVG filter primitives and CSS filter functions over a rasterised subtree.
 *
 * <p>The filtered content is captured as a form, rendered onto a transparent float layer, run
 * through the filter steps, and painted back as an image over the filter region.
 */
final class SvgFilter {

    /** Pixel budget per filtered pass; beyond it the oversample scale drops. */
    static final long MAX_PIXELS = 2_000_000L;

    /** Filter steps per list; longer lists draw the content unfiltered. */
    static final int MAX_STEPS = 16;

    /** Named results kept per filter run. */
    static final int MAX_RESULTS = 8;

    /** Pixels per PDF point the rasterisation targets. */
    static final float PIXELS_PER_POINT = 2.5F;

    /** Primitives executed per filter before later ones are dropped, so a crafted chain cannot drain the budget. */
    static final int MAX_PRIMITIVES = 256;

    /**
     * Holds only static members and is never instantiated.
     */
    private SvgFilter() {
    }

    /**
     * A rasterised layer. {@code p} is premultiplied RGBA in [0,1], either sRGB or linearRGB as
     * {@code linear} says. {@code box} is the layer's subregion in user space, {@code area} the
     * same subregion in the layer's pixels.
     */
    static final class Img {
        final int w;
        final int h;
        /**
         * Four floats per pixel in row-major order, R G B A at index (y * w + x) * 4, so its
         * length is w * h * 4.
         */
        final float[] p;

        /**
         * Set after each primitive; space() and run() read it to decide whether a conversion is
         * needed before the layer is used as an input.
         */
        boolean linear;
        /**
         * Pixel-space shape used by clipTo to mask the layer and by feTile to find its tile;
         * clipTo does nothing when it is null.
         */
        Shape area;
        /**
         * User-space subregion that defaultBox unions when a later primitive has no subregion of
         * its own.
         */
        Rectangle2D box;

        /**
         * All channels start at 0, a fully transparent layer.
         */
        Img(int width, int height) {
            this(width, height, new float[width * height * 4]);
        }

        private Img(int w, int h, float[] p) {
            this.w = w;
            this.h = h;
            this.p = p;
        }

        /**
         * Shares the pixel array with this layer, so writes through either one are seen by both.
         * run uses it to relabel the source as sRGB without copying, and later tests image.p ==
         * background.p so that shared buffer is never clipped in place.
         */
        Img view() {
            Img img = new Img(w, h, p);
            img.linear = linear;
            img.area = area;
            img.box = box;
            return img;
        }

        /**
         * Deep copy of the pixels with the same metadata, for steps that then modify the layer in
         * place, such as blur, morphology and the clipping in run.
         */
        Img copy() {
            Img img = new Img(w, h);
            System.arraycopy(p, 0, img.p, 0, p.length);
            img.linear = linear;
            img.area = area;
            img.box = box;
            return img;
        }
    }

    /**
     * One parsed entry of a filter list: kind is the lower-cased function name or url, args the
     * space-separated arguments, and element the referenced filter element, set only for url
     * entries.
     */
    private record Step(String kind, List<String> args, Element element) {
    }

    /**
     * Where the pixel grid lies: a device-space rectangle, or a grid transform together with the
     * exact extent it covers.
     */
    record Frame(Rectangle2D device, AffineTransform grid, Rectangle2D exact) {
    }

    /** The context one filter element runs in. */
    record Ctx(SvgDraw d, AffineTransform toPixel, Frame device, int w, int h, Rectangle2D bbox, boolean boxUnits,
            Rectangle2D region) {
    }

    /** 1 when {@code value} is a filter list to apply, 0 when it is empty or invalid, -1 when unparseable. */
    static int state(SvgDraw draw, String value) {
        // Parses the value without drawing anything. parse returns an empty list both for an empty
        // value and for any invalid entry, so state gives 0 in either case.
        List<Step> steps = parse(draw, value);
        if (steps == null) {
            return -1;
        }
        return steps.isEmpty() ? 0 : 1;
    }

    /**
     * Accepts a finite number followed by one of the four CSS angle units, or a unitless zero:
     * 90deg and 0 pass, while a bare 90 fails at the last line. grad is tested before rad because
     * every grad value also ends in rad.
     */
    private static boolean angleWithUnit(String value) {
        for (String suffix : new String[] {"deg", "grad", "rad", "turn"}) {
            if (value.endsWith(suffix)) {
                return Float.isFinite(SvgDraw.number(value.substring(0, value.length() - suffix.length()),
                        Float.NaN));
            }
        }
        return SvgDraw.number(value, Float.NaN) == 0;
    }

    /**
     * Rejects argument text with a top-level comma, then checks arity per function: blur takes at
     * most one non-negative length, drop-shadow needs two or three finite lengths among its
     * arguments (the others are colour words), hue-rotate takes at most one angle, and the colour
     * functions at most one non-negative number or percentage.
     */
    private static boolean validArgs(String function, List<String> args, String raw) {
        if (Css.splitTopLevel(raw, ',').size() > 1) {
            return false;
        }
        return switch (function) {
            case "blur" -> args.size() <= 1 && (args.isEmpty() || validLength(args.get(0)));
            case "drop-shadow" -> {
                int lengths = 0;
                for (String arg : args) {
                    // 16 stands in as the font size for em units; the NaN fallback marks an
                    // argument that is not a length, so colour words are not counted.
                    if (Float.isFinite(SvgDraw.length(arg, 16.0F, Float.NaN, Float.NaN))) {
                        lengths++;
                    }
                }
                yield lengths >= 2 && lengths <= 3;
            }
            case "hue-rotate" -> args.isEmpty() || (args.size() == 1
                    && angleWithUnit(args.get(0).strip().toLowerCase(Locale.ROOT)));
            default -> args.size() <= 1 && (args.isEmpty() || validAmount(args.get(0)));
        };
    }

    /** A blur radius is a non-negative length, not a percentage. */
    private static boolean validLength(String value) {
        // The NaN fallback makes unparsable text fail the isFinite test; for example 2px passes,
        // -1px fails the sign test and 50% fails the suffix test.
        float length = SvgDraw.length(value, 16.0F, Float.NaN, Float.NaN);
        return !value.endsWith("%") && Float.isFinite(length) && length >= 0;
    }

    /**
     * A percentage is checked on its number part, so 150% and 0.5 pass while -20% fails. Amounts
     * above 1 are allowed here and capped later where the function needs it.
     */
    private static boolean validAmount(String value) {
        String text = value.strip();
        float number = text.endsWith("%") ? SvgDraw.number(text.substring(0, text.length() - 1), Float.NaN)
                : SvgDraw.number(text, Float.NaN);
        return Float.isFinite(number) && number >= 0;
    }

    /**
     * Counts depth from the opening parenthesis, so nested groups, as in drop-shadow(1px 1px rgb(0
     * 0 0)), close at the matching parenthesis; gives -1 when the text ends first. The character
     * at open must be '(' so depth becomes 1 at once.
     */
    private static int closing(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the list one name(args) group at a time, keeping source order. An unknown function, an
     * unbalanced parenthesis or an invalid argument list empties the whole list at once, and any
     * url() that does not resolve to a filter element empties it after the scan.
     */
    private static List<Step> parse(SvgDraw draw, String value) {
        List<Step> steps = new ArrayList<>();
        boolean urlFailed = false;
        String text = value.strip();
        int i = 0;
        while (i < text.length()) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= text.length()) {
                break;
            }
            // Text before the next '(' is the function name; a bare word with no parenthesis, such
            // as none, ends parsing with an empty list.
            int open = text.indexOf('(', i);
            int close = open < 0 ? -1 : closing(text, open);
            if (open < 0 || close < 0) {
                return List.of();
            }
            String name = text.substring(i, open).strip().toLowerCase(Locale.ROOT);
            String argText = text.substring(open + 1, close).strip();
            if (name.equals("url")) {
                // The argument text is rebuilt into url(...) form before byUrl resolves it.
                Element target = draw.doc.byUrl("url(" + argText + ")");
                if (target != null && SvgDoc.local(target).equals("filter")) {
                    steps.add(new Step("url", List.of(), target));
                } else {
                    // A dangling url() does not stop the scan; the flag empties the result at the
                    // end.
                    urlFailed = true;
                }
            } else {
                List<String> args = new ArrayList<>();
                // Splitting only at top-level spaces keeps a nested colour such as rgb(0 0 0) as
                // one argument.
                for (String part : Css.splitTopLevel(argText, ' ')) {
                    if (!part.isBlank()) {
                        args.add(part.strip());
                    }
                }
                switch (name) {
                    case "blur", "drop-shadow", "grayscale", "sepia", "saturate", "hue-rotate", "invert",
                            "opacity", "brightness", "contrast" -> {
                        if (!validArgs(name, args, argText)) {
                            return List.of();
                        }
                        steps.add(new Step(name, args, null));
                    }
                    default -> {
                        return List.of();
                    }
                }
            }
            // Resumes after the matching close parenthesis, so blur(2px) sepia() yields two steps.
            i = close + 1;
        }
        return urlFailed ? List.of() : steps;
    }

    /**
     * Draws {@code content} through the filter list {@code value}; an empty, invalid or overlong
     * list draws the content unfiltered.
     */
    static void apply(SvgDraw draw, String value, Element element, SvgStyle style, Rectangle2D box,
            SvgDraw.Content content) throws IOException {
        // More than MAX_STEPS entries, like an empty or invalid list, falls back to drawing the
        // content as it is.
        List<Step> steps = parse(draw, value);
        if (steps == null || steps.isEmpty() || steps.size() > MAX_STEPS) {
            content.draw();
            return;
        }
        // The cheapest route comes first: a chain of url() filters whose primitives change nothing
        // becomes a clip to the intersection of their filter regions.
        Rectangle2D clipBox = passThrough(draw, steps, box);
        if (clipBox != null) {
            // Every primitive passes its source through unchanged: the content under the region
            // clip is the whole result.
            draw.canvas.save();
            try {
                draw.canvas.clip(clipBox);
                content.draw();
            } finally {
                draw.canvas.restore();
            }
            return;
        }
        // Colour-only functions on a plain shape are applied as a vector recolour.
        List<float[]> tint = vectorColours(draw, steps, element, style);
        // The new matrices go ahead of any outer recolour list in the chain, and the outer list is
        // put back in the finally block so a failure inside draw leaves no stale recolour behind.
        if (tint != null) {
            List<float[]> outer = draw.recolour;
            List<float[]> chain = new ArrayList<>(tint);
            if (outer != null) {
                chain.addAll(outer);
            }
            draw.recolour = chain;
            try {
                content.draw();
            } finally {
                draw.recolour = outer;
            }
            return;
        }
        if (draw.feImages > 0 && steps.stream()
                .anyMatch(step -> step.element() != null && draw.activeFilters.contains(step.element()))) {
            // Inside an feImage capture a filter already being applied would recurse: draw the
            // content alone.
            content.draw();
            return;
        }
        // Each referenced filter element is marked active for the run; only elements this call
        // added are removed afterwards, so an element already active from an enclosing apply stays
        // marked.
        List<Element> pushed = new ArrayList<>();
        for (Step step : steps) {
            if (step.element() != null && draw.activeFilters.add(step.element())) {
                pushed.add(step.element());
            }
        }
        // filtering records the element being filtered so an feImage that refers back to it yields
        // the source graphic; the enclosing value is restored after the run.
        Element outer = draw.filtering;
        draw.filtering = element;
        try {
            applySteps(draw, steps, element, style, box, content);
        } finally {
            draw.filtering = outer;
            pushed.forEach(draw.activeFilters::remove);
        }
    }

    /**
     * Elements eligible for the vector recolour path; any other element, such as a group or text,
     * takes the raster path instead.
     */
    private static final Set<String> SHAPES =
            Set.of("rect", "circle", "ellipse", "line", "polyline", "polygon", "path");
    static final int MAX_IMAGE_DEPTH = 2;

    /**
     * The clip a chain of url() filters reduces to when every primitive of every filter passes
     * its source graphic through unchanged over the whole filter region; null otherwise.
     */
    private static Rectangle2D passThrough(SvgDraw draw, List<Step> steps, Rectangle2D box) {
        // Starts with no clip and intersects in each filter's region; two filters whose regions
        // span 0 to 100 and 50 to 150 along x give a clip from 50 to 100.
        Rectangle2D clip = null;
        for (Step step : steps) {
            Element target = step.element();
            // An empty filter is followed along its href chain, at most 8 hops, to the first
            // filter with children; a non-filter target gives null. A CSS function step has no
            // element and also ends here with null.
            for (int instance = 0; target != null && instance < 8
                    && target.children().isEmpty(); instance++) {
                Element next = draw.doc.target(target);
                target = next != null && SvgDoc.local(next).equals("filter") ? next : null;
            }
            if (target == null) {
                return null;
            }
            boolean healthy = true;
            boolean any = false;
            for (Element child : target.children()) {
                String local = SvgDoc.local(child).toLowerCase(Locale.ROOT);
                if (!local.startsWith("fe")) {
                    continue;
                }
                any = true;
                // A primitive reading anything but the source graphic, or with a subregion of its
                // own, can change what is shown, so the shortcut is abandoned.
                String in = SvgDoc.attr(child, "in").strip();
                if ((!in.isEmpty() && !in.equals("SourceGraphic")) || SvgDoc.has(child, "x")
                        || SvgDoc.has(child, "y") || SvgDoc.has(child, "width") || SvgDoc.has(child, "height")) {
                    healthy = false;
                    break;
                }
                // Only two primitive kinds count as pass-through: an feConvolveMatrix that
                // SvgLighting.passesThrough accepts, and an feMorphology with a negative radius or
                // both radii zero, which primitive() also returns unchanged. Every other kind,
                // unknown ones included, fails.
                boolean ok = switch (local) {
                    case "feconvolvematrix" -> SvgLighting.passesThrough(child);
                    case "femorphology" -> {
                        float[] radii = SvgDraw.numbers(SvgDoc.attr(child, "radius"));
                        float rx = radii.length > 0 ? radii[0] : 0;
                        float ry = radii.length > 1 ? radii[1] : rx;
                        yield rx < 0 || ry < 0 || (rx == 0 && ry == 0);
                    }
                    default -> false;
                };
                if (!ok) {
                    healthy = false;
                    break;
                }
            }
            // A filter with no fe children does not qualify either: any stays false and the region
            // is null.
            Rectangle2D region = healthy && any ? region(draw, step.element(), box) : null;
            if (region == null) {
                return null;
            }
            clip = clip == null ? region : clip.createIntersection(region);
        }
        return clip;
    }

    /**
     * The colour matrices a list of CSS colour functions applies as a vector recolour of a plain
     * shape; null when the list needs the raster path.
     */
    private static List<float[]> vectorColours(SvgDraw draw, List<Step> steps, Element element, SvgStyle style) {
        // Turns each CSS function into a 4x5 colour matrix through cssColour and matrixOf, the
        // same pair the raster path's colorMatrix uses, so both paths compute the same colours.
        List<float[]> colours = new ArrayList<>();
        boolean alters = false;
        for (Step step : steps) {
            if (step.element() != null) {
                return null; // url() filters need the raster path
            }
            if (step.kind().equals("blur")) {
                // Only a zero blur is the identity; any other blur needs the raster path.
                if (!step.args().isEmpty()
                        && SvgDraw.length(step.args().get(0), style.fontSize, 0, 0) != 0) {
                    return null;
                }
                continue;
            }
            // drop-shadow paints outside the shape and cannot be a recolour, so its null matrix
            // forces the raster path.
            String[] parts = step.kind().equals("drop-shadow") ? null : cssColour(step);
            float[] matrix = parts == null ? null : matrixOf(parts[0], parts[1]);
            if (matrix == null) {
                return null;
            }
            // alters records whether any matrix touches alpha (entries 15 to 19, with 18 the
            // alpha-to-alpha factor) or can push a colour out of [0,1]; opacity(0.5) sets entry 18
            // to 0.5 and so alters.
            alters |= matrix[18] != 1 || matrix[15] != 0 || matrix[16] != 0 || matrix[17] != 0
                    || matrix[19] != 0 || clamps(matrix);
            colours.add(matrix);
        }
        if (colours.isEmpty()) {
            return colours; // only zero blurs: nothing to recolour
        }
        if (!SHAPES.contains(SvgDoc.local(element)) || (draw.recolour == null && draw.feImages > 0)) {
            // Only plain shapes recolour as vectors, and inside an feImage capture only where a
            // recolour is already active.
            return null;
        }
        // Both paints are lower-cased and empty when unset; an unset stroke counts as no stroke in
        // the test below.
        String fill = SvgDoc.lower(style.get("fill"));
        String stroke = SvgDoc.lower(style.get("stroke"));
        for (String paint : new String[] {fill, stroke}) {
            // Paint servers and context paints are not recoloured.
            if (paint.contains("url(") || paint.startsWith("context-")) {
                return null;
            }
        }
        for (String marker : List.of("marker-start", "marker-mid", "marker-end")) {
            String value = SvgDoc.lower(style.get(marker));
            if (!value.isEmpty() && !value.equals("none")) {
                return null; // markers paint outside the shape's own fill, so the tint misses them
            }
        }
        if (alters && !fill.equals("none") && !stroke.equals("none") && !stroke.isEmpty()) {
            // Alpha or clamping changes differ between recolouring fill and stroke separately
            // and filtering them together.
            return null;
        }
        return colours;
    }

    /** Whether some colour row of the matrix can leave [0,1] and so clamps. */
    private static boolean clamps(float[] m) {
        for (int row = 0; row < 3; row++) {
            double negative = m[row * 5 + 4];
            double positive = negative;
            for (int j = 0; j < 4; j++) {
                negative += Math.min(0, m[row * 5 + j]);
                positive += Math.max(0, m[row * 5 + j]);
            }
            if (negative < -1e-6 || positive > 1 + 1e-6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unions the steps' regions, sizes a device-space pixel grid within MAX_PIXELS, charges the
     * budget, captures the content as a form and runs filtered under a memory admission ticket. A
     * sheared or rotated transform with a directional filter goes to applyLocal instead.
     */
    private static void applySteps(SvgDraw draw, List<Step> steps, Element element, SvgStyle style,
            Rectangle2D box, SvgDraw.Content content) throws IOException {
        Rectangle2D region = null;
        for (Step step : steps) {
            // url() steps use the filter element's region; CSS functions use the box grown by
            // their blur or shadow reach.
            Rectangle2D rect = step.element() != null
                    ? region(draw, step.element(), box)
                    : functionRegion(box, step, style);
            if (rect == null) {
                return; // a degenerate region makes the element contribute nothing
            }
            // The union of all step regions, so the grid holds the reach of every step.
            region = region == null ? rect : region.createUnion(rect);
        }
        if (region == null || region.isEmpty()) {
            return;
        }
        // raw is the current user-to-device transform; a nonzero shear term means rotation or
        // skew.
        AffineTransform raw = draw.raw();
        if ((Math.abs(raw.getShearX()) > 1e-9 || Math.abs(raw.getShearY()) > 1e-9)
                && directional(draw, steps)) {
            // Direction-dependent primitives under shear or rotation run in a local frame.
            applyLocal(draw, steps, region, raw, box, style, content);
            return;
        }
        // A device-space grid over the region's bounds, limited to a window around the canvas.
        Rectangle2D device = raw.createTransformedShape(region).getBounds2D().createIntersection(
                new Rectangle2D.Double(-2 * draw.canvas.width(), -2 * draw.canvas.height(),
                        5 * draw.canvas.width(), 5 * draw.canvas.height()));
        if (device.isEmpty()) {
            return;
        }
        // Oversamples at PIXELS_PER_POINT, shrinking uniformly when the area would pass
        // MAX_PIXELS: a 1000 by 1000 point region would be 2500 by 2500 = 6.25M pixels, so scale
        // drops by sqrt(2M / 6.25M) to about 1.414.
        double scale = PIXELS_PER_POINT;
        double density = device.getWidth() * scale * device.getHeight() * scale;
        if (density > MAX_PIXELS) {
            scale *= Math.sqrt(MAX_PIXELS / density);
        }
        int w = Math.max(1, (int) Math.ceil(device.getWidth() * scale));
        int h = Math.max(1, (int) Math.ceil(device.getHeight() * scale));
        // Rounding up can overshoot the cap: in the 1000-point example both sides ceil to 1415,
        // 2,002,225 pixels, so fit floors them to 1414 by 1414. The device rectangle is then left
        // unsnapped, and the grid below scales by w over the device width.
        if ((long) w * h > MAX_PIXELS) {
            int[] fit = fit(device.getWidth() * scale, device.getHeight() * scale);
            w = fit[0];
            h = fit[1];
        } else {
            // Snap the region to the rounded pixel size so scale and grid agree.
            device = new Rectangle2D.Double(device.getX(),
                    device.getY() + device.getHeight() - h / scale, w / scale, h / scale);
        }
        // One pass per step plus the capture.
        draw.charge((long) w * h * (steps.size() + 1));
        // A spent budget skips the filter entirely and draws nothing, not even the unfiltered
        // content.
        if (draw.spent()) {
            return;
        }
        // Maps device space to pixels with y flipped: the device rectangle's top edge goes to row
        // 0 and its left edge to column 0, w pixels across its width. Concatenating raw makes grid
        // map user space to pixels, which run and the primitives use as toPixel.
        AffineTransform grid = new AffineTransform(w / device.getWidth(), 0, 0,
                -h / device.getHeight(),
                -device.getX() * w / device.getWidth(),
                (device.getY() + device.getHeight()) * h / device.getHeight());
        grid.concatenate(raw);
        // The capture uses the canvas's current transform; the form is drawn again later for
        // rasterising and, for a lone drop-shadow, over the painted result.
        PDFormXObject form = draw.capture(content, draw.canvas.transform());
        if (form == null) {
            return; // nothing captured, nothing to filter
        }
        // Reserve memory for the float layers of the run.
        Admission.Ticket ticket = Admission.jvm().enter((long) w * h * 16 * 14);
        try {
            // shadowLast tells filtered whether the single step is a drop-shadow whose content can
            // be redrawn as vectors on top.
            filtered(draw, steps, form, new Frame(device, null, null), w, h, grid, box, style,
                    shadowLast(steps), region);
        } finally {
            ticket.close();
        }
    }

    /** The largest width and height within the pixel cap, aspect kept. */
    static int[] fit(double width, double height) {
        double weight = Math.max(1, width);
        double depth = Math.max(1, height);
        double shown = Math.min(1, Math.sqrt(MAX_PIXELS / (weight * depth)));
        int w = (int) Math.max(1, Math.min((double) MAX_PIXELS, Math.floor(weight * shown)));
        int h = (int) Math.max(1, Math.min(MAX_PIXELS / w, Math.floor(depth * shown)));
        return new int[] {w, h};
    }

    /**
     * Whether a url() filter of the chain has a direction-dependent primitive: a convolution, or
     * a blur or morphology with different x and y amounts.
     */
    private static boolean directional(SvgDraw draw, List<Step> steps) {
        for (Step step : steps) {
            Element target = step.element();
            for (int instance = 0; target != null && instance < 8
                    && target.children().isEmpty(); instance++) {
                Element next = draw.doc.target(target);
                target = next != null && SvgDoc.local(next).equals("filter") ? next : null;
            }
            if (target == null) {
                continue;
            }
            for (Element child : target.children()) {
                String local = SvgDoc.local(child).toLowerCase(Locale.ROOT);
                String attribute = local.equals("fegaussianblur") ? "stdDeviation"
                        : local.equals("femorphology") ? "radius" : null;
                if (local.equals("feconvolvematrix")) {
                    return true;
                }
                if (attribute != null) {
                    float[] radii = SvgDraw.numbers(SvgDoc.attr(child, attribute));
                    if (radii.length > 1 && radii[0] != radii[1]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Filters in an axis-aligned local frame scaled like the raw transform's columns; the result
     * is mapped back through the inverse of that frame.
     */
    private static void applyLocal(SvgDraw draw, List<Step> steps, Rectangle2D region,
            AffineTransform raw, Rectangle2D box, SvgStyle style, SvgDraw.Content content)
            throws IOException {
        // Pixels per user unit along each local axis are raw's column lengths times
        // PIXELS_PER_POINT, so a 30-degree rotation at unit scale still gives 2.5 both ways and
        // the filter runs unrotated at full resolution.
        double sx = PIXELS_PER_POINT * Math.hypot(raw.getScaleX(), raw.getShearY());
        double sy = PIXELS_PER_POINT * Math.hypot(raw.getShearX(), raw.getScaleY());
        double density = region.getWidth() * sx * region.getHeight() * sy;
        // A zero-area or non-finite region has nothing to rasterise.
        if (density <= 0 || !Double.isFinite(density)) {
            return;
        }
        if (density > MAX_PIXELS) {
            double shrink = Math.sqrt(MAX_PIXELS / density);
            sx *= shrink;
            sy *= shrink;
        }
        int w = Math.max(1, (int) Math.ceil(region.getWidth() * sx));
        int h = Math.max(1, (int) Math.ceil(region.getHeight() * sy));
        // After fit, sx and sy are recomputed from the integer sizes so the local frame maps the
        // region exactly onto w by h pixels.
        if ((long) w * h > MAX_PIXELS) {
            int[] fit = fit(region.getWidth() * sx, region.getHeight() * sy);
            w = fit[0];
            h = fit[1];
            sx = w / region.getWidth();
            sy = h / region.getHeight();
        }
        draw.charge((long) w * h * (steps.size() + 1)); // see applySteps
        if (draw.spent()) {
            return;
        }
        // local maps the region's user-space origin to pixel (0,0) without flipping y and serves
        // as toPixel for the primitives; grid, local times raw's inverse, maps device space
        // through user space into those pixels for rasterising and painting back.
        AffineTransform local = new AffineTransform(sx, 0, 0, sy,
                -region.getX() * sx, -region.getY() * sy);
        AffineTransform grid;
        try {
            grid = new AffineTransform(local);
            grid.concatenate(raw.createInverse());
        } catch (NoninvertibleTransformException e) {
            return;
        }
        PDFormXObject form = draw.capture(content, draw.canvas.transform());
        if (form == null) {
            return;
        }
        Admission.Ticket ticket = Admission.jvm().enter((long) w * h * 16 * 14);
        try {
            filtered(draw, steps, form,
                    new Frame(null, grid, new Rectangle2D.Double(0, 0, region.getWidth() * sx,
                            region.getHeight() * sy)),
                    w, h, local, box, style, shadowLast(steps), region);
        } finally {
            ticket.close();
        }
    }

    /**
     * True only for a list of one CSS drop-shadow; that step then returns just the shadow and
     * filtered draws the content over it as vectors. applySteps only reaches here with at least
     * one step.
     */
    private static boolean shadowLast(List<Step> steps) {
        Step lone = steps.get(steps.size() - 1);
        return steps.size() == 1 && lone.element() == null && lone.kind().equals("drop-shadow");
    }

    /**
     * Runs the steps in order over the rasterised form, each replacing the layer; a null from run
     * stops without painting anything. The interrupt check between steps lets a cancelled
     * conversion stop a long chain.
     */
    private static void filtered(SvgDraw draw, List<Step> steps, PDFormXObject form, Frame frame,
            int w, int h, AffineTransform local, Rectangle2D box, SvgStyle style,
            boolean shadowFastPath, Rectangle2D region) throws IOException {
        Img img = rasterize(form, frame, w, h);
        for (int index = 0; index < steps.size(); index++) {
            Step step = steps.get(index);
            PdfFiles.stopIfInterrupted();
            img = step.element() != null
                    ? run(draw, step.element(), box, local, img, frame)
                    : function(step, img, local, style, shadowFastPath && index == steps.size() - 1);
            if (img == null) {
                return;
            }
        }
        // The final layer is turned into a straight-alpha bitmap and flate-encoded into the output
        // document.
        BufferedImage bitmap = toImage(img);
        PDImageXObject image = encode(draw.output.document(), bitmap);
        // The image is painted in device space.
        PDPageContentStream stream = draw.canvas.stream();
        stream.saveGraphicsState();
        try {
            // rawInverse undoes the user-to-device transform, so the coordinates below are device
            // coordinates that match the pixel grid.
            stream.transform(new Matrix(draw.rawInverse()));
            if (frame.grid() == null) {
                // On the axis-aligned path the image is stretched over the device rectangle, which
                // applySteps snapped to the pixel size or fitted.
                Rectangle2D device = frame.device();
                stream.drawImage(image, (float) device.getX(), (float) device.getY(),
                        (float) device.getWidth(), (float) device.getHeight());
            } else {
                // Map the unit image square onto the pixel grid, flipped to y-up, then back
                // through the inverse of the grid.
                AffineTransform source = frame.grid().createInverse();
                // The flip (w, 0, 0, -h, 0, h) maps the unit square onto pixels with y up, and the
                // grid's inverse brings pixels back to device space. The clip keeps pixel rows and
                // columns up to the exact extent: with w = h = 100 and an exact 99.4 by 99.4 it
                // runs from (0, 0.006) with size 0.994.
                source.concatenate(new AffineTransform(w, 0, 0, -h, 0, h));
                stream.transform(new Matrix(source));
                Rectangle2D exact = frame.exact();
                stream.addRect(0, (float) (1 - exact.getHeight() / h),
                        (float) (exact.getWidth() / w), (float) (exact.getHeight() / h));
                stream.clip();
                stream.drawImage(image, 0, 0, 1, 1);
            }
        } catch (NoninvertibleTransformException e) {
            // A singular grid cannot be inverted, and the image is then not painted.
            return;
        } finally {
            stream.restoreGraphicsState();
        }
        // A lone drop-shadow was rendered without its source: the content itself is drawn over
        // it as vectors, clipped to the region.
        if (shadowFastPath) {
            // The form is the content captured in applySteps; drawing it again on top gives crisp
            // vector content over the rasterised shadow.
            draw.canvas.save();
            try {
                draw.canvas.clip(region);
                PDPageContentStream vector = draw.canvas.stream();
                vector.saveGraphicsState();
                try {
                    vector.transform(new Matrix(draw.rawInverse()));
                    vector.drawForm(form);
                } finally {
                    vector.restoreGraphicsState();
                }
            } finally {
                draw.canvas.restore();
            }
        }
    }

    /**
     * Renders the form with PDFBox on a scratch one-page document and reads the top-left w by h
     * pixels into a float layer. The page is two pixels larger than the layer each way; fromImage
     * drops the extra columns on the right and rows at the bottom.
     */
    private static Img rasterize(PDFormXObject form, Frame frame, int w, int h) throws IOException {
        if (frame.grid() != null) {
            try (PDDocument page = new PDDocument()) {
                PDPage sheet = new PDPage(new PDRectangle(w + 2, h + 2));
                page.addPage(sheet);
                try (PDPageContentStream stream = new PDPageContentStream(page, sheet)) {
                    // frame.grid maps device space to pixels with y down; the extra flip by h + 2
                    // turns that into the page's y-up space at one point per pixel, so rendering
                    // at scale 1 puts pixel row 0 at the page top.
                    AffineTransform grid = new AffineTransform(1, 0, 0, -1, 0, h + 2);
                    grid.concatenate(frame.grid());
                    stream.transform(new Matrix(grid));
                    stream.drawForm(form);
                }
                return fromImage(new PDFRenderer(page)
                        .renderImage(0, 1f, ImageType.ARGB), w, h);
            }
        }
        Rectangle2D device = frame.device();
        // resolution is pixels per device unit; the page is sized in device units so rendering at
        // that scale yields w + 2 by h + 2 pixels.
        double resolution = w / device.getWidth();
        try (PDDocument page = new PDDocument()) {
            float width = (float) ((w + 2) / resolution);
            float height = (float) ((h + 2) / resolution);
            PDPage sheet = new PDPage(new PDRectangle(width, height));
            page.addPage(sheet);
            try (PDPageContentStream stream = new PDPageContentStream(page, sheet)) {
                // Moves the device rectangle's left edge to the page's left and its top edge to
                // the page top, so the first rendered pixel is the region's top-left.
                stream.transform(Matrix.getTranslateInstance((float) -device.getX(),
                        (float) (height - device.getHeight() - device.getY())));
                stream.drawForm(form);
            }
            return fromImage(new PDFRenderer(page)
                    .renderImage(0, (float) resolution, ImageType.ARGB), w, h);
        }
    }

    /** The filter region in user space; null when the bounding box it depends on is degenerate. */
    private static Rectangle2D region(SvgDraw draw, Element root, Rectangle2D box) {
        Element element = root;
        SvgStyle style = draw.domStyle(element);
        // userSpaceOnUse lengths resolve against the viewport; otherwise the attributes are
        // fractions of the bounding box.
        if (SvgDoc.lower(attr(draw, root, "filterUnits")).equals("userspaceonuse")) {
            // userSpaceOnUse does not read the box, so it works even for an element with an empty
            // box; the defaults apply the same -10% and 120% to the viewport size.
            return new Rectangle2D.Double(
                    len(draw, root, "x", style, draw.vw(), -0.1f * draw.vw()),
                    len(draw, root, "y", style, draw.vh(), -0.1f * draw.vh()),
                    len(draw, root, "width", style, draw.vw(), 1.2f * draw.vw()),
                    len(draw, root, "height", style, draw.vh(), 1.2f * draw.vh()));
        }
        if (box == null || box.getWidth() <= 0 || box.getHeight() <= 0) {
            return null;
        }
        return new Rectangle2D.Double(
                box.getX() + frac(attr(draw, element, "x"), -0.1f) * box.getWidth(),
                box.getY() + frac(attr(draw, element, "y"), -0.1f) * box.getHeight(),
                frac(attr(draw, element, "width"), 1.2f) * box.getWidth(),
                frac(attr(draw, element, "height"), 1.2f) * box.getHeight());
    }

    /**
     * Looks up the attribute on the filter, then along its href chain of filter elements for at
     * most 8 hops, so a filter can take filterUnits or x from one it references; empty when none
     * sets it.
     */
    private static String attr(SvgDraw draw, Element element, String region) {
        Element cursor = element;
        for (int instance = 0; cursor != null && instance < 8; instance++) {
            if (SvgDoc.has(cursor, region)) {
                return SvgDoc.attr(cursor, region);
            }
            Element next = draw.doc.target(cursor);
            cursor = next != null && SvgDoc.local(next).equals("filter") ? next : null;
        }
        return "";
    }

    /** A region length from the filter or its href chain; the fallback when none sets it. */
    private static float len(SvgDraw draw, Element filter, String region, SvgStyle style,
            float reference, float fallback) {
        String raw = attr(draw, filter, region);
        return raw.isEmpty() ? fallback : SvgDraw.length(raw, style.fontSize, reference, fallback);
    }

    /**
     * 25% gives 0.25, 0.5 gives 0.5 and blank gives the fallback. For a percentage the fallback is
     * multiplied by 100 before the division, so a bad number still comes back as the fallback.
     */
    private static float frac(String raw, float fallback) {
        String text = raw.strip();
        if (text.isEmpty()) {
            return fallback;
        }
        if (text.endsWith("%")) {
            return SvgDraw.number(text.substring(0, text.length() - 1), fallback * 100) / 100;
        }
        return SvgDraw.number(text, fallback);
    }

    /** A function touches at most its own neighbourhood around the input's extent. */
    private static Rectangle2D functionRegion(Rectangle2D box, Step step, SvgStyle style) {
        if (box == null) {
            return null;
        }
        double margin = 0;
        if (step.kind().equals("blur") && !step.args().isEmpty()) {
            margin = 3 * SvgDraw.length(step.args().get(0), style.fontSize, 0, 0);
        } else if (step.kind().equals("drop-shadow")) {
            for (String arg : step.args()) {
                float value = SvgDraw.length(arg, style.fontSize, 0, Float.NaN);
                if (Float.isFinite(value)) {
                    margin += Math.abs(value) * 3; // shadow plus its own blur halo, generously
                }
            }
        }
        return new Rectangle2D.Double(box.getX() - margin - 0.1 * box.getWidth(),
                box.getY() - margin - 0.1 * box.getHeight(),
                box.getWidth() * 1.2 + 2 * margin,
                box.getHeight() * 1.2 + 2 * margin);
    }

    /** Runs one <filter> element over {@code source}, or null when its region is degenerate. */
    private static Img run(SvgDraw draw, Element root, Rectangle2D box, AffineTransform local,
            Img source, Frame frame)
            throws IOException {
        // Runs a filter's primitives in document order over the source layer, tracking named
        // results, the previous result and a linearRGB copy of the source made on first need. Each
        // result is masked to its subregion within the filter region, and the last one, back in
        // sRGB, is masked to the whole region and returned.
        SvgStyle style = draw.domStyle(root);
        Element element = root;
        // An empty filter borrows the children of the first non-empty filter along its href chain.
        for (int instance = 0; instance < 8 && element.children().isEmpty();
                instance++) {
            Element next = draw.doc.target(element);
            if (next == null || !SvgDoc.local(next).equals("filter")) {
                break;
            }
            element = next;
        }
        // primitiveUnits is looked up from root's href chain, not from the filter whose children
        // are run.
        boolean fractions =
                SvgDoc.lower(attr(draw, root, "primitiveUnits")).equals("objectboundingbox");
        Rectangle2D optional = region(draw, root, box);
        if (optional == null) {
            return null;
        }
        Ctx ctx =
                new Ctx(draw, local, frame, source.w, source.h, box, fractions, optional);
        // The filter region in pixels.
        Shape whole = local.createTransformedShape(optional);
        // results holds the named outputs, up to MAX_RESULTS; masks caches rectangular coverage
        // masks for clipTo during this run.
        Map<String, Img> results = new HashMap<>();
        Map<Rectangle2D, byte[]> masks = new HashMap<>();
        // The view shares the source's pixels; nothing is written through it because a result
        // sharing background.p is copied before clipping.
        Img background = source.view();
        background.linear = false; // the raw element content is always sRGB
        background.area = whole;
        background.box = optional;
        // previous is the last primitive's result and the default input of the next; working is
        // the linearRGB copy of the source, built once.
        Img previous = null;
        Img working = null;
        int executed = 0;
        for (Element node : element.children()) {
            // The count includes non-primitive children, and each child is charged one layer pass
            // before the fe check below.
            if (++executed > MAX_PRIMITIVES || draw.spent()
                    || Thread.currentThread().isInterrupted()) {
                // Past the cap or the budget the results so far stand.
                break;
            }
            // Every primitive costs at least one pass over the layer.
            draw.charge((long) source.w * source.h);
            String kind = SvgDoc.local(node).toLowerCase(Locale.ROOT);
            if (!kind.startsWith("fe")) {
                continue; // non-primitive children are skipped
            }
            SvgStyle branch = style.child(draw.doc.specified(node));
            // The property comes from the primitive's specified style over the filter's style;
            // only the value srgb keeps sRGB, so an unset value means linearRGB.
            boolean lic = !SvgDoc.lower(branch.get("color-interpolation-filters"))
                    .equals("srgb"); // anything but sRGB works in linearRGB
            if (lic && working == null) {
                working = toLinear(background);
            }
            // Source-based inputs are read from the copy that matches the primitive's working
            // space.
            Img inputs = lic ? working : background;
            // The default subregion is the filter region for generator primitives or the union of
            // the inputs' subregions, and the primitive's own x, y, width and height override
            // parts of it. A non-positive size gives null and an empty area, so the output is
            // masked out entirely.
            Rectangle2D subregion = userBox(draw, node, branch, ctx,
                    defaultBox(kind, node, results, previous, optional));
            Shape area = subregion == null ? new Rectangle2D.Double()
                    : clipped(ctx, subregion, whole);
            // space converts the chosen input when it was made in the other space, such as an sRGB
            // result read by a linearRGB primitive.
            Img input = space(input(SvgDoc.attr(node, "in"), results, previous, inputs), lic);
            Img image;
            // A RuntimeException inside one primitive is treated as a null result, so its input
            // passes through and later primitives still run.
            try {
                image = primitive(kind, node, branch, input, results, previous, inputs,
                        lic, ctx, area, subregion);
            } catch (RuntimeException ruined) {
                image = null;
            }
            // A null result means pass-through: the input is copied and then clipped like any
            // other result.
            if (image == null) {
                image = input.copy();
            } else if (image == input || image == inputs || image == previous
                    || image.p == background.p || results.containsValue(image)) {
                // The result is clipped in place, so it must not share a buffer another input reads.
                image = image.copy();
            }
            // The result is labelled with the working space and subregion so later inputs can
            // convert it and defaultBox can union its box.
            image.linear = lic;
            image.area = area;
            image.box = subregion;
            clipTo(image, area, masks);
            String name = SvgDoc.attr(node, "result").strip();
            previous = image;
            // A name already stored can always be overwritten; a new name is kept only while fewer
            // than MAX_RESULTS are stored, and a reference to a name left out falls back to the
            // previous result.
            if (!name.isEmpty() && (results.size() < MAX_RESULTS || results.containsKey(name))) {
                // Past the cap new names are not stored.
                results.put(name, image);
            }
        }
        if (previous == null) {
            // No primitive ran: the filter paints nothing.
            return new Img(source.w, source.h);
        }
        // The last result is converted in place, as the checks above keep it from sharing a buffer
        // with the source layer.
        Img result = previous.linear ? srgbInPlace(previous) : previous;
        // Finally the result is masked to the filter region's pixel shape.
        clipTo(result, whole, masks);
        return result;
    }

    /**
     * Returns the image itself when its space already matches, otherwise a converted copy, leaving
     * the original intact.
     */
    private static Img space(Img image, boolean lic) {
        return image.linear == lic ? image : (lic ? toLinear(image) : toSrgb(image));
    }

    /**
     * Resolves an in or in2 reference: blank means the previous result, or the source before the
     * first primitive, and unknown names behave the same way. SourceAlpha keeps only alpha with
     * colour zero, which is black in premultiplied form.
     */
    private static Img input(String reference, Map<String, Img> results, Img previous, Img source) {
        String in = reference.strip();
        if (in.isEmpty()) {
            return previous == null ? source : previous;
        }
        return switch (in) {
            case "SourceGraphic" -> source;
            case "SourceAlpha" -> {
                Img alpha = new Img(source.w, source.h);
                alpha.linear = source.linear;
                alpha.area = source.area;
                for (int i = 3; i < source.p.length; i += 4) {
                    alpha.p[i] = source.p[i];
                }
                yield alpha;
            }
            case "BackgroundImage", "BackgroundAlpha", "FillPaint", "StrokePaint" -> {
                Img deferred = new Img(source.w, source.h);
                deferred.linear = source.linear;
                deferred.area = source.area;
                yield deferred; // background and paint inputs are not available: transparent
            }
            default -> {
                Img named = results.get(in);
                yield named != null ? named : previous == null ? source : previous;
            }
        };
    }

    /** A primitive without its own subregion covers the union of its inputs' subregions. */
    private static Rectangle2D defaultBox(String kind, Element element,
            Map<String, Img> results, Img previous, Rectangle2D fallback) {
        if (kind.equals("feflood") || kind.equals("feimage") || kind.equals("feturbulence")
                || kind.equals("fetile")) {
            return fallback;
        }
        List<String> references = new ArrayList<>();
        references.add(SvgDoc.attr(element, "in").strip());
        if (kind.equals("fecomposite") || kind.equals("feblend") || kind.equals("fedisplacementmap")) {
            references.add(SvgDoc.attr(element, "in2").strip());
        }
        if (kind.equals("femerge")) {
            references.clear();
            for (Element node : element.children()) {
                if (SvgDoc.local(node).equalsIgnoreCase("femergenode")) {
                    references.add(SvgDoc.attr(node, "in").strip());
                }
            }
            if (references.isEmpty()) {
                return fallback;
            }
        }
        Rectangle2D union = null;
        for (String reference : references) {
            Img named = reference.isEmpty() ? previous : results.get(reference);
            if (named == null || named.box == null) {
                return fallback; // unknown input: the filter region
            }
            union = union == null ? named.box : union.createUnion(named.box);
        }
        return union == null ? fallback : union;
    }

    /**
     * Overrides each of x, y, width and height the primitive sets: in user units through draw.x
     * and draw.y, or with bounding-box primitive units and a box, as fractions of it. With box 10,
     * 10, 200, 100, x=0.5 gives 110 and width=25% gives 50; unset ones keep the default box's
     * value.
     */
    private static Rectangle2D userBox(SvgDraw draw, Element primitive, SvgStyle style, Ctx ctx,
            Rectangle2D reference) {
        double x;
        double y;
        double width;
        double height;
        Rectangle2D box = ctx.bbox();
        if (!ctx.boxUnits() || box == null) {
            x = SvgDoc.has(primitive, "x")
                    ? draw.x(primitive, "x", style, 0) : reference.getX();
            y = SvgDoc.has(primitive, "y")
                    ? draw.y(primitive, "y", style, 0) : reference.getY();
            width = SvgDoc.has(primitive, "width")
                    ? draw.x(primitive, "width", style, 0) : reference.getWidth();
            height = SvgDoc.has(primitive, "height")
                    ? draw.y(primitive, "height", style, 0) : reference.getHeight();
        } else {
            x = SvgDoc.has(primitive, "x")
                    ? box.getX() + frac(SvgDoc.attr(primitive, "x"), 0) * box.getWidth()
                    : reference.getX();
            y = SvgDoc.has(primitive, "y")
                    ? box.getY() + frac(SvgDoc.attr(primitive, "y"), 0) * box.getHeight()
                    : reference.getY();
            width = SvgDoc.has(primitive, "width")
                    ? frac(SvgDoc.attr(primitive, "width"), 1) * box.getWidth()
                    : reference.getWidth();
            height = SvgDoc.has(primitive, "height")
                    ? frac(SvgDoc.attr(primitive, "height"), 1) * box.getHeight()
                    : reference.getHeight();
        }
        return width > 0 && height > 0 ? new Rectangle2D.Double(x, y, width, height)
                : null;
    }

    /**
     * Maps the subregion into pixels and intersects it with the filter region's pixel shape, so no
     * primitive paints outside the filter region.
     */
    private static Shape clipped(Ctx ctx, Rectangle2D region, Shape filter) {
        Area area = new Area(ctx.toPixel().createTransformedShape(region));
        area.intersect(new Area(filter));
        return area;
    }

    /** The pixel bounds of {@code area}, clamped to a w by h layer. */
    static int[] bounds(Shape area, int w, int h) {
        Rectangle2D rect = area.getBounds2D();
        // A small tolerance keeps edges on exact pixel boundaries from adding a pixel.
        int left = (int) Math.max(0, Math.floor(rect.getMinX() + 1e-6));
        int top = (int) Math.max(0, Math.floor(rect.getMinY() + 1e-6));
        int right = (int) Math.min(w, Math.ceil(rect.getMaxX() - 1e-6));
        int bottom = (int) Math.min(h, Math.ceil(rect.getMaxY() - 1e-6));
        return new int[] {left, top, Math.max(left, right), Math.max(top, bottom)};
    }

    /** Multiplies a rasterised coverage mask of {@code area} into the layer in place. */
    private static void clipTo(Img img, Shape area,
            Map<Rectangle2D, byte[]> masks) {
        if (area == null) {
            return;
        }
        // A rectangular mask depends only on its bounds, so a few are cached per filter run.
        Rectangle2D rect = area instanceof Area shaped && shaped.isRectangular()
                ? shaped.getBounds2D() : null;
        byte[] mask = rect == null ? null : masks.get(rect);
        // A cached mask is reused only when its size matches the layer.
        if (mask == null || mask.length != img.w * img.h) {
            // Coverage is antialiased grey: 255 inside, 0 outside and partial along edges; the
            // shape must already be in pixel coordinates.
            BufferedImage coverage = new BufferedImage(img.w, img.h,
                    BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D rasterizer = coverage.createGraphics();
            try {
                rasterizer.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                rasterizer.setColor(Color.WHITE);
                rasterizer.fill(area);
            } finally {
                rasterizer.dispose();
            }
            mask = ((DataBufferByte) coverage.getRaster().getDataBuffer()).getData();
            // Only rectangles are cached, at most MAX_RESULTS of them; other shapes are rasterised
            // each time.
            if (rect != null && masks.size() < MAX_RESULTS) {
                masks.put(rect, mask);
            }
        }
        // Full-coverage pixels are skipped; all four premultiplied channels scale together, so an
        // edge pixel at coverage 128 keeps about 0.502 of its colour and alpha.
        for (int pixel = 0; pixel < mask.length; pixel++) {
            int coverage = mask[pixel] & 0xff;
            if (coverage != 255) {
                float alpha = coverage / 255f;
                int index = pixel * 4;
                img.p[index] *= alpha;
                img.p[index + 1] *= alpha;
                img.p[index + 2] *= alpha;
                img.p[index + 3] *= alpha;
            }
        }
    }

    /** The transform's column lengths: pixels per user unit along x and y. */
    private static double[] scales(AffineTransform local) {
        // A transform scaling by 2.5 and rotating by 90 degrees has columns (0, 2.5) and (-2.5,
        // 0), both of length 2.5, so rotation does not change blur or offset sizes in pixels.
        return new double[] {Math.hypot(local.getScaleX(), local.getShearY()),
                Math.hypot(local.getShearX(), local.getScaleY())};
    }

    /** Runs one primitive; null leaves its input unchanged. */
    private static Img primitive(String kind, Element element, SvgStyle branch, Img input,
            Map<String, Img> results, Img previous, Img source, boolean lic, Ctx ctx, Shape area,
            Rectangle2D subregion) throws IOException {
        SvgDraw draw = ctx.d();
        AffineTransform local = ctx.toPixel();
        Rectangle2D box = ctx.bbox();
        // In bounding-box primitive units, lengths such as stdDeviation, dx and radius are
        // fractions of the box and are multiplied by its size; otherwise by 1.
        double boxW = ctx.boxUnits() && box != null ? box.getWidth() : 1;
        double boxH = ctx.boxUnits() && box != null ? box.getHeight() : 1;
        return switch (kind) {
            case "fegaussianblur" -> {
                float[] radii = SvgDraw.numbers(SvgDoc.attr(element, "stdDeviation"));
                float deviationX = radii.length > 0 ? radii[0] : 0;
                float deviationY = radii.length > 1 ? radii[1] : deviationX;
                // A negative deviation or more than two numbers leaves the input unchanged.
                if (deviationX < 0 || deviationY < 0 || radii.length > 2) {
                    yield input;
                }
                double[] scale = scales(local);
                // Deviations become pixels along each axis: stdDeviation 2 under 2.5 pixels per
                // unit blurs by 5 pixels.
                yield blur(input, deviationX * boxW * scale[0], deviationY * boxH * scale[1]);
            }
            case "feoffset" -> {
                float dx = SvgDraw.number(SvgDoc.attr(element, "dx"), 0);
                float dy = SvgDraw.number(SvgDoc.attr(element, "dy"), 0);
                // deltaTransform applies only the linear part, so the shift ignores translation
                // but follows the grid's flip and rotation.
                Point2D shift = local.deltaTransform(
                        new Point2D.Double(dx * boxW, dy * boxH), null);
                yield offset(input, shift.getX(), shift.getY());
            }
            // flood-color and flood-opacity come from the primitive's own style, defaulting to
            // black and 1; branch.color supplies currentColor.
            case "feflood" -> flood(input.w, input.h,
                    branch.own("flood-color", "black"),
                    Css.opacity(branch.own("flood-opacity", "1")), lic, branch.color);
            case "fecomposite" -> {
                Img second = space(input(SvgDoc.attr(element, "in2"), results, previous, source), lic);
                String operator = SvgDoc.lower(SvgDoc.attr(element, "operator"));
                // An empty operator means over, and composite also treats unknown operators as
                // over.
                yield composite(input, second, operator.isEmpty() ? "over" : operator,
                        SvgDraw.number(SvgDoc.attr(element, "k1"), 0),
                        SvgDraw.number(SvgDoc.attr(element, "k2"), 0),
                        SvgDraw.number(SvgDoc.attr(element, "k3"), 0),
                        SvgDraw.number(SvgDoc.attr(element, "k4"), 0));
            }
            case "femerge" -> {
                // Each merge node is composited over the layers built so far, so later nodes land
                // on top.
                Img composed = new Img(input.w, input.h);
                for (Element node : element.children()) {
                    if (!SvgDoc.local(node).equalsIgnoreCase("femergenode")) {
                        continue;
                    }
                    draw.charge((long) input.w * input.h); // charged per merge node
                    if (draw.spent() || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    Img operand = space(
                            input(SvgDoc.attr(node, "in"), results, previous, source), lic);
                    composed = composite(operand, composed, "over", 0, 0, 0, 0);
                }
                yield composed;
            }
            case "feblend" -> {
                Img second = space(input(SvgDoc.attr(element, "in2"), results, previous, source), lic);
                yield blend(input, second, SvgDoc.lower(SvgDoc.attr(element, "mode")));
            }
            case "fecolormatrix" -> colorMatrix(input,
                    SvgDoc.lower(SvgDoc.attr(element, "type")), SvgDoc.attr(element, "values"));
            case "fecomponenttransfer" -> transfer(input, element);
            // Defaults are stdDeviation 2 and dx, dy 2. The shadow is the flood colour masked by
            // the input's alpha, blurred and shifted, and the input is then composited over it.
            case "fedropshadow" -> {
                float[] radii = SvgDraw.numbers(SvgDoc.attr(element, "stdDeviation"));
                float deviationX = radii.length > 0 ? radii[0] : 2;
                float deviationY = radii.length > 1 ? radii[1] : deviationX;
                double[] scale = scales(local);
                Img shadow = new Img(input.w, input.h);
                Img flooded = flood(input.w, input.h,
                        branch.own("flood-color", "black"),
                        Css.opacity(branch.own("flood-opacity", "1")), lic, branch.color);
                for (int i = 0; i < shadow.p.length; i += 4) {
                    float coverage = input.p[i + 3];
                    shadow.p[i] = flooded.p[i] * coverage;
                    shadow.p[i + 1] = flooded.p[i + 1] * coverage;
                    shadow.p[i + 2] = flooded.p[i + 2] * coverage;
                    shadow.p[i + 3] = flooded.p[i + 3] * coverage;
                }
                shadow = blur(shadow, deviationX * boxW * scale[0],
                        deviationY * boxH * scale[1]);
                Point2D shift = local.deltaTransform(
                        new Point2D.Double(
                                SvgDraw.number(SvgDoc.attr(element, "dx"), 2) * boxW,
                                SvgDraw.number(SvgDoc.attr(element, "dy"), 2) * boxH),
                        null);
                shadow = offset(shadow, shift.getX(), shift.getY());
                yield composite(input, shadow, "over", 0, 0, 0, 0);
            }

            case "femorphology" -> {
                float[] radii = SvgDraw.numbers(SvgDoc.attr(element, "radius"));
                float radiusX = radii.length > 0 ? radii[0] : 0;
                float radiusY = radii.length > 1 ? radii[1] : radiusX;
                // A negative radius or both radii zero pass the input through, the same test
                // passThrough applies.
                if (radiusX < 0 || radiusY < 0 || (radiusX == 0 && radiusY == 0)) {
                    yield input;
                }
                double[] scale = scales(local);
                boolean dilate = SvgDoc.lower(SvgDoc.attr(element, "operator")).equals("dilate");
                // pixels() rounds and caps each radius at just past the layer size, so a huge
                // radius cannot overflow int.
                yield morphology(input, pixels(radiusX * boxW * scale[0], input.w),
                        pixels(radiusY * boxH * scale[1], input.h), dilate);
            }
            default -> switch (kind) {
                // The input's pixel area, its subregion in layer pixels, is the tile; with no
                // area, tile falls back to the painted bounds.
                case "fetile" -> tile(input,
                        input.area == null ? null : input.area.getBounds2D());
                case "feconvolvematrix" -> SvgLighting.convolve(element, input, draw);

                case "fedisplacementmap" -> {
                    Img map = space(input(SvgDoc.attr(element, "in2"), results, previous, source), lic);
                    double[] scale = scales(local);
                    // scale becomes a pixel amount per axis, like the blur deviations.
                    float extent = SvgDraw.number(SvgDoc.attr(element, "scale"), 0);
                    yield SvgLighting.displace(input, map, extent * boxW * scale[0], extent * boxH * scale[1],
                            SvgDoc.attr(element, "xChannelSelector"),
                            SvgDoc.attr(element, "yChannelSelector"));
                }
                case "fediffuselighting", "fespecularlighting" -> SvgLighting.light(element,
                        branch, input, lic, kind.equals("fespecularlighting"), ctx);
                // feImage paints its referenced element or data URI instead of the input.
                case "feimage" -> image(element, branch, ctx, area, subregion, lic, source);
                case "feturbulence" -> {
                    // Turbulence is charged four layer passes per octave, with the octave count
                    // held between 1 and 10 for the charge.
                    draw.charge((long) input.w * input.h * 4
                            * Math.max(1, Math.min(10, (long) SvgDraw.number(
                            SvgDoc.attr(element, "numOctaves"), 1))));
                    if (draw.spent()) {
                        yield new Img(input.w, input.h);
                    }
                    // Only the pixel window of the primitive's area is handed to the turbulence
                    // renderer.
                    int[] windowRect = bounds(area, input.w, input.h);
                    yield SvgTurbulence.render(element, input.w, input.h, local, lic, new Rectangle2D.Double(
                            windowRect[0], windowRect[1], windowRect[2] - windowRect[0],
                            windowRect[3] - windowRect[1]));
                }
                default -> null; // unknown primitives pass their input through
            };
        };
    }

    /**
     * Builds feImage's layer: an #id target is drawn translated to the subregion origin, a data
     * URI picture is drawn into the area's bounds, and either is captured as a form and rasterised
     * on the source's frame. feImages counts nesting and is decremented in the finally block on
     * every exit after the increment.
     */
    private static Img image(Element element, SvgStyle style, Ctx ctx, Shape area, Rectangle2D subregion,
            boolean lic, Img source) throws IOException {
        SvgDraw draw = ctx.d();
        Img painted = new Img(ctx.w(), ctx.h());
        // Nested feImage captures stop at two levels, and a spent budget paints nothing.
        if (draw.feImages >= 2 || draw.spent()) {
            return painted;
        }
        String href = SvgDoc.href(element);
        // The subregion in user space.
        Rectangle2D host;
        try {
            // The area is in pixels; toPixel's inverse brings its bounds back to user space for
            // placing the picture.
            host = ctx.toPixel().createInverse().createTransformedShape(area).getBounds2D();
        } catch (NoninvertibleTransformException singular) {
            return painted;
        }
        try {
            draw.feImages++;
            PDFormXObject form;
            // Fragment references draw a document element; anything else must be a data URI.
            if (href.startsWith("#")) {
                Element target = draw.doc.byUrl(href);
                if (target == null) {
                    return painted; // a dangling reference draws nothing
                }
                if (target == draw.filtering) {
                    return source; // a reference to the filtered element yields the source graphic
                }
                // The target is drawn with its parent's style, or the root style at the top.
                Element origin = target.parent();
                // A target whose parent is the document root, or that has no parent, is styled
                // from the root style.
                SvgStyle context = origin != null && origin.parent() != null
                        ? draw.domStyle(origin) : SvgStyle.root();
                // The target is placed at the subregion's origin.
                Rectangle2D startupBox = subregion != null ? subregion : host;
                form = draw.capture(() -> {
                    draw.canvas.translate((float) startupBox.getX(), (float) startupBox.getY());
                    draw.element(target, context, 0, 0);
                }, draw.canvas.transform());
            } else {
                byte[] picture = SvgDraw.dataUri(href);
                if (picture == null) {
                    return painted; // only data URIs are loaded
                }
                // The decoded bytes count against the budget.
                draw.charge(picture.length);
                form = draw.capture(
                        () -> draw.picture(picture, (float) host.getX(), (float) host.getY(),
                                (float) host.getWidth(), (float) host.getHeight(),
                                SvgDoc.attr(element, "preserveAspectRatio"),
                                SvgDoc.lower(style.get("image-rendering"))),
                        draw.canvas.transform());
            }
            if (form == null) {
                return painted;
            }
            // ctx.device() is the source layer's frame, so the painted layer lines up pixel for
            // pixel with the filter input.
            painted = rasterize(form, ctx.device(), ctx.w(), ctx.h());
            // rasterize yields sRGB, converted when the primitive works in linearRGB.
            return lic ? toLinear(painted) : painted;
        } finally {
            draw.feImages--;
        }
    }

    /** Applies one CSS filter function to the layer. */
    private static Img function(Step step, Img source, AffineTransform local, SvgStyle style,
            boolean properFraction) {
        List<String> args = step.args();
        double[] scale = scales(local);
        return switch (step.kind()) {
            case "blur" -> {
                float radius = args.isEmpty() ? 0
                        : SvgDraw.length(args.get(0), style.fontSize, 0, 0);
                // The blur radius is used as the deviation: blur(4px) under 2.5 pixels per unit is
                // a 10-pixel deviation on both axes.
                yield blur(source, radius * scale[0], radius * scale[1]);
            }
            case "drop-shadow" -> {
                List<Float> lengths = new ArrayList<>();
                String colour = null;
                // The first three finite lengths are dx, dy and blur; every other argument, a
                // fourth length included, is joined into the colour string. 2px 3px 4px red gives
                // dx 2, dy 3, blur 4 and colour red.
                for (String arg : args) {
                    float value = SvgDraw.length(arg, style.fontSize, 0, Float.NaN);
                    if (Float.isFinite(value) && lengths.size() < 3) {
                        lengths.add(value);
                    } else {
                        colour = colour == null ? arg : colour + " " + arg;
                    }
                }
                float dx = lengths.size() > 0 ? lengths.get(0) : 0;
                float dy = lengths.size() > 1 ? lengths.get(1) : 0;
                float deviation = lengths.size() > 2 ? lengths.get(2) : 0;
                Img silhouette = source;
                // Without a colour the shadow uses currentcolor; the flood stays in sRGB because
                // CSS functions run on the sRGB layer.
                Img color = flood(source.w, source.h,
                        colour == null ? "currentcolor" : colour, 1,
                        false, style.color);
                Img shadow = new Img(source.w, source.h);
                // The shadow is the colour scaled by each pixel's alpha, so a half-transparent
                // pixel casts a half-strength shadow.
                for (int i = 0; i < shadow.p.length; i += 4) {
                    float coverage = silhouette.p[i + 3];
                    for (int channel = 0; channel < 4; channel++) {
                        shadow.p[i + channel] = color.p[i + channel] * coverage;
                    }
                }
                Point2D shift = local.deltaTransform(
                        new Point2D.Double(dx, dy), null);
                shadow = offset(blur(shadow, deviation * scale[0], deviation * scale[1]),
                        shift.getX(), shift.getY());
                // A lone drop-shadow returns the shadow alone; the content is drawn over it as
                // vectors afterwards.
                yield properFraction
                        ? shadow
                        : composite(source, shadow, "over", 0, 0, 0, 0);
            }
            default -> {
                // Every other function maps to a colour matrix; a kind cssColour does not know
                // leaves the layer unchanged.
                String[] parts = cssColour(step);
                yield parts == null ? source : colorMatrix(source, parts[0], parts[1]);
            }
        };
    }

    /** The feColorMatrix type and values a CSS colour function stands for; null for others. */
    private static String[] cssColour(Step step) {
        List<String> args = step.args();
        float amount = args.isEmpty() ? step.kind().equals("hue-rotate") ? 0 : 1
                : amountOf(args.get(0), step.kind());
        String mode = "matrix";
        String symbol;
        switch (step.kind()) {
            case "grayscale" -> {
                // s is the unfiltered share: grayscale(1) gives s = 0 and three identical rows,
                // grayscale(0) gives s = 1 and the identity matrix; amounts above 1 are capped.
                float s = 1 - Math.min(1, amount);
                symbol = (0.2126 + 0.7874 * s) + " " + (0.7152 - 0.7152 * s) + " "
                        + (0.0722 - 0.0722 * s) + " 0 0 " + (0.2126 - 0.2126 * s) + " "
                        + (0.7152 + 0.2848 * s) + " " + (0.0722 - 0.0722 * s) + " 0 0 "
                        + (0.2126 - 0.2126 * s) + " " + (0.7152 - 0.7152 * s) + " "
                        + (0.0722 + 0.9278 * s) + " 0 0 0 0 0 1 0";
            }
            case "sepia" -> {
                // The same interpolation as grayscale, from the identity at s = 1 to the full
                // sepia matrix at s = 0.
                float s = 1 - Math.min(1, amount);
                symbol = (0.393 + 0.607 * s) + " " + (0.769 - 0.769 * s) + " "
                        + (0.189 - 0.189 * s) + " 0 0 " + (0.349 - 0.349 * s) + " "
                        + (0.686 + 0.314 * s) + " " + (0.168 - 0.168 * s) + " 0 0 "
                        + (0.272 - 0.272 * s) + " " + (0.534 - 0.534 * s) + " "
                        + (0.131 + 0.869 * s) + " 0 0 0 0 0 1 0";
            }
            case "saturate" -> {
                mode = "saturate";
                symbol = String.valueOf(amount);
            }
            case "hue-rotate" -> {
                mode = "huerotate";
                symbol = String.valueOf(args.isEmpty() ? 0f : angle(args.get(0)));
            }
            case "invert" -> {
                // invert(a) maps each colour c to a + (1 - 2a) c: invert(1) gives 1 - c, and
                // invert(0.5) gives 0.5 for every colour.
                float a = Math.min(1, amount);
                float r = 1 - 2 * a;
                symbol = r + " 0 0 0 " + a + " 0 " + r + " 0 0 " + a + " 0 0 " + r
                        + " 0 " + a + " 0 0 0 1 0";
            }
            // opacity scales only alpha, capped at 1; the colour rows stay the identity.
            case "opacity" -> symbol = "1 0 0 0 0 0 1 0 0 0 0 0 1 0 0 0 0 0 "
                    + Math.min(1, amount) + " 0";
            // brightness scales the three colour channels with no cap on the amount; brightness(2)
            // doubles them, and colorMatrix clamps each pixel.
            case "brightness" -> symbol = amount + " 0 0 0 0 0 " + amount
                    + " 0 0 0 0 0 " + amount + " 0 0 0 0 0 1 0";
            case "contrast" -> {
                // contrast(a) maps c to a c + (1 - a) / 2, pivoting on 0.5: contrast(2) sends 0.25
                // to 0 and 0.75 to 1.
                float offset = (1 - amount) / 2;
                symbol = amount + " 0 0 0 " + offset + " 0 " + amount + " 0 0 " + offset
                        + " 0 0 " + amount + " 0 " + offset + " 0 0 0 1 0";
            }
            default -> {
                return null;
            }
        }
        return new String[] {mode, symbol};
    }

    /**
     * Percentages divide by 100 and negatives become 0: 50% gives 0.5 and -1 gives 0, while an
     * unparsable number gives 1, or 100% for a percentage.
     */
    private static float amountOf(String raw, String kind) {
        String value = raw.strip();
        if (value.endsWith("%")) {
            return Math.max(0, SvgDraw.number(value.substring(0, value.length() - 1), 100) / 100);
        }
        return Math.max(0, SvgDraw.number(value, 1));
    }

    /** A pixel count rounded and clamped to just past the layer size. */
    private static int pixels(double value, int bound) {
        if (value != value) {
            return 0; // NaN
        }
        long limit = bound + 1L;
        return (int) Math.max(-limit, Math.min(limit, Math.round(value)));
    }

    /**
     * Converts to degrees: 100grad is 90, 0.5turn is 180 and 1rad about 57.3, while a unitless
     * value is taken as degrees. grad is tested before rad because grad values also end in rad.
     */
    private static float angle(String raw) {
        String value = raw.strip().toLowerCase(Locale.ROOT);
        if (value.endsWith("deg")) {
            return SvgDraw.number(value.substring(0, value.length() - 3), 0);
        }
        if (value.endsWith("grad")) {
            return SvgDraw.number(value.substring(0, value.length() - 4), 0) * 0.9f;
        }
        if (value.endsWith("rad")) {
            return (float) Math.toDegrees(SvgDraw.number(value.substring(0, value.length() - 3), 0));
        }
        if (value.endsWith("turn")) {
            return SvgDraw.number(value.substring(0, value.length() - 4), 0) * 360;
        }
        return SvgDraw.number(value, 0);
    }


    /** A straight ARGB bitmap to a premultiplied float layer. */
    static Img fromImage(BufferedImage bitmap) {
        return fromImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Reads only the top-left w by h pixels of the bitmap. */
    static Img fromImage(BufferedImage bitmap, int w, int h) {
        Img img = new Img(w, h);
        int visibleRight = Math.min(w, bitmap.getWidth());
        int visibleBottom = Math.min(h, bitmap.getHeight());
        // A plain packed ARGB raster is read directly; anything else row by row through getRGB.
        int[] direct = null;
        int directStride = 0;
        if (bitmap.getType() == BufferedImage.TYPE_INT_ARGB && bitmap.getRaster().getDataBuffer()
                instanceof DataBufferInt backing && bitmap.getRaster().getSampleModel()
                instanceof SinglePixelPackedSampleModel model
                && bitmap.getRaster().getSampleModelTranslateX() == 0
                && bitmap.getRaster().getSampleModelTranslateY() == 0) {
            direct = backing.getData();
            directStride = model.getScanlineStride();
        }
        int[] row = direct == null ? new int[visibleRight] : null;
        float[] p = img.p;
        for (int y = 0; y < visibleBottom; y++) {
            int source = y * directStride;
            if (direct == null) {
                bitmap.getRGB(0, y, visibleRight, 1, row, 0, visibleRight);
            }
            // Each colour is divided by 255 and multiplied by alpha, so ARGB 0x80FF0000 becomes
            // about (0.502, 0, 0, 0.502).
            int i = y * w * 4;
            for (int x = 0; x < visibleRight; x++, i += 4) {
                int argb = direct == null ? row[x] : direct[source + x];
                int a = argb >>> 24;
                if (a == 0) {
                    continue;
                }
                float alpha = a / 255f;
                p[i] = ((argb >> 16) & 0xff) / 255f * alpha;
                p[i + 1] = ((argb >> 8) & 0xff) / 255f * alpha;
                p[i + 2] = (argb & 0xff) / 255f * alpha;
                p[i + 3] = alpha;
            }
        }
        return img;
    }

    /** An ARGB bitmap to a PDF image: flate RGB, with a grey soft mask unless every pixel is opaque. */
    static PDImageXObject encode(PDDocument document, BufferedImage bitmap) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = ((DataBufferInt) bitmap.getRaster().getDataBuffer()).getData();
        boolean hard = true;
        for (int pixel : argb) {
            if (pixel >>> 24 != 255) {
                hard = false;
                break;
            }
        }
        PDImageXObject image = flate(document, argb, w, h, 3);
        if (!hard) {
            image.getCOSObject().setItem(COSName.SMASK, flate(document, argb, w, h, 1));
        }
        return image;
    }

    private static PDImageXObject flate(PDDocument document, int[] argb, int w, int h, int colors)
            throws IOException {
        // Each row is written under the PNG Paeth predictor and deflated.
        int bytesPerRow = w * colors;
        byte[] previous = new byte[bytesPerRow];
        byte[] current = new byte[bytesPerRow];
        byte[] filtered = new byte[bytesPerRow + 1];
        // The buffer starts at a quarter of the raw size, at least 64 bytes, and grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                Math.max(64, w * h * colors / 4));
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        // The native deflater is released even on failure.
        try (DeflaterOutputStream flate = new DeflaterOutputStream(out, deflater, 64 * 1024)) {
            for (int y = 0; y < h; y++) {
                int base = y * w;
                if (colors == 3) {
                    for (int x = 0; x < w; x++) {
                        int pixel = argb[base + x];
                        current[x * 3] = (byte) (pixel >> 16);
                        current[x * 3 + 1] = (byte) (pixel >> 8);
                        current[x * 3 + 2] = (byte) pixel;
                    }
                } else {
                    for (int x = 0; x < w; x++) {
                        current[x] = (byte) (argb[base + x] >>> 24);
                    }
                }
                filtered[0] = 4; // PNG filter type: Paeth
                for (int i = 0; i < bytesPerRow; i++) {
                    // Each byte is predicted from the byte one pixel to the left, the byte above
                    // and the byte above-left; bytes before the first pixel, and the row above the
                    // first row, count as 0 because previous starts zeroed.
                    int left = i >= colors ? current[i - colors] & 0xff : 0;
                    int up = previous[i] & 0xff;
                    int leftUp = i >= colors ? previous[i - colors] & 0xff : 0;
                    int pa = Math.abs(up - leftUp);
                    int pb = Math.abs(left - leftUp);
                    int pc = Math.abs(left + up - leftUp - leftUp);
                    // The predictor is whichever neighbour lies closest to left + up - leftUp,
                    // with left winning ties and then up; the difference is stored wrapped to a
                    // byte.
                    int predictor = pa <= pb && pa <= pc ? left : pb <= pc ? up : leftUp;
                    filtered[i + 1] = (byte) (current[i] - predictor);
                }
                flate.write(filtered);
                // Swapping the buffers makes this row the next row's row above.
                byte[] swap = previous;
                previous = current;
                current = swap;
            }
        } finally {
            deflater.end();
        }
        PDImageXObject image = new PDImageXObject(document,
                new ByteArrayInputStream(out.toByteArray()), COSName.FLATE_DECODE,
                w, h, 8, colors == 3 ? PDDeviceRGB.INSTANCE : PDDeviceGray.INSTANCE);
        COSDictionary params = new COSDictionary();
        params.setInt(COSName.PREDICTOR, 15); // PNG, per-row type byte as written above
        params.setInt(COSName.COLORS, colors);
        params.setInt(COSName.BITS_PER_COMPONENT, 8);
        // Columns match the row width so the decoder undoes the predictor per row of w pixels.
        params.setInt(COSName.COLUMNS, w);
        image.getCOSObject().setItem(COSName.DECODE_PARMS, params);
        return image;
    }

    // --- The pixel engine ------------------------------------------------------------------

    /** A premultiplied float layer to a straight ARGB bitmap. */
    static BufferedImage toImage(Img img) {
        // Zero-alpha pixels stay 0 in the new bitmap. Colour is divided by alpha and clamped, so a
        // premultiplied channel that drifted above alpha saturates at 255: (0.5, 0, 0, 0.5)
        // becomes 0x80FF0000.
        BufferedImage bitmap = new BufferedImage(img.w, img.h, BufferedImage.TYPE_INT_ARGB);
        int[] row = ((DataBufferInt) bitmap.getRaster().getDataBuffer()).getData();
        float[] p = img.p;
        int count = img.w * img.h;
        for (int pixel = 0, i = 0; pixel < count; pixel++, i += 4) {
            float alpha = clamp(p[i + 3]);
            if (alpha == 0) {
                continue;
            }
            // Unpremultiply and round to nearest.
            int r = Math.round(clamp(p[i] / alpha) * 255f);
            int g = Math.round(clamp(p[i + 1] / alpha) * 255f);
            int b = Math.round(clamp(p[i + 2] / alpha) * 255f);
            row[pixel] = Math.round(alpha * 255f) << 24 | r << 16 | g << 8 | b;
        }
        return bitmap;
    }

    private static float clamp(float value) {
        // NaN fails both comparisons and reaches the last test, which maps it to 0.
        return value < 0 ? 0 : value > 1 ? 1 : value != value ? 0 : value;
    }

    /**
     * Lookup tables for the linearRGB conversions: 256 entries from 8-bit sRGB, and an
     * interpolated table of SRGB_STEPS + 1 entries (plus a guard) back to sRGB.
     */
    private static final float[] TO_LINEAR = new float[256];
    private static final int SRGB_STEPS = 4096;
    /**
     * The extra last entry repeats entry SRGB_STEPS, so srgb() can read step + 1 when the position
     * is exactly SRGB_STEPS.
     */
    private static final float[] TO_SRGB = new float[SRGB_STEPS + 2];

    static {
        // Fills both tables from the sRGB transfer curve, its linear segment below the threshold
        // and its power segment above.
        for (int i = 0; i < 256; i++) {
            double s = i / 255.0;
            TO_LINEAR[i] = (float) (s <= 0.04045 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4));
        }
        for (int i = 0; i <= SRGB_STEPS; i++) {
            double l = i / (double) SRGB_STEPS;
            TO_SRGB[i] = (float) (l <= 0.0031308 ? l * 12.92 : 1.055 * Math.pow(l, 1 / 2.4) - 0.055);
        }
        TO_SRGB[SRGB_STEPS + 1] = 1;
    }

    /** sRGB channel value to linear light. */
    static float linear(float srgb) {
        // Rounds to the nearest of 256 levels, so the conversion is exact only for 8-bit inputs;
        // 0.5 reads entry 128.
        return TO_LINEAR[Math.round(clamp(srgb) * 255)];
    }

    /** Linear light to sRGB, interpolated in the table. */
    static float srgb(float linear) {
        // Interpolates linearly between neighbouring entries; 0.25 gives position 1024.0 and
        // returns entry 1024 exactly.
        float position = clamp(linear) * SRGB_STEPS;
        int step = (int) position;
        return TO_SRGB[step] + (TO_SRGB[step + 1] - TO_SRGB[step]) * (position - step);
    }

    /** The whole layer into linearRGB - the SVG colour-interpolation-filters working space. */
    static Img toLinear(Img img) {
        // Converts unpremultiplied colour: divide by alpha, convert, multiply back; zero-alpha
        // pixels stay all zero.
        Img out = new Img(img.w, img.h);
        out.linear = true;
        out.area = img.area;
        out.box = img.box;
        for (int i = 0; i < img.p.length; i += 4) {
            float alpha = img.p[i + 3];
            out.p[i + 3] = alpha;
            if (alpha > 0) {
                for (int c = 0; c < 3; c++) {
                    out.p[i + c] = linear(img.p[i + c] / alpha) * alpha;
                }
            }
        }
        return out;
    }

    /** A linearRGB layer back to sRGB. */
    static Img toSrgb(Img img) {
        Img out = new Img(img.w, img.h);
        out.area = img.area;
        out.box = img.box;
        srgbInto(img.p, out.p);
        return out;
    }

    /** toSrgb's conversion loop over a buffer the caller already owns. */
    private static Img srgbInPlace(Img img) {
        srgbInto(img.p, img.p);
        img.linear = false;
        return img;
    }

    /**
     * linear and srgb may be the same array: each pixel's colour slots are read before they are
     * written. Alpha is clamped to [0,1] here, unlike in toLinear.
     */
    private static void srgbInto(float[] linear, float[] srgb) {
        for (int i = 0; i < linear.length; i += 4) {
            float alpha = clamp(linear[i + 3]);
            srgb[i + 3] = alpha;
            if (alpha > 0) {
                for (int c = 0; c < 3; c++) {
                    srgb[i + c] = srgb(linear[i + c] / alpha) * alpha;
                }
            } else {
                // No coverage: no colour.
                srgb[i] = 0;
                srgb[i + 1] = 0;
                srgb[i + 2] = 0;
            }
        }
    }

    /** feFlood: {@code opacity} multiplies the colour's own alpha. */
    static Img flood(int w, int h, String raw, float opacity, boolean lic, int color) {
        Img img = new Img(w, h);
        int rgb;
        float alpha;
        if (raw.equalsIgnoreCase("currentcolor")) {
            // currentColor takes the element's colour, fully opaque.
            rgb = color;
            alpha = 1;
        } else {
            Integer parsed = Css.color(raw);
            rgb = parsed != null && parsed >= 0 ? parsed : 0;
            alpha = (parsed == null || parsed >= 0) ? Css.alpha(raw) : 0;
        }
        alpha *= opacity;
        // The colour is sRGB; a linear layer converts it.
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        if (lic) {
            r = linear(r);
            g = linear(g);
            b = linear(b);
        }
        for (int i = 0; i < img.p.length; i += 4) {
            img.p[i] = r * alpha;
            img.p[i + 1] = g * alpha;
            img.p[i + 2] = b * alpha;
            img.p[i + 3] = alpha;
        }
        return img;
    }

    /** feOffset: pixels shifted in from outside the layer stay transparent. */
    static Img offset(Img source, double offsetX, double offsetY) {
        // A shift of 3 on a 10-pixel row copies source columns 0 to 6 into 3 to 9, and a shift of
        // -3 copies 3 to 9 into 0 to 6. Rows shifted in from outside stay zero.
        Img out = new Img(source.w, source.h);
        int shiftX = pixels(offsetX, source.w);
        int shiftY = pixels(offsetY, source.h);
        for (int y = 0; y < source.h; y++) {
            int fromY = y - shiftY;
            if (fromY < 0 || fromY >= source.h) {
                continue;
            }
            // Copy only the in-range run of the row.
            int from = Math.max(0, shiftX);
            int to = (int) Math.min(source.w, (long) source.w + shiftX);
            if (to > from) {
                System.arraycopy(source.p, (fromY * source.w + from - shiftX) * 4,
                        out.p, (y * source.w + from) * 4, (to - from) * 4);
            }
        }
        return out;
    }

    /** A separable Gaussian blur with deviations in pixels. */
    static Img blur(Img source, double deviationX, double deviationY) {
        // Blurs a copy, horizontally then vertically; a non-positive deviation skips that axis.
        Img img = source.copy();
        if (deviationX > 0) {
            blurAxis(img, deviationX, true);
        }
        if (deviationY > 0) {
            blurAxis(img, deviationY, false);
        }
        return img;
    }

    private static void blurAxis(Img img, double sigma, boolean horizontal) {
        // Small deviations use an exact kernel out to three deviations.
        if (sigma < 2) {
            // A sampled Gaussian normalised to sum 1; sigma 1 gives radius 3 and 7 taps.
            int radius = (int) Math.ceil(sigma * 3);
            float[] kernel = new float[radius * 2 + 1];
            float total = 0;
            for (int k = -radius; k <= radius; k++) {
                kernel[k + radius] = (float) Math.exp(-(k * k) / (2.0 * sigma * sigma));
                total += kernel[k + radius];
            }
            for (int k = 0; k < kernel.length; k++) {
                kernel[k] /= total;
            }
            convolve(img, kernel, radius, horizontal);
            return;
        }
        // Larger ones use three box passes of the spec's box width.
        int width = (int) Math.floor(sigma * 3 * Math.sqrt(2 * Math.PI) / 4 + 0.5);
        // Sigma 4 gives floor(4 * 3 * 2.5066 / 4 + 0.5) = 8, an even width, so the passes use
        // windows shifted left, shifted right and centred, 8, 8 and 9 pixels wide.
        if (width % 2 == 1) {
            box(img, width / 2, width / 2, horizontal);
            box(img, width / 2, width / 2, horizontal);
            box(img, width / 2, width / 2, horizontal);
        } else {
            box(img, width / 2, width / 2 - 1, horizontal);
            box(img, width / 2 - 1, width / 2, horizontal);
            box(img, width / 2, width / 2, horizontal);
        }
    }

    /** Whether every channel of the row is zero. */
    private static boolean blankRow(Img img, int row) {
        // Rows with nothing painted are skipped by the row passes, since a row pass mixes values
        // only within its own row.
        int end = (row + 1) * img.w * 4;
        for (int i = row * img.w * 4; i < end; i++) {
            if (img.p[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** A transposed copy, so column passes can run as row passes. */
    private static Img transpose(Img source) {
        // The copy is h by w, so source pixel (x, y) lands at (y, x).
        Img out = new Img(source.h, source.w);
        transposeInto(source, out);
        return out;
    }

    /** Writes {@code out} (pre-sized {@code source.h x source.w}) with {@code source} transposed. */
    private static void transposeInto(Img source, Img out) {
        for (int y = 0; y < source.h; y++) {
            for (int x = 0; x < source.w; x++) {
                System.arraycopy(source.p, (y * source.w + x) * 4,
                        out.p, (x * out.w + y) * 4, 4);
            }
        }
    }

    /**
     * One-dimensional convolution along rows; taps outside the layer are skipped. A vertical pass
     * runs on the transposed layer.
     */
    private static void convolve(Img img, float[] kernel, int radius, boolean horizontal) {
        if (!horizontal) {
            Img scratch = transpose(img);
            convolve(scratch, kernel, radius, true);
            transposeInto(scratch, img);
            return;
        }
        int width = horizontal ? img.w : img.h;
        int cross = horizontal ? img.h : img.w;
        // Each row is copied into line first so the taps read original values while the row is
        // overwritten.
        float[] line = new float[width * 4];
        for (int c = 0; c < cross; c++) {
            if (blankRow(img, c)) {
                continue;
            }
            for (int k = 0; k < width; k++) {
                int pixel = horizontal ? (c * img.w + k) * 4 : (k * img.w + c) * 4;
                System.arraycopy(img.p, pixel, line, k * 4, 4);
            }
            for (int k = 0; k < width; k++) {
                float r = 0, g = 0, b = 0, a = 0;
                for (int x = -radius; x <= radius; x++) {
                    int source = k + x;
                    // Taps past the edge are skipped without renormalising, so edge pixels lose
                    // weight as if transparent pixels lay outside.
                    if (source < 0 || source >= width) {
                        continue;
                    }
                    float w = kernel[x + radius];
                    r += line[source * 4] * w;
                    g += line[source * 4 + 1] * w;
                    b += line[source * 4 + 2] * w;
                    a += line[source * 4 + 3] * w;
                }
                int pixel = horizontal ? (c * img.w + k) * 4 : (k * img.w + c) * 4;
                img.p[pixel] = r;
                img.p[pixel + 1] = g;
                img.p[pixel + 2] = b;
                img.p[pixel + 3] = a;
            }
        }
    }

    /**
     * One box pass along rows: each pixel becomes the sum of its window, clipped to the layer,
     * divided by the full window size. Vertical passes go to {@link #boxColumns}.
     */
    private static void box(Img img, int leftRadius, int rightRadius, boolean horizontal) {
        if (!horizontal) {
            boxColumns(img, leftRadius, rightRadius);
            return;
        }
        int width = horizontal ? img.w : img.h;
        int cross = horizontal ? img.h : img.w;
        float[] line = new float[width * 4];
        // prefix holds per-channel running sums of the row, so any window sum is one subtraction.
        float[] prefix = new float[(width + 1) * 4];
        // count is the full window size even where the edge cuts the window: with both radii 1,
        // the first pixel becomes (p0 + p1) / 3.
        float count = leftRadius + rightRadius + 1;
        for (int c = 0; c < cross; c++) {
            if (blankRow(img, c)) {
                continue;
            }
            for (int k = 0; k < width; k++) {
                int pixel = horizontal ? (c * img.w + k) * 4 : (k * img.w + c) * 4;
                System.arraycopy(img.p, pixel, line, k * 4, 4);
            }
            for (int k = 0; k < width; k++) {
                for (int i = 0; i < 4; i++) {
                    prefix[(k + 1) * 4 + i] = prefix[k * 4 + i] + line[k * 4 + i];
                }
            }
            for (int k = 0; k < width; k++) {
                int left = Math.max(0, k - leftRadius);
                int right = Math.min(width - 1, k + rightRadius);
                int pixel = horizontal ? (c * img.w + k) * 4 : (k * img.w + c) * 4;
                for (int i = 0; i < 4; i++) {
                    img.p[pixel + i] = (prefix[(right + 1) * 4 + i] - prefix[left * 4 + i]) / count;
                }
            }
        }
    }

    /**
     * Vertical box pass in stripes of up to 64 floats: prefix sums down the stripe, then the
     * window averages written back in place.
     */
    private static void boxColumns(Img img, int leftRadius, int rightRadius) {
        int h = img.h;
        int channels = img.w * 4;
        // Stripes of up to 64 adjacent floats share one prefix array of h + 1 stripe rows; its
        // first stripe row stays zero from allocation, since only later rows are written.
        int stripe = Math.min(channels, 64);
        float[] prefix = new float[(h + 1) * stripe];
        float count = leftRadius + rightRadius + 1;
        for (int s = 0; s < channels; s += stripe) {
            int run = Math.min(stripe, channels - s);
            for (int y = 0; y < h; y++) {
                int source = y * channels + s;
                int before = y * run;
                int after = before + run;
                for (int i = 0; i < run; i++) {
                    prefix[after + i] = prefix[before + i] + img.p[source + i];
                }
            }
            for (int y = 0; y < h; y++) {
                int start = Math.max(0, y - leftRadius) * run;
                int end = (Math.min(h - 1, y + rightRadius) + 1) * run;
                int destination = y * channels + s;
                for (int i = 0; i < run; i++) {
                    // As in box, edge pixels divide by the full window size.
                    img.p[destination + i] = (prefix[end + i] - prefix[start + i]) / count;
                }
            }
        }
    }

    // --- The compositing operator set ------------------------------------------------------

    static Img composite(Img first, Img second, String operator,
            float k1, float k2, float k3, float k4) {
        // Porter-Duff operators over premultiplied layers, with first combined onto second; each
        // channel, alpha included, uses the same formula. Over with half-alpha red (0.5, 0, 0,
        // 0.5) on opaque blue (0, 0, 1, 1) gives (0.5, 0, 0.5, 1).
        Img out = new Img(first.w, first.h);
        int op = switch (operator) {
            case "in" -> 1;
            case "out" -> 2;
            case "atop" -> 3;
            case "xor" -> 4;
            case "arithmetic" -> 5;
            case "lighter" -> 6;
            default -> 0; // 'over' and anything unidentifiable
        };
        for (int i = 0; i < out.p.length; i += 4) {
            float aa = first.p[i + 3];
            float ba = second.p[i + 3];
            for (int c = 0; c < 4; c++) {
                float ca = first.p[i + c];
                float cb = second.p[i + c];
                out.p[i + c] = switch (op) {
                    case 1 -> ca * ba;
                    case 2 -> ca * (1 - ba);
                    case 3 -> ca * ba + cb * (1 - aa);
                    case 4 -> ca * (1 - ba) + cb * (1 - aa);
                    // Arithmetic applies k1 to k4 per premultiplied channel; k2 = k3 = 0.5
                    // averages the two inputs.
                    case 5 -> k1 * ca * cb + k2 * ca + k3 * cb + k4;
                    case 6 -> ca + cb; // clamped below
                    default -> ca + cb * (1 - aa);
                };
            }
            if (operator.equals("arithmetic") || operator.equals("lighter")) {
                // Clamp alpha to [0,1] and colour to [0, alpha] so the result stays valid
                // premultiplied colour.
                float alpha = clamp(out.p[i + 3]);
                out.p[i + 3] = alpha;
                for (int c = 0; c < 3; c++) {
                    out.p[i + c] = Math.min(alpha, Math.max(0, out.p[i + c]));
                }
            }
        }
        return out;
    }

    // --- The blend modes -------------------------------------------------------------------

    static Img blend(Img first, Img second, String mode) {
        // Result alpha is 1 - (1 - aa)(1 - ba) in every mode. The four non-separable modes work on
        // unpremultiplied colours and mix their result by aa * ba with each input's uncovered
        // part.
        Img out = new Img(first.w, first.h);
        boolean nonSeparable = mode.equals("hue") || mode.equals("saturation")
                || mode.equals("color") || mode.equals("luminosity");
        for (int i = 0; i < out.p.length; i += 4) {
            float aa = first.p[i + 3];
            float ba = second.p[i + 3];
            if (nonSeparable) {
                // Unpremultiplied colours of both inputs.
                float[] cb = {aa > 0 ? first.p[i] / aa : 0, aa > 0 ? first.p[i + 1] / aa : 0,
                        aa > 0 ? first.p[i + 2] / aa : 0};
                float[] cs = {ba > 0 ? second.p[i] / ba : 0, ba > 0 ? second.p[i + 1] / ba : 0,
                        ba > 0 ? second.p[i + 2] / ba : 0};
                float[] rgb = switch (mode) {
                    case "hue" -> setLum(setSat(cb, sat(cs)), lum(cs));
                    case "saturation" -> setLum(setSat(cs, sat(cb)), lum(cs));
                    case "color" -> setLum(cb, lum(cs));
                    default -> setLum(cs, lum(cb));
                };
                for (int c = 0; c < 3; c++) {
                    out.p[i + c] = (1 - ba) * first.p[i + c] + (1 - aa) * second.p[i + c]
                            + aa * ba * rgb[c];
                }
                out.p[i + 3] = 1 - (1 - aa) * (1 - ba);
                continue;
            }
            for (int c = 0; c < 3; c++) {
                float b = first.p[i + c];
                float s = second.p[i + c];
                float result = switch (mode) {
                    case "multiply" -> s * b + s * (1 - aa) + b * (1 - ba);
                    case "screen" -> s + b - s * b;
                    case "darken" -> Math.min(s * (1 - aa) + b, b * (1 - ba) + s);
                    case "lighten" -> Math.max(s * (1 - aa) + b, b * (1 - ba) + s);
                    default -> separable(mode, b, aa, s, ba);
                };
                out.p[i + c] = result;
            }
            out.p[i + 3] = 1 - (1 - aa) * (1 - ba);
        }
        return out;
    }

    /** The remaining separable blend functions, over premultiplied colours and their alphas. */
    private static float separable(String mode, float b, float aa, float s, float ba) {
        // Unpremultiplies both colours, applies the mode function f and recombines as (1 - aa) s +
        // (1 - ba) b + aa ba f, so each input shows where the other is transparent; opaque 0.8 and
        // 0.3 in difference give 0.5. An unrecognised mode uses the first input's colour as f.
        if (mode.isEmpty() || mode.equals("normal")) {
            return b + s * (1 - aa);
        }
        float cb = aa > 0 ? b / aa : 0;
        float cs = ba > 0 ? s / ba : 0;
        float f = switch (mode) {
            case "overlay" -> cs <= 0.5f ? 2 * cb * cs : 1 - 2 * (1 - cb) * (1 - cs);
            case "color-dodge" -> cs == 0 ? 0 : cb >= 1 ? 1 : Math.min(1, cs / (1 - cb));
            case "color-burn" -> cs >= 1 ? 1 : cb <= 0 ? 0 : 1 - Math.min(1, (1 - cs) / cb);
            case "hard-light" -> cb <= 0.5f ? 2 * cb * cs : 1 - 2 * (1 - cb) * (1 - cs);
            case "soft-light" -> {
                if (cb <= 0.5f) {
                    yield cs - (1 - 2 * cb) * cs * (1 - cs);
                }
                float d = cs <= 0.25f ? ((16 * cs - 12) * cs + 4) * cs : (float) Math.sqrt(cs);
                yield cs + (2 * cb - 1) * (d - cs);
            }
            case "difference" -> Math.abs(cb - cs);
            case "exclusion" -> cb + cs - 2 * cb * cs;
            default -> cb;
        };
        return (1 - aa) * s + (1 - ba) * b + aa * ba * f;
    }

    // --- Non-separable blend helpers over unpremultiplied colours ---------------------------

    private static float lum(float[] rgb) {
        return 0.3f * rgb[0] + 0.59f * rgb[1] + 0.11f * rgb[2];
    }

    private static float sat(float[] rgb) {
        return Math.max(rgb[0], Math.max(rgb[1], rgb[2])) - Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
    }

    /**
     * Shifts all channels by one amount to reach luminance l, then pulls them toward the luminance
     * along the same line when one falls below 0 or rises above 1.
     */
    private static float[] setLum(float[] rgb, float l) {
        float d = l - lum(rgb);
        float[] out = {rgb[0] + d, rgb[1] + d, rgb[2] + d};
        float center = lum(out);
        float low = Math.min(out[0], Math.min(out[1], out[2]));
        float high = Math.max(out[0], Math.max(out[1], out[2]));
        for (int c = 0; c < 3; c++) {
            if (low < 0 && center - low != 0) {
                out[c] = center + (out[c] - center) * center / (center - low);
            }
            if (high > 1 && high - center != 0) {
                out[c] = center + (out[c] - center) * (1 - center) / (high - center);
            }
        }
        return out;
    }

    private static float[] setSat(float[] rgb, float s) {
        // Keeps the channels' order: the largest becomes s, the smallest 0 and the middle one
        // keeps its relative place, so (0.2, 0.6, 0.4) with s 0.5 gives (0, 0.5, 0.25).
        int maxIndex = rgb[0] >= rgb[1] ? (rgb[0] >= rgb[2] ? 0 : 2) : (rgb[1] >= rgb[2] ? 1 : 2);
        int minIndex = rgb[0] <= rgb[1] ? (rgb[0] <= rgb[2] ? 0 : 2) : (rgb[1] <= rgb[2] ? 1 : 2);
        float[] out = new float[3];
        if (maxIndex == minIndex) {
            return out; // achromatic input yields zeros
        }
        int midIndex = 3 - maxIndex - minIndex;
        float range = rgb[maxIndex] - rgb[minIndex];
        out[midIndex] = range > 0 ? (rgb[midIndex] - rgb[minIndex]) * s / range : 0;
        out[maxIndex] = range > 0 ? s : 0;
        out[minIndex] = 0;
        return out;
    }

    // --- feColorMatrix ----------------------------------------------------------------------

    /** Works on unpremultiplied channels: the matrix maps colour and alpha together. */
    static Img colorMatrix(Img input, String type, String values) {
        // Values matrixOf cannot use return the input object itself, which run treats as a
        // pass-through and copies. Every output channel is clamped to [0,1] before being
        // premultiplied.
        float[] matrix = matrixOf(type, values);
        if (matrix == null) {
            return input;
        }
        Img out = new Img(input.w, input.h);
        for (int i = 0; i < input.p.length; i += 4) {
            float alpha = input.p[i + 3];
            float r = alpha > 0 ? input.p[i] / alpha : 0;
            float g = alpha > 0 ? input.p[i + 1] / alpha : 0;
            float b = alpha > 0 ? input.p[i + 2] / alpha : 0;
            float nr = clamp(matrix[0] * r + matrix[1] * g + matrix[2] * b
                    + matrix[3] * alpha + matrix[4]);
            float ng = clamp(matrix[5] * r + matrix[6] * g + matrix[7] * b
                    + matrix[8] * alpha + matrix[9]);
            float nb = clamp(matrix[10] * r + matrix[11] * g + matrix[12] * b
                    + matrix[13] * alpha + matrix[14]);
            float na = clamp(matrix[15] * r + matrix[16] * g + matrix[17] * b
                    + matrix[18] * alpha + matrix[19]);
            out.p[i] = nr * na;
            out.p[i + 1] = ng * na;
            out.p[i + 2] = nb * na;
            out.p[i + 3] = na;
        }
        return out;
    }

    private static float[] matrixOf(String type, String values) {
        // Builds a row-major 4x5 matrix for saturate, huerotate or luminancetoalpha; any other
        // type, matrix and an empty type included, needs exactly 20 numbers or yields null.
        // saturate with 1 and huerotate with 0 give the identity.
        float[] v = SvgDraw.numbers(values);
        return switch (type) {
            case "saturate" -> {
                float s = v.length > 0 ? v[0] : 1;
                yield new float[] {0.213f + 0.787f * s, 0.715f - 0.715f * s, 0.072f - 0.072f * s, 0, 0,
                        0.213f - 0.213f * s, 0.715f + 0.285f * s, 0.072f - 0.072f * s, 0, 0,
                        0.213f - 0.213f * s, 0.715f - 0.715f * s, 0.072f + 0.928f * s, 0, 0,
                        0, 0, 0, 1, 0};
            }
            case "huerotate" -> {
                double radians = Math.toRadians(v.length > 0 ? v[0] : 0);
                float cos = (float) Math.cos(radians);
                float sin = (float) Math.sin(radians);
                yield new float[] {0.213f + cos * 0.787f - sin * 0.213f,
                        0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f,
                        0, 0,
                        0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f,
                        0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
                        0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f,
                        0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
                        0, 0, 0, 1, 0};
            }
            case "luminancetoalpha" -> new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0.2125f, 0.7154f, 0.0721f, 0, 0};
            default -> v.length == 20 ? v : null; // a full 4x5 matrix
        };
    }

    // --- feComponentTransfer ----------------------------------------------------------------

    /** feComponentTransfer over unpremultiplied channels. */
    private static Img transfer(Img input, Element element) {
        // Slots are R, G, B, A; a repeated child for the same channel replaces the earlier one,
        // and a channel with no child is left as it is.
        Func[] functions = new Func[4];
        for (Element child : element.children()) {
            switch (SvgDoc.local(child).toLowerCase(Locale.ROOT)) {
                case "fefuncr" -> functions[0] = Func.of(child);
                case "fefuncg" -> functions[1] = Func.of(child);
                case "fefuncb" -> functions[2] = Func.of(child);
                case "fefunca" -> functions[3] = Func.of(child);
                default -> {
                }
            }
        }
        Img out = new Img(input.w, input.h);
        float[] pixel = new float[4];
        for (int i = 0; i < input.p.length; i += 4) {
            float alpha = input.p[i + 3];
            pixel[0] = alpha > 0 ? input.p[i] / alpha : 0;
            pixel[1] = alpha > 0 ? input.p[i + 1] / alpha : 0;
            pixel[2] = alpha > 0 ? input.p[i + 2] / alpha : 0;
            pixel[3] = alpha;
            // Each function works on unpremultiplied values and clamps its output, and the colour
            // is then premultiplied by the new alpha.
            for (int c = 0; c < 4; c++) {
                if (functions[c] != null) {
                    pixel[c] = clamp(functions[c].apply(pixel[c]));
                }
            }
            out.p[i] = pixel[0] * pixel[3];
            out.p[i + 1] = pixel[1] * pixel[3];
            out.p[i + 2] = pixel[2] * pixel[3];
            out.p[i + 3] = pixel[3];
        }
        return out;
    }

    private record Func(String type, float[] t, float slope, float intercept, float amplitude,
            float exponent, float offset) {

        static Func of(Element element) {
            // type is lower-cased, so an unknown type makes apply the identity; the numeric
            // attributes default to slope 1, intercept 0, amplitude 1, exponent 1 and offset 0.
            return new Func(SvgDoc.lower(SvgDoc.attr(element, "type")),
                    SvgDraw.numbers(SvgDoc.attr(element, "tableValues")),
                    SvgDraw.number(SvgDoc.attr(element, "slope"), 1),
                    SvgDraw.number(SvgDoc.attr(element, "intercept"), 0),
                    SvgDraw.number(SvgDoc.attr(element, "amplitude"), 1),
                    SvgDraw.number(SvgDoc.attr(element, "exponent"), 1),
                    SvgDraw.number(SvgDoc.attr(element, "offset"), 0));
        }

        float apply(float c) {
            return switch (type) {
                // With n intervals, c falls in interval k = floor(c n), capped at n - 1, and is
                // interpolated: tableValues 0 1 0 at c = 0.75 gives k = 1 and 1 + (0.75 - 0.5) * 2
                // * (0 - 1) = 0.5. One value is a constant; an empty table is the identity.
                case "table" -> {
                    int n = t.length - 1;
                    if (n < 1) {
                        yield n == 0 ? t[0] : c;
                    }
                    int k = (int) Math.min(n - 1, Math.floor(c * n));
                    yield t[k] + (c - (float) k / n) * n * (t[k + 1] - t[k]);
                }
                // Steps instead of interpolating: tableValues 0 0.5 1 at c = 0.5 gives k = 1 and
                // 0.5, and c = 1 is capped to the last entry.
                case "discrete" -> {
                    int n = t.length;
                    if (n == 0) {
                        yield c;
                    }
                    int k = (int) Math.min(n - 1, Math.floor(c * n));
                    yield t[k];
                }
                case "linear" -> slope * c + intercept;
                case "gamma" -> amplitude * (float) Math.pow(c, exponent) + offset;
                default -> c;
            };
        }
    }


    /** feMorphology: dilate takes per-channel maxima, erode minima. */
    private static Img morphology(Img source, int radiusX, int radiusY, boolean dilate) {
        // Works on a copy; each pass is skipped when its radius is zero or less.
        Img img = source.copy();
        // A horizontal then a vertical pass; radii are capped at the layer size.
        morph(img, Math.min(radiusX, img.w), dilate, true);
        morph(img, Math.min(radiusY, img.h), dilate, false);
        return img;
    }

    private static void morph(Img img, int radius, boolean dilate, boolean horizontal) {
        if (radius <= 0) {
            return;
        }
        if (!horizontal) {
            // A vertical pass runs on the transposed layer.
            Img scratch = transpose(img);
            morph(scratch, radius, dilate, true);
            transposeInto(scratch, img);
            return;
        }
        int width = horizontal ? img.w : img.h;
        int cross = horizontal ? img.h : img.w;
        float[] channel = new float[width];
        float[] result = new float[width];
        // A monotonic deque of indices holds the running window maximum (or minimum).
        int[] deque = new int[width + 2 * radius + 2];
        for (int c = 0; c < cross; c++) {
            if (blankRow(img, c)) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                for (int k = 0; k < width; k++) {
                    int pixel = horizontal ? (c * img.w + k) * 4 : (k * img.w + c) * 4;
                    channel[k] = img.p[pixel + i];
                }
                int head = 0;
                int tail = 0;
                // output starts at -radius so the deque is primed before the first window is read;
                // input = output + radius is each window's right end.
                for (int output = -radius; output < width + radius; output++) {
                    int input = output + radius;
                    if (input < width) {
                        float value = channel[input];
                        while (tail > head && (dilate ? channel[deque[tail - 1]] <= value
                                : channel[deque[tail - 1]] >= value)) {
                            tail--;
                        }
                        deque[tail++] = input;
                    }
                    if (output >= 0 && output < width) {
                        // Indices left of the window leave from the front, so the front always
                        // holds the window's extreme value.
                        while (head < tail && deque[head] < output - radius) {
                            head++;
                        }
                        float value = head < tail ? channel[deque[head]] : 0;
                        // An erode window reaching past the layer edge sees transparent pixels.
                        if (!dilate && (output - radius < 0 || output + radius >= width)) {
                            value = 0;
                        }
                        result[output] = value;
                    }
                }
                // Results are written back only after the whole channel is scanned, since every
                // window reads original values.
                for (int output = 0; output < width; output++) {
                    int pixel = horizontal ? (c * img.w + output) * 4 : (output * img.w + c) * 4;
                    img.p[pixel + i] = result[output];
                }
            }
        }
    }

    // --- feTile -----------------------------------------------------------------------------

    /** feTile: repeats the input's subregion, or its painted bounds, across the layer. */
    private static Img tile(Img input, Rectangle2D requested) {
        double minimumX;
        double minimumY;
        double pictureWidth;
        double pictureHeight;
        // A requested tile under one pixel in either size falls back to the painted bounds.
        if (requested != null && requested.getWidth() >= 1 && requested.getHeight() >= 1) {
            minimumX = requested.getX();
            minimumY = requested.getY();
            pictureWidth = requested.getWidth();
            pictureHeight = requested.getHeight();
        } else {
            int[] box = bounds(input);
            if (box == null) {
                return new Img(input.w, input.h);
            }
            minimumX = box[0];
            minimumY = box[1];
            pictureWidth = box[2] - box[0];
            pictureHeight = box[3] - box[1];
        }
        Img out = new Img(input.w, input.h);
        // Each pixel centre maps, quantised to 1/1024 pixel, to the same offset within the tile.
        int quantum = 1024;
        // Each pixel centre is taken modulo the tile size from the tile origin: with a tile at x
        // 10 and width 20, pixel 35 maps to 10 + (25.5 mod 20) = 15.5, column 15, and pixel 5 maps
        // to 10 + (-4.5 mod 20) = 25.5, column 25, so pixels before the origin wrap too.
        for (int y = 0; y < out.h; y++) {
            int fromY = (int) Math.floor(minimumY + Math.floorMod(
                    (long) Math.floor((y + 0.5 - minimumY) * quantum),
                    (long) (pictureHeight * quantum)) / (double) quantum);
            if (fromY < 0 || fromY >= input.h) {
                continue;
            }
            for (int x = 0; x < out.w; x++) {
                int fromX = (int) Math.floor(minimumX + Math.floorMod(
                        (long) Math.floor((x + 0.5 - minimumX) * quantum),
                        (long) (pictureWidth * quantum)) / (double) quantum);
                if (fromX < 0 || fromX >= input.w) {
                    continue;
                }
                System.arraycopy(input.p, (fromY * input.w + fromX) * 4,
                        out.p, (y * out.w + x) * 4, 4);
            }
        }
        return out;
    }

    /** The input's nonempty-pixel bounding box, or null when nothing is painted there. */
    private static int[] bounds(Img input) {
        // Right and bottom come back exclusive: a single painted pixel at (3, 4) gives 3, 4, 4, 5.
        int left = input.w;
        int top = input.h;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < input.h; y++) {
            for (int x = 0; x < input.w; x++) {
                if (input.p[(y * input.w + x) * 4 + 3] > 0) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return right < 0 ? null : new int[] {left, top, right + 1, bottom + 1};
    }
}
