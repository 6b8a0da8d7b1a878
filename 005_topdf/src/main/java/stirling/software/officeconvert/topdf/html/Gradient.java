/*
 * Parses a CSS linear or radial gradient into colour stops and a direction, then rasterizes it
 * with Java2D for a box of a given size in points. parse lowercases the value, splits it at
 * top-level commas, reads an optional leading direction or shape clause, collects at most
 * MAX_STOPS colour stops and normalizes their positions with fractions(). key, pixelCount and
 * paint all size the raster through pixels(), so a cache key, an area check and the painted image
 * agree on dimensions. Square boxes are encoded as JPEG, and boxes with a corner radius as PNG
 * with alpha outside the rounded rectangle.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** A CSS gradient, rasterized to a JPEG or, with rounded corners, a PNG. */
final class Gradient {

    /** Stops beyond this are dropped. */
    static final int MAX_STOPS = 32;

    /**
     * Total pixels a gradient raster may occupy, so a sprawling banner or background cannot
     * demand a huge image.
     */
    static final long MAX_PIXELS = 1_500_000;

    /** Raster density, in pixels per point, so a 24pt bar is 36px tall. */
    static final float PIXELS_PER_POINT = 1.5f;

    /**
     * The lowercased full value, used as the prefix of the texture cache key.
     */
    private final String source;
    private final boolean radial;
    /**
     * Clockwise degrees from the top; 180, top to bottom, is the default when no direction is
     * given.
     */
    private final double angle;
    /**
     * The words after "to ", kept so two-word corners can recompute their angle from each box's
     * aspect ratio.
     */
    private final String corner;
    /**
     * Strictly increasing values in 0..1, one per entry of colors.
     */
    private final float[] fractions;
    private final Color[] colors;

    private Gradient(
            String source,
            boolean radial,
            double angle,
            String corner,
            float[] fractions,
            Color[] colors) {
        this.source = source;
        this.radial = radial;
        this.angle = angle;
        this.corner = corner;
        this.fractions = fractions;
        this.colors = colors;
    }

    /** Parses a {@code linear-gradient()}/{@code radial-gradient()} value; {@code null} if unusable. */
    static Gradient parse(String value) {
        if (value == null) {
            return null;
        }
        // Lowercasing makes the keyword and unit matches case-insensitive and gives the cache key
        // a single spelling.
        String candidate = value.strip().toLowerCase(Locale.ROOT);
        boolean radial = candidate.startsWith("radial-gradient(");
        // Rejects a value that is neither gradient kind, or whose closing parenthesis is missing.
        if (!radial && !candidate.startsWith("linear-gradient(") || !candidate.endsWith(")")) {
            return null;
        }
        // Splits only at top-level commas, so the commas inside rgb() stay within their stop.
        List<String> args =
                Css.splitTopLevel(
                        candidate.substring(candidate.indexOf('(') + 1, candidate.length() - 1),
                        ',');
        double angle = 180;
        String corner = null;
        int first = 0;
        String head = args.isEmpty() ? "" : args.get(0).strip();
        // Linear only: a "to" clause consumes the first argument and sets both angle and corner.
        if (!radial && head.startsWith("to ")) {
            corner = head.substring(3).strip();
            angle = side(corner);
            first = 1;
        } else if (!radial && head.matches("-?[0-9.]+(deg|turn|rad|grad)")) {
            angle = degrees(head);
            first = 1;
        } else if (radial && !head.isEmpty() && startsAsColor(head) == null) {
            // a shape/extent/position clause, skipped
            first = 1;
        }
        List<Float> positions = new ArrayList<>();
        List<Color> colors = new ArrayList<>();
        // Arguments whose first token is not a colour, such as a lone "50%" hint, are skipped.
        for (int index = first; index < args.size() && colors.size() < MAX_STOPS; index++) {
            List<String> tokens = Css.tokens(args.get(index).strip());
            Integer rgb = tokens.isEmpty() ? null : Css.color(tokens.get(0));
            if (rgb == null) {
                continue;
            }
            // A negative value from Css.color is painted as white.
            Color color = rgb < 0 ? Color.WHITE : new Color(rgb);
            // Only percentages become positions; "10px" or a missing position yields null, which
            // fractions() interpolates.
            Float at = tokens.size() > 1 ? position(tokens.get(1)) : null;
            colors.add(color);
            positions.add(at);
            // "color 30% 60%" is a hard band: both stops on the same colour.
            if (tokens.size() > 2 && position(tokens.get(2)) != null && colors.size() < MAX_STOPS) {
                colors.add(color);
                positions.add(position(tokens.get(2)));
            }
        }
        // A gradient needs at least two stops, so fewer yields null.
        if (colors.size() < 2) {
            return null;
        }
        return new Gradient(
                candidate,
                radial,
                angle,
                corner,
                fractions(positions),
                colors.toArray(new Color[0]));
    }

    /** The colour a stop expression actually starts with, for telling shape from stops. */
    private static Integer startsAsColor(String s) {
        List<String> tokens = Css.tokens(s);
        return tokens.isEmpty() ? null : Css.color(tokens.get(0));
    }

    /** The clockwise degrees of a "to &lt;side&gt;" direction. */
    private static double side(String words) {
        // Substring tests make "top right" and "right top" equivalent.
        boolean top = words.contains("top");
        boolean bottom = words.contains("bottom");
        boolean left = words.contains("left");
        boolean right = words.contains("right");
        if (top && right) {
            return 45;
        }
        if (bottom && right) {
            return 135;
        }
        if (bottom && left) {
            return 225;
        }
        if (top && left) {
            return 315;
        }
        // Single sides: top is 0, right 90 and left 270; bottom or no recognised side falls back
        // to 180.
        return top ? 0 : right ? 90 : left ? 270 : 180;
    }

    private static double degrees(String value) {
        try {
            if (value.endsWith("deg")) {
                return Double.parseDouble(value.substring(0, value.length() - 3));
            }
            // "grad" must be tested before "rad", which it ends with; 100grad is 90 degrees.
            if (value.endsWith("grad")) {
                return Double.parseDouble(value.substring(0, value.length() - 4)) * 0.9;
            }
            if (value.endsWith("rad")) {
                return Math.toDegrees(Double.parseDouble(value.substring(0, value.length() - 3)));
            }
            // The remaining unit is "turn", so 0.25turn is 90 degrees. Text that matches the
            // pattern but does not parse, such as "1.2.3deg", falls back to 180.
            return Double.parseDouble(value.substring(0, value.length() - 4)) * 360;
        } catch (NumberFormatException failure) {
            return 180;
        }
    }

    /** A "50%" stop position as a 0..1 fraction; {@code null} when position-less. */
    private static Float position(String value) {
        if (!value.endsWith("%")) {
            return null;
        }
        try {
            float fraction = Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
            // Rejects non-finite results, such as those from "NaN%" or an overflowing number.
            return Float.isFinite(fraction) ? fraction : null;
        } catch (NumberFormatException failure) {
            return null;
        }
    }

    /** Fills unpositioned stops evenly between their neighbours and clamps the 0..1 range. */
    private static float[] fractions(List<Float> positions) {
        // parse guarantees at least two entries, so the first and last indices are distinct.
        int count = positions.size();
        float[] out = new float[count];
        // Defaulting the ends to 0 and 1 gives every run of nulls a positioned neighbour on each
        // side, so the scan for end terminates and out[index - 1] exists.
        positions.set(0, positions.get(0) == null ? 0f : positions.get(0));
        positions.set(count - 1, positions.get(count - 1) == null ? 1f : positions.get(count - 1));
        for (int index = 0; index < count; index++) {
            if (positions.get(index) != null) {
                out[index] = positions.get(index);
                continue;
            }
            // [0, null, null, 0.9]: at index 1, end is 3, start 0 and finish 0.9, so the gaps
            // become 0.3 and 0.6.
            int end = index;
            while (positions.get(end) == null) {
                end++;
            }
            float start = out[index - 1];
            float finish = positions.get(end);
            for (int gap = index; gap < end; gap++) {
                out[gap] = start + (finish - start) * (gap - index + 1) / (end - index + 1);
            }
            // The loop's increment then lands on end, which is already positioned.
            index = end - 1;
        }
        // Clamps each stop to 0..1 and forces it at least 1e-4 above the previous one, since
        // Java's multiple-gradient paints reject fractions that are not strictly increasing. For
        // example, [0, 0.5, 0.3, 1] becomes 0, 0.5, 0.5001, 1.
        float cursor = -1;
        for (int index = 0; index < count; index++) {
            cursor = Math.max(Math.max(0f, Math.min(1f, out[index])), cursor + 1e-4f);
            out[index] = cursor;
        }
        // Stops pushed past 1 by the strictly increasing step are scaled back into range.
        float span = out[count - 1];
        // For example, stops [0, 1, 1] become 0, 1, 1.0001, then each is divided by 1.0001.
        if (span > 1f) {
            for (int index = 0; index < count; index++) {
                out[index] /= span;
            }
        }
        return out;
    }

    /** The texture cache identity for a box of the given size (0 radius for square corners). */
    String key(float pointWidth, float pointHeight, float radius) {
        int[] pixels = pixels(pointWidth, pointHeight);
        // The radius is encoded in tenths of a point, so 4.25 becomes "r43" and boxes of equal
        // pixel size but different corners get separate textures.
        return source + "@" + pixels[0] + "x" + pixels[1] + (radius > 0 ? "r" + Math.round(radius * 10) : "");
    }

    /** The pixel area a box of the given size rasterizes to - bounded by {@link #MAX_PIXELS}. */
    static long pixelCount(float pointWidth, float pointHeight) {
        int[] pixels = pixels(pointWidth, pointHeight);
        // Multiplied as long so a large raster cannot overflow int.
        return (long) pixels[0] * pixels[1];
    }

    private static int[] pixels(float pointWidth, float pointHeight) {
        float density = PIXELS_PER_POINT;
        // Computes the area at 1.5 px/pt. Above the cap, the density shrinks by the square root of
        // the excess, keeping the aspect ratio while bringing the area to about the cap. For
        // example, 2000x1000pt is 4.5M px, the density becomes about 0.866, and the raster is
        // about 1732x866.
        long full = (long) Math.ceil(pointWidth * density) * (long) Math.ceil(pointHeight * density);
        if (full > MAX_PIXELS) {
            density *= (float) Math.sqrt(MAX_PIXELS / (double) full);
        }
        // Each side is at least one pixel, so a thin box still yields a drawable image.
        return new int[] {
            Math.max(1, Math.round(pointWidth * density)),
            Math.max(1, Math.round(pointHeight * density))
        };
    }

    /** A rasterized gradient ready to embed: the bytes, their format, and their pixel size. */
    record Painted(byte[] bytes, String ext, int pixelWidth, int pixelHeight) {}

    /**
     * Rasterizes the gradient for a box of the given size as a JPEG - or, with a corner radius, a
     * PNG filled as a rounded rectangle so the image's own transparency clips the corners. {@code
     * null} for a box under a point or when encoding fails.
     */
    Painted paint(float pointWidth, float pointHeight, float radius) {
        // Boxes under a point on either side are not painted.
        if (pointWidth < 1 || pointHeight < 1) {
            return null;
        }
        int[] size = pixels(pointWidth, pointHeight);
        int width = size[0];
        int height = size[1];
        boolean masked = radius > 0;
        // Alpha is needed only for the rounded mask; the opaque type suits JPEG, which stores no
        // alpha.
        BufferedImage ramp =
                new BufferedImage(width, height, masked ? BufferedImage.TYPE_INT_ARGB
                        : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = ramp.createGraphics();
        try {
            graphics.setPaint(paint(width, height));
            if (masked) {
                // Converts the radius from points to pixels by the width ratio, caps it at half
                // the shorter side and doubles it, because RoundRectangle2D takes arc diameters.
                double arc = Math.min(radius * width / pointWidth, Math.min(width, height) / 2.0) * 2;
                graphics.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.fill(new RoundRectangle2D.Double(0, 0, width, height, arc, arc));
            } else {
                graphics.fillRect(0, 0, width, height);
            }
        } finally {
            graphics.dispose();
        }
        try {
            // An encoding IOException yields null, as documented.
            return masked
                    ? new Painted(png(ramp), "png", width, height)
                    : new Painted(jpeg(ramp), "jpeg", width, height);
        } catch (IOException failure) {
            return null;
        }
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            ImageIO.write(image, "png", stream);
        }
        return out.toByteArray();
    }

    /**
     * The radial radius is half the diagonal of a square of the box's width, and the transform
     * centres it and scales y by reachY/reach, turning the circle into an ellipse through the
     * box's corners.
     */
    private java.awt.Paint paint(int width, int height) {
        if (radial) {
            // Centred, reaching the corners, and stretched to the box's aspect ratio.
            double reach = width / 2.0 * Math.sqrt(2);
            double reachY = height / 2.0 * Math.sqrt(2);
            AffineTransform scale = new AffineTransform();
            scale.translate(width / 2.0, height / 2.0);
            // The floor on the divisor keeps the scale finite.
            scale.scale(1, reachY / Math.max(0.001, reach));
            return new RadialGradientPaint(
                    new Point2D.Double(0, 0),
                    (float) Math.max(1, reach),
                    new Point2D.Double(0, 0),
                    fractions,
                    colors,
                    MultipleGradientPaint.CycleMethod.NO_CYCLE,
                    MultipleGradientPaint.ColorSpaceType.SRGB,
                    scale);
        }
        // Only two-word corners depend on the aspect ratio; "to right" and explicit angles use the
        // stored angle.
        double degrees = corner != null && corner.contains(" ") ? cornerAngle(width, height) : angle;
        double radians = Math.toRadians(degrees);
        // The CSS gradient line: half the projected extent either side of the centre.
        double dx = Math.sin(radians);
        // Direction in raster coordinates, where y grows downward, so 0 degrees points up with dy
        // = -1.
        double dy = -Math.cos(radians);
        // For 90deg on a 100x40 raster, dx is 1 and dy about 0, so reach is 50 and the line runs
        // from (0,20) to (100,20).
        double reach = (Math.abs(width * dx) + Math.abs(height * dy)) / 2.0;
        Point2D start = new Point2D.Double(width / 2.0 - dx * reach, height / 2.0 - dy * reach);
        Point2D end = new Point2D.Double(width / 2.0 + dx * reach, height / 2.0 + dy * reach);
        // LinearGradientPaint rejects coincident start and end points, so a degenerate line is
        // stretched one pixel downward.
        if (start.distance(end) < 0.001) {
            end = new Point2D.Double(start.getX(), start.getY() + 1);
        }
        return new LinearGradientPaint(start, end, fractions, colors);
    }

    /** Clockwise degrees of a "to top right"-style corner for this box's aspect ratio. */
    private double cornerAngle(int width, int height) {
        // For a 200x100 raster, "to top right" gives about 26.57 degrees, perpendicular to the
        // top-left to bottom-right diagonal as CSS defines. A square gives exactly 45.
        double diagonal = Math.toDegrees(Math.atan2(height, width));
        return switch ((int) side(corner)) {
            case 45 -> diagonal; // up-right
            case 135 -> 180 - diagonal; // down-right
            case 225 -> 180 + diagonal; // down-left
            // The default branch serves 315, the top-left corner.
            default -> 360 - diagonal; // up-left
        };
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        // Uses the first JPEG writer ImageIO offers and sets an explicit quality of 0.92.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.92f);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            // Releases the writer even when writing fails.
            writer.dispose();
        }
        return out.toByteArray();
    }
}
