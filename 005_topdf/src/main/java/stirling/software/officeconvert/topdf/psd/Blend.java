/*
 * Blend modes for layer compositing, each identified by the int that Layers.tag returns for a
 * four-character key. channel computes one component for the separable modes from a backdrop value
 * c and a source value s. pixel handles the modes that mix the first three components jointly,
 * using the helpers lum, sat, setLum and setSat, and pixelCmyk wraps pixel for four-component
 * pixels. known, whole and separable let a caller choose between the per-channel and whole-pixel
 * paths. neutral gives the source value at which a burn or dodge mode returns the backdrop
 * unchanged.
 */
package stirling.software.officeconvert.topdf.psd;

/**
 * Photoshop blend modes. Separable modes compute each channel independently; the whole-pixel
 * modes (Darker/Lighter Color and the HSL modes) blend the first three channels together.
 */
final class Blend {
    /**
     * Modes are compared with == against these constants; PASS_THROUGH, NORMAL and DISSOLVE are
     * checked only by known, and channel has no branch for them.
     */
    static final int PASS_THROUGH = Layers.tag("pass");
    static final int NORMAL = Layers.tag("norm");
    static final int DISSOLVE = Layers.tag("diss");
    static final int DARKEN = Layers.tag("dark");
    static final int MULTIPLY = Layers.tag("mul ");
    static final int COLOR_BURN = Layers.tag("idiv");
    static final int LINEAR_BURN = Layers.tag("lbrn");
    static final int DARKER_COLOR = Layers.tag("dkCl");
    static final int LIGHTEN = Layers.tag("lite");
    static final int SCREEN = Layers.tag("scrn");
    static final int COLOR_DODGE = Layers.tag("div ");
    static final int LINEAR_DODGE = Layers.tag("lddg");
    static final int LIGHTER_COLOR = Layers.tag("lgCl");
    static final int OVERLAY = Layers.tag("over");
    static final int SOFT_LIGHT = Layers.tag("sLit");
    static final int HARD_LIGHT = Layers.tag("hLit");
    static final int VIVID_LIGHT = Layers.tag("vLit");
    static final int LINEAR_LIGHT = Layers.tag("lLit");
    static final int PIN_LIGHT = Layers.tag("pLit");
    static final int HARD_MIX = Layers.tag("hMix");
    static final int DIFFERENCE = Layers.tag("diff");
    static final int EXCLUSION = Layers.tag("smud");
    static final int SUBTRACT = Layers.tag("fsub");
    static final int DIVIDE = Layers.tag("fdiv");
    static final int HUE = Layers.tag("hue ");
    static final int SATURATION = Layers.tag("sat ");
    static final int COLOR = Layers.tag("colr");
    static final int LUMINOSITY = Layers.tag("lum ");

    private Blend() {
    }

    /** Source value that leaves the backdrop unchanged for the burn/dodge modes, else -1. */
    static float neutral(final int mode) {
        // With s = 1 both burns return c, since burn(c, 1) = 1 - min(1, 1 - c) = c and max(0, c +
        // 1 - 1) = c; with s = 0 both dodges do likewise, since dodge(c, 0) = c / 1 = c.
        if (mode == LINEAR_BURN || mode == COLOR_BURN) {
            return 1;
        }
        if (mode == LINEAR_DODGE || mode == COLOR_DODGE) {
            return 0;
        }
        return -1;
    }

    /**
     * True for every mode this class can process: the three modes without per-channel math plus
     * both groups below; any other key counts as unknown.
     */
    static boolean known(final int mode) {
        return mode == PASS_THROUGH
                || mode == NORMAL
                || mode == DISSOLVE
                || separable(mode)
                || whole(mode);
    }

    /**
     * These modes go to pixel or pixelCmyk rather than channel, because their result depends on
     * all three color components at once.
     */
    static boolean whole(final int mode) {
        return mode == DARKER_COLOR
                || mode == LIGHTER_COLOR
                || mode == HUE
                || mode == SATURATION
                || mode == COLOR
                || mode == LUMINOSITY;
    }

    static boolean separable(final int mode) {
        return mode == DARKEN
                || mode == MULTIPLY
                || mode == COLOR_BURN
                || mode == LINEAR_BURN
                || mode == LIGHTEN
                || mode == SCREEN
                || mode == COLOR_DODGE
                || mode == LINEAR_DODGE
                || mode == OVERLAY
                || mode == SOFT_LIGHT
                || mode == HARD_LIGHT
                || mode == VIVID_LIGHT
                || mode == LINEAR_LIGHT
                || mode == PIN_LIGHT
                || mode == HARD_MIX
                || mode == DIFFERENCE
                || mode == EXCLUSION
                || mode == SUBTRACT
                || mode == DIVIDE;
    }

    /**
     * c is the backdrop component and s the source, both on a 0..1 scale; the branches are tested
     * in order and the first matching mode returns.
     */
    static float channel(final int mode, final float c, final float s) {
        if (mode == MULTIPLY) {
            return c * s;
        }
        if (mode == SCREEN) {
            return c + s - c * s;
        }
        if (mode == DARKEN) {
            return Math.min(c, s);
        }
        if (mode == LIGHTEN) {
            return Math.max(c, s);
        }
        if (mode == OVERLAY) {
            // Overlay is Hard Light with the roles swapped, so the split at 0.5 is on the
            // backdrop: c = 0.8, s = 0.25 gives hardLight(0.25, 0.8) = 1 - 2·0.75·0.2 = 0.7.
            return hardLight(s, c);
        }
        if (mode == HARD_LIGHT) {
            return hardLight(c, s);
        }
        if (mode == SOFT_LIGHT) {
            // Up to s = 0.5 the backdrop darkens along a quadratic; above it, it lightens towards
            // sqrt(c). For example c = 0.25, s = 0.75 gives 2·0.25·0.25 + 0.5·0.5 = 0.375.
            return s <= 0.5f
                    ? 2 * c * s + c * c * (1 - 2 * s)
                    : 2 * c * (1 - s) + (float) Math.sqrt(c) * (2 * s - 1);
        }
        if (mode == COLOR_DODGE) {
            return dodge(c, s);
        }
        if (mode == COLOR_BURN) {
            return burn(c, s);
        }
        if (mode == LINEAR_BURN) {
            return Math.max(0, c + s - 1);
        }
        if (mode == LINEAR_DODGE) {
            return Math.min(1, c + s);
        }
        if (mode == VIVID_LIGHT) {
            // The end points give 0 and 1 whatever c is, even for c = 1, where burn would return
            // 1, or c = 0, where dodge would return 0.
            if (s <= 0) {
                return 0;
            }
            if (s >= 1) {
                return 1;
            }
            // The lower half of s burns with 2s and the upper half dodges with 2s - 1, so s = 0.5
            // becomes burn(c, 1) = c.
            return s <= 0.5f ? burn(c, 2 * s) : dodge(c, 2 * s - 1);
        }
        if (mode == LINEAR_LIGHT) {
            return Colors.clamp(c + 2 * s - 1);
        }
        if (mode == PIN_LIGHT) {
            return s <= 0.5f ? Math.min(c, 2 * s) : Math.max(c, 2 * s - 1);
        }
        if (mode == HARD_MIX) {
            // Hard Mix uses the same burn/dodge split as Vivid Light, without its end-point
            // returns, and then thresholds the result: c = 0.6, s = 0.3 gives burn(0.6, 0.6) = 1 -
            // 0.4/0.6 ≈ 0.33, so 0.
            final float v = s <= 0.5f ? burn(c, 2 * s) : dodge(c, 2 * s - 1);
            return v >= 0.5f ? 1 : 0;
        }
        if (mode == DIFFERENCE) {
            return Math.abs(c - s);
        }
        if (mode == EXCLUSION) {
            return c + s - 2 * c * s;
        }
        if (mode == SUBTRACT) {
            return Math.max(0, c - s);
        }
        if (mode == DIVIDE) {
            // A zero source gives 0 only for a zero backdrop and 1 otherwise; else the ratio is
            // capped at 1, so c = 0.3, s = 0.6 gives 0.5 and c = 0.9, s = 0.6 gives 1.
            return s <= 0 ? (c <= 0 ? 0 : 1) : Math.min(1, c / s);
        }
        return s; // Normal, Dissolve and unknown reduce to the source.
    }

    /**
     * The split is on the source: up to 0.5 the backdrop is multiplied by 2·source, and above it
     * the backdrop is screened. Both halves give backdrop at source = 0.5.
     */
    private static float hardLight(final float backdrop, final float source) {
        return source <= 0.5f
                ? 2 * backdrop * source
                : 1 - 2 * (1 - backdrop) * (1 - source);
    }

    /**
     * A zero backdrop stays 0 even at s = 1; otherwise the result is c / (1 - s) capped at 1, so c
     * = 0.3, s = 0.5 gives 0.6.
     */
    private static float dodge(final float c, final float s) {
        if (c <= 0) {
            return 0;
        }
        return s >= 1 ? 1 : Math.min(1, c / (1 - s));
    }

    /**
     * A full backdrop stays 1 even at s = 0; otherwise the result is 1 - (1 - c) / s floored at 0,
     * so c = 0.6, s = 0.8 gives 0.5.
     */
    private static float burn(final float c, final float s) {
        if (c >= 1) {
            return 1;
        }
        return s <= 0 ? 0 : 1 - Math.min(1, (1 - c) / s);
    }

    /**
     * Blends a four-channel pixel. Darker/Lighter Color copy whichever whole pixel has the lower
     * (or higher) weighted luminance.
     */
    static void pixelCmyk(final int mode, final float[] backdrop, final int backdropOffset,
                          final float[] source, final int sourceOffset, final float[] out) {
        // pixel reads and writes only indices 0 to 2, so the fourth component is read here, and
        // out must have at least four slots.
        final float ba = backdrop[backdropOffset + 3];
        final float sa = source[sourceOffset + 3];
        if (mode != DARKER_COLOR && mode != LIGHTER_COLOR) {
            // The first three channels blend as usual; the fourth comes from the source only
            // for Luminosity.
            pixel(mode, backdrop, backdropOffset, source, sourceOffset, out);
            out[3] = mode == LUMINOSITY ? sa : ba;
            return;
        }
        // For these two modes the weighted sum of the first three components is scaled by each
        // side's fourth component before the comparison. Backdrop (0.5, 0.5, 0.5, 1) gives 0.5 and
        // source (0.8, 0.8, 0.8, 0.5) gives 0.4, so Darker Color copies all four source values.
        final float backdropLuminance =
                (backdrop[backdropOffset] * 0.3f
                        + backdrop[backdropOffset + 1] * 0.59f
                        + backdrop[backdropOffset + 2] * 0.11f)
                        * ba;
        final float sourceLuminance =
                (source[sourceOffset] * 0.3f
                        + source[sourceOffset + 1] * 0.59f
                        + source[sourceOffset + 2] * 0.11f)
                        * sa;
        // The comparison is strict, so equal luminance keeps the backdrop.
        final boolean copySource = mode == DARKER_COLOR
                ? sourceLuminance < backdropLuminance
                : sourceLuminance > backdropLuminance;
        for (int channel = 0; channel < 4; ++channel) {
            out[channel] = copySource ? source[sourceOffset + channel] : backdrop[backdropOffset + channel];
        }
    }

    /**
     * Only whole-pixel modes have a branch here; any mode other than Darker Color, Lighter Color,
     * Hue, Saturation and Color falls through to the Luminosity step at the end. Only out[0..2]
     * are written.
     */
    static void pixel(final int mode, final float[] backdrop, final int backdropOffset,
                      final float[] source, final int sourceOffset, final float[] out) {
        final float cr = backdrop[backdropOffset];
        final float cg = backdrop[backdropOffset + 1];
        final float cb = backdrop[backdropOffset + 2];
        final float sr = source[sourceOffset];
        final float sg = source[sourceOffset + 1];
        final float sb = source[sourceOffset + 2];
        if (mode == DARKER_COLOR || mode == LIGHTER_COLOR) {
            // Unlike pixelCmyk, these luminances are not scaled by a fourth component; ties keep
            // the backdrop here too.
            final float backdropLuminance = cr * 0.3f + cg * 0.59f + cb * 0.11f;
            final float sourceLuminance = sr * 0.3f + sg * 0.59f + sb * 0.11f;
            final boolean copySource = mode == DARKER_COLOR
                    ? sourceLuminance < backdropLuminance
                    : sourceLuminance > backdropLuminance;
            out[0] = copySource ? sr : cr;
            out[1] = copySource ? sg : cg;
            out[2] = copySource ? sb : cb;
            return;
        }
        if (mode == HUE) { // source hue, backdrop saturation/luminosity
            // setSat writes into out first, and setLum receives those three values as arguments
            // before it overwrites out, so both steps can share one array.
            setSat(sr, sg, sb, sat(cr, cg, cb), out);
            setLum(out[0], out[1], out[2], lum(cr, cg, cb), out);
            return;
        }
        if (mode == SATURATION) { // backdrop hue/luminosity, source saturation
            setSat(cr, cg, cb, sat(sr, sg, sb), out);
            setLum(out[0], out[1], out[2], lum(cr, cg, cb), out);
            return;
        }
        if (mode == COLOR) { // backdrop luminosity, source hue/saturation
            // Color keeps the source's hue and saturation and only shifts its luminosity to the
            // backdrop's.
            setLum(sr, sg, sb, lum(cr, cg, cb), out);
            return;
        }
        setLum(cr, cg, cb, lum(sr, sg, sb), out); // Luminosity.
    }

    private static float lum(final float r, final float g, final float b) {
        // The weights sum to 1, so a gray (v, v, v) has luminosity v.
        return 0.3f * r + 0.59f * g + 0.11f * b;
    }

    private static float sat(final float r, final float g, final float b) {
        // Saturation here is the spread between the largest and smallest component, e.g. (0.2,
        // 0.6, 0.4) gives 0.4.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }

    // Shifts the color to the target luminosity, then pulls it back into [0,1].
    private static void setLum(final float r, final float g, final float b, final float targetLum,
                               final float[] out) {
        // Adding the same diff to each component moves luminosity by exactly diff, because the
        // weights sum to 1; the clip steps then keep that luminosity while pulling components into
        // [0,1]. For example (1, 0, 0) with target 0.8 becomes (1.5, 0.5, 0.5). Since max > 1,
        // scale is 0.7, red becomes 0.8 + 0.7·0.2/0.7 = 1, and the others become 0.8 - 0.3·0.2/0.7
        // ≈ 0.714, still luminosity 0.8.
        final float diff = targetLum - lum(r, g, b);
        float nr = r + diff;
        float ng = g + diff;
        float nb = b + diff;
        final float l = lum(nr, ng, nb);
        final float min = Math.min(nr, Math.min(ng, nb));
        final float max = Math.max(nr, Math.max(ng, nb));
        if (min < 0) {
            // Components are scaled towards l so the smallest lands on 0; a zero scale collapses
            // all three to l.
            final float scale = l - min;
            nr = scale == 0 ? l : l + (nr - l) * l / scale;
            ng = scale == 0 ? l : l + (ng - l) * l / scale;
            nb = scale == 0 ? l : l + (nb - l) * l / scale;
        }
        if (max > 1) {
            // The same scaling towards l puts the largest component on 1; both clips can run in
            // sequence.
            final float scale = max - l;
            nr = scale == 0 ? l : l + (nr - l) * (1 - l) / scale;
            ng = scale == 0 ? l : l + (ng - l) * (1 - l) / scale;
            nb = scale == 0 ? l : l + (nb - l) * (1 - l) / scale;
        }
        out[0] = nr;
        out[1] = ng;
        out[2] = nb;
    }

    // Rescales the color so its saturation becomes the target.
    private static void setSat(final float r, final float g, final float b, final float targetSat,
                               final float[] out) {
        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float scale = max - min;
        // Each component keeps its relative place between min and max, with min mapped to 0 and
        // max to targetSat, so (0.2, 0.6, 0.4) with target 0.2 gives (0, 0.2, 0.1). A gray input
        // has no spread and becomes (0, 0, 0).
        out[0] = scale > 0 ? (r - min) * targetSat / scale : 0;
        out[1] = scale > 0 ? (g - min) * targetSat / scale : 0;
        out[2] = scale > 0 ? (b - min) * targetSat / scale : 0;
    }
}
