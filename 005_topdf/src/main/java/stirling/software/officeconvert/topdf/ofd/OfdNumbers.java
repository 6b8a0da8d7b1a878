/*
 * Turns OFD attribute text into doubles, booleans, ints, numeric lists, glyph delta arrays,
 * rectangles and transforms. Every parser falls back instead of throwing: scalars return the given
 * fallback, lists skip bad tokens, and box and ctm return null when too few values are found.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

// OFD value parsers. All are locale-independent (a comma is a list separator, never a decimal point),
// reject non-finite text, and bound list lengths against hostile attribute values.
final class OfdNumbers {

    /**
     * Most tokens any list keeps; text beyond that is split into one final piece, which is
     * discarded.
     */
    static final int MAX_LIST = 1_000_000;

    static double number(String text, double fallback) {
        if (text == null)
            return fallback;
        try {
            // parseDouble also accepts forms such as "1e3" or "2.5f".
            double parsed = Double.parseDouble(text.trim());
            // "NaN"/"Infinity" parse fine but poison every downstream comparison and loop bound.
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException nope) {
            return fallback;
        }
    }

    static boolean bool(String text, boolean fallback) {
        if (text == null)
            return fallback;
        // Matching is case-sensitive, so "TRUE" gives the fallback.
        return switch (text.strip()) {
            case "true", "1" -> true;
            case "false", "0" -> false;
            default -> fallback;
        };
    }

    static int integer(String text, int fallback) {
        double value = number(text, Double.NaN);
        if (Double.isNaN(value) || Math.abs(value) > Integer.MAX_VALUE)
            return fallback;
        // The cast truncates toward zero: "2.9" gives 2 and "-2.9" gives -2.
        return (int) value;
    }

    static double[] list(String text) {
        if (text == null || text.isBlank())
            return new double[0];
        // Tokens that do not parse are dropped rather than read as zero, so "1, 2 x 3" gives {1,
        // 2, 3}.
        String[] parts = text.trim().split("[\\s,]+", MAX_LIST + 1);
        int count = Math.min(parts.length, MAX_LIST);
        double[] out = new double[count];
        int got = 0;
        for (int i = 0; i < count; i++) {
            double value = number(parts[i], Double.NaN);
            if (!Double.isNaN(value))
                out[got++] = value;
        }
        return got == count ? out : Arrays.copyOf(out, got);
    }

    // "g <n> <delta>" repeats a delta n times; expanded so the deltas index one per glyph.
    static double[] deltas(String text, int wanted) {
        if (text == null || text.isBlank())
            return new double[0];
        // Only whitespace separates tokens here. Example: "g 3 1.5 2" with wanted 5 gives {1.5,
        // 1.5, 1.5, 2}, and output stops at wanted. A "g" lacking two following tokens is skipped
        // as a bad number, and a bad or negative count repeats nothing.
        String[] parts = text.trim().split("\\s+", MAX_LIST + 1);
        double[] out = new double[Math.max(0, Math.min(wanted, MAX_LIST))];
        int got = 0;
        for (int i = 0; i < parts.length && got < out.length; i++)
            if (parts[i].equals("g") && i + 2 < parts.length) {
                int count = integer(parts[++i], 0);
                double delta = number(parts[++i], 0);
                for (int j = 0; j < count && got < out.length; j++)
                    out[got++] = delta;
            } else {
                double delta = number(parts[i], Double.NaN);
                if (!Double.isNaN(delta))
                    out[got++] = delta;
            }
        return Arrays.copyOf(out, got);
    }

    static Rectangle2D.Double box(String text) {
        double[] values = list(text);
        if (values.length < 4)
            return null;
        // Values are x, y, width and height; any extra values are ignored.
        return new Rectangle2D.Double(values[0], values[1], values[2], values[3]);
    }

    // A degenerate CTM with zero scale on both axes counts as absent.
    static AffineTransform ctm(String text) {
        double[] value = list(text);
        if (value.length < 6)
            return null;
        // Text order a b c d e f maps to the AffineTransform constructor's m00 m10 m01 m11 m02
        // m12.
        AffineTransform out = new AffineTransform(value[0], value[1], value[2], value[3], value[4], value[5]);
        // Other singular matrices, such as "1 0 0 0 0 0", are still returned.
        if (out.getDeterminant() == 0 && value[0] == 0 && value[3] == 0)
            return null;
        return out;
    }

    private OfdNumbers() {
    }
}
