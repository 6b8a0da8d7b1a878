/*
 * Turns SVG path data into a Path2D.Float, covering moveto, lineto, horizontal and vertical lines,
 * cubic and quadratic curves with their smooth forms, elliptical arcs and closepath, each in
 * absolute and relative form. parse creates a parser whose single cursor is advanced by skip, num
 * and flag, while read consumes one command per loop step. read carries the current point, the
 * subpath start and the last control point from step to step. It hands arcs to arc, which converts
 * them to cubic curves placed with px and py. A malformed token throws, and parse returns the
 * segments built before it.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.geom.Path2D;

/** Parses an SVG path's {@code d} attribute (all commands) into a {@link Path2D}. */
final class SvgPath {

    /** Guards against pathological input with an enormous number of commands. */
    private static final int MAX_COMMANDS = 100_000;

    /**
     * d is the path data being read, and i is the cursor into it; skip, num and flag all advance
     * the same cursor, so each one resumes exactly where the previous one stopped.
     */
    private final String d;
    private int i;

    private SvgPath(String d) {
        this.d = d;
        this.i = 0;
    }

    /**
     * Each call builds a fresh parser, so no cursor carries over between strings. Any
     * RuntimeException from the reader stops reading: a NumberFormatException from a missing
     * number, or a StringIndexOutOfBoundsException from an arc flag past the end. Segments already
     * appended stay in the returned path.
     */
    static Path2D.Float parse(String d) {
        SvgPath p = new SvgPath(d);
        Path2D.Float path = new Path2D.Float();
        try {
            p.read(path);
        } catch (RuntimeException ignored) {
            // malformed geometry: keep what parsed
        }
        return path;
    }

    private void read(Path2D.Float path) {
        // cx/cy is the current point and sx/sy the start of the current subpath, which Z restores;
        // both begin at the origin.
        float cx = 0, cy = 0, sx = 0, sy = 0;
        float ctlx = 0, ctly = 0; // for S/T reflection
        char prev = ' ';
        // started records whether the current subpath has been opened; it is false before the
        // first command and after each Z.
        boolean started = false;
        int steps = 0;
        // steps caps the loop at MAX_COMMANDS; when the cap is reached the method returns and the
        // path keeps what was drawn.
        while (steps++ < MAX_COMMANDS) {
            skip();
            if (i >= d.length()) return;
            char ch = d.charAt(i);
            char cmd;
            if (Character.isLetter(ch)) {
                cmd = ch;
                i++;
            } else if (prev == ' ' || prev == 'Z' || prev == 'z') {
                return; // garbage where a command was expected
            } else {
                // For example "M10 20 30 40" gives moveTo(10,20) then lineTo(30,40), and after a
                // relative m the extra pairs become relative l.
                cmd = prev == 'M' ? 'L' : prev == 'm' ? 'l' : prev; // implicit repeat
            }
            char up = Character.toUpperCase(cmd);
            if (prev == ' ' && up != 'M') return; // path must start with a moveto
            // For example "M0 0 L5 0 Z L5 5" first reopens at (0,0), so its last line starts
            // there.
            if (!started && (prev == 'Z' || prev == 'z') && up != 'M' && up != 'Z') {
                path.moveTo(cx, cy); // drawing continues at the (former) start point
                started = true;
            }
            boolean rel = Character.isLowerCase(cmd);
            // Relative commands add the current point as an offset and absolute ones add zero, so
            // the same parsing below serves both.
            float ox = rel ? cx : 0, oy = rel ? cy : 0;
            switch (up) {
                case 'M' -> {
                    cx = ox + num();
                    cy = oy + num();
                    path.moveTo(cx, cy);
                    sx = cx;
                    sy = cy;
                    started = true;
                }
                case 'L' -> {
                    cx = ox + num();
                    cy = oy + num();
                    lineTo(path, cx, cy, started);
                    started = true;
                }
                case 'H' -> {
                    cx = ox + num();
                    lineTo(path, cx, cy, started);
                    started = true;
                }
                case 'V' -> {
                    cy = oy + num();
                    lineTo(path, cx, cy, started);
                    started = true;
                }
                case 'C' -> {
                    float x1 = ox + num(), y1 = oy + num();
                    ctlx = ox + num();
                    ctly = oy + num();
                    cx = ox + num();
                    cy = oy + num();
                    // When no point exists yet, ensure opens the path at the first control point
                    // so curveTo has a point to start from.
                    ensure(path, started, x1, y1);
                    path.curveTo(x1, y1, ctlx, ctly, cx, cy);
                    started = true;
                }
                case 'S' -> {
                    // The first control point mirrors the previous curve's second control point
                    // through the current point, but only when the prior command was C or S;
                    // otherwise it is the current point. Example: a C ending at (10,10) with
                    // second control (8,6) gives (12,14).
                    boolean chained = "CcSs".indexOf(prev) >= 0;
                    float x1 = chained ? 2 * cx - ctlx : cx;
                    float y1 = chained ? 2 * cy - ctly : cy;
                    ctlx = ox + num();
                    ctly = oy + num();
                    cx = ox + num();
                    cy = oy + num();
                    ensure(path, started, x1, y1);
                    path.curveTo(x1, y1, ctlx, ctly, cx, cy);
                    started = true;
                }
                case 'Q' -> {
                    ctlx = ox + num();
                    ctly = oy + num();
                    cx = ox + num();
                    cy = oy + num();
                    ensure(path, started, ctlx, ctly);
                    path.quadTo(ctlx, ctly, cx, cy);
                    started = true;
                }
                case 'T' -> {
                    // T mirrors the last quadratic control the same way, only after Q or T, and
                    // stores the reflected point back into ctlx/ctly so a run of T commands keeps
                    // reflecting.
                    boolean chained = "QqTt".indexOf(prev) >= 0;
                    ctlx = chained ? 2 * cx - ctlx : cx;
                    ctly = chained ? 2 * cy - ctly : cy;
                    cx = ox + num();
                    cy = oy + num();
                    ensure(path, started, ctlx, ctly);
                    path.quadTo(ctlx, ctly, cx, cy);
                    started = true;
                }
                case 'A' -> {
                    // Negative radii are taken as positive, and flag accepts a single 0 or 1 with
                    // no separator, so "a5 5 0 1110 10" reads both flags as 1 and the endpoint as
                    // (10,10).
                    float rx = Math.abs(num()), ry = Math.abs(num());
                    float rot = num();
                    boolean large = flag();
                    boolean sweep = flag();
                    float ex = ox + num(), ey = oy + num();
                    ensure(path, started, cx, cy);
                    arc(path, cx, cy, rx, ry, rot, large, sweep, ex, ey);
                    cx = ex;
                    cy = ey;
                    started = true;
                }
                case 'Z' -> {
                    // Z closes only an open subpath and moves the current point back to its start;
                    // started becomes false so the next drawing command reopens there.
                    if (started) path.closePath();
                    cx = sx;
                    cy = sy;
                    started = false;
                }
                default -> {
                    return;
                }
            }
            prev = cmd;
        }
    }

    /**
     * Emits a moveTo instead of a line when no subpath is open.
     */
    private static void lineTo(Path2D.Float path, float x, float y, boolean started) {
        if (started) path.lineTo(x, y);
        else path.moveTo(x, y);
    }

    /**
     * Opens the path at (x, y) only when no subpath is open and the Path2D has no current point at
     * all; after a Z the path still has a current point, so no moveTo is added here.
     */
    private static void ensure(Path2D.Float path, boolean started, float x, float y) {
        if (!started && path.getCurrentPoint() == null) path.moveTo(x, y);
    }

    /** Converts an SVG endpoint arc to cubic Béziers; degenerate arcs become a straight line. */
    private static void arc(
            Path2D.Float path,
            float x1,
            float y1,
            float radiusX,
            float radiusY,
            float phiDeg,
            boolean large,
            boolean sweep,
            float x2,
            float y2) {
        // Zero radius or coinciding endpoints draw a straight line instead. This also keeps the
        // later divisions by rx, ry and den away from zero.
        if (radiusX == 0 || radiusY == 0 || (x1 == x2 && y1 == y2)) {
            path.lineTo(x2, y2);
            return;
        }
        double phi = Math.toRadians(phiDeg % 360);
        double cp = Math.cos(phi), sp = Math.sin(phi);
        // This starts the endpoint-to-center conversion: half the endpoint difference is rotated
        // by minus phi into the ellipse's own axes, giving (x1p, y1p).
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        double x1p = cp * dx + sp * dy;
        double y1p = -sp * dx + cp * dy;
        double rx = radiusX, ry = radiusY;
        double rx2 = rx * rx, ry2 = ry * ry;
        double lam = x1p * x1p / rx2 + y1p * y1p / ry2;
        // lam above 1 means the radii cannot reach both endpoints, so both are scaled by sqrt(lam)
        // to the smallest ellipse that does; num then comes out near zero, and Math.max below
        // clamps any negative rounding.
        if (lam > 1) {
            double s = Math.sqrt(lam);
            rx *= s;
            ry *= s;
            rx2 = rx * rx;
            ry2 = ry * ry;
        }
        double num = rx2 * ry2 - rx2 * y1p * y1p - ry2 * x1p * x1p;
        double den = rx2 * y1p * y1p + ry2 * x1p * x1p;
        // The center can lie on either side of the chord; equal large and sweep flags select the
        // negative root.
        double sq = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
        double cxp = sq * rx * y1p / ry, cyp = sq * -ry * x1p / rx;
        double cx = cp * cxp - sp * cyp + (x1 + x2) / 2.0;
        double cy = sp * cxp + cp * cyp + (y1 + y2) / 2.0;
        double a1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        // a1 is the start angle and da the swept angle on the unit circle. da is shifted by a full
        // turn when needed, so it is positive with sweep and negative without.
        double da = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - a1;
        if (sweep && da < 0) da += Math.PI * 2;
        else if (!sweep && da > 0) da -= Math.PI * 2;
        // Each cubic spans at most a quarter turn, and k is the control-point distance for a unit
        // arc of angle step. For example, a quarter circle uses one segment with k about 0.552.
        int segs = (int) Math.ceil(Math.abs(da) / (Math.PI / 2));
        double step = da / segs;
        double k = 4.0 / 3 * Math.tan(step / 4);
        for (int s = 0; s < segs; s++) {
            double t1 = a1 + s * step, t2 = t1 + step;
            double q1x = Math.cos(t1) - k * Math.sin(t1);
            double q1y = Math.sin(t1) + k * Math.cos(t1);
            double q2x = Math.cos(t2) + k * Math.sin(t2);
            double q2y = Math.sin(t2) - k * Math.cos(t2);
            path.curveTo(
                    px(cx, rx, ry, cp, sp, q1x, q1y),
                    py(cy, rx, ry, cp, sp, q1x, q1y),
                    px(cx, rx, ry, cp, sp, q2x, q2y),
                    py(cy, rx, ry, cp, sp, q2x, q2y),
                    px(cx, rx, ry, cp, sp, Math.cos(t2), Math.sin(t2)),
                    py(cy, rx, ry, cp, sp, Math.cos(t2), Math.sin(t2)));
        }
    }

    /**
     * px and py map a unit-circle point (x, y) onto the ellipse: they scale by rx and ry, rotate
     * by phi, then move to the center.
     */
    private static float px(double cx, double rx, double ry, double cp, double sp, double x, double y) {
        return (float) (cx + rx * x * cp - ry * y * sp);
    }

    private static float py(double cy, double rx, double ry, double cp, double sp, double x, double y) {
        return (float) (cy + rx * x * sp + ry * y * cp);
    }

    /**
     * Whitespace and commas both count as separators and may repeat in any mix.
     */
    private void skip() {
        while (i < d.length() && (Character.isWhitespace(d.charAt(i)) || d.charAt(i) == ',')) i++;
    }

    private boolean flag() {
        skip();
        char ch = d.charAt(i++); // arc flags: a single '0' or '1', maybe unpadded
        if (ch != '0' && ch != '1') throw new IllegalArgumentException("bad arc flag");
        return ch == '1';
    }

    /** Parses one SVG number; throws on malformed or non-finite input. */
    private float num() {
        skip();
        // The token is scanned by hand so adjacent values need no separator: in "1.5.5" the second
        // dot ends the first number, and in "3-2" the minus sign starts the next one.
        int s = i;
        if (i < d.length() && (d.charAt(i) == '-' || d.charAt(i) == '+')) i++;
        boolean dot = false, exp = false;
        while (i < d.length()) {
            char ch = d.charAt(i);
            if (Character.isDigit(ch)) {
                i++;
            } else if (ch == '.' && !dot && !exp) {
                dot = true;
                i++;
            } else if ((ch == 'e' || ch == 'E') && !exp && i + 1 < d.length()) {
                exp = true;
                i++;
                if (d.charAt(i) == '-' || d.charAt(i) == '+') i++;
            } else break;
        }
        // An empty token, such as at the end of the string or before a letter, makes parseFloat
        // throw NumberFormatException, which ends reading in parse.
        float v = Float.parseFloat(d.substring(s, i));
        if (!Float.isFinite(v)) throw new IllegalArgumentException("bad number");
        return v;
    }
}
