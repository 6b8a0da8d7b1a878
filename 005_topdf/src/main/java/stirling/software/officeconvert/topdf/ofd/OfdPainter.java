/*
 * Walks OFD page content and turns it into drawing calls on a PdfCanvas. block iterates a
 * container's children and passes each drawable one to unit. For page blocks, unit applies their
 * clips and recurses. For objects, unit opens a saved canvas scope, moves to the Boundary origin,
 * clips, and dispatches to path, text, image or composite painting. Patterns and composite
 * resources call back into block, with a shared object counter and an indirection depth bounding
 * that recursion. Colours and stroke attributes are looked up on the object first, then along its
 * DrawParam's Relative chain.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.DecodedPicture;
import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.pdf.Crop;
import stirling.software.officeconvert.topdf.pdf.Fill;
import stirling.software.officeconvert.topdf.pdf.Gradient;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.Stroke;

/**
 * Paints OFD content onto a {@link PdfCanvas}: page blocks, composite objects, abbreviated-data
 * paths with fill, stroke and clipping, pattern and mesh fills, dashes, caps and joins. Text
 * objects are handed to {@link OfdText} and images are taken from {@link OfdImages}.
 */
final class OfdPainter {

    /**
     * The named colour element of the object, or else the first one found along its DrawParam
     * and that DrawParam's {@code Relative} chain.
     */
    private Element colourElement(Element owner, Element drawParam, String name) {
        // The object's own child always wins over any DrawParam.
        Element own = Dom.kid(owner, name);
        if (own != null) {
            return own;
        }
        int depth = 0;
        Element current = drawParam;
        // Each step follows Relative to another DrawParam, and at most 16 are visited, so a
        // DrawParam naming itself or a cycle ends in null instead of looping.
        while (current != null && depth++ < 16) {    // bounded against Relative loops
            Element elem = Dom.kid(current, name);
            if (elem != null) {
                return elem;
            }
            current = res.drawParam(current.getAttribute("Relative"));
        }
        return null;
    }

    /** An ordinary attribute with the same DrawParam fallback (LineWidth, Join, Font...). */
    String attr(Element owner, Element drawParam, String name) {
        // hasAttribute is tested rather than a non-empty value, so an empty attribute on the
        // object stops the search and is returned as the empty string.
        if (owner.hasAttribute(name)) {
            return owner.getAttribute(name);
        }
        int depth = 0;
        Element current = drawParam;
        // Walks the Relative chain with the same 16-step bound as colourElement.
        while (current != null && depth++ < 16) {
            if (current.hasAttribute(name)) {
                return current.getAttribute(name);
            }
            current = res.drawParam(current.getAttribute("Relative"));
        }
        return null;
    }

    /** Deepest nesting of blocks, patterns and composite resources; bounds crafted reference loops. */
    static final int MAX_DEPTH = 32;
    /** Budget of drawn elements for this painter. */
    static final int MAX_OBJECTS = 1_000_000;
    /** Longest clip path data read; a longer clip area is skipped. */
    static final int MAX_CLIP_CHARS = 200_000;
    /** Default line width in millimetres. */
    static final double DEFAULT_LINE_WIDTH = 0.353;
    /** A pattern tiling fills the painted shape: bound the cell grid against a degenerate cell size. */
    static final int MAX_TILES = 4096;
    /**
     * Largest absolute column or row index that tile accepts, checked before the indices are cast
     * to long.
     */
    static final double MAX_TILE_INDEX = 1e9;

    private final PdfCanvas canvas;
    private final OfdResources res;
    private final OfdResources.ColorSpace defaultSpace;
    private final OfdText text;
    private final OfdImages images;

    /**
     * Counts every child that block visits on this painter, across nested calls and including
     * elements that are not drawn; once it passes MAX_OBJECTS, each later block call returns at
     * its first child.
     */
    private int objects;

    OfdPainter(PdfCanvas canvas, OfdResources res, OfdResources.ColorSpace defaultSpace, OfdText text,
               OfdImages images) {
        this.canvas = canvas;
        this.res = res;
        this.defaultSpace = defaultSpace;
        this.text = text;
        this.images = images;
    }

    /**
     * Paints the drawn children of a container: page blocks, path, text, image and composite
     * objects.
     *
     * @param indirection nesting depth of this block; painting stops beyond {@link #MAX_DEPTH}
     */
    void block(Element block, Element defaultDraw, int indirection) throws IOException {
        // A null block is accepted, since composite passes a Content child that may be absent.
        if (block == null || indirection > MAX_DEPTH) {
            return;
        }
        for (Element child : Dom.kids(block)) {
            if (++objects > MAX_OBJECTS) {
                return;
            }
            // Checks for interruption once every 256 children rather than on each one.
            if ((objects & 0xff) == 0) {
                OfficeZip.checkNotInterrupted();
            }
            switch (Dom.local(child)) {
                // Only PageBlock sets byClone, which selects the clip-and-recurse branch of unit.
                case "PageBlock" -> unit(child, defaultDraw, indirection, true);
                case "PathObject", "TextObject", "ImageObject", "CompositeObject" ->
                        unit(child, defaultDraw, indirection, false);
                default -> {
                    // other elements are not drawn
                }
            }
        }
    }

    private void unit(Element unit, Element defaultDraw, int indirection, boolean byClone)
            throws IOException {
        // Invisible units are skipped entirely.
        if (!OfdNumbers.bool(unit.getAttribute("Visible"), true)) {
            return;
        }
        Element unitDraw = res.drawParam(unit.getAttribute("DrawParam"));
        // The unit's own DrawParam replaces the inherited default, both for the unit and, for page
        // blocks, for all of its children.
        Element draw = unitDraw != null ? unitDraw : defaultDraw;
        if (byClone) {
            // A page block's clips apply to its children and are popped after them.
            boolean clipped = clips(unit);
            block(unit, draw, indirection + 1);
            if (clipped) {
                canvas.restore();
            }
            return;
        }
        Rectangle2D.Double boundary = OfdNumbers.box(unit.getAttribute("Boundary"));
        // An object without a parseable Boundary is not drawn.
        if (boundary == null) {
            return;
        }
        AffineTransform ctm = OfdNumbers.ctm(unit.getAttribute("CTM"));
        // A missing CTM leaves ctm null and the object is drawn untransformed; only a CTM that is
        // present but unparseable stops drawing.
        if (unit.hasAttribute("CTM") && ctm == null) {
            return;    // an unusable placement matrix paints nothing
        }
        // Alpha runs 0 to 255 with 255 as the default: Alpha 128 gives 128/255, about 0.502, and
        // 300 clamps to 1.
        double alpha = Math.clamp(OfdNumbers.number(unit.getAttribute("Alpha"), 255.0),
                0d, 255d) / 255d;
        // Everything below runs in one saved scope, so the translation, clips and CTMs that the
        // painters apply are undone by the restore in finally.
        canvas.save();
        try {
            // Translating first puts the Boundary, the clips and the content in coordinates
            // relative to the Boundary's corner.
            canvas.translate((float) boundary.x, (float) boundary.y);
            boundaryClip(unit, draw, ctm, boundary);
            clipsIn(unit, ctm);
            switch (Dom.local(unit)) {
                case "PathObject" -> path(unit, draw, ctm, alpha, indirection);
                case "TextObject" -> text.draw(canvas, unit, draw, ctm, alpha, this);
                case "ImageObject" -> image(unit, ctm, alpha, boundary);
                case "CompositeObject" -> composite(unit, draw, ctm, indirection);
                default -> {
                }
            }
        } finally {
            canvas.restore();
        }
    }

    private void boundaryClip(Element unit, Element draw, AffineTransform ctm,
                              Rectangle2D.Double boundary) throws IOException {
        double inset = 0;
        if (Dom.local(unit).equals("PathObject") && flag(unit, "Stroke", true)) {
            // A stroked path may paint up to a line width past its Boundary; the pen width
            // scales with the CTM.
            double penScale = ctm == null ? 1 : Math.sqrt(Math.abs(ctm.getDeterminant()));
            // Example: a stroked path with LineWidth 0.5 and a CTM scaling by 2 has determinant 4,
            // so penScale is 2 and the inset is 1; a 10 x 5 Boundary then clips to (-1, -1, 12,
            // 7).
            inset = penScale
                    * Math.clamp(OfdNumbers.number(attr(unit, draw, "LineWidth"), DEFAULT_LINE_WIDTH),
                    0d, 1000d);
        }
        // A near-degenerate axis is left effectively unclipped.
        double outWest = boundary.width > 0.01 ? inset : 1e6;
        double outNorth = boundary.height > 0.01 ? inset : 1e6;
        double width = boundary.width > 0.01 ? boundary.width + 2 * inset : 1e6 + outWest;
        double height = boundary.height > 0.01 ? boundary.height + 2 * inset : 1e6 + outNorth;
        canvas.clip(new Rectangle2D.Double(-outWest, -outNorth, width, height));
    }

    /**
     * Opens a saved canvas scope with the unit's {@code Clips} applied. True when a scope was
     * opened, which the caller must restore.
     */
    private boolean clips(Element unit) throws IOException {
        // No CTM is passed, so TransFlag has no effect on page-block clips.
        if (Dom.kid(unit, "Clips") == null) {
            return false;
        }
        canvas.save();
        clipsIn(unit, null);
        return true;
    }

    /**
     * Reads {@code Clips/Clip/Area}: the areas of one {@code Clip} are united, and each
     * {@code Clip} narrows the current clip further. With {@code TransFlag} the areas are also
     * mapped by the object's CTM.
     */
    private void clipsIn(Element unit, AffineTransform ctm) throws IOException {
        Element clips = Dom.kid(unit, "Clips");
        if (clips == null) {
            return;
        }
        // TransFlag needs a CTM; without one the areas stay in Boundary space.
        boolean transFlag = ctm != null && OfdNumbers.bool(clips.getAttribute("TransFlag"), false);
        // Each Clip makes its own canvas.clip call, so successive Clips intersect.
        for (Element clip : Dom.kids(clips, "Clip")) {
            OfficeZip.checkNotInterrupted();
            Shape shape = null;
            Area union = null;
            for (Element areaElem : Dom.kids(clip, "Area")) {
                Shape transformed = clipArea(areaElem);
                if (transformed == null) {
                    continue;            // unrenderable area: drop just that shape
                }
                transformed = transFlag ? ctm.createTransformedShape(transformed) : transformed;
                // A lone area is clipped as its shape; an Area is built only when a second area
                // arrives.
                if (shape == null) {
                    shape = transformed;
                } else {
                    if (union == null) {
                        union = new Area(shape);
                    }
                    union.add(new Area(transformed));
                }
            }
            // A Clip whose areas are all unrenderable adds no clip at all.
            if (shape != null) {
                canvas.clip(union != null ? union : shape);
            }
        }
    }

    /** One {@code Clip/Area} as a shape; null when unrenderable. */
    private Shape clipArea(Element area) {
        // A CTM of six or more numbers that yields no usable matrix clips everything away.
        String ctmText = area.getAttribute("CTM");
        AffineTransform ctm = OfdNumbers.ctm(ctmText);
        // Fewer than six numbers, including an absent CTM, leaves the area untransformed instead.
        if (ctm == null && OfdNumbers.list(ctmText).length >= 6) {
            return new Rectangle2D.Double();    // empty: draws nothing
        }
        Shape shape = null;
        Element pathElem = Dom.kid(area, "Path");
        String abbreviated = pathElem == null ? null
                : Dom.text(Dom.kid(pathElem, "AbbreviatedData"));
        // An oversized clip path is skipped, leaving the region open rather than emptying it.
        if (abbreviated != null && abbreviated.length() > MAX_CLIP_CHARS) {
            return null;
        }
        if (pathElem != null) {
            Path2D.Double path = OfdPath.parse(abbreviated);
            // No current point means the data produced no segments, so there is no area to clip
            // to.
            if (path.getCurrentPoint() == null) {
                return null;
            }
            if ("Even-Odd".equalsIgnoreCase(pathElem.getAttribute("Rule"))) {
                path.setWindingRule(Path2D.WIND_EVEN_ODD);
            }
            AffineTransform ownCtm = OfdNumbers.ctm(pathElem.getAttribute("CTM"));
            Rectangle2D.Double origind = OfdNumbers.box(pathElem.getAttribute("Boundary"));
            // The path's own transform is its Boundary translation with its CTM concatenated, so a
            // point p maps to the Boundary origin plus ownCtm(p).
            AffineTransform own = new AffineTransform();
            if (origind != null) {
                own.translate(origind.x, origind.y);
            }
            if (ownCtm != null) {
                own.concatenate(ownCtm);
            }
            shape = own.createTransformedShape(path);
        }
        Element textObj = Dom.kid(area, "Text");
        if (shape == null && textObj != null) {
            // The Text child is used only when there is no Path child.
            shape = OfdNumbers.box(textObj.getAttribute("Boundary"));    // a text area clips to its Boundary
        }
        if (shape == null) {
            return null;
        }
        // The Area's own CTM is applied last, outside the path's Boundary and CTM.
        return ctm == null ? shape : ctm.createTransformedShape(shape);
    }

    private void path(Element obj, Element draw, AffineTransform ctm, double alpha, int indirection)
            throws IOException {
        Path2D.Double path = OfdPath.parse(Dom.text(Dom.kid(obj, "AbbreviatedData")));
        // An empty path returns before any transform or colour lookup.
        if (path.getCurrentPoint() == null) {
            return;
        }
        if ("Even-Odd".equalsIgnoreCase(obj.getAttribute("Rule"))) {
            path.setWindingRule(Path2D.WIND_EVEN_ODD);
        }
        // Fill defaults to off, Stroke to on.
        boolean fill = flag(obj, "Fill", false);
        boolean stroke = flag(obj, "Stroke", true);

        if (ctm != null) {
            // The CTM goes onto the canvas rather than into the path, so the fill, the pen and any
            // pattern are all drawn in the object's space.
            canvas.transform(ctm);
        }
        // The fill colour is looked up only when Fill is on; the pen carries the object alpha.
        Element paint = fill ? colourElement(obj, draw, "FillColor") : null;
        Stroke pen = stroke ? stroke(obj, draw, alpha) : null;

        // Pattern and mesh fills are painted inside a clip to the path; the stroke follows on top.
        Element pattern = paint == null ? null : Dom.kid(paint, "Pattern");
        Element mesh = paint == null ? null : OfdMesh.element(paint);
        if (pattern == null && mesh == null) {
            // This is the plain case: fill() supplies a flat or gradient fill, and a null paint
            // means the path is stroke-only.
            canvas.draw(path, paint != null ? fill(obj, draw, alpha) : null, pen);
        } else {
            // The saved scope limits the path clip to the fill, so the stroke drawn afterwards is
            // not cut off at the path edge.
            canvas.save();
            try {
                canvas.clip(path);
                if (pattern != null) {
                    tile(pattern, path, draw, indirection);
                } else {
                    // The FillColor Alpha multiplies the object alpha.
                    double fillAlpha = Math.clamp(
                            OfdNumbers.number(paint.getAttribute("Alpha"), 255.0), 0d, 255d) / 255d;
                    // Example: object alpha 0.5 and FillColor Alpha 128 give 0.5 x 0.502, about
                    // 0.25.
                    OfdMesh.paint(canvas, mesh, res, defaultSpace, alpha * fillAlpha);
                }
            } finally {
                canvas.restore();
            }
            if (pen != null) {
                canvas.draw(path, null, pen);
            }
        }
    }

    /**
     * Tiles a {@code CT_Pattern} cell grid over the bounds of {@code clip}: each cell draws its
     * {@code CellContent} clipped to the cell's Width x Height, stepped by XStep/YStep in pattern
     * space, and mirrored in odd columns and/or rows as {@code ReflectMethod} asks.
     */
    private void tile(Element pattern, Shape clip, Element draw, int indirection) throws IOException {
        Element cell = Dom.kid(pattern, "CellContent");
        double width = OfdNumbers.number(pattern.getAttribute("Width"), 0d);
        double height = OfdNumbers.number(pattern.getAttribute("Height"), 0d);
        // XStep and YStep default to the cell Width and Height.
        double xStep = OfdNumbers.number(pattern.getAttribute("XStep"), width);
        double yStep = OfdNumbers.number(pattern.getAttribute("YStep"), height);
        // The step floor of 0.01 keeps the cell count finite; for example, Width 10 with no XStep
        // steps by 10.
        if (cell == null || indirection >= MAX_DEPTH
                || !(width > 0 && height > 0 && xStep > 0.01 && yStep > 0.01)) {
            return;
        }
        AffineTransform patternCtm = OfdNumbers.ctm(pattern.getAttribute("CTM"));
        if (patternCtm == null) {
            patternCtm = new AffineTransform();
        }
        // The grid extent: the clip bounds mapped into pattern space.
        Rectangle2D span;
        try {
            // The clip's bounds are mapped back through the inverse pattern matrix, so the grid
            // covers what is visible in pattern space.
            span = patternCtm.createInverse()
                    .createTransformedShape(clip.getBounds2D()).getBounds2D();
        } catch (NoninvertibleTransformException ignored) {
            return;            // a singular pattern matrix paints nothing
        }
        // Example: span x from 5 to 37 with xStep 10 gives columns 0 through 4, with both ends
        // inclusive.
        double columns0 = Math.floor(span.getMinX() / xStep);
        double columns1 = Math.ceil(span.getMaxX() / xStep);
        double rows0 = Math.floor(span.getMinY() / yStep);
        double rows1 = Math.ceil(span.getMaxY() / yStep);
        // The negated comparisons also reject NaN; the grid size counts inclusive ends, so 5
        // columns by 3 rows is 15 cells.
        if (!(Math.abs(columns0) < MAX_TILE_INDEX) || !(Math.abs(columns1) < MAX_TILE_INDEX)
                || !(Math.abs(rows0) < MAX_TILE_INDEX) || !(Math.abs(rows1) < MAX_TILE_INDEX)
                || (columns1 - columns0 + 1) * (rows1 - rows0 + 1) > (double) MAX_TILES) {
            return;            // too many cells: bound the grid instead of exploding
        }
        long column0 = (long) columns0;
        long column1 = (long) columns1;
        long row0 = (long) rows0;
        long row1 = (long) rows1;
        boolean mirrorX = pattern.getAttribute("ReflectMethod").matches("Column|RowAndColumn");
        boolean mirrorY = pattern.getAttribute("ReflectMethod").matches("Row|RowAndColumn");
        // The pattern CTM is applied once for the whole grid; it lives in path's saved scope and
        // is undone by path's restore.
        canvas.transform(patternCtm);
        for (long row = row0; row <= row1; row++) {
            for (long column = column0; column <= column1; column++) {
                OfficeZip.checkNotInterrupted();
                canvas.save();
                try {
                    // Each cell starts at its column and row multiples of the step in pattern
                    // space.
                    canvas.translate((float) (column * xStep), (float) (row * yStep));
                    // Floored modulo: indices run negative below the pattern origin.
                    boolean oddColumn = mirrorX && Math.floorMod(column, 2) == 1;
                    boolean oddRow = mirrorY && Math.floorMod(row, 2) == 1;
                    if (oddColumn || oddRow) {
                        // Mirror about the cell edge.
                        canvas.translate(oddColumn ? (float) width : 0, oddRow ? (float) height : 0);
                        canvas.scale(oddColumn ? -1 : 1, oddRow ? -1 : 1);
                    }
                    // The cell clip is set after any mirroring, so it covers the same 0..Width by
                    // 0..Height slot either way.
                    canvas.clipRect(0, 0, (float) width, (float) height);
                    block(cell, draw, indirection + 1);
                } finally {
                    canvas.restore();
                }
            }
        }
    }

    /** Axial/radial {@code FillColor} shading, or the flat alpha-composited colour. */
    Fill fill(Element obj, Element draw, double alpha) {
        Element fillColor = colourElement(obj, draw, "FillColor");
        // The gradient takes the alpha on the 0..255 scale: 0.5 becomes Math.round(127.5) = 128.
        Gradient gradient = OfdColors.shading(fillColor, res, defaultSpace, (int) Math.round(alpha * 255));
        if (gradient != null) {
            return Fill.of(gradient);
        }
        // Color.BLACK is passed as the default colour when no gradient is found.
        return Fill.solid(withAlpha(OfdColors.color(fillColor, res, defaultSpace, Color.BLACK), alpha));
    }

    Color fillColor(Element obj, Element draw, double alpha) {
        return withAlpha(OfdColors.color(colourElement(obj, draw, "FillColor"), res, defaultSpace, Color.BLACK), alpha);
    }

    Color strokeColor(Element obj, Element draw, double alpha) {
        return withAlpha(OfdColors.color(colourElement(obj, draw, "StrokeColor"), res, defaultSpace, Color.BLACK), alpha);
    }

    Stroke stroke(Element obj, Element draw, double alpha) {
        Color color = strokeColor(obj, draw, alpha);
        // The line width is clamped to 0..1000.
        Stroke pen = Stroke.solid((float) Math.clamp(
                OfdNumbers.number(attr(obj, draw, "LineWidth"), DEFAULT_LINE_WIDTH), 0d, 1000d), color);
        // String.valueOf turns a missing attribute into the string "null", which falls through to
        // the default, so an absent Cap gives a butt cap.
        Stroke.Cap cap = switch (String.valueOf(attr(obj, draw, "Cap"))) {
            case "Round" -> Stroke.Cap.ROUND;
            case "Square" -> Stroke.Cap.SQUARE;
            default -> Stroke.Cap.BUTT;    // "Butt" is already the default
        };
        pen = pen.cap(cap);
        Stroke.Join join = switch (String.valueOf(attr(obj, draw, "Join"))) {
            case "Round" -> Stroke.Join.ROUND;
            case "Bevel" -> Stroke.Join.BEVEL;
            default -> Stroke.Join.MITER;
        };
        // MiterLimit defaults to 3.528 and is clamped to the range 1 to 1000.
        pen = pen.join(join).miterLimit((float) Math.clamp(
                OfdNumbers.number(attr(obj, draw, "MiterLimit"), 3.528), 1d, 1000d));
        // A dash pattern of up to 64 entries, each within 0..10000 and with a positive sum;
        // anything else leaves the line solid.
        double[] dash = OfdNumbers.list(attr(obj, draw, "DashPattern"));
        if (dash.length > 0 && dash.length <= 64) {
            float[] segments = new float[dash.length];
            float sum = 0;
            boolean valid = true;
            // A negative or oversized entry stops the loop and discards the whole pattern: "2 1"
            // gives segments 2 and 1 with sum 3, while "0 0" sums to 0 and stays solid.
            for (int index = 0; index < dash.length; index++) {
                boolean ok = dash[index] >= 0 && dash[index] <= 10000;
                valid &= ok;
                if (!ok) {
                    break;
                }
                segments[index] = (float) dash[index];
                sum += segments[index];
            }
            if (valid && sum > 0) {
                pen = pen.dash((float) OfdNumbers.number(attr(obj, draw, "DashOffset"), 0d), segments);
            }
        }
        return pen;
    }

    private void image(Element obj, AffineTransform ctm, double alpha, Rectangle2D.Double boundary)
            throws IOException {
        // With ImageMask, images.masked receives both resource IDs.
        DecodedPicture picture = obj.hasAttribute("ImageMask")
                ? images.masked(obj.getAttribute("ResourceID"), obj.getAttribute("ImageMask"))
                : images.picture(obj.getAttribute("ResourceID"));
        // An unresolved picture draws nothing.
        if (picture == null) {
            return;
        }
        // With a CTM the image fills the unit square mapped by it; without one it fills the
        // Boundary box.
        if (ctm != null) {
            canvas.transform(ctm);
            canvas.image(picture, 0, 0, 1, 1, Crop.NONE, 0f, false, false, (float) alpha);
        } else {
            canvas.image(picture, 0, 0, (float) boundary.width, (float) boundary.height,
                    Crop.NONE, 0f, false, false, (float) alpha);
        }
    }

    private void composite(Element obj, Element draw, AffineTransform ctm, int indirection)
            throws IOException {
        // The resource's Content is painted one level deeper, under the object's CTM and with the
        // object's DrawParam; the depth check stops resources that reference themselves.
        Element resource = res.unit(obj.getAttribute("ResourceID"));
        if (resource == null || indirection >= MAX_DEPTH) {
            return;
        }
        if (ctm != null) {
            canvas.transform(ctm);
        }
        // The resource content is clipped to the resource's Width x Height when both are given.
        double resourceWidth = OfdNumbers.number(resource.getAttribute("Width"), 0d);
        double resourceHeight = OfdNumbers.number(resource.getAttribute("Height"), 0d);
        if (resourceWidth > 0 && resourceHeight > 0) {
            canvas.clipRect(0, 0, (float) resourceWidth, (float) resourceHeight);
        }
        block(Dom.kid(resource, "Content"), draw, indirection + 1);
    }

    static boolean flag(Element obj, String name, boolean def) {
        // A missing attribute gives def. A present one is parsed by OfdNumbers.bool with false
        // passed instead of def.
        if (!obj.hasAttribute(name)) {
            return def;
        }
        return OfdNumbers.bool(obj.getAttribute(name), false);
    }

    static Color withAlpha(Color colour, double alpha) {
        // An alpha of 1 or more returns the same Color; otherwise the colour's own alpha is
        // scaled, e.g. 255 x 0.5 = 127.5, which rounds to 128.
        if (alpha >= 1) {
            return colour;
        }
        return new Color(colour.getRed(), colour.getGreen(), colour.getBlue(),
                (int) Math.round(colour.getAlpha() * alpha));
    }
}
