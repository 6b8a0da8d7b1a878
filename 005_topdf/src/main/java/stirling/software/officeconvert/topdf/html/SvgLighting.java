/*
 * Computes SVG filter primitives over RGBA float images stored as four premultiplied floats per
 * pixel: feConvolveMatrix, feDisplacementMap, and diffuse and specular lighting. passesThrough
 * repeats the validity checks at the top of convolve, so a caller can learn beforehand whether
 * convolve would return its input. convolve charges its work to the drawing's budget before the
 * pixel loops and reads each tap through sample, which resolves off-image positions by edge mode.
 * light takes the first light child and builds an edge-padded alpha grid. It then shades each
 * pixel from a Sobel normal, using position to map point and spot lights into pixel space.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Locale;

import org.jsoup.nodes.Element;

/**
 * SVG filter primitives computed pixel by pixel: feConvolveMatrix, feDisplacementMap, and feDiffuseLighting and
 * feSpecularLighting over the Sobel-estimated surface normal of the input's alpha.
 */
final class SvgLighting {

    /** The longest kernel edge accepted, bounding the per-pixel work. */
    static final int MAX_ORDER = 32;

    private SvgLighting() {
    }

    /** Whether a feConvolveMatrix has an invalid order, kernel or target and so leaves its input unchanged. */
    static boolean passesThrough(Element fe) {
        // A missing order gives a 3 by 3 kernel, and a single value gives a square one.
        float[] order = SvgDraw.numbers(SvgDoc.attr(fe, "order"));
        int ow = order.length > 0 ? (int) order[0] : 3;
        int oh = order.length > 1 ? (int) order[1] : ow;
        // Rejects more than two values or any fractional one: for order "3.5", ow casts to 3,
        // which no longer equals 3.5, so the filter passes through.
        if (order.length > 2 || (order.length > 0 && (order[0] != ow || (order.length > 1 && order[1] != oh)))) {
            return true;
        }
        if (ow < 1 || oh < 1 || ow > MAX_ORDER || oh > MAX_ORDER) {
            return true;
        }
        // The kernel must hold exactly ow*oh numbers, for example nine for order 3.
        if (SvgDraw.numbers(SvgDoc.attr(fe, "kernelMatrix")).length != ow * oh) {
            return true;
        }
        // An absent target centres on ow/2, which is 1 for order 3; the -1 fallback for a present
        // target fails the range test below.
        int tx = SvgDoc.has(fe, "targetX") ? (int) SvgDraw.number(SvgDoc.attr(fe, "targetX"), -1f) : ow / 2;
        int ty = SvgDoc.has(fe, "targetY") ? (int) SvgDraw.number(SvgDoc.attr(fe, "targetY"), -1f) : oh / 2;
        return tx < 0 || tx >= ow || ty < 0 || ty >= oh;
    }

    /** Applies feConvolveMatrix; an invalid setup returns the input unchanged. */
    static SvgFilter.Img convolve(Element fe, SvgFilter.Img in, SvgDraw d) {
        // These checks must stay in step with passesThrough, or it will misreport which setups
        // leave the input unchanged.
        float[] order = SvgDraw.numbers(SvgDoc.attr(fe, "order"));
        int ow = order.length > 0 ? (int) order[0] : 3;
        int oh = order.length > 1 ? (int) order[1] : ow;
        // An invalid order, or one longer than MAX_ORDER, leaves the input as it is.
        if (order.length > 2 || (order.length > 0 && (order[0] != ow || (order.length > 1 && order[1] != oh))) || ow < 1 || oh < 1 || ow > MAX_ORDER || oh > MAX_ORDER) {
            return in;
        }
        float[] kernel = SvgDraw.numbers(SvgDoc.attr(fe, "kernelMatrix"));
        // The kernel must have exactly one entry per order cell.
        if (kernel.length != ow * oh) {
            return in;
        }
        // Both sums feed the default divisor: the edge kernel -1 -1 -1 -1 8 -1 -1 -1 -1 sums to 0,
        // so cancels holds and the divisor is 1, while a box of nine ones divides by 9.
        float sum = 0f;
        float absSum = 0f;
        for (float v : kernel) {
            sum += v;
            absSum += Math.abs(v);
        }
        // A kernel summing to (near) zero defaults the divisor to one; the tolerance keeps rounding residue from counting as a sum.
        boolean cancels = Math.abs(sum) <= 1e-6f * absSum;
        // A divisor of zero falls back to the same default.
        float divisor = SvgDraw.number(SvgDoc.attr(fe, "divisor"), cancels ? 1f : sum);
        if (divisor == 0f) {
            divisor = cancels ? 1f : sum;
        }
        // The bias is added after the division, so it is not scaled by the divisor.
        float bias = SvgDraw.number(SvgDoc.attr(fe, "bias"), 0f);
        int tx = SvgDoc.has(fe, "targetX") ? (int) SvgDraw.number(SvgDoc.attr(fe, "targetX"), -1f) : ow / 2;
        int ty = SvgDoc.has(fe, "targetY") ? (int) SvgDraw.number(SvgDoc.attr(fe, "targetY"), -1f) : oh / 2;
        if (tx < 0 || tx >= ow || ty < 0 || ty >= oh) {
            // A target outside the kernel leaves the input unchanged.
            return in;
        }
        String edge = SvgDoc.lower(SvgDoc.attr(fe, "edgeMode"));
        boolean keepAlpha = SvgDoc.lower(SvgDoc.attr(fe, "preserveAlpha")).equals("true");
        // One unit is charged per pixel per tap, computed in long so a large image with a 32 by 32
        // kernel cannot overflow int; once the budget is spent a fresh image of the same size is
        // returned.
        d.charge((long) in.w * in.h * ow * oh);
        if (d.spent()) {
            return new SvgFilter.Img(in.w, in.h);
        }
        SvgFilter.Img o = new SvgFilter.Img(in.w, in.h);
        // Scratch pixel that sample fills with r, g, b, a for each tap.
        float[] t = new float[4];
        // Taps that fall off the image under edgeMode none are skipped.
        for (int y = 0; y < in.h; y++) {
            for (int x = 0; x < in.w; x++) {
                float r = 0f, g = 0f, b = 0f, a = 0f;
                for (int ky = 0; ky < oh; ky++) {
                    for (int kx = 0; kx < ow; kx++) {
                        // The kernel is applied rotated by 180 degrees.
                        if (sample(in, x - tx + kx, y - ty + ky, edge, t, keepAlpha)) {
                            // With order 3 and target (1, 1), the tap up and left of the pixel (kx
                            // 0, ky 0) takes the last kernel entry, index 8.
                            float w = kernel[(oh - 1 - ky) * ow + (ow - 1 - kx)];
                            r += t[0] * w;
                            g += t[1] * w;
                            b += t[2] * w;
                            a += t[3] * w;
                        }
                    }
                }
                int idx = (y * in.w + x) * 4;
                // Under preserveAlpha the colors were summed unpremultiplied, so they are clamped
                // and then premultiplied again by the source alpha, which is kept as it is.
                if (keepAlpha) {
                    float pa = in.p[idx + 3];
                    o.p[idx] = clamp(r / divisor + bias) * pa;
                    o.p[idx + 1] = clamp(g / divisor + bias) * pa;
                    o.p[idx + 2] = clamp(b / divisor + bias) * pa;
                    o.p[idx + 3] = pa;
                } else {
                    // Alpha is convolved too; the bias on each color is scaled by the new alpha, which also caps the color.
                    float a2 = clamp(a / divisor + bias);
                    o.p[idx + 3] = a2;
                    // Capping each color at a2 keeps the premultiplied invariant that no color
                    // exceeds its alpha.
                    o.p[idx] = Math.min(a2, clamp(r / divisor + bias * a2));
                    o.p[idx + 1] = Math.min(a2, clamp(g / divisor + bias * a2));
                    o.p[idx + 2] = Math.min(a2, clamp(b / divisor + bias * a2));
                }
            }
        }
        return o;
    }

    /** Reads one pixel, resolving off-image positions by edge mode; false when edgeMode none leaves nothing to read. Under preserveAlpha the color is unpremultiplied. */
    private static boolean sample(SvgFilter.Img in, int x, int y, String how, float[] t, boolean keepAlpha) {
        if (x < 0 || y < 0 || x >= in.w || y >= in.h) {
            if (how.equals("none")) {
                return false;
            }
            // wrap uses floorMod, so x -1 maps to w - 1. Every other mode, including duplicate and
            // an empty or unknown value, clamps to the nearest edge pixel.
            if (how.equals("wrap")) {
                x = Math.floorMod(x, in.w);
                y = Math.floorMod(y, in.h);
            } else {
                x = Math.max(0, Math.min(in.w - 1, x));
                y = Math.max(0, Math.min(in.h - 1, y));
            }
        }
        int idx = (y * in.w + x) * 4;
        float a = in.p[idx + 3];
        if (keepAlpha) {
            // Fully transparent pixels read as black.
            t[0] = a > 0f ? in.p[idx] / a : 0f;
            t[1] = a > 0f ? in.p[idx + 1] / a : 0f;
            t[2] = a > 0f ? in.p[idx + 2] / a : 0f;
        } else {
            // Without preserveAlpha the premultiplied color is copied as stored.
            System.arraycopy(in.p, idx, t, 0, 3);
        }
        t[3] = a;
        return true;
    }

    /** A channel selector's index, anything but R, G or B reading as alpha. */
    private static int channel(String s) {
        // Stripping and upper-casing lets " r " match R, and an empty value falls to alpha.
        return switch (s.strip().toUpperCase(Locale.ROOT)) {
            case "R" -> 0;
            case "G" -> 1;
            case "B" -> 2;
            default -> 3;
        };
    }

    /** feDisplacementMap: each pixel is copied from the body at an offset read off the map's selected, unpremultiplied channels; non-finite scales give a transparent result. */
    static SvgFilter.Img displace(SvgFilter.Img body, SvgFilter.Img map, double sx, double sy, String xv, String yv) {
        SvgFilter.Img o = new SvgFilter.Img(body.w, body.h);
        if (Double.isFinite(sx) && Double.isFinite(sy)) {
            int xi = channel(xv), yi = channel(yv);
            for (int y = 0; y < body.h; y++) {
                for (int x = 0; x < body.w; x++) {
                    int idx = (y * body.w + x) * 4;
                    float pa = map.p[idx + 3];
                    // Choosing alpha reads alpha itself; a color channel is unpremultiplied, so
                    // 0.25 at alpha 0.5 reads 0.5.
                    float dx = xi == 3 ? pa : (pa > 0f ? map.p[idx + xi] / pa : 0f);
                    float dy = yi == 3 ? pa : (pa > 0f ? map.p[idx + yi] / pa : 0f);
                    // Offsets centre on 0.5: with scale 10, a channel value of 0.5 moves nothing
                    // and 1 reads from 5 pixels further on.
                    double fx = x + sx * (dx - 0.5), fy = y + sy * (dy - 0.5);
                    // Sources off the body leave the output pixel transparent; since fx and fy are
                    // non-negative here, the int casts below floor them.
                    if (fx >= 0 && fy >= 0 && fx < body.w && fy < body.h) {
                        System.arraycopy(body.p, ((int) fy * body.w + (int) fx) * 4, o.p, idx, 4);
                    }
                }
            }
        }
        return o;
    }

    /** feDiffuseLighting, or feSpecularLighting when {@code specular} is set. */
    static SvgFilter.Img light(Element fe, SvgStyle st, SvgFilter.Img in, boolean linear, boolean specular, SvgFilter.Ctx ctx) {
        SvgFilter.Img o = new SvgFilter.Img(in.w, in.h);
        // The first light child is used.
        Element light = null;
        for (Element c : fe.children()) {
            String n = SvgDoc.local(c).toLowerCase(Locale.ROOT);
            if (n.equals("fedistantlight") || n.equals("fepointlight") || n.equals("fespotlight")) {
                light = c;
                break;
            }
        }
        float scale = SvgDraw.number(SvgDoc.attr(fe, "surfaceScale"), 1f);
        // The same attribute default of 1 applies to both constants.
        float k = SvgDraw.number(SvgDoc.attr(fe, specular ? "specularConstant" : "diffuseConstant"), 1f);
        float shine = SvgDraw.number(SvgDoc.attr(fe, "specularExponent"), 1f);
        // A negative specular constant, or no light source, gives a transparent result.
        if (specular && k < 0f || light == null) {
            return o;
        }
        if (k < 0f) {
            // A negative diffuse constant gives opaque black.
            for (int i = 0; i < o.p.length; i += 4) {
                o.p[i + 3] = 1f;
            }
            return o;
        }
        // The specular exponent is clamped to 1 through 128, so 200 acts as 128; the spot light's
        // own exponent below is not clamped.
        shine = Math.max(1f, Math.min(128f, shine));
        String valueSpec = st.own("lighting-color", "white");
        int argb;
        if (valueSpec.equalsIgnoreCase("currentcolor")) {
            argb = st.color;
        } else {
            Integer parsed = Css.opaque(SvgDraw.percentAlpha(valueSpec));
            // A null or negative parsed value falls back to white.
            argb = parsed != null && parsed >= 0 ? parsed : 0xffffff;
        }
        // Channels scale to 0..1, so 0x808080 gives about 0.502 each.
        float[] lc = {((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f};
        // Under linear interpolation the light color is converted like the pixels it shades.
        if (linear) {
            for (int i = 0; i < 3; i++) {
                lc[i] = SvgFilter.linear(lc[i]);
            }
        }
        String variant = SvgDoc.local(light).toLowerCase(Locale.ROOT);
        AffineTransform T = ctx.toPixel();
        // The square root of the absolute determinant is a uniform length scale, 2 for a
        // scale-by-2 transform, applied to z, which the 2D transform cannot map.
        double size = Math.sqrt(Math.abs(T.getDeterminant()));
        double[] L = new double[3];
        double[] axis = null;
        double exponent = 1;
        double cone = -1;
        boolean distant = variant.equals("fedistantlight");
        // A distant light is a direction from azimuth and elevation; point and spot lights are positions mapped to pixels.
        if (distant) {
            double az = Math.toRadians(SvgDraw.number(SvgDoc.attr(light, "azimuth"), 0f));
            double el = Math.toRadians(SvgDraw.number(SvgDoc.attr(light, "elevation"), 0f));
            // Azimuth 0 with elevation 90 gives about (0, 0, 1), light from straight overhead.
            L = new double[]{Math.cos(az) * Math.cos(el), Math.sin(az) * Math.cos(el), Math.sin(el)};
        } else {
            L = position(light, "x", "y", "z", T, size, ctx);
            if (variant.equals("fespotlight")) {
                double[] at = position(light, "pointsAtX", "pointsAtY", "pointsAtZ", T, size, ctx);
                double[] d = {at[0] - L[0], at[1] - L[1], at[2] - L[2]};
                double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                // A light pointing at its own position gets a straight-down axis.
                axis = length > 0 ? new double[]{d[0] / length, d[1] / length, d[2] / length} : new double[]{0, 0, -1};
                exponent = SvgDraw.number(SvgDoc.attr(light, "specularExponent"), 1f);
                if (SvgDoc.has(light, "limitingConeAngle")) {
                    // The cone is kept as a cosine, 30 degrees giving about 0.866; without the
                    // attribute it stays -1 and the cone test is skipped.
                    cone = Math.cos(Math.toRadians(Math.abs(SvgDraw.number(SvgDoc.attr(light, "limitingConeAngle"), 90f))));
                }
            }
        }
        // The input's alpha, padded by one pixel on every side with the edge values.
        int gw = in.w + 2;
        float[] g = new float[gw * (in.h + 2)];
        // Padding lets the 3 by 3 window below read every neighbour without bounds checks, edge
        // pixels repeating outward.
        for (int y = -1; y <= in.h; y++) {
            int sy = Math.max(0, Math.min(in.h - 1, y));
            for (int x = -1; x <= in.w; x++) {
                int sx = Math.max(0, Math.min(in.w - 1, x));
                g[(y + 1) * gw + (x + 1)] = in.p[(sy * in.w + sx) * 4 + 3];
            }
        }
        // The quarter factor with surfaceScale makes flat alpha give nx = ny = 0, so the normal is
        // (0, 0, 1).
        double dxs = -scale / 4.0, dys = -scale / 4.0;
        for (int y = 0; y < in.h; y++) {
            int base = y * gw + 1;
            // In the padded grid, rows y, y+1 and y+2 hold the image rows above, at and below y;
            // base skips the padding column.
            int n = base, mid = base + gw, s = base + 2 * gw;
            for (int x = 0; x < in.w; x++) {
                double h00 = g[n + x - 1], h01 = g[n + x], h02 = g[n + x + 1];
                double h10 = g[mid + x - 1], h11 = g[mid + x], h12 = g[mid + x + 1];
                double h20 = g[s + x - 1], h21 = g[s + x], h22 = g[s + x + 1];
                // Sobel estimate of the surface normal.
                double nx = dxs * (h02 + 2 * h12 + h22 - (h00 + 2 * h10 + h20));
                double ny = dys * (h20 + 2 * h21 + h22 - (h00 + 2 * h01 + h02));
                // Dividing (nx, ny, 1) by its length gives a unit normal.
                double len = Math.sqrt(nx * nx + ny * ny + 1);
                nx /= len;
                ny /= len;
                double nz = 1 / len;
                double lx, ly, lz;
                if (distant) {
                    lx = L[0];
                    ly = L[1];
                    lz = L[2];
                } else {
                    // Unit vector from the surface point, raised by its alpha, to the light.
                    double dx = L[0] - x, dy = L[1] - y, dz = L[2] - scale * h11;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    lx = length > 0 ? dx / length : 0;
                    ly = length > 0 ? dy / length : 0;
                    lz = length > 0 ? dz / length : 1;
                }
                double cs = 1;
                if (axis != null) {
                    // Spotlight falloff: nothing behind the light or outside the limiting cone.
                    double d = -(lx * axis[0] + ly * axis[1] + lz * axis[2]);
                    // d is the cosine between the axis and the ray from light to point; with
                    // exponent 1, d 0.9 gives 0.9, and with a 30 degree cone, d 0.8 gives 0.
                    cs = d <= 0 || cone >= 0 && d < cone ? 0 : Math.pow(d, exponent);
                }
                double lit;
                if (specular) {
                    // The half vector adds the eye direction (0, 0, 1) to the light direction; hl
                    // normalises it.
                    double hz = lz + 1;
                    double hl = Math.sqrt(lx * lx + ly * ly + hz * hz);
                    double ns = hl > 0 ? (nx * lx + ny * ly + nz * hz) / hl : 0;
                    lit = k * Math.pow(Math.max(0, ns), shine);
                } else {
                    // Lambert shading: the diffuse constant times the cosine between normal and
                    // light, never below zero.
                    lit = k * Math.max(0, nx * lx + ny * ly + nz * lz);
                }
                int op = (y * in.w + x) * 4;
                float r = clamp((float) (lit * cs * lc[0])), gg = clamp((float) (lit * cs * lc[1])), b = clamp((float) (lit * cs * lc[2]));
                o.p[op] = r;
                o.p[op + 1] = gg;
                o.p[op + 2] = b;
                // Specular alpha is the brightest channel; diffuse output is always opaque.
                o.p[op + 3] = specular ? Math.max(r, Math.max(gg, b)) : 1f;
            }
        }
        return o;
    }

    /** A light's position in pixels; under bounding-box units the coordinates are fractions of the box first, and z is scaled by the transform's size factor. */
    private static double[] position(Element light, String ax, String ay, String az, AffineTransform T, double size, SvgFilter.Ctx ctx) {
        // Missing coordinates default to 0.
        double x = SvgDraw.number(SvgDoc.attr(light, ax), 0f);
        double y = SvgDraw.number(SvgDoc.attr(light, ay), 0f);
        double z = SvgDraw.number(SvgDoc.attr(light, az), 0f);
        // A fraction of the box maps into user space, so x 0.5 over a box at 10 with width 100
        // gives 60, and z scales by the box's mean diagonal, 100 for a 100 by 100 box.
        if (ctx.boxUnits() && ctx.bbox() != null) {
            x = ctx.bbox().getX() + x * ctx.bbox().getWidth();
            y = ctx.bbox().getY() + y * ctx.bbox().getHeight();
            z *= Math.sqrt((ctx.bbox().getWidth() * ctx.bbox().getWidth() + ctx.bbox().getHeight() * ctx.bbox().getHeight()) / 2);
        }
        Point2D p = T.transform(new Point2D.Double(x, y), null);
        return new double[]{p.getX(), p.getY(), z * size};
    }

    /** Clamps to [0, 1], NaN reading as zero. */
    private static float clamp(float v) {
        // NaN fails both comparisons, and v != v holds only for NaN.
        return v < 0 ? 0 : v > 1 ? 1 : (v != v ? 0 : v);
    }
}
