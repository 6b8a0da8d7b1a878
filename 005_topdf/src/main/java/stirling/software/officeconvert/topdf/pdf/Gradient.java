package stirling.software.officeconvert.topdf.pdf;

import java.awt.Color;
import java.util.List;

/**
 * A gradient in page space: a linear blend along (x1,y1)-(x2,y2), or a radial blend from a point at
 * (x1,y1) to a circle of {@code radius} around (x2,y2), through colour stops at offsets 0..1.
 */
public record Gradient(Kind kind, float x1, float y1, float x2, float y2, float radius, List<Stop> stops) {

    public enum Kind { LINEAR, RADIAL }

    public record Stop(float offset, Color color) {}

    public Gradient {
        stops = List.copyOf(stops);
    }

    public static Gradient linear(float x1, float y1, float x2, float y2, List<Stop> stops) {
        return new Gradient(Kind.LINEAR, x1, y1, x2, y2, 0, stops);
    }

    public static Gradient radial(float x1, float y1, float x2, float y2, float radius, List<Stop> stops) {
        return new Gradient(Kind.RADIAL, x1, y1, x2, y2, radius, stops);
    }
}
