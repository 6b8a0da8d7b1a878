/*
 * Parses CSS box-shadow lists into Shadow records and paints them as stacks of filled, optionally
 * rounded rectangles that approximate a Gaussian blur; it also answers corner-radius and
 * table-cell border questions. The shadow path has two steps. First, shadows(String, …) yields at
 * most MAX_SHADOWS outer shadows. Then shadows(List, …) turns each one into concentric rings whose
 * opaque colours are precomputed by blending every shadow handled so far over a fallback colour,
 * weighted by Gaussian edge coverage from an erfc approximation.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Table;

/** Shadow and table-cell border decisions that involve paint geometry, not block flow. */
final class BoxPaint {

    static final float MAX_PAGE_SHARE = 0.40f;

    /** Most shadows kept. */
    private static final int MAX_SHADOWS = 4;

    /**
     * Upper bound on rings for one shadow; larger blurs get wider rings rather than more of them.
     */
    private static final int MAX_RINGS = 16;

    /**
     * Target ring thickness in points, so the ring count is about 2 × blur / 0.75. Example: blur 3
     * gives round(8) = 8 rings, and blur 10 gives 27, capped to 16.
     */
    private static final float RING_WIDTH = 0.75f;

    /** Gaussian blur radius cap in points. */
    private static final float MAX_BLUR = 72;

    /**
     * One parsed shadow: offsets, blur clamped to 0..MAX_BLUR, spread (which may be negative),
     * opaque RGB, and alpha of at most 1.
     */
    record Shadow(float dx, float dy, float blur, float spread, int rgb, float alpha) {}

    private BoxPaint() {}

    /**
     * Corner radius for block or cell painting; percentages resolve against the
     * smaller side. Radii under half a point count as zero and larger ones clamp to half-side.
     */
    static float corner(
            Map<String, String> declarations, float em, float width, float height) {
        // Only the first border-radius token is read, so elliptical or per-corner values use their
        // first radius for every corner.
        java.util.List<String> tokens = Css.tokens(declarations.getOrDefault("border-radius", ""));
        Float radius = tokens.isEmpty() ? null : Css.length(tokens.getFirst(), em, Math.min(width, height));
        // Example: width 100, height 40 and radius 30 give min(30, 20) = 20, while a radius of 0.3
        // gives 0.
        return radius == null || radius < 0.5f ? 0 : Math.min(radius, Math.min(width, height) / 2);
    }

    /** Parses up to four non-inset drop shadows (X, Y, blur, spread, colour). */
    static List<Shadow> shadows(String raw, float em, int fallbackRgb) {
        List<Shadow> shadows = new ArrayList<>();
        String value = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("none")) {
            return shadows;
        }
        for (String entry : Css.splitTopLevel(value, ',')) {
            // The cap counts kept shadows, so skipped inset or malformed entries do not use up a
            // slot.
            if (shadows.size() >= MAX_SHADOWS) {
                break;
            }
            List<Float> lengths = new ArrayList<>();
            String colour = null;
            boolean inset = false;
            // Within an entry, "inset" sets a flag, the first four lengths fill X, Y, blur and
            // spread, and any token Css.opaque accepts becomes the colour, with the last one
            // winning.
            for (String token : Css.tokens(entry.strip())) {
                Float length = token.equals("inset") ? null : Css.length(token, em, 0);
                if (token.equals("inset")) {
                    inset = true;
                } else if (length != null && lengths.size() < 4) {
                    lengths.add(length);
                } else if (Css.opaque(token) != null) {
                    colour = token;
                }
            }
            // Inset entries and entries with fewer than two lengths are dropped.
            if (inset || lengths.size() < 2) {
                continue;
            }
            Integer rgb = colour == null ? null : Css.opaque(colour);
            // Without a colour, the fallback RGB is used at full alpha; a negative RGB or a
            // near-zero alpha drops the entry.
            float alpha = colour == null ? 1 : Css.alpha(colour);
            if ((rgb != null && rgb < 0) || alpha < 0.01f) {
                continue;
            }
            shadows.add(
                    new Shadow(
                            lengths.get(0),
                            lengths.get(1),
                            lengths.size() > 2 ? Math.min(MAX_BLUR, Math.max(0, lengths.get(2))) : 0,
                            lengths.size() > 3 ? lengths.get(3) : 0,
                            rgb == null ? fallbackRgb : rgb,
                            Math.min(1, alpha)));
        }
        return shadows;
    }

    /** The border shared by all four sides, or null when they differ or are mixed. */
    static Table.Border even(Table.Cell cell) {
        Table.Border top = cell.top;
        // Sides are compared with Border.equals; a double border is excluded even when all four
        // sides agree.
        boolean shared =
                top.equals(cell.bottom) && top.equals(cell.left) && top.equals(cell.right);
        return shared && top.visible() && !top.doubled() ? top : null;
    }

    /** True when any side of the cell would draw a rule. */
    static boolean bordered(Table.Cell cell) {
        return cell.top.visible()
                || cell.bottom.visible()
                || cell.left.visible()
                || cell.right.visible();
    }

    /**
     * Rings, up to sixteen per shadow, that paint the shadows from last to first. Blur radius
     * maps to ring count, and each ring's colour blends the shadows by Gaussian edge coverage.
     */
    static java.util.List<Inline.Shape> shadows(
            java.util.List<Shadow> shadows,
            float x,
            float y,
            float width,
            float height,
            float radius,
            int fallbackRgb) {
        java.util.List<Inline.Shape> rings = new java.util.ArrayList<>();
        // A negative fallback means there is no backdrop colour, so blending starts from white.
        int fallback = fallbackRgb < 0 ? 0xFFFFFF : fallbackRgb;
        java.util.List<Shadow> applied = new java.util.ArrayList<>();
        // Reversed order paints the last declared shadow first and leaves the first one on top;
        // applied then holds the current shadow and every shadow painted beneath it.
        for (Shadow shape : shadows.reversed()) {
            applied.add(shape);
            // Spread grows or shrinks the offset rectangle on every side, and a rounded box's
            // radius by the same amount; square boxes stay square.
            float left = x + shape.dx() - shape.spread();
            float top = y + shape.dy() - shape.spread();
            float shapeWidth = width + 2 * shape.spread();
            float shapeHeight = height + 2 * shape.spread();
            float shapeRadius = radius > 0 ? Math.max(0, radius + shape.spread()) : 0;
            // A blur under half a point gives one hard-edged ring; otherwise there are at least
            // two rings and at most MAX_RINGS.
            int steps =
                    shape.blur() < 0.5f
                            ? 1
                            : Math.max(
                                    2,
                                    Math.min(
                                            MAX_RINGS,
                                            Math.round(2 * shape.blur() / RING_WIDTH)));
            // Rings run from inset = blur, outside the shape by the blur, inward in steps of
            // stride; the last one sits at stride − blur. Example: blur 3 gives 8 rings with
            // stride 0.75 and insets 3, 2.25, … , −2.25.
            float stride = 2 * shape.blur() / steps;
            for (int step = 0; step < steps; step++) {
                float inset = shape.blur() - step * stride;
                // Once a negative inset would shrink a ring below half a point in either
                // dimension, the remaining, smaller rings are skipped.
                if (shapeWidth + 2 * inset < 0.5f || shapeHeight + 2 * inset < 0.5f) {
                    break;
                }
                // edge is the distance from the shape outline to the middle of the band between
                // this ring and the next; a hard shadow uses −0.5, which counts as fully inside.
                float edge = shape.blur() < 0.5f ? -0.5f : inset - stride / 2;
                int mixed = fallback;
                for (Shadow other : applied) {
                    // Each applied shadow is mixed in with its alpha times its coverage at this
                    // edge, shifted by the spread difference, with sigma equal to half that
                    // shadow's blur. Example: blur 3, first edge 2.625 and sigma 1.5 give coverage
                    // near 0.04, so the outer ring is almost the fallback.
                    float distance = edge + shape.spread() - other.spread();
                    mixed =
                            mix(mixed, other.rgb(), other.alpha() * covered(distance, other.blur() / 2));
                }
                rings.add(
                        ring(
                                left,
                                top,
                                shapeWidth,
                                shapeHeight,
                                inset,
                                Math.max(shapeRadius + inset, inset > 0 ? inset : 0),
                                mixed));
            }
        }
        return rings;
    }

    private static Inline.Shape ring(
            float x, float y, float width, float height, float inset, float radius, int rgb) {
        // The rectangle is the shape grown by inset on each side, and it is marked rounded only
        // when the radius reaches half a point.
        float clampedRadius = Math.max(0, radius);
        return new Inline.Shape(
                x - inset,
                y - inset,
                width + 2 * inset,
                height + 2 * inset,
                rgb,
                -1,
                0,
                clampedRadius >= 0.5f,
                false,
                true,
                0,
                clampedRadius);
    }

    /** Coverage of a Gaussian step edge by a shape's side at a signed distance in points. */
    private static float covered(float distance, float sigma) {
        // A very small sigma acts as a hard edge: full coverage inside the outline (negative
        // distance) and none outside.
        if (sigma < 0.25f) {
            return distance < 0 ? 1 : 0;
        }
        // Complement of the normal CDF: distance 0 gives 0.5, large positive distances approach 0,
        // and large negative ones approach 1.
        return (float) (0.5 * erfc(distance / (sigma * Math.sqrt(2.0))));
    }

    /** Complementary error function approximation. */
    private static double erfc(double value) {
        // A fitted exponential approximation is evaluated on |value|, and erfc(−x) = 2 − erfc(x)
        // then handles negative input.
        double magnitude = Math.abs(value);
        double t = 1 / (1 + 0.5 * magnitude);
        double result =
                t
                        * Math.exp(
                                -magnitude * magnitude
                                        - 1.26551223
                                        + t
                                                * (1.00002368
                                                        + t
                                                                * (0.37409196
                                                                        + t
                                                                                * (0.09678418
                                                                                        + t
                                                                                                * (-0.18628806
                                                                                                        + t
                                                                                                                * (0.27886807
                                                                                                                        + t
                                                                                                                                * (-1.13520398
                                                                                                                                        + t
                                                                                                                                                * (1.48851587
                                                                                                                                                        + t
                                                                                                                                                                * (-0.82215223
                                                                                                                                                                        + t * 0.17087277)))))))));
        return value >= 0 ? result : 2 - result;
    }

    private static int mix(int fallback, int overlay, float alpha) {
        // Linear per-channel blend from fallback toward overlay, with the weight clamped to 0..1;
        // channels are taken as red, green, then blue, and any top byte is dropped. Example:
        // mix(0xFFFFFF, 0x000000, 0.25) gives 191 per channel, 0xBFBFBF.
        float weight = Math.max(0, Math.min(1, alpha));
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int from = (fallback >> shift) & 0xFF;
            int channel = Math.round(from + (((overlay >> shift) & 0xFF) - from) * weight);
            result = (result << 8) | channel;
        }
        return result;
    }
}
