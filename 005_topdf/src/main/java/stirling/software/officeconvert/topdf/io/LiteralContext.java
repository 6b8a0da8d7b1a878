/*
 * Geometry context that turns keys made only of decimal digits, with an optional leading minus,
 * into their value without asking the superclass; anything else is resolved by the superclass.
 */
package stirling.software.officeconvert.topdf.io;

import java.awt.geom.Rectangle2D;

import org.apache.poi.sl.draw.geom.Context;
import org.apache.poi.sl.draw.geom.CustomGeometry;
import org.apache.poi.sl.draw.geom.IAdjustableShape;

/**
 * A geometry context that reads plain integer literals, optionally negative, directly; every other
 * key falls through to the superclass.
 */
final class LiteralContext extends Context {

    /** Longest digit run read as a literal; longer keys go to the superclass. */
    private static final int MAX_DIGITS = 15;

    LiteralContext(CustomGeometry geom, Rectangle2D anchor, IAdjustableShape props) {
        super(geom, anchor, props);
    }

    @Override
    public double getValue(String key) {
        // A null or empty key gives n equal to start, and so does a lone "-"; all of them go to
        // the superclass.
        int n = key == null ? 0 : key.length();
        int start = n > 0 && key.charAt(0) == '-' ? 1 : 0;
        // At most 15 digits keeps v below 10^15, well inside a long and exact as a double.
        if (n == start || n - start > MAX_DIGITS) {
            return super.getValue(key);
        }
        long v = 0;
        for (int i = start; i < n; i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return super.getValue(key);
            }
            v = v * 10 + (c - '0');
        }
        // For example, "-42" returns -42.0, while "+5" or "1.5" hit a non-digit and go to the
        // superclass.
        return start == 1 ? -v : v;
    }
}
