/*
 * Rasterises an SVG element tree into a PNG, optionally collecting its text as positioned labels
 * instead of drawing it. The static paint entry sizes the raster, sets the viewBox transform on a
 * Graphics2D, and then creates a renderer instance that walks the tree depth first through
 * children and element. Each element resolves its style from its parent's, applies its own
 * transform and opacity, and then goes to grouping, use, text or shape drawing, restoring the
 * graphics state afterwards. The walk stops early once an element count, a nesting depth, a
 * per-render work limit or a caller-shared budget array is exhausted, or once the thread is
 * interrupted.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.jsoup.nodes.Element;

/** Minimal SVG renderer. Rasterises a common SVG subset:
 * shapes, viewBox, transforms, fills/strokes, opacity and use.
 * Text is drawn into the raster or, on request, collected as labels. */
final class Svg {
    /**
     * Walk limits: elements visited per render, path data length, nesting depth, chained use
     * references, raster pixel area, work units per render, and labels kept.
     */
    static final int MAX_ELEMENTS = 20000;
    static final int MAX_PATH_CHARS = 400000;
    static final int MAX_DEPTH = 48;
    static final int MAX_USE_DEPTH = 8;
    static final long MAX_PIXELS = 4_000_000L;
    static final long MAX_WORK = 60_000_000L;
    static final int MAX_LABELS = 400;

    /**
     * Elements keyed by id, used only to resolve use references such as "#icon".
     */
    private final Map<String, Element> ids;
    /**
     * One-element array so several renders can draw down the same pool; it is decremented in place
     * by charge.
     */
    private long[] budget;
    /**
     * Counts every element entered, including skipped ones, against MAX_ELEMENTS.
     */
    private int elements;
    /**
     * Shapes and texts actually drawn or labelled; paint returns null when this stays zero.
     */
    private int drawn;
    /**
     * Work charged by this renderer alone, compared with MAX_WORK independently of the shared
     * budget.
     */
    private long work;
    /**
     * Raster pixel area, the most a single shape's drawing cost may be charged as.
     */
    private double canvas;
    /**
     * Root viewBox size, or the intrinsic size without one; a use of a symbol falls back to these
     * for a missing width or height.
     */
    private float viewportW;
    private float viewportH;
    /** Live-text labels painted over the raster, in PDF points, top-down. */
    private List<Label> labels;
    /**
     * Requested width divided by raster width, used to turn device pixels back into label units.
     */
    private float pointsPerPixel;

    /** Text carried as live text over the raster instead of being drawn
     * into it; positions and sizes in PDF points. */
    record Label(
            String text,
            float x,
            float baseline,
            float size,
            int rgb,
            boolean bold,
            String family,
            String anchor,
            float width) {}

    /**
     * Only paint builds instances, setting budget, labels, pointsPerPixel, canvas and the viewport
     * fields before walking.
     */
    private Svg(Map<String, Element> ids) {
        this.ids = ids;
    }

    /** The rendered PNG with its pixel size, the requested size and any
     * collected labels. */
    record Painted(
            byte[] png, int pixelWidth, int pixelHeight, float width, float height, List<Label> labels) {}

    /**
     * Each call through this overload gets its own fresh MAX_WORK budget.
     */
    static Painted paint(Element svg, Map<String, Element> ids, float width, float height, int color) {
        return paint(svg, ids, width, height, color, new long[] {MAX_WORK});
    }

    /** The work is measured against a caller-owned pool, so several
     * SVGs can share one budget. */
    static Painted paint(
            Element svg, Map<String, Element> ids, float width, float height, int color, long[] budget) {
        // Text is drawn into the raster; no labels are collected.
        return paint(svg, ids, width, height, color, budget, false);
    }

    /** @param collectLabels also collect text as labels instead of
     * drawing it into the raster. */
    static Painted paint(
            Element svg,
            Map<String, Element> ids,
            float width,
            float height,
            int color,
            long[] budget,
            boolean collectLabels) {
        // The negated comparisons also reject NaN sizes, which a plain width <= 0 test would let
        // through.
        if (!(width > 0) || !(height > 0)) return null;
        // Render at 8/3 pixels per unit, scaled down to stay under the pixel cap.
        float scale = 2.6666667f;
        // Example: 100 x 50 gives 267 x 134 = 35,778 pixels, under the cap; a 1500 x 1500 request
        // needs about 4000 x 4000, so the scale is multiplied by sqrt(4M / 16M) = 0.5, giving
        // about 2000 x 2000.
        var cost = (long) Math.ceil(width * scale) * (long) Math.ceil(height * scale);
        if (cost > MAX_PIXELS) scale *= (float) Math.sqrt((double) MAX_PIXELS / cost);
        // Rounding rather than the ceiling used for the cost check; 100 x 50 becomes 267 x 133,
        // and at least one pixel each way is kept.
        var pixelWidth = Math.max(1, Math.round(width * scale));
        var pixelHeight = Math.max(1, Math.round(height * scale));
        var image = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB);
        var graphics = image.createGraphics();
        // Labels are collected only on request.
        var captured = collectLabels ? new ArrayList<Label>() : null;
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Set once here, so every coordinate below the root is in SVG user units.
            graphics.setTransform(viewBox(svg, pixelWidth, pixelHeight));
            var renderer = new Svg(ids);
            renderer.budget = budget;
            renderer.labels = captured;
            // Example: a width of 100 over 267 pixels gives about 0.375 label units per pixel.
            renderer.pointsPerPixel = width / pixelWidth;
            renderer.canvas = (double) pixelWidth * pixelHeight;
            var box = numbers(svg.attr("viewbox"));
            var intrinsic = size(svg);
            renderer.viewportW = box.length == 4 ? box[2] : intrinsic[0];
            renderer.viewportH = box.length == 4 ? box[3] : intrinsic[1];
            // The root itself is not passed to element, so its own transform or style attributes
            // are not read; its children start at depth 1.
            renderer.children(graphics, svg, Style.initial(color), 0, 0);
            // The finally block still disposes the graphics on this early return.
            if (renderer.drawn == 0) return null; // nothing renderable
        } catch (RuntimeException ignored) {
            // a malformed path or transform must not abort the run
            return null;
        } finally {
            // Runs on every exit from the block above, including the early null returns.
            graphics.dispose();
        }
        // Encodes the finished raster as PNG in memory; an encoding failure yields null, like an
        // empty drawing.
        try {
            var buffer = new ByteArrayOutputStream();
            try (ImageOutputStream cache = new MemoryCacheImageOutputStream(buffer)) {
                ImageIO.write(image, "png", cache);
            }
            return new Painted(
                    buffer.toByteArray(),
                    pixelWidth,
                    pixelHeight,
                    width,
                    height,
                    captured == null ? List.of() : captured);
        } catch (IOException ignored) {
            // An IOException here means no image at all, the same result as nothing drawn.
            return null;
        }
    }

    /** Intrinsic size in CSS px. A missing dimension follows the viewBox
     * aspect ratio; without one the defaults are 300 x 150. */
    static float[] size(Element svg) {
        // Reads the viewBox fresh, so a malformed one, not four numbers or a non-positive size, is
        // ignored.
        var box = numbers(svg.attr("viewbox"));
        var width = px(svg.attr("width"));
        var height = px(svg.attr("height"));
        if (box.length == 4 && box[2] > 0 && box[3] > 0) {
            // Example: viewBox "0 0 200 100" with no width or height gives 200 x 100; with
            // width="50" only, the height becomes 50 * 100 / 200 = 25.
            if (width <= 0 && height <= 0) return new float[] {box[2], box[3]};
            if (width <= 0) width = height * box[2] / box[3];
            else if (height <= 0) height = width * box[3] / box[2];
        }
        // Without a usable viewBox, a missing or unparsable dimension falls back to 300 or 150 on
        // its own.
        return new float[] {width > 0 ? width : 300, height > 0 ? height : 150};
    }

    /** CSS px from an attribute value; -1 when empty, a percentage or
     * not a length. Css.length yields points, converted back to px. */
    private static float px(String value) {
        // A percentage is left to the defaults in size, since it has no absolute length here.
        var text = value.strip().toLowerCase(Locale.ROOT);
        if (text.isEmpty() || text.endsWith("%")) return -1;
        var points = Css.length(text, 12f, 0f);
        // Dividing by 0.75 turns points back into CSS px (0.75 pt per px); a null from Css.length
        // means the text was not a length.
        return points == null ? -1 : points / 0.75f;
    }

    /**
     * Maps the viewBox onto a raster of width x height pixels, or, without a viewBox, scales the
     * intrinsic size to fill it.
     */
    private static AffineTransform viewBox(Element svg, int width, int height) {
        var box = numbers(svg.attr("viewbox"));
        var size = size(svg);
        var transform = new AffineTransform();
        if (box.length == 4 && box[2] > 0 && box[3] > 0) {
            float sx = width / box[2], sy = height / box[3];
            // Any preserveAspectRatio value not starting with "none", including an empty one,
            // takes the uniform, centred fit below.
            if (!svg.attr("preserveaspectratio").strip().toLowerCase(Locale.ROOT).startsWith("none")) {
                float s = Math.min(sx, sy);
                // Example: a 300 x 100 raster with viewBox "0 0 100 100" gives sx 3, sy 1; s = 1,
                // so the content is shifted 100 px right to centre it.
                transform.translate((width - box[2] * s) / 2, (height - box[3] * s) / 2);
                sx = sy = s;
            }
            transform.scale(sx, sy);
            // Applied last, so the viewBox origin is moved to 0,0 before the scale takes effect.
            transform.translate(-box[0], -box[1]);
        } else {
            // Without a viewBox, the intrinsic px size is stretched independently on each axis to
            // the raster.
            transform.scale(width / size[0], height / size[1]);
        }
        return transform;
    }

    /**
     * Resolved presentation state passed down the tree; each element builds a new one from its
     * parent's in style, and a null fill or stroke means that paint is off.
     */
    private record Style(
            Color fill,
            Color stroke,
            float strokeWidth,
            float opacity,
            boolean evenOdd,
            int color,
            float fontSize,
            String fontFamily,
            boolean bold,
            String anchor) {
        /** Initial font family; a label with this family carries none. */
        static final String INHERITED_FAMILY = "SansSerif";

        /**
         * Defaults: black fill, no stroke, width 1, non-zero winding, a 16 px font, start
         * anchoring; color is the caller's currentColor.
         */
        static Style initial(int color) {
            return new Style(Color.BLACK, null, 1, 1, false, color, 16, INHERITED_FAMILY, false, "start");
        }
    }

    private void children(Graphics2D graphics, Element node, Style inherited, int depth, int useDepth) {
        // Depth grows by one for each nesting level; a use passes its own depth through without
        // adding to it.
        for (var child : node.children()) element(graphics, child, inherited, depth + 1, useDepth);
    }

    private void element(Graphics2D graphics, Element node, Style inherited, int depth, int useDepth) {
        // The counter is bumped before the other checks, so elements turned away by depth or
        // budget still count toward MAX_ELEMENTS.
        if (++elements > MAX_ELEMENTS || depth > MAX_DEPTH || spent() || Thread.currentThread().isInterrupted()) return;
        var tag = node.normalName();
        var colon = tag.indexOf(':');
        // Drops a namespace prefix, so "svg:rect" is handled as "rect".
        if (colon >= 0) tag = tag.substring(colon + 1);
        // Since && binds tighter than ||, the useDepth test applies only to symbol: a symbol is
        // skipped in the normal walk but drawn when reached through a use.
        if (tag.equals("defs")
                || tag.equals("symbol")
                        && useDepth == 0
                        // symbols are drawn only through use
                        || tag.equals("clippath")
                || tag.equals("mask")
                || tag.equals("lineargradient")
                || tag.equals("radialgradient")
                || tag.equals("pattern")
                || tag.equals("title")
                || tag.equals("desc")
                || tag.equals("metadata")
                || tag.equals("style")
                || tag.equals("script")
                // unsupported content is skipped
                || tag.equals("foreignobject")
                || tag.equals("image")
                || tag.equals("filter")
                || tag.equals("marker")) return;
        // Presentation attributes and style declarations merged; the same map feeds the display
        // checks, the style and the transform.
        var attrs = props(node);
        // Either value skips the whole subtree, children included.
        if ("none".equals(attrs.get("display"))
                || "hidden".equals(attrs.get("visibility"))) return;
        var style = style(inherited, attrs);
        // Saved so that this element's transform, and any translate or scale done by use, never
        // leaks to its siblings.
        var saved = graphics.getTransform();
        var savedComposite = graphics.getComposite();
        try {
            // A blank or missing transform yields null and leaves the current transform untouched.
            var transform = transform(attrs.getOrDefault("transform", ""));
            if (transform != null) graphics.transform(transform);
            // Group opacity becomes the composite for this subtree; it replaces, rather than
            // multiplies, any composite an ancestor set, until the finally block restores it.
            float opacity = number(attrs.get("opacity"), 1f);
            if (opacity < 1f) {
                graphics.setComposite(
                        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, opacity)));
            }
            // Containers pass the resolved style to their children; every other tag, known or not,
            // goes through shape, which returns null for unknown tags.
            switch (tag) {
                case "g", "a", "svg", "switch", "symbol" -> children(graphics, node, style, depth, useDepth);
                case "use" -> use(graphics, node, style, depth, useDepth);
                case "text" -> text(graphics, node, style);
                default -> {
                    switch (tag) {
                        // Path and point data are charged by their source length before parsing,
                        // so an oversized path still draws down the budget.
                        case "path" -> charge(node.attr("d").length());
                        case "polygon", "polyline" -> charge(node.attr("points").length());
                    }
                    draw(graphics, shape(tag, node), style);
                }
            }
        } finally {
            // Restores the state even when a nested call throws, before paint's catch turns the
            // exception into a null result.
            graphics.setTransform(saved);
            graphics.setComposite(savedComposite);
        }
    }

    /**
     * Draws the element that a use points at, in place, after shifting by the use's x and y.
     */
    private void use(Graphics2D graphics, Element node, Style style, int depth, int useDepth) {
        // A plain href wins when present; otherwise the xlink form is read.
        var href = node.hasAttr("href") ? node.attr("href") : node.attr("xlink:href");
        // Only same-document "#id" references are followed; MAX_USE_DEPTH also ends
        // self-referencing chains after eight levels.
        if (!href.startsWith("#") || useDepth >= MAX_USE_DEPTH) return;
        var target = ids.get(href.substring(1));
        if (target == null) return;
        // The translate stays in effect for the target, and the caller's finally block undoes it.
        graphics.translate(number(node.attr("x"), 0), number(node.attr("y"), 0));
        var targetTag = target.normalName();
        // endsWith also matches a prefixed tag such as "svg:symbol".
        if (targetTag.endsWith("symbol") && !target.attr("viewbox").isBlank()) {
            var box = numbers(target.attr("viewbox"));
            // Without width or height, the symbol is fitted into the root viewport size.
            float width = number(node.attr("width"), viewportW);
            float height = number(node.attr("height"), viewportH);
            if (box.length == 4 && box[2] > 0 && box[3] > 0 && width > 0 && height > 0) {
                // Uniform fit without centring: a 50 x 20 use of a "0 0 100 100" symbol scales by
                // min(0.5, 0.2) = 0.2.
                float scaleValue = Math.min(width / box[2], height / box[3]);
                graphics.scale(scaleValue, scaleValue);
                graphics.translate(-box[0], -box[1]);
            }
            // The symbol's children are drawn directly, so its own attributes and style are not
            // applied here.
            children(graphics, target, style, depth, useDepth + 1);
        } else {
            // A symbol without a viewBox also comes here; useDepth is then above zero, so element
            // draws it through the container case instead of skipping it.
            element(graphics, target, style, depth, useDepth + 1);
        }
    }

    /**
     * Draws the element's whole text content as one run at the first x and y values, or hands it
     * to label.
     */
    private void text(Graphics2D graphics, Element node, Style style) {
        // jsoup's text() joins descendant text, such as tspans, into one run with whitespace
        // normalised, so their own positions are not used.
        var content = node.text().strip();
        // Charged before the checks, so even undrawn text draws down the budget.
        charge(content.length());
        if (content.isEmpty() || style.fill() == null || spent()) return;
        // The font size is in user units; the canvas transform scales it.
        graphics.setFont(new Font(
                        Look.family(style.fontFamily()) == null ? "SansSerif" : Look.family(style.fontFamily()),
                        style.bold() ? Font.BOLD : Font.PLAIN,
                        1)
                .deriveFont(Math.max(1f, style.fontSize())));
        // Only the first value of a list such as x="10 20 30" is used; a missing one gives 0.
        float x = first(node.attr("x"));
        float y = first(node.attr("y"));
        var metrics = graphics.getFontMetrics();
        float width = metrics.stringWidth(content);
        // Example: at x 100 with a measured width of 40, "middle" moves the start to 80 and "end"
        // to 60.
        if (style.anchor().equals("middle")) x -= width / 2;
        else if (style.anchor().equals("end")) x -= width;
        float baseline = y + shift(node.attr("dy"), style.fontSize());
        // Counted before label, so a document holding only collected text is still returned.
        drawn++; // a text-only document still counts as drawn
        // x plus its anchor share of the width restores the anchor point, back to 100 in the
        // example above, because the label carries its anchor separately.
        if (label(graphics, content, x + width * anchorShare(style.anchor()), baseline, style, width))
            return;
        graphics.setColor(style.fill());
        graphics.drawString(content, x, baseline);
    }

    /** Where a label's anchor point sits along its advance box. */
    private static float anchorShare(String anchor) {
        // Any anchor other than "middle" or "end", including "start", sits at the left edge.
        return switch (anchor) {
            case "middle" -> 0.5f;
            case "end" -> 1f;
            default -> 0f;
        };
    }

    /** Baseline offset from dy: em values scale with the font size, a
     * single plain number is taken as is, anything else gives 0. */
    private static float shift(String value, float fontSize) {
        // Example: "0.35em" at a 16-unit font gives 5.6; "5" or "5px" gives 5; "5 10" gives 0.
        var text = value.strip().toLowerCase(Locale.ROOT);
        if (text.endsWith("em")) {
            return number(text.substring(0, text.length() - 2), 0) * fontSize;
        }
        if (!text.isEmpty() && text.indexOf(' ') < 0 && text.indexOf(',') < 0) {
            return number(text, 0);
        }
        return 0f;
    }

    /** Records the text as a label when labels are collected, the
     * transform is an upright uniform scale and the paint is mostly
     * opaque; false leaves the caller to draw it. */
    private boolean label(Graphics2D graphics, String text, float x, float baseline, Style style, float width) {
        // The full current transform, which includes the viewBox mapping, so device coordinates
        // are raster pixels.
        var at = graphics.getTransform();
        // Text is drawn into the raster instead when collection is off, the cap is reached, the
        // transform is rotated, skewed or mirrored, the axis scales differ by more than 2 percent,
        // or the fill or composite alpha is below half.
        if (labels == null
                || labels.size() >= MAX_LABELS
                || Math.abs(at.getShearX()) > 1e-6
                || Math.abs(at.getShearY()) > 1e-6
                || at.getScaleX() <= 0
                || at.getScaleY() <= 0
                || Math.abs(at.getScaleX() / at.getScaleY() - 1) > 0.02
                || style.fill().getAlpha() < 0x80
                || graphics.getComposite() instanceof AlphaComposite composite && composite.getAlpha() < 0.5f)
            return false;
        // The anchor point in raster pixels; multiplying by pointsPerPixel below gives label
        // units.
        var device = at.transform(new Point2D.Float(x, baseline), null);
        // Example: a vertical scale of 2 at 0.375 units per pixel makes a 16-unit font 12 units
        // tall.
        var printedPx = (float) at.getScaleY() * pointsPerPixel;
        // A family still at the initial default is left null on the label.
        var family = style.fontFamily().equals(Style.INHERITED_FAMILY) ? null : style.fontFamily();
        // The colour's alpha byte is masked off, leaving plain RGB.
        labels.add(new Label(
                text,
                (float) device.getX() * pointsPerPixel,
                (float) device.getY() * pointsPerPixel,
                style.fontSize() * printedPx,
                style.fill().getRGB() & 0xFFFFFF,
                style.bold(),
                family,
                style.anchor(),
                width * (float) at.getScaleX() * pointsPerPixel));
        return true;
    }

    /**
     * First number of a list, or 0 when none parses.
     */
    private static float first(String text) {
        var values = numbers(text);
        return values.length == 0 ? 0 : values[0];
    }

    /**
     * Either limit ends the walk: this render's own work or the shared pool falling to zero or
     * below.
     */
    private boolean spent() {
        return work > MAX_WORK || budget[0] <= 0;
    }

    /**
     * The shared pool may go negative; spent treats anything at or below zero as exhausted.
     */
    private void charge(long cost) {
        work += cost;
        budget[0] -= cost;
    }

    /**
     * Fills and then strokes one shape in the current style, charging it by its device-space size.
     */
    private void draw(Graphics2D graphics, Shape shape, Style style) {
        if (shape == null || spent()) return;
        // Charge the transformed bounding-box area in canvas pixels,
        // capped at the canvas size.
        var device = graphics.getTransform().createTransformedShape(shape.getBounds2D()).getBounds2D();
        // Example: a 200 x 100 device bounding box costs 20000 / 16 + 1 = 1251; a huge or
        // offscreen shape costs no more than the canvas area allows.
        charge((long) Math.min(canvas, Math.max(1.0, device.getWidth() * device.getHeight())) / 16 + 1);
        drawn++;
        if (style.fill() != null) {
            // The winding rule is set only on Path2D shapes; rectangles and ellipses fill the same
            // either way.
            if (shape instanceof Path2D path) path.setWindingRule(
                    style.evenOdd() ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
            graphics.setColor(style.fill());
            graphics.fill(shape);
        }
        if (style.stroke() != null && style.strokeWidth() > 0) {
            graphics.setColor(style.stroke());
            // The width is in user units, scaled by the current transform, and capped at 1000;
            // caps and joins are always butt and miter.
            graphics.setStroke(new BasicStroke(
                    Math.min(style.strokeWidth(), 1000f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            graphics.draw(shape);
        }
    }

    /**
     * Builds the geometry for one shape tag from its attributes, with missing numbers as 0; null
     * means nothing to draw.
     */
    private static Shape shape(String tag, Element node) {
        return switch (tag) {
            // Over-long path data is dropped without parsing, though element has already charged
            // its length.
            case "path" -> node.attr("d").length() > MAX_PATH_CHARS
                    ? null
                    : SvgPath.parse(node.attr("d"));
            case "rect" -> {
                float width = number(node.attr("width"), 0), height = number(node.attr("height"), 0);
                // A missing rx copies ry and a missing ry copies rx, so rx="5" alone rounds both
                // ways by 5.
                float rx = number(node.attr("rx"), number(node.attr("ry"), 0));
                float ry = number(node.attr("ry"), rx);
                float x = number(node.attr("x"), 0), y = number(node.attr("y"), 0);
                // RoundRectangle2D takes arc diameters, hence the doubling of the radii.
                yield rx > 0 || ry > 0
                        ? new RoundRectangle2D.Float(
                                x, y, width, height, 2 * rx, 2 * ry)
                        : new Rectangle2D.Float(x, y, width, height);
            }
            case "circle" -> {
                float radius = number(node.attr("r"), 0);
                yield new Ellipse2D.Float(
                        number(node.attr("cx"), 0) - radius,
                        number(node.attr("cy"), 0) - radius,
                        2 * radius,
                        2 * radius);
            }
            case "ellipse" -> {
                float radiusX = number(node.attr("rx"), 0), radiusY = number(node.attr("ry"), 0);
                yield new Ellipse2D.Float(
                        number(node.attr("cx"), 0) - radiusX,
                        number(node.attr("cy"), 0) - radiusY,
                        2 * radiusX,
                        2 * radiusY);
            }
            case "line" -> new Line2D.Float(
                    number(node.attr("x1"), 0),
                    number(node.attr("y1"), 0),
                    number(node.attr("x2"), 0),
                    number(node.attr("y2"), 0));
            // Only polygon closes back to the first point.
            case "polyline", "polygon" -> poly(numbers(node.attr("points")), tag.equals("polygon"));
            default -> null;
        };
    }

    /**
     * Joins coordinate pairs into an open or closed path.
     */
    private static Shape poly(float[] points, boolean close) {
        // fewer than two points draw nothing
        if (points.length < 4) return null;
        var path = new Path2D.Float();
        path.moveTo(points[0], points[1]);
        // A trailing odd value is ignored: with five numbers, the loop draws one segment to the
        // second pair and stops.
        for (int i = 2; i + 1 < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        if (close) path.closePath();
        return path;
    }

    /**
     * Collects the supported presentation attributes, then lets inline style declarations
     * overwrite them; the style may also add declarations not listed here.
     */
    private static Map<String, String> props(Element node) {
        Map<String, String> map = new HashMap<>();
        for (var name :
                new String[] {
                    "fill",
                    "stroke",
                    "stroke-width",
                    "opacity",
                    "fill-opacity",
                    "stroke-opacity",
                    "fill-rule",
                    "display",
                    "visibility",
                    "transform",
                    "color",
                    "font-size",
                    "font-family",
                    "font-weight",
                    "text-anchor"
                }) {
            if (node.hasAttr(name)) map.put(name, node.attr(name).strip());
        }
        // style="" wins over the attribute forms (CSS specificity)
        if (node.hasAttr("style")) {
            map.putAll(Css.declarations(node.attr("style")));
            // Strips every value, so spaces around a declaration do not defeat the exact matches
            // later, such as "none".
            map.replaceAll((key, value) -> value.strip());
        }
        return map;
    }

    /**
     * Resolves each property from its declared value, falling back to the inherited style field by
     * field.
     */
    private Style style(Style inherited, Map<String, String> props) {
        int color = inherited.color();
        // only a non-negative Css.color result is a usable colour
        var declaredColor = Css.color(props.get("color"));
        // Resolved first, so currentColor in fill or stroke on the same element uses this
        // element's colour.
        if (declaredColor != null && declaredColor >= 0) color = declaredColor;
        // fill-opacity, when present, replaces the alpha of whatever colour results, even an
        // inherited one; when absent, the colour, inherited alpha included, is kept.
        var fill = paint(
                props.get("fill"),
                inherited.fill(),
                color,
                number(props.get("fill-opacity"), 1f));
        var stroke = paint(
                props.get("stroke"),
                inherited.stroke(),
                color,
                number(props.get("stroke-opacity"), 1f));
        // A stroke-width that does not parse falls back to 1, not to the inherited width.
        float strokeWidth = props.containsKey("stroke-width")
                ? number(props.get("stroke-width").replace("px", ""), 1f)
                : inherited.strokeWidth();
        boolean evenOdd = props.containsKey("fill-rule")
                ? "evenodd".equals(props.get("fill-rule"))
                : inherited.evenOdd();
        // font-size resolves against the inherited size
        float inheritedSize = inherited.fontSize();
        // Css.length returns points, so the division by 0.75 below turns the result back into px;
        // em units resolve against the inherited size.
        var fontSizeValue = props.containsKey("font-size")
                ? Css.length(props.get("font-size"), inheritedSize, inheritedSize)
                : null;
        // Only "bold" or 600 to 900 counts as bold; "bolder" and other values turn bold off, and
        // an absent weight keeps the parent's.
        var weight = props.getOrDefault("font-weight", inherited.bold() ? "bold" : "normal");
        return new Style(
                fill,
                stroke,
                strokeWidth,
                inherited.opacity(),
                evenOdd,
                color,
                fontSizeValue == null ? inheritedSize : fontSizeValue / 0.75f,
                props.getOrDefault("font-family", inherited.fontFamily()),
                weight.equals("bold") || weight.matches("[6-9]00"),
                props.getOrDefault("text-anchor", inherited.anchor()));
    }

    /**
     * Turns a fill or stroke value into a colour, with null meaning no paint.
     */
    private static Color paint(String value, Color inherited, int color, float opacityValue) {
        if (value == null || value.equals("inherit")) return withOpacity(inherited, opacityValue);
        // paint servers (url(...)) are not supported and paint flat grey
        var lower = value.toLowerCase(Locale.ROOT);
        // Example: "url(#grad)" paints grey at the requested opacity, while "none" turns the paint
        // off.
        if (lower.equals("none") || lower.startsWith("url(")) return lower.equals("none")
                ? null
                : withOpacity(new Color(0x808080), opacityValue);
        if (lower.equals("currentcolor"))
            return withOpacity(new Color(color), opacityValue);
        var resolved = Css.color(lower);
        // A value Css.color cannot resolve keeps the inherited paint, and a negative result turns
        // paint off.
        if (resolved == null) return withOpacity(inherited, opacityValue);
        if (resolved < 0) return null;
        return withOpacity(new Color(resolved), opacityValue);
    }

    /** Applies fill-opacity/stroke-opacity as the colour's alpha. */
    private static Color withOpacity(Color color, float opacity) {
        // Opacity at or above 1 keeps the colour as is, including any alpha it already has.
        if (color == null || opacity >= 1) return color;
        // Example: opacity 0.5 gives alpha round(127.5) = 128; values outside 0 to 1 are clamped
        // first.
        return new Color(
                color.getRed(),
                color.getGreen(),
                color.getBlue(),
                Math.round(255 * Math.max(0f, Math.min(1f, opacity))));
    }

    /** Transform list applied in written order, at most 64 functions;
     * unknown functions are skipped. */
    static AffineTransform transform(String spec) {
        // null, not an identity, lets element skip the transform call for a blank value.
        if (spec == null || spec.isBlank()) return null;
        var result = new AffineTransform();
        var input = spec.toLowerCase(Locale.ROOT);
        int cursor = 0, functions = 0;
        // The counter is bumped on each pass, so at most 64 functions are read even in a very long
        // list.
        while (cursor < input.length() && functions++ < 64) {
            int open = input.indexOf('(', cursor);
            int close = input.indexOf(')', open + 1);
            if (open < 0 || close < 0) break;
            // Commas between functions are dropped from the name, so "translate(5),scale(2)" still
            // reads "scale".
            var name = input.substring(cursor, open).replace(",", " ").strip();
            var args = numbers(input.substring(open + 1, close));
            switch (name) {
                case "matrix" -> {
                    if (args.length == 6) result.concatenate(new AffineTransform(
                            args[0], args[1], args[2], args[3], args[4], args[5]));
                }
                // AffineTransform concatenates each call after the ones before it, so
                // "translate(10) scale(2)" maps x to 10 + 2x, matching SVG's order.
                case "translate" -> result.translate(
                        args.length > 0 ? args[0] : 0, args.length > 1 ? args[1] : 0);
                case "scale" -> {
                    float x = args.length > 0 ? args[0] : 1f;
                    result.scale(x, args.length > 1 ? args[1] : x);
                }
                case "rotate" -> {
                    // Two-argument rotate fits neither case and is ignored.
                    if (args.length >= 3) result.rotate(Math.toRadians(args[0]), args[1], args[2]);
                    else if (args.length == 1) result.rotate(Math.toRadians(args[0]));
                }
                case "skewx" -> result.shear(args.length > 0 ? Math.tan(Math.toRadians(args[0])) : 0, 0);
                case "skewy" -> result.shear(0, args.length > 0 ? Math.tan(Math.toRadians(args[0])) : 0);
                default -> {}
            }
            // Moves past the closing parenthesis even for an unknown function, so the rest of the
            // list is still read.
            cursor = close + 1;
        }
        return result;
    }

    /**
     * Parses one length-like number: "12px" gives 12, "50%" gives 0.5, and anything unparsable
     * gives the fallback.
     */
    static float number(String text, float fallback) {
        if (text == null || text.isBlank()) return fallback;
        try {
            // Every "px" is removed, not just a trailing one.
            var clean = text.strip().replace("px", "");
            float value = Float.parseFloat(
                    clean.endsWith("%") ? clean.substring(0, clean.length() - 1) : clean);
            if (clean.endsWith("%")) value /= 100;
            // NaN/Infinity parse fine but poison every coordinate downstream
            return Float.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** SVG number list: whitespace/comma separated. Tokens that do not
     * parse are skipped rather than failing the whole list; at most
     * 100000 values are read. */
    static float[] numbers(String text) {
        // Empty input returns an empty array rather than null, so callers can test the length
        // directly.
        if (text == null || text.isBlank()) return new float[0];
        List<Float> values = new ArrayList<>();
        int i = 0, length = text.length();
        while (i < length && values.size() < 100_000) {
            // skip a run of whitespace and commas
            while (i < length && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == ',')) i++;
            int start = i;
            // Tokens stop at 64 characters; a longer run is cut into separate pieces, each parsed
            // on its own.
            while (i < length
                    && !Character.isWhitespace(text.charAt(i))
                    && text.charAt(i) != ','
                    && i - start < 64) i++;
            if (i > start) {
                try {
                    // Whole tokens only: "10-5" fails to parse and is dropped rather than split
                    // into two numbers, and "1,x,2" gives [1, 2].
                    values.add(Float.parseFloat(text.substring(start, i)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        var result = new float[values.size()];
        for (int index = 0; index < result.length; index++) result[index] = values.get(index);
        return result;
    }
}
