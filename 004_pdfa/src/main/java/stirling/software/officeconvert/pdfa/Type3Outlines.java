package stirling.software.officeconvert.pdfa;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDSoftMask;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import stirling.software.officeconvert.extract.PdfFiles;

/**
 * Renders the vector content of a Type 3 glyph procedure to one outline.
 */
final class Type3Outlines extends PDFGraphicsStreamEngine {

    private enum Mode { GLYPH, LUMINOSITY, ALPHA }

    /** Operation and area work shared by all glyphs of one font. */
    static final class Budget {

        private long left = MAX_OPERATIONS;
        private long area = MAX_FONT_AREA_WORK;

        void spend(long n) throws IOException {
            PdfFiles.stopIfInterrupted();
            left -= n;
            if (left < 0) {
                throw new Decoded.TooLarge(
                        "The Type 3 glyphs need more than " + MAX_OPERATIONS + " operations");
            }
        }
    }

    /** Thinnest stroke width drawn. */
    private static final double MIN_STROKE = 0.004;

    /** Largest image traced into rectangles. */
    private static final long MAX_IMAGE_PIXELS = 4L * 1024 * 1024;

    /** Ink rectangles traced per image. */
    private static final int MAX_RECTANGLES = 20_000;

    /** Nested type 3 procedures and soft masks followed through one glyph. */
    private static final int MAX_NESTING = 4;

    /** Painted regions kept per glyph; later ones are dropped. */
    private static final int MAX_SHAPES = 5_000;

    /** Path segments painted per glyph. */
    private static final long MAX_SEGMENTS = 250_000;

    /** Area work allowed per glyph. */
    private static final long MAX_AREA_WORK = 4_000_000;

    /** Operations allowed across the glyphs of one font. */
    static final long MAX_OPERATIONS = 1_000_000;

    /** Area work allowed across the glyphs of one font. */
    private static final long MAX_FONT_AREA_WORK = MAX_AREA_WORK * 4;

    /** Work shared across the glyphs of one font. */
    private final Budget budget;

    private long segments;

    private long areaWork;

    /** Path accumulating since the last painting operator. */
    private final GeneralPath current = new GeneralPath();

    /** Painted regions, clipped and soft-masked where needed. */
    private final List<Shape> shapes = new ArrayList<>();

    /** Active type 3 procedures below this one. */
    private int nesting;

    /** Winding rule awaiting the painting operator that ends the path. */
    private int pendingClip = -1;

    /** Current clip, in page space; {@code null} when unclipped. */
    private Area clip;

    private final ArrayDeque<Optional<Area>> clips = new ArrayDeque<>();

    private final Mode mode;

    /** Rendered soft masks, by their COS mask and placement, so a glyph asks for each once. */
    private final Map<List<Object>, Area> masks;

    private Type3Outlines(Mode mode, Map<List<Object>, Area> masks, PDResources resources,
            Budget budget) {
        super(new PDPage());
        if (resources != null) {
            getPage().setResources(resources);
        }
        this.mode = mode;
        this.masks = masks;
        this.budget = budget;
    }

    /** Paths in 1000 units per em; a glyph that draws nothing yields an empty path. */
    static GeneralPath glyph(PDType3CharProc proc, PDResources resources, Budget budget) throws
            IOException {
        Type3Outlines engine = new Type3Outlines(Mode.GLYPH, new HashMap<>(), resources, budget);
        engine.processChildStream(proc, engine.getPage());
        return engine.outline();
    }

    /**
     * Painted regions merged into one region, stopping once the area work runs out; whatever was
     * merged by then stands.
     */
    private Area area() throws IOException {
        Area area = new Area();
        long areaSegments = 0;

        for (Shape s : shapes) {
            PdfFiles.stopIfInterrupted();

            long cost = areaSegments + conversion(s);

            if (!spendArea(cost)) {
                break;
            }

            area.add(s instanceof Area a ? a : new Area(s));

            areaSegments = segments(area);
        }

        return area;
    }

    /** Spends area work, failing once the glyph's or the font's budget is gone. */
    private boolean spendArea(long cost) {
        if (areaWork + cost > MAX_AREA_WORK || cost > budget.area) {
            areaWork = MAX_AREA_WORK;
            return false;
        }

        areaWork += cost;
        budget.area -= cost;

        return true;
    }

    /** Estimates of the area work needed to convert one region before it is converted. */
    private static long conversion(Shape s) {
        long n = segments(s);

        return s instanceof Area ? n : n * n;
    }

    private static long segments(Shape s) {
        long n = 0;

        PathIterator it = s.getPathIterator(null);

        while (!it.isDone()) {
            n++;

            it.next();
        }

        return n;
    }

    private GeneralPath outline() throws IOException {
        GeneralPath out = new GeneralPath(area());

        out.transform(AffineTransform.getScaleInstance(1000, 1000));

        return out;
    }

    /** Paints a region with the current fill colour. */
    private void paint(Shape s) throws IOException {
        paint(s, true);
    }

    /**
     * Adds a painted region, clipped and soft-masked; {@code coloured} has a luminosity mask
     * skip regions whose fill colour is dark.
     */
    private void paint(Shape s, boolean coloured) throws IOException {
        if (shapes.size() >= MAX_SHAPES || s.getBounds2D().isEmpty()) {
            return;
        }

        if (coloured && mode == Mode.LUMINOSITY && !light(getGraphicsState().getNonStrokingColor())) {
            return;
        }

        long size = segments(s);

        if (segments + size > MAX_SEGMENTS) {
            segments = MAX_SEGMENTS;
            return;
        }

        segments += size;

        Area clip = clip();
        Area mask = softMask();

        if (clip == null && mask == null) {
            shapes.add(s);

            return;
        }

        if (!spendArea(size * size + (clip == null ? 0 : segments(clip))
                + (mask == null ? 0 : segments(mask)))) {
            return;
        }

        Area area = new Area(s);

        if (clip != null) {
            area.intersect(clip);
        }

        if (mask != null) {
            area.intersect(mask);
        }

        if (!area.isEmpty()) {
            shapes.add(area);
        }
    }

    /** Whether a colour reads as light; an unreadable one counts as light. */
    private static boolean light(PDColor colour) {
        try {
            int rgb = colour.toRGB();

            return ((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114
                    >= 128_000;
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /** The soft mask in force, rendered; an unreadable one leaves an empty region. */
    private Area softMask() throws IOException {
        PDSoftMask mask = getGraphicsState().getSoftMask();

        if (mask == null || nesting >= MAX_NESTING) {
            return null;
        }

        Matrix matrix = mask.getInitialTransformationMatrix();
        List<Object> key = List.of(mask.getCOSObject(),
                matrix == null ? ""
                        : Arrays.toString(matrix.getValues()[0])
                                + Arrays.toString(matrix.getValues()[1])
                                + Arrays.toString(matrix.getValues()[2]));
        Area known = masks.get(key);

        if (known != null) {
            return known;
        }

        // Empty until rendered, so a self-referencing mask stays finite.
        Area area = new Area();

        masks.put(key, area);

        try {
            PDTransparencyGroup group = mask.getGroup();

            if (group != null) {
                Type3Outlines engine = new Type3Outlines(COSName.ALPHA.equals(mask.getSubType())
                        ? Mode.ALPHA : Mode.LUMINOSITY, masks, getResources(), budget);

                engine.nesting = nesting + 1;

                engine.processChildStream(group, engine.getPage());

                area = engine.area();

                if (matrix != null) {
                    area.transform(matrix.createAffineTransform());
                }

                masks.put(key, area);
            }
        } catch (IOException | RuntimeException e) {
            if (e instanceof IOException io) {
                Decoded.rethrowFatal(io);
            }

            masks.put(key, area);
        }

        return area;
    }

    /** The clip in force, in page space. */
    private Area clip() {
        return clip;
    }

    @Override
    public void saveGraphicsState() {
        super.saveGraphicsState();

        clips.push(Optional.ofNullable(clip == null ? null : new Area(clip)));
    }

    @Override
    public void restoreGraphicsState() {
        super.restoreGraphicsState();

        if (!clips.isEmpty()) {
            clip = clips.pop().orElse(null);
        }
    }

    /** Applies the pending clip to the path it ends. */
    private void endOfPath() {
        if (pendingClip >= 0) {
            GeneralPath path = new GeneralPath(current);

            path.setWindingRule(pendingClip);

            if (!spendArea(conversion(path) + (clip == null ? 0 : segments(clip)))) {
                clip = new Area();
            }
            else if (clip == null) {
                clip = new Area(path);
            }
            else {
                clip.intersect(new Area(path));
            }

            pendingClip = -1;
        }

        current.reset();
    }

    private void fill(int windingRule) throws IOException {
        GeneralPath path = new GeneralPath(current);

        path.setWindingRule(windingRule);

        paint(path);
    }

    private void stroke() throws IOException {
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        double scale = Math.sqrt(Math.abs(ctm.getScaleX() * ctm.getScaleY()
                - ctm.getShearX() * ctm.getShearY()));
        float width = (float) Math.max(MIN_STROKE, getGraphicsState().getLineWidth() * scale);

        int cap = Math.max(0, Math.min(2, getGraphicsState().getLineCap()));
        int join = Math.max(0, Math.min(2, getGraphicsState().getLineJoin()));
        float miter = Math.max(1, getGraphicsState().getMiterLimit());

        int[] caps = {BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE};
        int[] joins = {BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL};

        if (mode == Mode.LUMINOSITY && !light(getGraphicsState().getStrokingColor())) {
            return;
        }

        paint(new BasicStroke(width, caps[cap], joins[join], miter).createStrokedShape(current),
                false);
    }

    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        current.moveTo(p0.getX(), p0.getY());
        current.lineTo(p1.getX(), p1.getY());
        current.lineTo(p2.getX(), p2.getY());
        current.lineTo(p3.getX(), p3.getY());
        current.closePath();
    }

    @Override
    public void drawImage(PDImage image) throws IOException {
        long pixels = (long) image.getWidth() * image.getHeight();

        if (pixels <= 0 || pixels > MAX_IMAGE_PIXELS) {
            return;
        }

        budget.spend(pixels >> 8);

        boolean stencil = image.isStencil();

        if (stencil && mode == Mode.LUMINOSITY
                && !light(getGraphicsState().getNonStrokingColor())) {
            return;
        }

        BufferedImage img = stencil ? image.getStencilImage(Color.BLACK) : image.getImage();

        if (img == null) {
            return;
        }

        int width = img.getWidth();
        int height = img.getHeight();

        Path2D.Double ink = new Path2D.Double(Path2D.WIND_NON_ZERO);
        int rectangles = 0;
        Map<Long, Integer> open = new HashMap<>();

        for (int y = 0; y <= height && rectangles < MAX_RECTANGLES; y++) {
            PdfFiles.stopIfInterrupted();

            Set<Long> runs = new HashSet<>();

            for (int x = 0; y < height && x < width; x++) {
                if (inked(img.getRGB(x, y), stencil)) {
                    int end = x;

                    while (end < width && inked(img.getRGB(end, y), stencil)) {
                        end++;
                    }

                    runs.add(((long) x << 32) | end);

                    x = end;
                }
            }

            // Runs that ended on this line leave as their rectangle; identical runs merge.
            Iterator<Map.Entry<Long, Integer>> it = open.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Long, Integer> e = it.next();

                if (!runs.contains(e.getKey())) {
                    rectangle(ink, (int) (e.getKey() >>> 32), (int) (long) e.getKey(),
                            e.getValue(), y, width, height);

                    rectangles++;

                    it.remove();
                }
            }

            for (long run : runs) {
                open.putIfAbsent(run, y);
            }
        }

        if (rectangles == 0) {
            return;
        }

        Shape glyph = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform()
                .createTransformedShape(ink);

        paint(glyph, false);
    }

    /** Appends a pixel rectangle within the unit square the image is drawn into. */
    private static void rectangle(Path2D.Double out, int x0, int x1, int y0, int y1, int width,
            int height) {
        out.append(new Rectangle2D.Double((double) x0 / width, 1 - (double) y1 / height,
                (double) (x1 - x0) / width, (double) (y1 - y0) / height), false);
    }

    /**
     * Stencils and alpha masks count opaque pixels; otherwise a glyph counts dark pixels and a
     * luminosity mask light ones.
     */
    private boolean inked(int argb, boolean stencil) {
        int alpha = argb >>> 24;

        if (stencil || mode == Mode.ALPHA) {
            return alpha >= 128;
        }

        int red = (argb >> 16) & 0xff;
        int green = (argb >> 8) & 0xff;
        int blue = argb & 0xff;

        boolean dark = red * 299 + green * 587 + blue * 114 < 128_000;

        return alpha >= 128 && (mode == Mode.LUMINOSITY) != dark;
    }

    @Override
    protected void showFontGlyph(Matrix trm, PDFont font, int code, Vector displacement) throws
            IOException {
        budget.spend(1);

        if (font instanceof PDVectorFont v) {
            GeneralPath p = v.getNormalizedPath(code);

            if (p == null) {
                return;
            }

            AffineTransform at = trm.createAffineTransform();

            at.scale(0.001, 0.001);

            paint(at.createTransformedShape(p));
        }
    }

    /** Caps the nested procedures one glyph may draw. */
    @Override
    protected void showType3Glyph(Matrix trm, PDType3Font font, int code, Vector displacement) throws
            IOException {
        budget.spend(1);

        if (nesting >= MAX_NESTING) {
            return;
        }

        nesting++;

        try {
            super.showType3Glyph(trm, font, code, displacement);
        } finally {
            nesting--;
        }
    }

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        budget.spend(1);

        super.processOperator(operator, operands);
    }

    /** Budget overruns and interruptions stop the glyph; other errors get the default handling. */
    @Override
    protected void operatorException(Operator operator, List<COSBase> operands, IOException e)
            throws IOException {
        if (e instanceof Decoded.TooLarge || e instanceof InterruptedIOException) {
            throw e;
        }

        super.operatorException(operator, operands, e);
    }

    @Override
    public void clip(int windingRule) {
        pendingClip = windingRule;
    }

    @Override
    public void moveTo(float x, float y) {
        current.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        if (current.getCurrentPoint() == null) {
            current.moveTo(x, y);
        }
        else {
            current.lineTo(x, y);
        }
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (current.getCurrentPoint() == null) {
            current.moveTo(x3, y3);
        }
        else {
            current.curveTo(x1, y1, x2, y2, x3, y3);
        }
    }

    @Override
    public Point2D getCurrentPoint() {
        return current.getCurrentPoint();
    }

    @Override
    public void closePath() {
        if (current.getCurrentPoint() != null) {
            current.closePath();
        }
    }

    @Override
    public void endPath() {
        endOfPath();
    }

    @Override
    public void strokePath() throws IOException {
        stroke();

        endOfPath();
    }

    @Override
    public void fillPath(int windingRule) throws IOException {
        fill(windingRule);

        endOfPath();
    }

    @Override
    public void fillAndStrokePath(int windingRule) throws IOException {
        fill(windingRule);
        stroke();

        endOfPath();
    }

    @Override
    public void shadingFill(COSName shadingName) throws IOException {
        Area clip = clip();

        if (clip != null) {
            paint(clip);
        }
    }

}
