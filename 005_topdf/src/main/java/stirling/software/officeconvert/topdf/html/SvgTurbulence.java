/*
 * Generates gradient-noise images for an feTurbulence primitive. render reads the primitive's
 * attributes and builds one seeded instance, whose constructor fills a shuffled lattice and four
 * per-channel gradient tables. For every output pixel, render maps the pixel centre through the
 * inverted transform and calls turbulence once per channel. turbulence sums octaves of noise,
 * which looks up lattice corners and blends them; stitch state is rebuilt on each call and doubled
 * per octave. Results are written as premultiplied RGBA floats.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jsoup.nodes.Element;

/** Perlin turbulence noise for the feTurbulence filter primitive. */
final class SvgTurbulence {
    /**
     * B is the lattice size and BM masks an index into 0..B-1. N is added to coordinates in noise
     * so they are positive before truncation.
     */
    private static final int B = 0x100, BM = 0xff, N = 0x1000;
    private static final int RAND_M = 2147483647, RAND_A = 16807, RAND_Q = 127773, RAND_R = 2836;
    private static final int MAX_OCTAVES = 10;

    /**
     * Holds a permutation of 0..B-1 in the first B slots, repeated after them, so lookups such as
     * lattice[i + by1] with both indexes up to B-1 stay in range.
     */
    private final int[] lattice = new int[B + B + 2];
    /**
     * Unit gradient vectors per channel, indexed like lattice, with the same repeated tail.
     */
    private final double[][][] gradient = new double[4][B + B + 2][2];

    /**
     * Every value comes from one random sequence in a fixed order: the gradients of channel 0,
     * then channels 1 to 3, then the shuffle. Reordering these loops changes the pattern a given
     * seed produces.
     */
    private SvgTurbulence(long seed) {
        long state = setup(seed);
        for (int channel = 0; channel < 4; channel++) {
            for (int i = 0; i < B; i++) {
                lattice[i] = i;
                for (int j = 0; j < 2; j++) {
                    state = random(state);
                    // state % (B + B) lies in 0..2B-1, so each component starts in [-1, 1) before
                    // normalisation; a zero vector is left undivided.
                    gradient[channel][i][j] = (double) ((state % (B + B)) - B) / B;
                }
                double s = Math.sqrt(gradient[channel][i][0] * gradient[channel][i][0]
                        + gradient[channel][i][1] * gradient[channel][i][1]);
                if (s > 0) {
                    gradient[channel][i][0] /= s;
                    gradient[channel][i][1] /= s;
                }
            }
        }
        // Swaps each slot from B-1 down to 1 with a slot picked by the sequence, so lattice stays
        // a permutation.
        for (int i = B - 1; i > 0; i--) {
            int tmp = lattice[i];
            state = random(state);
            int j = (int) (state % B);
            lattice[i] = lattice[j];
            lattice[j] = tmp;
        }
        // Copies the first B+2 entries after the first B, so indexes up to 2B+1 mirror the start
        // of the table.
        for (int i = 0; i < B + 2; i++) {
            lattice[B + i] = lattice[i];
            for (int channel = 0; channel < 4; channel++) {
                gradient[channel][B + i][0] = gradient[channel][i][0];
                gradient[channel][B + i][1] = gradient[channel][i][1];
            }
        }
    }

    /**
     * Maps the seed into 1..RAND_M-1. Zero or negative seeds become -(seed % (RAND_M - 1)) + 1, so
     * 0 gives 1 and -5 gives 6; larger seeds are capped.
     */
    private static long setup(long seed) {
        if (seed <= 0) seed = -(seed % (RAND_M - 1)) + 1;
        if (seed > RAND_M - 1) seed = RAND_M - 1;
        return seed;
    }

    /**
     * Multiplies by RAND_A modulo RAND_M using seed % RAND_Q and seed / RAND_Q, and lifts a result
     * at or below zero by RAND_M so the sequence stays positive.
     */
    private static long random(long seed) {
        long result = RAND_A * (seed % RAND_Q) - RAND_R * (seed / RAND_Q);
        return result <= 0 ? result + RAND_M : result;
    }

    /**
     * Weight 3t² - 2t³ has zero slope at t = 0 and t = 1, so neighbouring cells blend without
     * creases.
     */
    private static double curve(double t) { return t * t * (3.0 - 2.0 * t); }

    private static double lerp(double t, double a, double b) { return a + t * (b - a); }

    private double noise(int channel, double x, double y, int[] stitch) {
        // Shifting by N keeps coordinates above -N positive, so the int cast floors them: x = 1.3
        // becomes 4097.3, giving bx0 = 4097, rx0 = 0.3 and rx1 = -0.7, and the mask below turns
        // 4097 into 1.
        x += N;
        int bx0 = (int) x, bx1 = bx0 + 1;
        double rx0 = x - (int) x, rx1 = rx0 - 1;
        y += N;
        int by0 = (int) y, by1 = by0 + 1;
        double ry0 = y - (int) y, ry1 = ry0 - 1;

        // A corner at or past the wrap column stitch[2] or row stitch[3] moves back by the tile
        // width stitch[0] or height stitch[1], so the far edge repeats the near one.
        if (stitch != null) {
            if (bx0 >= stitch[2]) bx0 -= stitch[0];
            if (bx1 >= stitch[2]) bx1 -= stitch[0];
            if (by0 >= stitch[3]) by0 -= stitch[1];
            if (by1 >= stitch[3]) by1 -= stitch[1];
        }

        bx0 &= BM;
        bx1 &= BM;
        by0 &= BM;
        by1 &= BM;

        int i = lattice[bx0], j = lattice[bx1];
        int b00 = lattice[i + by0], b10 = lattice[j + by0];
        int b01 = lattice[i + by1], b11 = lattice[j + by1];
        double sx = curve(rx0), sy = curve(ry0);

        double[] q = gradient[channel][b00];
        double u = rx0 * q[0] + ry0 * q[1];
        q = gradient[channel][b10];
        double v = rx1 * q[0] + ry0 * q[1];
        double a = lerp(sx, u, v);

        q = gradient[channel][b01];
        u = rx0 * q[0] + ry1 * q[1];
        q = gradient[channel][b11];
        v = rx1 * q[0] + ry1 * q[1];
        double b = lerp(sx, u, v);

        return lerp(sy, a, b);
    }

    /**
     * Sums octaves of noise at doubling frequency and halving weight; fractal adds signed values,
     * otherwise absolute values are added.
     */
    private double turbulence(int channel, double x, double y, double fx, double fy,
                              int octaves, boolean fractal, boolean stitch,
                              double ox, double oy, double width, double height) {
        int[] stitchData = null;
        if (stitch) {
            // Picks the closer of the floor and ceiling frequencies that fit whole cells across
            // the tile. Width 100 and fx 0.037 give 0.03 and 0.04, with ratios 1.23 and 1.08, so
            // fx becomes 0.04; when width * fx is below 1, low is 0 and its infinite ratio selects
            // high.
            if (fx != 0) {
                double low = Math.floor(width * fx) / width, high = Math.ceil(width * fx) / width;
                fx = fx / low < high / fx ? low : high;
            }
            if (fy != 0) {
                double low = Math.floor(height * fy) / height, high = Math.ceil(height * fy) / height;
                fy = fy / low < high / fy ? low : high;
            }
            // w and h are the tile size in cells. Each wrap position is the scaled tile origin
            // plus N plus one tile.
            int w = (int) (width * fx + 0.5), h = (int) (height * fy + 0.5);
            stitchData = new int[] {w, h, (int) (ox * fx + N + w), (int) (oy * fy + N + h)};
        }
        double sum = 0;
        x *= fx;
        y *= fy;
        double amplitude = 1;
        for (int i = 0; i < octaves; i++) {
            double n = noise(channel, x, y, stitchData);
            sum += fractal ? n / amplitude : Math.abs(n) / amplitude;
            x *= 2;
            y *= 2;
            amplitude *= 2;
            if (stitchData != null) {
                stitchData[0] *= 2;
                // Because the wrap position sits in N-shifted space, doubling it removes one N: N
                // + w becomes N + 2w, matching the doubled coordinates.
                stitchData[2] = 2 * stitchData[2] - N;
                stitchData[1] *= 2;
                stitchData[3] = 2 * stitchData[3] - N;
            }
        }
        return sum;
    }

    /**
     * A non-invertible inverse returns the image unpainted.
     */
    static SvgFilter.Img render(Element primitive, int width, int height, AffineTransform inverse,
                                boolean clipped, Rectangle2D clip) {
        float[] frequencies = SvgDraw.numbers(SvgDoc.attr(primitive, "baseFrequency"));
        double baseX = frequencies.length > 0 ? frequencies[0] : 0;
        double baseY = frequencies.length > 1 ? frequencies[1] : baseX;
        SvgFilter.Img output = new SvgFilter.Img(width, height);
        // A negative base frequency leaves the image unpainted.
        if (baseX < 0 || baseY < 0) return output;

        float octaves = SvgDraw.number(SvgDoc.attr(primitive, "numOctaves"), 1);
        // Negative counts become 1 and larger ones are capped at MAX_OCTAVES. The cast truncates,
        // so 2.7 gives 2, and 0 gives a turbulence sum of 0.
        int numOctaves = (int) Math.min(MAX_OCTAVES, octaves < 0 ? 1 : octaves);
        long seed = (long) SvgDraw.number(SvgDoc.attr(primitive, "seed"), 0);
        boolean fractal = SvgDoc.lower(SvgDoc.attr(primitive, "type")).equals("fractalnoise");
        boolean stitch = SvgDoc.lower(SvgDoc.attr(primitive, "stitchTiles")).equals("stitch");

        SvgTurbulence shader = new SvgTurbulence(seed);
        AffineTransform forward;
        try { forward = inverse.createInverse(); } catch (NoninvertibleTransformException e) {
            return output;
        }
        // The stitch tile is the bounding box, mapped through forward, of the clip or, without a
        // non-empty clip, of the whole image.
        Rectangle2D region = clip != null && !clip.isEmpty() ? clip
                : new Rectangle2D.Double(0, 0, width, height);
        Rectangle2D pattern = forward.createTransformedShape(region).getBounds2D();

        Point2D.Double point = new Point2D.Double();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            point.setLocation(x + 0.5, y + 0.5);
            Point2D uv = forward.transform(point, null);
            double[] rgba = new double[4];
            for (int channel = 0; channel < 4; channel++) {
                double value = shader.turbulence(channel, uv.getX(), uv.getY(), baseX, baseY,
                        numOctaves, fractal, stitch, pattern.getX(), pattern.getY(),
                        pattern.getWidth(), pattern.getHeight());
                // Fractal sums map by (v + 1) / 2, so 0 becomes 0.5; both kinds are then clamped
                // to 0..1.
                if (fractal) value = (value + 1) / 2;
                rgba[channel] = Math.max(0, Math.min(1, value));
            }
            // Four floats per pixel in row-major order, with colour premultiplied by alpha.
            int o = (y * width + x) * 4;
            float alpha = (float) rgba[3];
            output.p[o] = (float) rgba[0] * alpha;
            output.p[o + 1] = (float) rgba[1] * alpha;
            output.p[o + 2] = (float) rgba[2] * alpha;
            output.p[o + 3] = alpha;
        }
        return output;
    }
}
