/*
 * Builds per-pixel color adjustments from raw layer data. A type tag selects a parser that reads
 * big-endian fields from a ByteBuffer and returns an Adjustments whose apply maps one pixel's
 * channel values into dst. Most parsers precompute 1024-entry tables over 0..1 with lut and wrap
 * them in Luts, which applies each channel's own table and then an optional master table,
 * interpolating through look. Posterize, threshold and the hue/saturation paths compute per pixel
 * instead. Curves and non-legacy brightness sample natural cubic splines through control points,
 * and any RuntimeException during parsing yields null.
 */
package stirling.software.officeconvert.topdf.psd;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Color-adjustment layers applied per pixel, mostly through per-channel lookup tables.
 */
abstract class Adjustments {

    static final int MAX_BYTES = 64 * 1024;

    /**
     * Table size used by lut and look: input 0..1 maps onto indices 0..1023.
     */
    static final int LUT = 1024;

    /**
     * Reads count channel values starting at src[srcOffset] and writes them to dst from index 0,
     * so dst[i] is channel i of the same pixel.
     */
    abstract void apply(float[] src, int srcOffset, int count, float[] dst);

    /**
     * Without a descriptor, brightness falls back to the raw fields in data with legacy behaviour.
     */
    static Adjustments of(String type, byte[] data, int mode, int depth) {
        return of(type, data, null, mode, depth);
    }

    static Adjustments of(String type, byte[] data, byte[] descriptor, int mode, int depth) {
        if (data == null) return null;
        try {
            // Unknown tags give null, as do parsers that reject the mode or version.
            return switch (type) {
                case "brit" -> brightness(data, descriptor, mode);
                case "levl" -> levels(data, mode);
                case "curv" -> curves(data, mode);
                case "expA" -> exposure(data, mode, depth);
                case "hue2" -> hueSaturation(data, mode);
                // Reads nothing from data; each channel gets its own table of 1 - v and there is
                // no master.
                case "nvrt" -> new Luts(identity(mode, v -> 1 - v), null);
                case "post" -> posterize(data, mode, depth);
                case "thrs" -> threshold(data, mode, depth);
                default -> null;
            };
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * One separate table per channel, all sampled from the same function.
     */
    private static float[][] identity(int mode, Fn f) {
        float[][] every = new float[channels(mode)][];
        for (int i = 0; i < every.length; i++) every[i] = lut(f);
        return every;
    }

    /**
     * Modes 3 and 9 give three planes, mode 4 gives four, and every other mode gives one.
     */
    private static int channels(int mode) {
        return switch (mode) {
            case 3, 9 -> 3;
            case 4 -> 4;
            default -> 1; // one plane
        };
    }

    static float[] lut(Fn f) {
        float[] table = new float[LUT];
        // Entry i holds f at i/1023, so entry 0 is f(0) and entry 1023 is f(1), each clamped with
        // Colors.clamp.
        for (int i = 0; i < LUT; i++) table[i] = Colors.clamp(f.at(i / (float) (LUT - 1)));
        return table;
    }

    /**
     * Linear interpolation between neighbouring entries: v = 0.5 gives pos 511.5, halfway between
     * table[511] and table[512].
     */
    static float look(float[] table, float v) {
        float pos = Colors.clamp(v) * (LUT - 1);
        int i = (int) pos;
        // At v >= 1 pos reaches 1023, and this return keeps table[i + 1] from reading past the
        // end.
        if (i >= LUT - 1) return table[LUT - 1];
        return table[i] + (table[i + 1] - table[i]) * (pos - i);
    }

    private static Adjustments posterize(byte[] data, int mode, int depth) {
        // Level count is an unsigned short clamped to 2..255, so levels - 1 is at least 1 in the
        // division below.
        int levels = Math.max(2, Math.min(255, ByteBuffer.wrap(data).getShort() & 0xFFFF));
        // Scale sits just under levels so v = 1 floors to levels - 1; with levels 4 at depth 8, v
        // = 0.5 gives floor(1.992) = 1, output 1/3.
        float scale = levels * (depth == 8 ? 0.99609375f : 0.99998474f);
        int color = channels(mode);
        return new Adjustments() {
            @Override
            void apply(float[] src, int o, int count, float[] dst) {
                for (int i = 0; i < count; i++) {
                    float v = src[o + i];
                    float q =
                            Math.min(
                                    levels - 1,
                                    (float) Math.floor(Colors.clamp(v) * scale + 0.00001f));
                    // Only the first channels(mode) values are quantized; any further channels
                    // pass through unchanged.
                    dst[i] = i < color ? q / (levels - 1) : v;
                }
            }
        };
    }

    private static Adjustments threshold(byte[] data, int mode, int depth) {
        // Only modes 3, 1 and 8 get a threshold; others yield null.
        if (mode != 3 && mode != 1 && mode != 8) return null;
        int level = ByteBuffer.wrap(data).getShort() & 0xFFFF;
        return new Adjustments() {
            @Override
            void apply(float[] src, int o, int count, float[] dst) {
                // With three or more channels gray is a weighted sum of the first three, otherwise
                // the first channel alone.
                float gray =
                        count >= 3
                                ? 0.3f * src[o] + 0.59f * src[o + 1] + 0.11f * src[o + 2]
                                : src[o];
                // color above 8 bits keeps the float gray unrounded, otherwise it is rounded
                // to the 0..255 grid
                float sample =
                        count >= 3 && depth > 8 ? gray * 255 : Math.round(gray * 255.0f);
                // At 8 bits gray 0.5 rounds to 128, so level 128 gives 1; every channel of the
                // pixel gets the same 0 or 1.
                float bit = sample >= level ? 1f : 0f;
                for (int i = 0; i < count; i++) dst[i] = bit;
            }
        };
    }

    private static Adjustments levels(byte[] data, int mode) {
        ByteBuffer in = ByteBuffer.wrap(data);
        int version = in.getShort() & 0xFFFF;
        // Only version 2 is accepted.
        if (version != 2) return null;
        int planes = channels(mode);
        float[][] per = new float[planes][];
        float[] master = null;
        // Record 0 is the master and records 1..planes belong to the channels; each record is five
        // shorts (10 bytes), and a short buffer leaves later channels null, which Luts treats as
        // unchanged.
        for (int ch = 0; ch <= planes && in.remaining() >= 10; ch++) {
            float ib = (in.getShort() & 0xFFFF) / 255f;
            float iw = (in.getShort() & 0xFFFF) / 255f;
            float ob = (in.getShort() & 0xFFFF) / 255f;
            float ow = (in.getShort() & 0xFFFF) / 255f;
            // Gamma is stored in hundredths, so 100 means 1.0; clamping keeps 1 / gam finite.
            float gam = Math.max(0.01f, Math.min(9.99f, (in.getShort() & 0xFFFF) / 100f));
            // Equal black and white inputs would divide by zero, so the span falls back to 1.
            float span = Math.abs(iw - ib) > 1e-6f ? iw - ib : 1;
            // With input 0..255, output 0..255 and gamma 100 the table is the identity.
            float[] curve = lut(v -> ob + (float) Math.pow(Colors.clamp((v - ib) / span), 1 / gam) * (ow - ob));
            if (ch == 0) {
                master = curve;
            } else {
                per[ch - 1] = curve;
            }
        }
        // Modes 1 and 8 drop the master, so their single plane uses only record 1.
        return new Luts(per, (mode == 1 || mode == 8) ? null : master);
    }

    private static Adjustments curves(byte[] data, int mode) {
        ByteBuffer in = ByteBuffer.wrap(data);
        int version = in.get() & 0xFF;
        int layers = in.getShort() & 0xFFFF;
        long present = in.getInt() & 0xFFFFFFFFL;
        // Header is a version byte that must be 0, a layer kind of 1 or 4, and a 32-bit field read
        // as unsigned.
        if (version != 0 || (layers != 1 && layers != 4)) return null;
        // Kind 1 treats the field as a bit mask and counts its set bits; kind 4 treats it as a
        // plain count, capped at 64.
        int count =
                layers == 1
                        ? Long.bitCount(present)
                        : (int) Math.min(present, 64); // capped at 64
        int[] slots = new int[count]; // 0 = the composite curve
        // Set bit positions in ascending order: a mask of 0b101 gives slots {0, 2}, the composite
        // and the second channel; slots is used only for kind 1.
        for (int i = 0, bit = 0; bit < 32 && i < count; bit++) {
            if ((present >> bit & 1) != 0) slots[i++] = bit;
        }
        int planes = channels(mode);
        float[][] per = new float[planes][];
        float[] master = null;
        float[][] curves = new float[count][];
        // Each call consumes one curve's points; a bad curve throws and of returns null.
        for (int i = 0; i < count; i++) curves[i] = spline(in);
        int[] idOf = layers == 1 ? slots : null;
        // optional "Crv " block replaces the curves read above
        if (in.remaining() >= 10 && in.getInt() == 0x43727620) {
            in.getShort();
            // Each entry is a short channel id followed by one curve, and the count is capped at
            // 64.
            int n = (int) Math.min(in.getInt() & 0xFFFFFFFFL, 64);
            curves = new float[n][];
            idOf = new int[n];
            for (int i = 0; i < n; i++) {
                idOf[i] = in.getShort() & 0xFFFF;
                curves[i] = spline(in);
            }
        }
        if (idOf == null) {
            idOf = new int[curves.length];
            for (int i = 0; i < idOf.length; i++) idOf[i] = i; // layers 4: values implicit 0..n
        }
        // Id 0 becomes the master and id k fills per[k - 1]; ids past the plane count are ignored.
        for (int i = 0; i < curves.length; i++) {
            if (curves[i] == null) continue;
            if (idOf[i] == 0) {
                master = curves[i];
            } else if (idOf[i] - 1 < planes) per[idOf[i] - 1] = curves[i];
        }
        boolean gray = mode == 1 || mode == 8;
        // Gray modes move the master into the one plane unless a plane curve exists, and then drop
        // the master so it is not applied twice.
        if (gray) {
            // single grayscale curve applies to the one plane
            if (per.length > 0 && per[0] == null) per[0] = master;
        }
        return new Luts(per, gray ? null : master);
    }

    private static float[] spline(ByteBuffer in) {
        int count = in.getShort() & 0xFFFF;
        // Curves need 2 to 19 points.
        if (count < 2 || count > 19) throw new IllegalArgumentException("curve points");
        double[] y = new double[count];
        double[] x = new double[count];
        for (int i = 0; i < count; i++) {
            // Each point is stored output first, then input.
            float out = in.getShort() & 0xFFFF; // output value: y
            float input = in.getShort() & 0xFFFF;
            y[i] = out;
            x[i] = input;
        }
        // Inputs must strictly increase, otherwise a segment width in curve would be zero or
        // negative.
        for (int i = 1; i < count; i++) {
            if (x[i] <= x[i - 1]) throw new IllegalArgumentException("curve order");
        }
        return curve(x, y);
    }

    // natural cubic spline through the control points, sampled into a lookup table
    private static float[] curve(double[] x, double[] y) {
        // Control points are scaled from 0..255 to 0..1 to match the lookup domain.
        int n = x.length;
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = x[i] / 255;
            ys[i] = y[i] / 255;
        }
        double[] m = natural(xs, ys);
        return lut(v -> {
            // Inputs outside the first and last control points are clamped, so the curve is flat
            // beyond its ends.
            double t = Math.max(xs[0], Math.min(xs[n - 1], v));
            int i = 0;
            while (i < n - 2 && t > xs[i + 1]) i++;
            double h = xs[i + 1] - xs[i];
            double a = (xs[i + 1] - t) / h;
            double b = (t - xs[i]) / h;
            // Cubic spline evaluation from the second derivatives m; with two points m is all
            // zero, so (0,0) and (255,255) give the identity.
            return (float)
                    (a * ys[i]
                            + b * ys[i + 1]
                            + ((a * a * a - a) * m[i] + (b * b * b - b) * m[i + 1]) * h * h / 6);
        });
    }

    /**
     * Solves the tridiagonal system for second derivatives with both ends held at zero: the
     * forward sweep keeps eliminated coefficients in m and u, then back substitution fills m.
     */
    private static double[] natural(double[] x, double[] y) {
        int n = x.length;
        double[] m = new double[n];
        // Fewer than three points leave all second derivatives at zero, i.e. straight segments.
        if (n < 3) return m;
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double p = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
            double d = p * m[i - 1] + 2;
            m[i] = (p - 1) / d;
            u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
            u[i] = (6 * u[i] / (x[i + 1] - x[i - 1]) - p * u[i - 1]) / d;
        }
        m[n - 1] = 0;
        for (int i = n - 2; i >= 0; i--) m[i] = m[i] * m[i + 1] + u[i];
        return m;
    }

    private static Adjustments brightness(byte[] data, byte[] descriptor, int mode) {
        ByteBuffer in = ByteBuffer.wrap(data);
        // The three signed shorts are read even when the descriptor is used, so data needs at
        // least six bytes.
        double rawB = in.getShort();
        double rawC = in.getShort();
        double rawM = in.getShort();
        double brightness;
        double contrast;
        double means;
        boolean legacy;
        // Descriptor is read from offset 4 only when at least 8 bytes are present.
        Descriptor d =
                descriptor != null && descriptor.length >= 8
                        ? Descriptor.read(descriptor, 4)
                        : null;
        // Descriptor values are used only when it has a Brgh entry; otherwise the raw shorts apply
        // with legacy behaviour.
        if (d != null && d.get("Brgh") != null) {
            brightness = d.number("Brgh", 0);
            contrast = d.number("Cntr", 0);
            means = d.number("means", 127);
            legacy = d.flag("useLegacy", false);
        } else {
            brightness = rawB;
            contrast = rawC;
            means = rawM;
            legacy = true;
        }
        // Brightness is limited to -150..150 and contrast to -100..100.
        double b = Math.max(-150, Math.min(150, brightness));
        double c = Math.max(-100, Math.min(100, contrast));
        float[] shared;
        if (legacy) {
            // Positive contrast multiplies by 1/(1 - c/100), capped at 255 when c = 100; negative
            // contrast multiplies by 1 + c/100, so 50 gives 2 and -50 gives 0.5.
            double scale =
                    c >= 0 ? 1 / Math.max(1.0 / 255, 1 - c / 100) : 1 + c / 100;
            double shift = b;
            double mid = means;
            // Negative contrast shifts after scaling, positive contrast before; with c = 50, b =
            // 10, mid 127, x = 127 gives (10)*2 + 127 = 147, stored as 147/255.
            boolean lowered = c < 0;
            shared =
                    lut(
                            v -> {
                                double x = v * 255;
                                double out =
                                        lowered
                                                ? (x - mid) * scale + mid + shift
                                                : (x + shift - mid) * scale + mid;
                                return (float) (out / 255);
                            });
        } else {
            // non-legacy: brightness and contrast as fixed four-point curves
            float[] brightCurve = null;
            // Positive and negative brightness use different four-point curves whose inner points
            // move linearly with |b|/100; zero brightness adds no curve.
            if (b > 0) {
                double bb = Math.abs(b) / 100;
                brightCurve =
                        curve(
                                new double[] {0, 117.151 - 25.664 * bb, 252.475 - 42.806 * bb, 255},
                                new double[] {
                                    0, 117.151 + 47.024 * bb, 252.475 - 0.096 * bb, 255
                                });
            } else if (b < 0) {
                double bb = Math.abs(b) / 100;
                brightCurve =
                        curve(
                                new double[] {0, 125.308 + 84.178 * bb, 239.276 + 9.816 * bb, 255},
                                new double[] {
                                    0, 125.308 - 0.064 * bb, 239.276 - 19.798 * bb, 255
                                });
            }
            float[] contrastCurve = null;
            // Contrast uses one curve shape whose inner points move with the signed c/100.
            if (c != 0) {
                double cc = c / 100;
                contrastCurve =
                        curve(
                                new double[] {
                                    0, 34.058 + 16.919 * cc, 220.942 - 16.919 * cc, 255
                                },
                                new double[] {0, 34.058 - 0.007 * cc, 220.942 + 0.007 * cc, 255});
            }
            // Final copies so the lambda below can capture the curves.
            float[] fBright = brightCurve;
            float[] fCon = contrastCurve;
            // Brightness then contrast are folded into one table, each step interpolated through
            // look.
            shared =
                    lut(
                            v -> {
                                float x = v;
                                if (fBright != null) x = look(fBright, x);
                                if (fCon != null) x = look(fCon, x);
                                return x;
                            });
        }
        float[][] per = new float[channels(mode)][];
        // Lab applies only to the lightness plane; other modes share one table across all planes.
        if (mode == 9) per[0] = shared; // lab: only the lightness plane
        else Arrays.fill(per, shared);
        return new Luts(per, null);
    }

    private static Adjustments exposure(byte[] data, int mode, int depth) {
        // Modes outside RGB, grayscale and duotone yield null.
        if (mode != 3 && mode != 1 && mode != 8) return null; // RGB, grayscale and duotone only
        ByteBuffer in = ByteBuffer.wrap(data);
        in.getShort(); // leading field, unused
        float stops = in.getFloat();
        float offset = in.getFloat();
        float gammaRaw = in.getFloat();
        // Non-finite parameters reject the layer instead of producing NaN tables.
        if (!Float.isFinite(stops) || !Float.isFinite(offset) || !Float.isFinite(gammaRaw)) return null;
        float gamma = Math.max(0.01f, Math.min(9.99f, gammaRaw));
        // working gamma: linear at 32 bits, otherwise 2.2 for RGB and 1.75 for the other modes
        double breakpoint = depth == 32 ? 1.0 : mode == 3 ? 2.2 : 1.75;
        // Stops are limited to ±20 and become a factor of 2^stops, so 1 stop doubles the linear
        // value.
        double scale = Math.pow(2, Math.max(-20, Math.min(20, stops)));
        float[] shared =
                lut(
                        v -> {
                            // For 8-bit RGB, v = 0.5, 1 stop, offset 0, gamma 1: 0.5^2.2 ≈ 0.218,
                            // doubled ≈ 0.435, back through 1/2.2 ≈ 0.685.
                            double lin = Math.pow(v, breakpoint) * scale + offset;
                            lin = Math.max(0, Math.min(1, lin));
                            return (float) Math.pow(Math.pow(lin, 1 / gamma), 1 / breakpoint);
                        });
        float[][] per = new float[channels(mode)][];
        Arrays.fill(per, shared);
        return new Luts(per, null);
    }

    @FunctionalInterface
    interface Fn {
        float at(float v);
    }

    /**
     * Per-channel table first, then the master; channels without a table, or beyond per.length,
     * get only the master. Entries in per may be the same array.
     */
    static final class Luts extends Adjustments {
        private final float[][] per;
        private final float[] master;

        Luts(float[][] per, float[] master) {
            this.per = per;
            this.master = master;
        }

        @Override
        void apply(float[] src, int o, int count, float[] dst) {
            for (int i = 0; i < count; i++) {
                float v = src[o + i];
                if (i < per.length && per[i] != null) v = look(per[i], v);
                if (master != null) v = look(master, v);
                dst[i] = v;
            }
        }
    }

    private static Adjustments hueSaturation(byte[] data, int mode) {
        if (mode != 3) return null; // RGB only
        ByteBuffer in = ByteBuffer.wrap(data);
        // Only version 2 is accepted.
        if ((in.getShort() & 0xFFFF) != 2) return null;
        boolean colorize = in.get() != 0;
        in.get(); // pad
        // Colorize hue, saturation and lightness come first, then the master triple, each a signed
        // short.
        float cHue = in.getShort(), cSat = in.getShort(), cLit = in.getShort();
        float gHue = in.getShort(), gSat = in.getShort(), gLit = in.getShort();
        float[][] ranges = new float[6][];
        boolean any = false;
        // Up to six range records of seven signed shorts (14 bytes) follow; missing ones stay
        // null.
        for (int r = 0; r < 6 && in.remaining() >= 14; r++) {
            float[] rr = new float[7]; // four range hues, then hue, saturation, lightness
            for (int i = 0; i < 7; i++) rr[i] = in.getShort();
            ranges[r] = rr;
            // The ranged path is taken only when some range actually changes hue, saturation or
            // lightness.
            any |= rr[4] != 0 || rr[5] != 0 || rr[6] != 0;
        }
        if (any && !colorize) return ranged(ranges, gHue, gSat, gLit);
        return new Adjustments() {
            @Override
            void apply(float[] src, int o, int count, float[] dst) {
                // Reads and writes exactly three channels regardless of count.
                float r = src[o], g = src[o + 1], b = src[o + 2];
                float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                float l = (max + min) / 2, s = 0, h = 0;
                if (max != min) {
                    // RGB to HSL with hue in degrees and saturation and lightness in 0..1.
                    s = l <= 0.5f ? (max - min) / (max + min) : (max - min) / (2 - max - min);
                    float d = max - min;
                    h =
                            (max == r
                                            ? (g - b) / d + (g < b ? 6 : 0)
                                            : max == g ? (b - r) / d + 2 : (r - g) / d + 4)
                                    * 60;
                }
                float outH, outS, outL;
                if (colorize) {
                    outH = cHue;
                    // Colorize replaces hue and saturation; its lightness still goes through the
                    // lightness step below.
                    outS = cSat / 100;
                    outL = cLit;
                } else {
                    outH = h + gHue;
                    // Positive saturation divides by 1 - gSat/100 (gSat 50 turns 0.4 into 0.8),
                    // 100 or more makes any nonzero saturation full, and negative values scale
                    // down.
                    outS =
                            gSat > 0
                                    ? gSat >= 100 ? (s > 0 ? 1 : 0) : s / (1 - gSat / 100)
                                    : s * (1 + gSat / 100);
                    outL = gLit;
                }
                // Negative lightness darkens toward 0 and positive lightens toward 1: l = 0.5 with
                // 50 gives 0.75.
                outL =
                        outL < 0
                                ? l * (1 + outL / 100)
                                : l + (1 - l) * outL
                                        / 100;
                float[] out =
                        hsl(
                                ((outH % 360) + 360) % 360,
                                Colors.clamp(outS),
                                Colors.clamp(outL));
                for (int i = 0; i < 3; i++) dst[i] = Colors.clamp(out[i]);
            }
        };
    }

    private static Adjustments ranged(float[][] ranges, float gHue, float gSat, float gLit) {
        // Master saturation becomes a single factor: gSat 50 gives 1 + 1 = 2.
        float evaluated = 1 + gain(gSat);
        float lig = gLit / 100;
        return new Adjustments() {
            @Override
            void apply(float[] src, int o, int count, float[] dst) {
                float[] rgb = {src[o], src[o + 1], src[o + 2]};
                float[] hsl = toHsl(rgb);
                float addH = gHue, addS = 0, multS = 0;
                // Gray pixels have no hue, so only the master hue shift applies to them.
                if (hsl[1] > 0) {
                    for (float[] rr : ranges) {
                        if (rr == null) continue;
                        float w = weight(hsl[0], rr);
                        addH += w * rr[4];
                        addS += w * gain(rr[5]);
                        multS += w * rr[6] / 100;
                    }
                }
                // Summed range lightness, limited to ±1, pushes each channel toward the pixel's
                // max when positive or toward its min when negative, before the master lightness.
                float m = Math.max(-1, Math.min(1, multS));
                float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
                float min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
                for (int i = 0; i < 3; i++) {
                    float v = m >= 0 ? rgb[i] + (max - rgb[i]) * m : rgb[i] + (rgb[i] - min) * m;
                    rgb[i] = lig < 0 ? v * (1 + lig) : v + (1 - v) * lig;
                }
                float[] hsl2 = toHsl(rgb);
                // Saturation is multiplied by the master factor and by one plus the weighted range
                // gains.
                float outS = Colors.clamp(hsl2[1] * evaluated * (1 + addS));
                float[] out = hsl(((hsl2[0] + addH) % 360 + 360) % 360, outS, Colors.clamp(hsl2[2]));
                for (int i = 0; i < 3; i++) dst[i] = Colors.clamp(out[i]);
            }
        };
    }

    /**
     * Negative values give v/100 (-50 gives -0.5), positive values give 1/(1 - v/100) - 1 (50
     * gives 1), and 100 or more gives a very large gain.
     */
    private static float gain(float v) {
        if (v <= 0) return v / 100;
        return v >= 100 ? 1e6f : 1 / (1 - v / 100) - 1;
    }

    /**
     * Hues are measured from r[0] modulo 360: weight rises from r[0] to r[1], is 1 up to r[2], and
     * falls to 0 at r[3]; with {0, 30, 60, 90}, hue 15 and hue 75 each give 0.5.
     */
    private static float weight(float h, float[] r) {
        float v = mod(h - r[0]);
        float x = mod(r[1] - r[0]), y = mod(r[2] - r[0]), z = mod(r[3] - r[0]);
        if (v < x) return v / x;
        if (v <= y) return 1;
        if (v < z) return 1 - (v - y) / (z - y);
        return 0;
    }

    /**
     * Wraps any angle into 0..360, so -30 becomes 330.
     */
    private static float mod(float v) {
        return ((v % 360) + 360) % 360;
    }

    private static float[] toHsl(float[] px) {
        float r = px[0], g = px[1], b = px[2];
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, s = 0, h = 0;
        if (max != min) {
            s = l <= 0.5f ? (max - min) / (max + min) : (max - min) / (2 - max - min);
            float d = max - min;
            h =
                    (max == r
                                    ? (g - b) / d + (g < b ? 6 : 0)
                                    : max == g ? (b - r) / d + 2 : (r - g) / d + 4)
                            * 60;
        }
        return new float[] {h, s, l};
    }

    private static float[] hsl(float h, float s, float l) {
        // Standard HSL to RGB: q and p bound each channel, and zero saturation makes both equal l,
        // giving gray.
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
        float p = 2 * l - q;
        return new float[] {
            channel(p, q, h / 360f + 1 / 3f), channel(p, q, h / 360f), channel(p, q, h / 360f - 1 / 3f)
        };
    }

    /**
     * Piecewise ramp over the hue position t wrapped into 0..1: rising, flat at q, falling, then
     * flat at p.
     */
    private static float channel(float p, float q, float t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1 / 6f) return p + (q - p) * 6 * t;
        if (t < 1 / 2f) return q;
        if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
        return p;
    }
}
