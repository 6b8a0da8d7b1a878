package stirling.software.officeconvert.topdf.pdf;

import java.awt.Color;

/** A pen: line width in points, colour (its alpha is the stroke opacity), caps, joins, miter limit and dashes. */
public record Stroke(float width, Color color, Cap cap, Join join, float miterLimit, float phase, float[] dashes) {

    public enum Cap { BUTT, ROUND, SQUARE }

    public enum Join { MITER, ROUND, BEVEL }

    public static Stroke solid(float width, Color color) {
        return new Stroke(width, color, Cap.BUTT, Join.MITER, 10f, 0, null);
    }

    public Stroke cap(Cap value) {
        return new Stroke(width, color, value, join, miterLimit, phase, dashes);
    }

    public Stroke join(Join value) {
        return new Stroke(width, color, cap, value, miterLimit, phase, dashes);
    }

    /** The same pen with the longest miter, as a multiple of the line width, before a join is bevelled. */
    public Stroke miterLimit(float limit) {
        return new Stroke(width, color, cap, join, limit, phase, dashes);
    }

    /** The same pen with a dash pattern of on/off lengths starting at the given phase. */
    public Stroke dash(float offset, float[] pattern) {
        return new Stroke(width, color, cap, join, miterLimit, offset, pattern == null ? null : pattern.clone());
    }
}
