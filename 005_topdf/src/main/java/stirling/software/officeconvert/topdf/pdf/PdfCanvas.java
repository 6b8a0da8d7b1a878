package stirling.software.officeconvert.topdf.pdf;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

import stirling.software.officeconvert.topdf.font.GlyphRun;
import stirling.software.officeconvert.topdf.io.DecodedPicture;

/**
 * Draws on one page or form in a top-left coordinate space: x to the right and y down, in points,
 * with (0,0) at the top-left corner of the width by height area. The content stream starts with a
 * saved state and a flip into that space, restored on close so later content streams of the page
 * keep PDF space, and {@link #transform()} is the transform added on top of it since.
 * Colours with alpha below 255 are drawn through an ExtGState with that opacity.
 */
public final class PdfCanvas implements Closeable {

    private final PdfOutput output;
    private final PDPage page;
    private final PDFormXObject form;
    private final int index;
    private final PDPageContentStream stream;
    private final float width;
    private final float height;
    private AffineTransform ctm = new AffineTransform();
    private final Deque<AffineTransform> saved = new ArrayDeque<>();
    private boolean hidden;
    private boolean closed;

    PdfCanvas(PdfOutput output, PDPage page, PDFormXObject form, int index, PDPageContentStream stream,
            float width, float height) throws IOException {
        this.output = output;
        this.page = page;
        this.form = form;
        this.index = index;
        this.stream = stream;
        this.width = width;
        this.height = height;
        stream.saveGraphicsState();
        stream.transform(new Matrix(1, 0, 0, -1, 0, height));
    }

    public PdfOutput output() { return output; }

    /** The page drawn on, or null for a form. */
    public PDPage page() { return page; }

    /** The form drawn into, or null for a page. */
    public PDFormXObject form() { return form; }

    public PDPageContentStream stream() { return stream; }

    public float width() { return width; }

    public float height() { return height; }

    /** The transform from the current user space to the canvas's top-left space. */
    public AffineTransform transform() { return new AffineTransform(ctm); }

    public void save() {
        try {
            stream.saveGraphicsState();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        saved.push(new AffineTransform(ctm));
    }

    public void restore() {
        if (saved.isEmpty()) return;
        try {
            stream.restoreGraphicsState();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ctm = saved.pop();
    }

    public void transform(AffineTransform t) {
        if (t == null || t.isIdentity()) return;
        try {
            stream.transform(new Matrix(t));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ctm.concatenate(t);
    }

    public void translate(float x, float y) {
        transform(AffineTransform.getTranslateInstance(x, y));
    }

    public void scale(float sx, float sy) {
        transform(AffineTransform.getScaleInstance(sx, sy));
    }

    /** Turns clockwise (on the y-down canvas) by the given degrees about (cx, cy). */
    public void rotate(float degrees, float cx, float cy) {
        transform(AffineTransform.getRotateInstance(Math.toRadians(degrees), cx, cy));
    }

    /** Makes text drawn from now invisible (still selectable) or visible; returns the former setting. */
    public boolean hideText(boolean hide) {
        boolean before = hidden;
        hidden = hide;
        return before;
    }

    public void clip(Shape shape) {
        try {
            path(shape);
            if (evenOdd(shape)) stream.clipEvenOdd(); else stream.clip();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void clipRect(float x, float y, float w, float h) {
        clip(new Rectangle2D.Float(x, y, w, h));
    }

    /** Fills then strokes the shape; either paint may be null to skip that part. */
    public void draw(Shape shape, Fill fill, Stroke stroke) {
        if (shape == null || (fill == null && stroke == null)) return;
        try {
            if (fill != null) fill(shape, fill);
            if (stroke != null && stroke.color() != null && stroke.color().getAlpha() > 0
                    && stroke.width() >= 0) {
                stream.saveGraphicsState();
                pen(stroke);
                path(shape);
                stream.stroke();
                stream.restoreGraphicsState();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void line(float x1, float y1, float x2, float y2, Stroke stroke) {
        draw(new Line2D.Float(x1, y1, x2, y2), null, stroke);
    }

    public void rect(float x, float y, float w, float h, Fill fill, Stroke stroke) {
        draw(new Rectangle2D.Float(x, y, w, h), fill, stroke);
    }

    public void ellipse(float x, float y, float w, float h, Fill fill, Stroke stroke) {
        draw(new Ellipse2D.Float(x, y, w, h), fill, stroke);
    }

    /** Draws the text with its baseline starting at (x, y). */
    public void text(String text, float x, float y, TextStyle style) {
        if (text == null || text.isEmpty() || style == null || !(style.size() > 0)) return;
        try {
            PDFont font = output.font(style.face());
            String shown = PdfOutput.encodable(font, text, output.fonts().uncovered);
            if (shown.isEmpty()) return;
            stream.saveGraphicsState();
            Color color = style.color() == null ? Color.BLACK : style.color();
            stream.setNonStrokingColor(color);
            alpha(color.getAlpha() / 255f, false);
            stream.beginText();
            if (hidden) {
                stream.setRenderingMode(RenderingMode.NEITHER);
            } else if (style.fakeBold()) {
                stream.setStrokingColor(color);
                stream.setLineWidth(style.size() / 30f);
                stream.setRenderingMode(RenderingMode.FILL_STROKE);
            }
            stream.setFont(font, style.size());
            if (style.letterSpacing() != 0) stream.setCharacterSpacing(style.letterSpacing());
            if (style.wordSpacing() != 0) stream.setWordSpacing(style.wordSpacing());
            if (style.horizontalScale() != 100f && style.horizontalScale() > 0) {
                stream.setHorizontalScaling(style.horizontalScale());
            }
            // The text matrix flips y back so glyphs stand upright on the y-down canvas.
            stream.setTextMatrix(new Matrix(1, 0, 0, -1, x, y));
            stream.showText(shown);
            stream.endText();
            stream.restoreGraphicsState();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Draws a set glyph run from (x, y): the text of each cluster at its first glyph's place. */
    public void drawGlyphs(GlyphRun run, float x, float y, TextStyle style) {
        float scale = style.size() / run.face().unitsPerEm();
        for (int i = 0; i < run.size(); i++) {
            if (i > 0 && run.cluster(i) == run.cluster(i - 1)) continue;
            text(run.clusterText(i), x + run.x(i) * scale, y - run.y(i) * scale, style.face(run.face()));
        }
    }

    public void image(DecodedPicture picture, float x, float y, float w, float h) {
        image(picture, x, y, w, h, Crop.NONE, 0, false, false, 1f);
    }

    /**
     * Draws a raster picture into the box (x, y, w, h): the cropped part fills the box, turned
     * clockwise by rotation degrees about the box centre, mirrored as asked, at the given opacity.
     */
    public void image(DecodedPicture picture, float x, float y, float w, float h, Crop crop,
            float rotation, boolean flipHorizontal, boolean flipVertical, float opacity) {
        if (picture == null || picture.image() == null || !(w > 0) || !(h > 0) || !(opacity > 0)) return;
        Crop cut = crop == null ? Crop.NONE : crop;
        float keepX = 1 - cut.left() - cut.right();
        float keepY = 1 - cut.top() - cut.bottom();
        if (!(keepX > 0) || !(keepY > 0)) return;
        try {
            stream.saveGraphicsState();
            alpha(Math.min(1f, opacity), false);
            AffineTransform place = new AffineTransform();
            place.translate(x + w / 2, y + h / 2);
            if (rotation != 0) place.rotate(Math.toRadians(rotation));
            place.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
            place.translate(-w / 2, -h / 2);
            stream.transform(new Matrix(place));
            if (!cut.none()) {
                stream.addRect(0, 0, w, h);
                stream.clip();
            }
            float fullW = w / keepX;
            float fullH = h / keepY;
            float left = -cut.left() * fullW;
            float top = -cut.top() * fullH;
            // Image space is the unit square with y up, so its top edge goes to top and its
            // bottom edge to top + fullH.
            stream.drawImage(picture.image(), new Matrix(fullW, 0, 0, -fullH, left, top + fullH));
            stream.restoreGraphicsState();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Places a form so its bounding box fills the box (x, y, w, h). */
    public void form(PDFormXObject xobject, float x, float y, float w, float h) {
        if (xobject == null || !(w > 0) || !(h > 0)) return;
        PDRectangle box = xobject.getBBox();
        if (box == null || !(box.getWidth() > 0) || !(box.getHeight() > 0)) return;
        float sx = w / box.getWidth();
        float sy = h / box.getHeight();
        try {
            stream.saveGraphicsState();
            stream.transform(new Matrix(sx, 0, 0, -sy, x - box.getLowerLeftX() * sx,
                    y + box.getUpperRightY() * sy));
            stream.drawForm(xobject);
            stream.restoreGraphicsState();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds a web link over the box; true when it was added. */
    public boolean link(float x, float y, float w, float h, String url) {
        try {
            return links().link(x, y, w, h, url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Links the box to a named destination of the document, resolved when the PDF is saved. */
    public void linkTo(float x, float y, float w, float h, String destination) {
        links().linkTo(x, y, w, h, destination);
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        stream.restoreGraphicsState();
        stream.close();
    }

    private CanvasLinks links() {
        AffineTransform full = new AffineTransform(ctm);
        return new CanvasLinks(output, page, index, height, full);
    }

    private void fill(Shape shape, Fill fill) throws IOException {
        if (fill.gradient() != null) {
            stream.saveGraphicsState();
            path(shape);
            if (evenOdd(shape)) stream.clipEvenOdd(); else stream.clip();
            stream.shadingFill(Shadings.shading(fill.gradient()));
            stream.restoreGraphicsState();
            return;
        }
        Color color = fill.color();
        if (color == null || color.getAlpha() == 0) return;
        stream.saveGraphicsState();
        stream.setNonStrokingColor(color);
        alpha(color.getAlpha() / 255f, false);
        path(shape);
        if (evenOdd(shape)) stream.fillEvenOdd(); else stream.fill();
        stream.restoreGraphicsState();
    }

    private void pen(Stroke stroke) throws IOException {
        stream.setStrokingColor(stroke.color());
        alpha(stroke.color().getAlpha() / 255f, true);
        stream.setLineWidth(stroke.width());
        stream.setLineCapStyle(switch (stroke.cap()) {
            case ROUND -> 1;
            case SQUARE -> 2;
            default -> 0;
        });
        stream.setLineJoinStyle(switch (stroke.join()) {
            case ROUND -> 1;
            case BEVEL -> 2;
            default -> 0;
        });
        if (stroke.join() == Stroke.Join.MITER && stroke.miterLimit() >= 1f) {
            stream.setMiterLimit(stroke.miterLimit());
        }
        float[] dashes = stroke.dashes();
        if (dashes != null && dashes.length > 0) {
            boolean any = false;
            for (float d : dashes) {
                if (d < 0 || Float.isNaN(d)) { any = false; break; }
                any |= d > 0;
            }
            if (any) stream.setLineDashPattern(dashes, stroke.phase());
        }
    }

    private void alpha(float value, boolean stroking) throws IOException {
        if (value >= 1f) return;
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        if (stroking) gs.setStrokingAlphaConstant(value); else gs.setNonStrokingAlphaConstant(value);
        stream.setGraphicsStateParameters(gs);
    }

    private void path(Shape shape) throws IOException {
        float[] c = new float[6];
        float lastX = 0, lastY = 0, startX = 0, startY = 0;
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO -> {
                    stream.moveTo(c[0], c[1]);
                    lastX = startX = c[0];
                    lastY = startY = c[1];
                }
                case PathIterator.SEG_LINETO -> { stream.lineTo(c[0], c[1]); lastX = c[0]; lastY = c[1]; }
                case PathIterator.SEG_QUADTO -> {
                    // A quadratic segment is raised to the cubic with the same curve.
                    float x1 = lastX + 2f / 3f * (c[0] - lastX);
                    float y1 = lastY + 2f / 3f * (c[1] - lastY);
                    float x2 = c[2] + 2f / 3f * (c[0] - c[2]);
                    float y2 = c[3] + 2f / 3f * (c[1] - c[3]);
                    stream.curveTo(x1, y1, x2, y2, c[2], c[3]);
                    lastX = c[2];
                    lastY = c[3];
                }
                case PathIterator.SEG_CUBICTO -> {
                    stream.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    lastX = c[4];
                    lastY = c[5];
                }
                case PathIterator.SEG_CLOSE -> {
                    stream.closePath();
                    lastX = startX;
                    lastY = startY;
                }
                default -> { }
            }
        }
    }

    private static boolean evenOdd(Shape shape) {
        return shape.getPathIterator(null).getWindingRule() == PathIterator.WIND_EVEN_ODD;
    }
}
