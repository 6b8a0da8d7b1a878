/*
 * Turns one placed drawing into drawing ops. paint checks that there is a graphic and a size, then
 * graphic switches on the graphic's kind and recurses into groups with scaled child boxes. Most
 * kinds first collect their ops in a local list, which rotated wraps in a single transform group
 * about the frame's centre. Shape text goes through textBox, which lays blocks out with
 * StackLayout, may cut them with fitting, anchors them, and passes floating shapes to nested,
 * which calls paint again. ctx.depth is raised around each layout and restored in finally blocks,
 * and work stops once it passes 8; fitText separately grows a shape's height from the same
 * measure.
 */
package stirling.software.officeconvert.topdf.docx;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stirling.software.officeconvert.topdf.io.DecodedPicture;
import stirling.software.officeconvert.topdf.pdf.Fill;
import stirling.software.officeconvert.topdf.pdf.Stroke;

/** Draws a placed drawing: pictures, shapes, groups, charts, equations, WordArt and placeholders. */
final class DrawingPainter {

    /** Outline colour of the stand-in for a placed object the converter cannot draw. */
    private static final Color PLACEHOLDER = new Color(0xD9D9D9);
    /** How far a line may run past the bottom of a clipped text box and still be kept. */
    private static final float OVERHANG = 2f;

    /**
     * No instances; every member is static.
     */
    private DrawingPainter() {}

    /**
     * Draws one placed object into {@code ops} with its top-left corner at ({@code x}, {@code y}).
     * Nothing is drawn when the object has no graphic or neither a width nor a height.
     */
    static void paint(Drawing drawing, float x, float y, List<Op> ops, Ctx ctx) {
        Drawing.Graphic graphic = drawing.graphic;
        // Both sizes must be non-positive to stop here, so a drawing with only a zero width still
        // reaches graphic, where the picture and placeholder cases check each side themselves.
        if (graphic == null || (drawing.width <= 0 && drawing.height <= 0)) return;
        // The nesting level starts at 0 for the top graphic.
        graphic(graphic, x, y, drawing.width, drawing.height, ops, ctx, 0);
    }

    /** Lays one graphic out in the box at ({@code x}, {@code y}) of {@code w}x{@code h}. */
    private static void graphic(
            Drawing.Graphic graphic,
            float x,
            float y,
            float w,
            float h,
            List<Op> ops,
            Ctx ctx,
            int level) {
        // Each group child adds one level, so children reaching level 17 are dropped while those
        // at 16 still draw. The warning is only given when a job is attached, and the group's
        // shallower ops are still emitted.
        if (level > 16) {
            // Grouping depth is bounded; what lies deeper is dropped and reported.
            if (ctx.job != null) {
                ctx.job.warn("Shapes grouped more than 16 levels deep were left out");
                ctx.job.losePart();
            }
            return;
        }
        switch (graphic) {
            case Drawing.Picture pic -> {
                // When the part yields no decoded image, the shadow and bitmap are skipped but the
                // outline below is still traced.
                DecodedPicture image = ctx.picture(pic.part());
                // The shadow underlays the bitmap, so it is drawn before it.
                if (image != null && pic.shadow() != null && w > 0 && h > 0) {
                    // A shadow is cast from the picture's frame only when the picture has an
                    // outline or is a JPEG, which has no transparency.
                    if (pic.outline() != null || opaque(pic)) {
                        // Shadow ops are collected apart so they turn with the picture's frame.
                        // Flips are passed as false because mirroring an axis-aligned box about
                        // its own centre leaves it unchanged.
                        ArrayList<Op> casting = new ArrayList<>();
                        // The outline is centred on its path, so the shadow is widened by half a
                        // stroke on every side.
                        float reach = pic.outline() == null ? 0f : pic.outline().width() / 2f;
                        // Example: a 3pt outline gives a reach of 1.5, so a 100x50 picture casts
                        // its shadow from a 103x53 box that starts 1.5 further left and up.
                        ShapeShadow.soft(
                                x - reach, y - reach,
                                w + 2 * reach, h + 2 * reach,
                                pic.shadow(), casting);
                        rotated(ops, casting, x, y, w, h, pic.rotation(), false, false);
                    }
                }
                if (image != null && w > 0 && h > 0) {
                    // The image op carries its own rotation and flips, so it goes into ops
                    // directly and is not wrapped by rotated.
                    Op.Image drawn =
                            new Op.Image(
                                    image,
                                    x,
                                    y,
                                    w,
                                    h,
                                    pic.crop(),
                                    pic.rotation(),
                                    pic.flipH(),
                                    pic.flipV(),
                                    pic.alpha());
                    ops.add(drawn);
                }
                // The outline is traced after the bitmap so it sits on top of it, turned with
                // the picture's rotation.
                if (pic.outline() != null && w > 0 && h > 0) {
                    Stroke border = pic.outline();
                    ArrayList<Op> rim = new ArrayList<>();
                    rim.add(new Op.Rect(x, y, w, h, null, border));
                    rotated(ops, rim, x, y, w, h, pic.rotation(), false, false);
                }
            }
            case Drawing.Shape shape -> {
                ArrayList<Op> drawn = new ArrayList<>();
                // Whether the geometry is a line decides where flips apply, whether a fill is
                // built, and whether the path is trimmed.
                boolean line = Geometry.isLine(shape.geometry());
                // A line's flips are built into its path; any other shape is flipped with its
                // frame instead.
                Shape path =
                        Geometry.shape(
                                shape.geometry(),
                                shape.geom(),
                                x,
                                y,
                                w,
                                h,
                                line && shape.flipH(),
                                line && shape.flipV());
                // A line is never filled, even when the shape names a fill.
                Fill fill = line || shape.fill() == null ? null : ShapeFills.fill(shape, x, y, w, h);
                // A stroke alone still draws.
                if (fill != null || shape.line() != null) {
                    // A line is trimmed at its ends before stroking to leave room for its ends.
                    Shape lined = line ? ShapePath.trimmed(path, shape.ends(), shape.line()) : path;
                    drawn.add(new Op.Path(lined, fill, shape.line()));
                }
                // Arrowheads are built from the untrimmed path, so they sit at the true ends while
                // the stroke stops short of them.
                ShapePath.arrows(path, shape.ends(), shape.line(), drawn);
                // Text is added after the path so it paints over the fill, and into the same list
                // so it turns and flips with the shape.
                if (shape.text() != null && !shape.text().blocks().isEmpty())
                    textBox(shape.text(), x, y, w, h, drawn, ctx);
                // Only non-lines take their flips from the frame; a line already has them in its
                // path, and applying them twice would undo them.
                rotated(
                        ops,
                        drawn,
                        x,
                        y,
                        w,
                        h,
                        shape.rotation(),
                        !line && shape.flipH(),
                        !line && shape.flipV());
            }
            case Drawing.Group group -> {
                ArrayList<Op> drawn = new ArrayList<>();
                // Child boxes are in the group's base units, and the scale maps them onto the
                // drawn box. Example: a base width of 200 drawn at 100 gives sx 0.5, so a child at
                // x 40, width 60 lands at x + 20, width 30. A base of zero or less keeps a scale
                // of 1.
                float sx = group.baseW() > 0 ? w / group.baseW() : 1f;
                float sy = group.baseH() > 0 ? h / group.baseH() : 1f;
                for (Drawing.Child child : group.children())
                    graphic(
                            child.graphic(),
                            x + child.x() * sx,
                            y + child.y() * sy,
                            child.w() * sx,
                            child.h() * sy,
                            drawn,
                            ctx,
                            level + 1);
                // Each child has already been turned by its own frame; the group's frame then
                // turns them all together.
                rotated(ops, drawn, x, y, w, h, group.rotation(), group.flipH(), group.flipV());
            }
            case Drawing.ChartGraphic chart -> {
                // The chart is drawn at the box size and then placed at the box corner. An empty
                // result adds nothing.
                List<Op> drawn = ctx.chart(chart.chart(), w, h);
                if (!drawn.isEmpty()) ops.add(new Op.Chart(x, y, w, h, drawn));
            }
            // Equations take no rotation or flips here.
            case Drawing.MathGraphic math ->
                    // The equation's ops are placed on its baseline, one ascent below the top.
                    ops.add(
                            new Op.Group(
                                    x,
                                    y + math.box().ascent,
                                    null,
                                    null,
                                    math.box().ops));
            case Drawing.WordArt art -> {
                ArrayList<Op> drawn = new ArrayList<>();
                // WordArt is typeset by ShapeText, then turned and flipped like a shape.
                ShapeText.wordArt(art, x, y, w, h, drawn, ctx);
                rotated(ops, drawn, x, y, w, h, art.rotation(), art.flipH(), art.flipV());
            }
            case Drawing.Placeholder ignored -> {
                // What cannot be drawn is marked with an outlined box rather than skipped.
                if (w > 0 && h > 0) {
                    // A 0.5pt solid outline with no fill.
                    ops.add(new Op.Rect(x, y, w, h, null, Stroke.solid(0.5f, PLACEHOLDER)));
                }
            }
        }
    }

    /** Whether a picture is a JPEG, judged by its part name, and so has no transparency. */
    private static boolean opaque(Drawing.Picture picture) {
        // Only the extension is checked, case-insensitively under Locale.ROOT, so a PNG without
        // transparency still counts as not opaque.
        String name = picture.part().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return true;
        return false;
    }

    /** Emits {@code inner} unchanged, or wrapped in the rotation and flips of a frame. */
    private static void rotated(
            List<Op> ops,
            List<Op> inner,
            float x,
            float y,
            float w,
            float h,
            float rotation,
            boolean flipH,
            boolean flipV) {
        // An empty list adds nothing, not even an empty group.
        if (inner.isEmpty()) return;
        if (rotation == 0 && !flipH && !flipV) {
            ops.addAll(inner);
            return;
        }
        // Applied to a point, the transform moves the centre to the origin, flips, rotates by the
        // angle in degrees, and moves back, so the frame turns about its centre. Example: a 100x50
        // frame at (0, 0) pivots about (50, 25).
        double cx = x + w / 2.0, cy = y + h / 2.0;
        AffineTransform transform = new AffineTransform();
        transform.translate(cx, cy);
        transform.rotate(Math.toRadians(rotation));
        transform.scale(flipH ? -1.0 : 1.0, flipV ? -1.0 : 1.0);
        transform.translate(-cx, -cy);
        // The group sits at 0, 0 because the transform already works in absolute coordinates.
        ops.add(new Op.Group(0, 0, transform, null, inner));
    }

    /**
     * Grows an auto-fit shape to the height its text needs. Only unrotated, horizontal, wrapping
     * boxes with text are measured.
     */
    static void fitText(Drawing drawing, Ctx ctx) {
        // Only shapes carry a text box to measure.
        if (!(drawing.graphic instanceof Drawing.Shape shape)) return;
        Drawing.TextBox text = shape.text();
        if (text == null || !text.grow() || text.vertical() || text.noWrap()) return;
        // Past depth 8 nothing is measured, which bounds recursion through text boxes nested
        // inside text.
        if (shape.rotation() != 0 || text.blocks().isEmpty() || ctx.depth > 8) return;
        Drawing.TextBox outer = text;
        // Depth is raised while laying out so drawings inside this text see the deeper level;
        // finally restores it even when layout throws.
        ctx.depth++;
        try {
            // The measure is clamped to at least 1 so insets wider than the shape cannot give a
            // zero or negative width. Example: width 100 with 7.2 insets on each side gives 85.6.
            float inner = Math.max(1f, drawing.width - outer.left() - outer.right());
            StackLayout.Result laid = StackLayout.layout(outer.blocks(), inner, ctx);
            // The top and bottom insets are added back to the laid height.
            float needed = laid.height() + outer.top() + outer.bottom();
            // Only ever taller, never shorter.
            drawing.height = Math.max(drawing.height, needed);
        } finally {
            ctx.depth--;
        }
    }

    /** Typesets {@code text} into the box, anchored in it and, if asked, clipped to it. */
    private static void textBox(
            Drawing.TextBox text, float x, float y, float w, float h, List<Op> ops, Ctx ctx) {
        // Past depth 8 the text is left out without any warning.
        if (ctx.depth > 8) return;
        if (text.vertical()) {
            vertical(text, x, y, w, h, ops, ctx);
            return;
        }
        // A box that does not wrap is laid out against a very wide measure, so no line breaks.
        float inner = text.noWrap() ? 10000f : Math.max(1f, w - text.left() - text.right());
        ctx.depth++;
        StackLayout.Result laid;
        try {
            laid = StackLayout.layout(text.blocks(), inner, ctx);
        } finally {
            ctx.depth--;
        }
        // Any anchor other than "ctr" or "b" keeps the text at the top inset.
        float baseY = y + text.top();
        float space = h - text.top() - text.bottom();
        // Only a clipped box is cut, and only at whole lines.
        if (text.clip() && laid.height() > space) laid = fitting(laid, space);
        // Example: 100 of space and 40 of text centre it 30 below the top inset. Text taller than
        // the space gets a negative offset and rises above the inset; "b" sets the block's bottom
        // on the bottom inset.
        if ("ctr".equals(text.anchor())) baseY = y + text.top() + (space - laid.height()) / 2f;
        else if ("b".equals(text.anchor())) baseY = y + h - text.bottom() - laid.height();
        // A form field covers the box's inner area; its text is shifted within it by the anchor.
        if (text.form() != null) {
            // The field starts at the top inset. Its text group is offset by the anchored start
            // minus that top, so the anchoring holds inside the field.
            float kept = y + text.top();
            List<Op> keep =
                    List.of(
                            new Op.Group(
                                    0, baseY - kept, null, null, laid.ops()));
            ops.add(
                    new Op.Field(
                            x + text.left(),
                            kept,
                            Math.max(1f, w - text.left() - text.right()),
                            Math.max(1f, space),
                            text.form().field(),
                            text.form().size(),
                            text.form().color(),
                            keep));
            return;
        }
        // Floats behind the text are inserted at this mark, before the text itself.
        int mark = ops.size();
        ops.add(new Op.Group(x + text.left(), baseY, null, null, laid.ops()));
        // Floats are placed against the text's inner area: the inset corner as origin, the inner
        // measure as width and the space clamped to at least 1.
        nested(laid, x + text.left(), baseY, inner, Math.max(1f, space), ops, mark, ctx);
    }

    /**
     * Keeps the lines whose bottoms lie within the space, allowing a small overhang. The first line
     * is always kept.
     */
    private static StackLayout.Result fitting(StackLayout.Result laid, float space) {
        List<Op> kept = new ArrayList<>();
        List<Placed> placed = new ArrayList<>();
        List<Strip.Anchor> anchors = new ArrayList<>();
        // The result's height is the lowest kept bottom, not the sum of the line heights.
        float height = 0;
        for (Placed cut : laid.placed()) {
            float bottom = cut.y + cut.strip.height;
            // Stop at the first line after the first that overhangs by more than the smaller of
            // OVERHANG and a quarter of its own height.
            if (!placed.isEmpty() && bottom - space > Math.min(OVERHANG, cut.strip.height / 4f))
                break;
            placed.add(cut);
            height = Math.max(height, bottom);
            if (!cut.strip.ops.isEmpty())
                kept.add(new Op.Group(cut.x, cut.y, null, null, cut.strip.ops));
            // A floating shape belongs to the line it rides in, so it is cut away with it.
            if (cut.strip.anchors != null)
                for (Strip.Anchor anchor : cut.strip.anchors)
                    anchors.add(anchor.shift(cut.x, cut.y));
        }
        // When every line fits, the original result is returned unchanged.
        if (placed.size() == laid.placed().size()) return laid;
        // Notes and page ops pass through untouched; only ops, height, placed lines and anchors
        // are cut.
        return new StackLayout.Result(kept, height, placed, anchors, laid.notes(), laid.pageOps());
    }

    /**
     * Paints a text box's floating shapes at their place: those behind text before it, the rest
     * after it.
     */
    private static void nested(
            StackLayout.Result laid,
            float originX,
            float originY,
            float width,
            float space,
            List<Op> ops,
            int mark,
            Ctx ctx) {
        // No anchors, or depth past 8, means no floats are painted.
        if (laid.anchors().isEmpty() || ctx.depth > 8) return;
        // The frame is built from the inner width and usable height, so positions come out
        // relative to the text origin that is added when painting.
        FloatLayout.Frame frame =
                new FloatLayout.Frame(
                        width,
                        space,
                        0,
                        0,
                        0,
                        0,
                        0,
                        width);
        ctx.depth++;
        try {
            for (Strip.Anchor anchor : laid.anchors()) {
                Drawing inner = anchor.drawing();
                Rectangle2D.Float rect =
                        FloatLayout.position(inner, frame, anchor.paraX(), anchor.paraTop());
                List<Op> drawn = new ArrayList<>();
                // This recursion back into paint is what ctx.depth bounds.
                paint(inner, originX + rect.x, originY + rect.y, drawn, ctx);
                // Behind-text shapes go in at the mark, keeping their order; others go on top.
                if (inner.behind) {
                    // Example: with the mark at 3, a first behind-text shape of two ops fills
                    // indices 3 and 4 and moves the mark to 5. The next one then follows it, and
                    // both stay before the text group.
                    ops.addAll(mark, drawn);
                    mark += drawn.size();
                } else ops.addAll(drawn);
            }
        } finally {
            ctx.depth--;
        }
    }

    /** Draws vertical text: the lines laid out across the box and the result turned a quarter. */
    private static void vertical(
            Drawing.TextBox text, float x, float y, float w, float h, List<Op> ops, Ctx ctx) {
        // Turned text wraps against the box's height rather than its width.
        float cross = Math.max(1f, h - text.left() - text.right());
        ctx.depth++;
        StackLayout.Result laid;
        try {
            laid = StackLayout.layout(text.blocks(), cross, ctx);
        } finally {
            ctx.depth--;
        }
        AffineTransform turn = new AffineTransform();
        // The clockwise turn pivots at the box's top-right corner and the other at its
        // bottom-left, so in either case the turned block lands inside the box.
        if (text.clockwise()) {
            turn.translate(x + w, y);
            turn.rotate(Math.PI / 2);
        } else {
            turn.translate(x, y + h);
            turn.rotate(-Math.PI / 2);
        }
        // The left and top insets offset the lines within the turned coordinates; vertical text is
        // not anchored or clipped.
        ops.add(new Op.Group(text.left(), text.top(), turn, null, laid.ops()));
    }
}
