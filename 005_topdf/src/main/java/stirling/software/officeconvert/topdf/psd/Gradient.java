/*
 * Builds a gradient from a parsed descriptor by sorting its color and opacity stops, blending them
 * once into 1024 lookup samples, and answering position queries from that table. of reads the
 * stops and geometry, and sample does the midpoint-eased interpolation between neighbouring stops.
 * at and row clamp a position to 0..1 and take the nearest sample. row projects each pixel of a
 * scanline onto an axis derived from the bounding box, angle, scale and offset, and forms a
 * position whose shape depends on the gradient type code, optionally reversed. The tables are
 * filled in of and only read afterwards.
 */
package stirling.software.officeconvert.topdf.psd;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A Photoshop gradient evaluator that samples the stops into a lookup table. */
final class Gradient {
    /**
     * Number of lookup entries; a position p in 0..1 maps to entry round(p * 1023), so 0.5 picks
     * entry 512.
     */
    static final int SAMPLES = 1024;

    private final String type; // Lnr | Rdl | Angl | Rflc | Dmnd
    /**
     * Axis angle in radians, converted from the descriptor's degrees (default 90).
     */
    private final double angle;
    /**
     * Multiplier on the projected box extent: the descriptor's percent divided by 100, so the
     * default 100 gives 1.0.
     */
    private final double scale;
    private final boolean reverse;
    /**
     * Center shift as a fraction of the box width or height, added to the box center in row.
     */
    private final double offsetX;
    private final double offsetY;
    private final float[][] colors; // per-sample color (model-space components)
    /**
     * Opacity per sample in 0..1, indexed like colors.
     */
    private final float[] alphas;

    private Gradient(
            String type,
            double angle,
            double scale,
            boolean reverse,
            double offsetX,
            double offsetY,
            float[][] colors,
            float[] alphas) {
        this.type = type;
        this.angle = angle;
        this.scale = scale;
        this.reverse = reverse;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.colors = colors;
        this.alphas = alphas;
    }

    /**
     * Builds a gradient from a gradient descriptor; colors are mapped through {@code colorMapper}
     * into the model space.
     */
    static Gradient of(
            Descriptor descriptor, int channels, Function<float[], float[]> colorMapper
    ) {
        // Returns null rather than throwing when the descriptor, its gradient object, or every
        // color stop is absent.
        if (descriptor == null) return null;
        Descriptor grad = descriptor.object("Grad");
        if (grad == null) return null;

        List<Stop> colorStops = new ArrayList<>();
        for (Object value : grad.list("Clrs")) {
            if (!(value instanceof Descriptor stop)) continue;
            float[] rgb = stop.color("Clr ");
            if (rgb == null)
                rgb =
                        "BckC".equals(stop.enumValue("Type"))
                                ? new float[] {1, 1, 1}
                                : new float[] {0, 0, 0}; // any other stop type falls back to black
            colorStops.add(
                    new Stop(
                            stop.number("Lctn", 0) / 4096d,
                            stop.number("Mdpn", 50) / 100d,
                            colorMapper.apply(rgb)));
        }
        List<Stop> alphaStops = new ArrayList<>();
        for (Object value : grad.list("Trns")) {
            if (value instanceof Descriptor stop)
                alphaStops.add(
                        new Stop(
                                stop.number("Lctn", 0) / 4096d,
                                stop.number("Mdpn", 50) / 100d,
                                new float[] {(float) (stop.number("Opct", 100) / 100d)}));
        }
        if (colorStops.isEmpty()) return null;
        // Without opacity stops the gradient is fully opaque: a single stop of 1 is used for every
        // position.
        if (alphaStops.isEmpty()) alphaStops.add(new Stop(0, 0.5, new float[] {1}));
        // sample needs ascending locations; stops at equal locations keep their relative order
        // because List.sort is stable.
        colorStops.sort((a, b) -> Double.compare(a.at, b.at));
        alphaStops.sort((a, b) -> Double.compare(a.at, b.at));

        float[][] colors = new float[SAMPLES][];
        float[] alphas = new float[SAMPLES];
        for (int index = 0; index < SAMPLES; index++) {
            // Samples span 0..1 inclusive, so index 0 is position 0 and index 1023 is position 1.
            double position = index / (double) (SAMPLES - 1);
            colors[index] = sample(colorStops, position, channels);
            alphas[index] = sample(alphaStops, position, 1)[0];
        }
        String gradientType = descriptor.enumValue("Type");
        Descriptor offset = descriptor.object("Ofst");
        return new Gradient(
                gradientType == null ? "Lnr " : gradientType,
                Math.toRadians(descriptor.number("Angl", 90)),
                descriptor.number("Scl ", 100) / 100d,
                descriptor.flag("Rvrs", false),
                offset == null ? 0 : offset.number("Hrzn", 0) / 100d,
                offset == null ? 0 : offset.number("Vrtc", 0) / 100d,
                colors,
                alphas);
    }

    /**
     * A stop's location and midpoint as fractions, plus its components; sample can hand back this
     * value array itself as a table entry.
     */
    record Stop(double at, double mid, float[] value) {}

    private static float[] sample(List<Stop> stops, double position, int channels) {
        Stop first = stops.get(0), last = stops.get(stops.size() - 1);
        // Positions outside the stop range clamp to the end stops, returning their arrays as they
        // are rather than a blend.
        if (position <= first.at) return first.value;
        if (position >= last.at) return last.value;
        for (int index = 0; index + 1 < stops.size(); index++) {
            Stop a = stops.get(index), b = stops.get(index + 1);
            if (position < a.at || position > b.at) continue;
            double span = b.at - a.at;
            // Two stops at the same location give a zero span; local then stays 0, so the earlier
            // stop's value is used.
            double local = span <= 0 ? 0 : (position - a.at) / span;
            // The midpoint is where the blend is half done, clamped to 0.05..0.95 so both
            // divisions stay finite; with mid 0.25, local 0.25 eases to 0.5 and local 0.5 to 0.5 +
            // 0.5 * 0.25 / 0.75 ≈ 0.667, while mid 0.5 gives a straight linear blend.
            double mid = Math.max(0.05, Math.min(0.95, a.mid));
            double eased = local < mid ? 0.5 * local / mid : 0.5 + 0.5 * (local - mid) / (1 - mid);
            // Only the components both stops have are blended, so mapped colors of differing
            // lengths yield the shorter length.
            float[] out = new float[Math.min(a.value.length, b.value.length)];
            for (int c = 0; c < out.length; c++)
                out[c] = (float) (a.value[c] + (b.value[c] - a.value[c]) * eased);
            return out;
        }
        return last.value;
    }

    /**
     * Returns opacity and writes color components for a single position (used by per-pixel paths).
     */
    float at(double position, float[] colorOut, int colorOffset, int channels) {
        // Out-of-range positions clamp to the end samples; channels components are copied, so
        // colorOut needs room for colorOffset + channels values.
        int index =
                (int)
                        Math.round(Math.max(0, Math.min(1, position)) * (SAMPLES - 1));
        System.arraycopy(colors[index], 0, colorOut, colorOffset, channels);
        return alphas[index];
    }

    /**
     * Renders a {@code count}-pixel row {@code y} starting at x = 0: color components go to
     * {@code colorOut} at the given stride, opacity right after the color components. Each pixel
     * takes the nearest precomputed sample.
     */
    void row(int y, int count, double boxX, double boxY, double boxMaxX,
             double boxMaxY, float[] colorOut, int stride, int channels) {
        // Boxes smaller than one unit are treated as one unit wide or tall, keeping the extent and
        // offsets nonzero.
        double boxW = Math.max(1d, boxMaxX - boxX);
        double boxH = Math.max(1d, boxMaxY - boxY);

        double centerX = boxX + boxW / 2 + offsetX * boxW;
        double centerY = boxY + boxH / 2 + offsetY * boxH;
        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);
        // Length of the box projected onto the gradient axis, times scale; a 100×50 box at 90
        // degrees gives 50 at scale 1.
        double extent =
                (Math.abs(boxW * cosAngle) + Math.abs(boxH * sinAngle)) * scale;

        // Round the axis endpoints up to whole pixels, capped at half the scaled box.
        double half = extent / 2;
        // Subtracting 1e-9 stops a value already whole, such as 25, from being raised to 26 by
        // floating error; for the 100×50 box at 90 degrees endX becomes 0 and endY 25, so the axis
        // stays vertical with extent 50.
        double endX = Math.signum(cosAngle) * Math.min(Math.ceil(Math.abs(half * cosAngle) - 1e-9), boxW * scale / 2);
        double endY = Math.signum(sinAngle) * Math.min(Math.ceil(Math.abs(half * sinAngle) - 1e-9), boxH * scale / 2);
        double endpointRadius = Math.hypot(endX, endY);
        if (endpointRadius > 0) {
            // Direction and extent are recomputed from the rounded endpoint, which can tilt
            // diagonal axes slightly.
            cosAngle = endX / endpointRadius;
            sinAngle = endY / endpointRadius;
            extent = 2 * endpointRadius;
        }

        // The floor keeps the radial, reflected and diamond divisions finite when extent is 0.
        double radius = Math.max(1e-6, extent / 2);

        // Pixel centers sit at +0.5, and one dy serves the whole row.
        double dy = y + 0.5 - centerY;
        for (int index = 0; index < count; index++) {
            double dx = index + 0.5 - centerX;
            // ac is the offset along the axis with y pointing down, so at 90 degrees pixels above
            // the center get positive ac; perpendicular is the offset across the axis.
            double ac = dx * cosAngle - dy * sinAngle;
            double perpendicular = dx * sinAngle + dy * cosAngle;
            double position =
                    (switch (type) {
                        case "Rdl " -> Math.hypot(dx, dy) / radius;
                        case "Angl" -> {
                            // Negating dy measures the angle counterclockwise on screen from the
                            // axis; Java's % keeps the sign, so negative sweeps are wrapped into
                            // 0..2π.
                            double sweep = (Math.atan2(-dy, dx) - angle) % (2 * Math.PI);
                            if (sweep < 0) sweep += 2 * Math.PI;
                            yield 1 - sweep / (2 * Math.PI);
                        }
                        case "Rflc" -> Math.abs(ac) / radius;
                        case "Dmnd" -> (Math.abs(ac) + Math.abs(perpendicular)) / radius;
                        // Maps ac from -extent/2..extent/2 onto 0..1, so the center gets 0.5.
                        default -> ac / extent + 0.5; // Lnr (linear)
                    });
            if (reverse) position = 1 - position;

            // Radial, reflected and diamond values beyond the radius clamp to 1 and take the last
            // sample.
            int sample =
                    (int) Math.round(Math.max(0, Math.min(1, position)) * (SAMPLES - 1));
            // Each pixel occupies stride floats, channels color values then one opacity, so stride
            // must be at least channels + 1.
            int base = index * stride;
            System.arraycopy(colors[sample], 0, colorOut, base, channels);
            colorOut[base + channels] = alphas[sample];
        }
    }
}
