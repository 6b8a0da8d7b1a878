/*
 * Converts color values to sRGB floats in 0..1. toRgb takes 16-bit integer components selected by
 * a space code, while lab and toLab convert between CIE L*a*b* and sRGB through XYZ. Both
 * directions use the sRGB transfer pair decode/encode and the L*a*b* curve pair labF/labInverse,
 * and clamp is shared with the other classes.
 */
package stirling.software.officeconvert.topdf.psd;

/** Converts PSD color-space values to RGB. */
final class Colors {
    private Colors() {
    }

    /**
     * Codes other than 0, 1, 2, 7 and 8 give black; c needs four entries for code 2, three for
     * codes 0, 1 and 7, and one for code 8.
     */
    static float[] toRgb(final int space, final int[] c) {
        return switch (space) {
            case 0 -> new float[]{c[0] / 65535f, c[1] / 65535f, c[2] / 65535f};
            case 1 -> hsb(c[0] / 65535f * 360f, c[1] / 65535f, c[2] / 65535f);
            case 2 -> {
                final float cyan = 1 - c[0] / 65535f;
                final float magenta = 1 - c[1] / 65535f;
                final float yellow = 1 - c[2] / 65535f;
                // Each value is inverted twice, once here and once in the formula, so c = {65535,
                // 0, 0, 65535} yields (1, 0, 0).
                final float black = 1 - c[3] / 65535f;
                yield new float[]{
                        (1 - cyan) * (1 - black),
                        (1 - magenta) * (1 - black),
                        (1 - yellow) * (1 - black)};
            }
            // The short casts reread the low 16 bits as signed, so 65436 becomes -100, then -1.0
            // after the division.
            case 7 -> lab(c[0] / 100f, (short) c[1] / 100f, (short) c[2] / 100f);
            case 8 -> {
                // Values are capped at 10000 and inverted, so 2500 gives gray 0.75.
                final float gray = 1 - Math.min(10000, c[0]) / 10000f;
                yield new float[]{gray, gray, gray};
            }
            default -> new float[]{0, 0, 0};
        };
    }

    private static float[] hsb(final float hue, final float saturation, final float brightness) {
        final float chroma = brightness * saturation;
        // Hue 90, saturation 1 and brightness 1 give chroma 1, second 0.5 and sector 1, so (0.5,
        // 1, 0); offset then lifts all three by brightness - chroma.
        final float second = chroma * (1 - Math.abs(hue / 60 % 2 - 1));
        final float offset = brightness - chroma;
        final float[] rgb = switch ((int) (hue / 60) % 6) {
            case 0 -> new float[]{chroma, second, 0};
            case 1 -> new float[]{second, chroma, 0};
            case 2 -> new float[]{0, chroma, second};
            case 3 -> new float[]{0, second, chroma};
            case 4 -> new float[]{second, 0, chroma};
            default -> new float[]{chroma, 0, second};
        };
        return new float[]{rgb[0] + offset, rgb[1] + offset, rgb[2] + offset};
    }

    static float[] lab(final float lightness, final float a, final float b) {
        final double fy = (lightness + 16) / 116.0;
        final double fx = fy + a / 500.0;
        final double fz = fy - b / 200.0;
        // labInverse expands the f values, X and Z are scaled by the same factors toLab divides
        // by, and the matrix and encode produce gamma-encoded RGB.
        final double x = 0.9642 * labInverse(fx);
        final double y = labInverse(fy);
        final double z = 0.8249 * labInverse(fz);
        return new float[]{
                encode(3.1338561 * x - 1.6168667 * y - 0.4906146 * z),
                encode(-0.9787684 * x + 1.9161415 * y + 0.0334540 * z),
                encode(0.0719453 * x - 0.2289914 * y + 1.4052427 * z)};
    }

    /**
     * Converts sRGB to L*a*b* scaled to the 0..1 range, with the a* and b* channels centered
     * at 0.5.
     */
    static float[] toLab(final float[] rgb) {
        final double r = decode(rgb[0]);
        final double g = decode(rgb[1]);
        final double b = decode(rgb[2]);

        // With Y's weights summing to 1, white (1, 1, 1) ends near X = Y = Z = 1, giving L* = 1.
        final double x = (0.4360747 * r + 0.3850649 * g + 0.1430804 * b) / 0.9642;
        final double y = 0.2225045 * r + 0.7168786 * g + 0.0606169 * b;
        final double z = (0.0139322 * r + 0.0971045 * g + 0.7141733 * b) / 0.8249;

        final double fx = labF(x);
        final double fy = labF(y);
        final double fz = labF(z);

        // L* from 0..100 maps to 0..1, and a* and b* are shifted by 128 and divided by 255, so a
        // neutral color gives about 0.502 for both.
        return new float[]{
                clamp((float) ((116 * fy - 16) / 100)),
                clamp((float) ((500 * (fx - fy) + 128) / 255)),
                clamp((float) ((200 * (fy - fz) + 128) / 255))
        };
    }

    private static double decode(final float component) {
        // Clamping first makes out-of-range inputs decode as 0 or 1, and a NaN input decode as 0.
        final double value = clamp(component);
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    private static double labF(final double value) {
        final double epsilon = 6.0 / 29.0;
        // Above (6/29)^3 the cube root is used; below it a linear segment takes over, meeting the
        // root at that threshold.
        return value > epsilon * epsilon * epsilon
                ? Math.cbrt(value)
                : value / (3 * epsilon * epsilon) + 4.0 / 29.0;
    }

    private static double labInverse(final double value) {
        // This undoes labF piecewise, cubing above 6/29 and reversing the linear segment below it.
        return value > 6.0 / 29.0
                ? value * value * value
                : 0.12841854934601665 * (value - 4.0 / 29.0);
    }

    static float encode(final double x) {
        // Clipping before the curve keeps every result within 0..1.
        final double v = Math.max(0, Math.min(1, x));
        return (float) (v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055);
    }

    /** Clamps a floating-point color component to the [0,1] range. */
    static float clamp(final float value) {
        // NaN fails the first test and returns 0.
        return value > 0 ? (value < 1 ? value : 1) : 0;
    }
}
