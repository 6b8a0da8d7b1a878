package stirling.software.officeconvert.slides;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType3;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3;

/**
 * Reconstructs a PDF axial or radial shading as a gradient with a small number of stops.
 *
 * <p>This is deliberately conservative: anything it cannot represent returns {@code null}.
 */
final class Shadings {

    /** Samples per unit interval before stop reduction. */
    private static final int SAMPLES = 128;

    /** Most stops a gradient may keep after reduction. */
    private static final int MAX_STOPS = 10;

    /** Largest per-channel deviation from a linear chord, 2.5/255. */
    private static final double TOLERANCE = 0.00980392156862745;

    /** Allowed offset of a radial centre from the box centre, as a fraction of the box's larger side. */
    private static final double CENTRED = 0.005;

    private Shadings() {}

    /**
     * Reconstruct a gradient shading as a sampled ramp, or {@code null}.
     *
     * @param shading the shading to reconstruct
     * @param context the affine transformation from the shading's coordinate space to display space
     * @param clip the area being filled, in display coordinates
     */
    static Gradient of(PDShading shading, AffineTransform context, Rectangle2D clip) {
        if (clip.getWidth() < 0.5 || clip.getHeight() < 0.5 || shading.getBBox() != null) {
            return null;
        }
        try {
            return switch (shading) {
                case PDShadingType3 radial -> radial(radial, context, clip);
                case PDShadingType2 axial when axial.getShadingType() == 2 ->
                        axial(axial, context, clip);
                default -> null; // other shading types are not reconstructed
            };
        } catch (IOException | RuntimeException | NoninvertibleTransformException unreadable) {
            return null; // a broken shading degrades to no gradient, never to a failed conversion
        }
    }

    // -------------------------------------------------------------------------------- axial

    private static Gradient axial(
            PDShadingType2 shading, AffineTransform context, Rectangle2D clip)
            throws IOException, NoninvertibleTransformException {
        float[] coords = floats(shading.getCoords(), 4);
        if (coords == null) {
            return null;
        }
        double dx = coords[2] - coords[0];
        double dy = coords[3] - coords[1];
        double length2 = dx * dx + dy * dy;
        if (length2 < 1e-9) {
            return null; // degenerate axis
        }

        // Express the clip's corners as fractions along the colour axis.
        AffineTransform inverse = context.createInverse();
        double t0 = Double.MAX_VALUE;
        double t1 = -Double.MAX_VALUE;
        for (Point2D corner : corners(clip)) {
            Point2D local = inverse.transform(corner, null);
            double t = ((local.getX() - coords[0]) * dx + (local.getY() - coords[1]) * dy) / length2;
            t0 = Math.min(t0, t);
            t1 = Math.max(t1, t);
        }
        if (t1 - t0 < 1e-6) {
            return null; // the clip spans no visible part of the axis
        }

        // Direction of the axis in display space, through the transpose of the inverse.
        double ux = inverse.getScaleX() * dx + inverse.getShearY() * dy;
        double uy = inverse.getShearX() * dx + inverse.getScaleY() * dy;

        // Wrap into [0, 360) with one-millidegree quantisation.
        float angle =
                Math.floorMod(Math.round(Math.toDegrees(Math.atan2(uy, ux)) * 1_000), 360_000)
                        / 1_000f;
        return sample(shading, false, angle, t0, t1);
    }

    // ------------------------------------------------------------------------------- radial

    private static Gradient radial(
            PDShadingType3 shading, AffineTransform context, Rectangle2D clip) throws IOException {
        float[] coords = floats(shading.getCoords(), 6);
        if (coords == null || coords[2] < 0 || coords[5] < 0) {
            return null;
        }
        double scale = Math.max(Math.max(coords[2], coords[5]), 1e-6);
        if (Math.abs(coords[3] - coords[0]) > 1e-3 * scale
                || Math.abs(coords[4] - coords[1]) > 1e-3 * scale) {
            return null; // eccentric cone
        }
        if (!conformal(context)) {
            return null; // a skewed or non-uniformly scaled context maps the circles to ellipses
        }

        // Under a conformal transform every radius scales by the square root of the determinant.
        double uniformScale = Math.sqrt(Math.abs(context.getDeterminant()));

        double inner = coords[2] * uniformScale;
        double outer = coords[5] * uniformScale;
        if (Math.abs(outer - inner) < 1e-6) {
            return null; // equal radii leave no ramp
        }

        // The centre must sit on the clip's centre, within a tolerance relative to the clip's size.
        Point2D cone = context.transform(new Point2D.Double(coords[0], coords[1]), null);
        double tolerance = CENTRED * Math.max(clip.getWidth(), clip.getHeight()) + 0.5;
        if (Math.abs(cone.getX() - clip.getCenterX()) > tolerance
                || Math.abs(cone.getY() - clip.getCenterY()) > tolerance) {
            return null; // eccentric on the page
        }

        // Out to the far corner, so no pixel of the clip lies beyond the ramp's end.
        double reach = Math.hypot(clip.getWidth(), clip.getHeight()) / 2.0;
        return sample(shading, true, 0f, -inner / (outer - inner), (reach - inner) / (outer - inner));
    }

    // -------------------------------------------------------------------------------- sampling

    private static Gradient sample(
            PDShadingType2 shading, boolean radial, float angle, double t0, double t1)
            throws IOException {
        boolean[] extend = extend(shading.getExtend());

        // The function's domain; a missing one means [0, 1].
        float[] domain = floats(shading.getDomain(), 2);
        float d0 = domain == null ? 0f : domain[0];
        float d1 = domain == null ? 1f : domain[1];

        // Uniform sample positions along the drawn gradient.
        List<Double> ts = new ArrayList<>();
        for (int i = 0; i <= SAMPLES; i++) {
            ts.add(i / (double) SAMPLES);
        }

        // The ramp's ends and a stitching function's bounds are sampled exactly as well.
        List<Double> edges = new ArrayList<>(List.of(0d, 1d));
        if (shading.getFunction() instanceof PDFunctionType3 stitched
                && stitched.getBounds() != null
                && d1 != d0) {
            for (float bound : stitched.getBounds().toFloatArray()) {
                edges.add((bound - d0) / (double) (d1 - d0));
            }
        }

        for (double edge : edges) {
            double at = (edge - t0) / (t1 - t0);
            if (at > 0 && at < 1) {
                ts.add(at);
            }
        }
        ts.sort(null);

        int n = ts.size();
        double[] positions = new double[n];
        double[][] rgb = new double[n][];

        PDColorSpace colourSpace = shading.getColorSpace();
        for (int i = 0; i < n; i++) {
            double t = ts.get(i);
            double u = t0 + t * (t1 - t0);
            if (u < -1e-6 && !extend[0]) {
                return null; // without extend the shading paints nothing there
            }
            if (u > 1.000001 && !extend[1]) {
                return null;
            }
            u = Math.clamp(u, 0d, 1d);
            float[] colour = colourSpace.toRGB(shading.evalFunction((float) (d0 + u * (d1 - d0))));
            positions[i] = t;
            rgb[i] = new double[] {colour[0], colour[1], colour[2]};
        }

        // Reduce the samples to the stops needed to stay within TOLERANCE of a linear ramp.
        List<Integer> keep = new ArrayList<>();
        keep.add(0);
        simplify(positions, rgb, 0, n - 1, keep);
        keep.add(n - 1);
        if (keep.size() > MAX_STOPS) {
            return null; // too many stops
        }

        float[] stops = new float[keep.size()];
        int[] colours = new int[keep.size()];
        for (int i = 0; i < keep.size(); i++) {
            int k = keep.get(i);
            stops[i] = (float) positions[k];
            colours[i] = rgb(rgb[k]);
        }
        return new Gradient(radial, angle, stops, colours);
    }

    /**
     * Recursively keep the sample that strays furthest from its chord, while any strays by more
     * than {@link #TOLERANCE}.
     */
    private static void simplify(
            double[] position, double[][] rgb, int lo, int hi, List<Integer> keep) {
        double worst = TOLERANCE;
        int worstAt = -1;
        double span = position[hi] - position[lo];
        for (int i = lo + 1; i < hi; i++) {
            double f = span <= 0 ? 0 : (position[i] - position[lo]) / span;
            for (int c = 0; c < 3; c++) {
                double mix = rgb[lo][c] + f * (rgb[hi][c] - rgb[lo][c]);
                double deviation = Math.abs(rgb[i][c] - mix);
                if (deviation > worst) {
                    worst = deviation;
                    worstAt = i;
                }
            }
        }
        if (worstAt < 0) {
            return;
        }
        simplify(position, rgb, lo, worstAt, keep);
        keep.add(worstAt);
        simplify(position, rgb, worstAt, hi, keep);
    }

    private static int rgb(double[] c) {
        int r = (int) Math.round(Math.clamp(c[0], 0, 1) * 255);
        int g = (int) Math.round(Math.clamp(c[1], 0, 1) * 255);
        int b = (int) Math.round(Math.clamp(c[2], 0, 1) * 255);
        return (r << 16) | (g << 8) | b;
    }

    private static boolean conformal(AffineTransform t) {
        double scale = t.getScaleX();
        double angle = t.getShearY();
        double magnitude = Math.max(Math.max(Math.abs(scale), Math.abs(angle)),
                Math.max(Math.abs(t.getShearX()), Math.abs(t.getScaleY())));
        double epsilon = 1e-3 * magnitude;
        return (Math.abs(scale - t.getScaleY()) <= epsilon && Math.abs(angle + t.getShearX()) <= epsilon)
                || (Math.abs(scale + t.getScaleY()) <= epsilon && Math.abs(angle - t.getShearX()) <= epsilon);
    }

    private static Point2D[] corners(Rectangle2D r) {
        return new Point2D[] {
            new Point2D.Double(r.getMinX(), r.getMinY()),
            new Point2D.Double(r.getMaxX(), r.getMinY()),
            new Point2D.Double(r.getMinX(), r.getMaxY()),
            new Point2D.Double(r.getMaxX(), r.getMaxY())
        };
    }

    private static boolean[] extend(COSArray a) {
        boolean[] out = new boolean[2];
        for (int i = 0; a != null && i < 2 && i < a.size(); i++) {
            out[i] = a.getObject(i) instanceof COSBoolean b && b.getValue();
        }
        return out;
    }

    private static float[] floats(COSArray a, int n) {
        if (a == null || a.size() < n) {
            return null;
        }
        float[] values = a.toFloatArray();
        for (float value : values) {
            if (!Float.isFinite(value)) {
                return null; // reject NaN and infinities
            }
        }
        return values;
    }
}
