/*
 * Turns XPS path geometry into java.awt Path2D shapes. The input is either the abbreviated path
 * mini-language, read by the nested Parser, or PathFigure elements whose segments are read through
 * XpsXml; quadratics and arcs become cubic curves. The static builders create an instance, feed
 * the input through parse and segment, or through figure, into moveTo, lineTo, curveTo and close,
 * then call flush so the last counted segments reach the Budget. Those primitives share the
 * current point, the figure start, the open and broken flags and the head buffer. They write to
 * the fill shape and, when PathFigure elements exist, also to a separate stroke shape. rectangle
 * is a standalone check that recognises one axis-aligned rectangle without building a shape.
 */
package stirling.software.officeconvert.topdf.xps;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The shape outline of an XPS path.
 *
 * <p>The shape is built from abbreviated path data and from {@code PathFigure} elements as a
 * {@link Path2D.Double}. The fill rule is even-odd unless the path asks for {@link
 * Path2D#WIND_NON_ZERO}.
 *
 * <p>Construction is bounded: the segments are counted on the way in and reported to a {@link
 * Budget}, and a path with more than {@link #MAX_SEGMENTS} segments fails.
 */
final class XpsGeometry {

    /** Receives the number of segments built. */
    interface Budget {
        /**
         * Called by flush with the segments counted since the last call, in chunks of at most
         * 4096. It is declared to throw IOException, and such an exception propagates out of the
         * builder that triggered it.
         */
        void spend(int segments) throws IOException;
    }

    /** The path has more than {@value #MAX_SEGMENTS} segments. */
    static final class TooLong extends IOException {
        /**
         * Raised by count as soon as the running total of segments for this geometry passes
         * MAX_SEGMENTS.
         */
        TooLong() {
            super("The path has more than " + MAX_SEGMENTS + " segments");
        }
    }

    /** The most segments one path may have. */
    static final int MAX_SEGMENTS = 1_000_000;

    /** The single shape that is filled. */
    final Path2D.Double fill;

    /** The shape that is stroked. It aliases {@link #fill} unless strokes must differ from fills. */
    final Path2D.Double stroke;

    /** The segments counted since they were last handed to the budget. */
    private int segments;

    /**
     * Shared with the caller; each flush reports the pending segment count to it.
     */
    private final Budget budget;

    /**
     * Whether fills and strokes need their own shapes. Only paths with {@code PathFigure} elements
     * can have unfilled figures or unstroked segments.
     */
    private final boolean separate;

    /**
     * Running count of every moveTo, lineTo, curveTo and close of this geometry. Unlike segments,
     * it is never reset, so it alone enforces MAX_SEGMENTS.
     */
    private int total;

    /**
     * Uses a fixed initial capacity of 20 segment slots, for geometries whose size is not
     * estimated from the data length.
     */
    private XpsGeometry(boolean evenOdd, Budget budget, boolean separate) {
        this(evenOdd, budget, separate, 20);
    }

    /**
     * start is the initial segment capacity given to each Path2D. A stroke shape is allocated only
     * when separate is true; otherwise stroke is the same object as fill.
     */
    private XpsGeometry(boolean evenOdd, Budget budget, boolean separate, int start) {
        int rule = evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO;
        this.fill = new Path2D.Double(rule, start);
        this.stroke = separate ? new Path2D.Double(rule, start) : fill;
        this.budget = budget;
        this.separate = separate;
    }

    /**
     * The shape to stroke: the fill shape unless strokes must differ from fills, and then the
     * dedicated stroke shape.
     */
    Path2D.Double strokePath() {
        return separate ? stroke : fill;
    }

    /** Whether {@link #strokePath()} is a different shape than {@link #fill}. */
    boolean strokeDiffers() {
        return separate;
    }

    boolean isEmpty() {
        // Path2D reports no current point until a moveTo has been added, so a null current point
        // means nothing was drawn. The stroke shape is checked as well because an unfilled figure
        // adds segments only to it.
        return fill.getCurrentPoint() == null && (!separate || stroke.getCurrentPoint() == null);
    }

    /** Longer data is never taken for a plain rectangle. */
    private static final int MAX_RECTANGLE_CHARS = 200;

    /**
     * If {@code data} consists of nothing but one axis-aligned rectangle, stores its corner
     * coordinates in {@code out[0..7]}, its left, bottom, right and top in {@code out[12..15]}, and
     * returns the number of segments it was written with. Otherwise returns {@code -1}.
     *
     * <p>Only plain Move/Line/Z segments arranged as an axis-aligned rectangle in either direction
     * are accepted, so the general path machinery remains the supplier of everything else.
     */
    static int rectangle(String data, double[] out) {
        // out must hold at least 16 values, because the bounds are written at indices 12 to 15.
        // Corner points go into indices 0 to 11, at most six points, before the duplicate and
        // closing-point checks narrow them to four.
        int length = data.length();
        if (length > MAX_RECTANGLE_CHARS) {
            return -1;
        }
        // A leading fill rule such as "F 1" is consumed and ignored, since only the outline
        // matters here.
        Parser parser = new Parser(data);
        int n = 0;
        int figures = 0;
        boolean closed = false;
        char command = '\0';
        double x = 0, y = 0;
        try {
            parser.skipSpace();
            if (!parser.atEnd() && parser.peek() == 'F') {
                parser.pos++;
                parser.number();
            }
            while (true) {
                parser.skipSpace();
                if (parser.atEnd()) {
                    break;
                }
                char c = parser.peek();
                if (Character.isLetter(c)) {
                    // Only uppercase M, L, H, V and Z are accepted. The first command must be M,
                    // and any letter after Z rejects the data. Lowercase relative commands fall
                    // back to the general path.
                    if (closed
                            || (c != 'M' && c != 'L' && c != 'H' && c != 'V' && c != 'Z')
                            || (figures == 0 && c != 'M')) {
                        return -1;
                    }
                    parser.pos++;
                    command = c;
                    // figures also counts the Z, so the returned value includes the closing
                    // segment.
                    if (c == 'Z') {
                        closed = true;
                        figures++;
                    }
                    continue;
                }
                // A number after Z, or before any command, cannot be part of a lone rectangle.
                if (closed || command == '\0' || command == 'Z') {
                    return -1;
                }
                switch (command) {
                    case 'H' -> x = parser.number();
                    case 'M', 'L' -> {
                        x = parser.number();
                        y = parser.number();
                        // After the first coordinate pair of M, further pairs are implicit lines.
                        // A second explicit M arrives after a pair has already been counted, so it
                        // is rejected as a second figure.
                        if (command == 'M') {
                            if (figures > 0) {
                                return -1;
                            }
                            command = 'L';
                        }
                    }
                    default -> y = parser.number();
                }
                // Every coordinate group counts toward the returned segment number, even one that
                // repeats the previous point and is then skipped below.
                figures++;
                // Consecutive identical points collapse into one, so "L 10,0 10,0" adds a single
                // corner.
                if (n > 0 && out[2 * n - 2] == x && out[2 * n - 1] == y) {
                    continue;
                }
                // A sixth distinct point cannot belong to a four-corner rectangle with an optional
                // repeated start.
                if (n == 6) {
                    return -1;
                }
                out[2 * n] = x;
                out[2 * n + 1] = y;
                n++;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        if (!closed) {
            return -1;
        }
        // An explicit return to the start, as in "M0,0 L10,0 10,5 0,5 0,0 Z", gives five points
        // whose last equals the first, so that point is dropped.
        if (n == 5 && out[8] == out[0] && out[9] == out[1]) {
            n = 4;
        }
        if (n != 4) {
            return -1;
        }
        // Checks a rectangle whose first edge is horizontal. For corners (0,0), (10,0), (10,5),
        // (0,5), the edges share y0=y1, x1=x2, y2=y3 and x3=x0, so turns is true.
        boolean turns =
                out[1] == out[3]
                        && out[2] == out[4]
                        && out[5] == out[7]
                        && out[6] == out[0];
        // Checks the same shape traversed with a vertical first edge, as in (0,0), (0,5), (10,5),
        // (10,0).
        boolean turnsOther =
                out[0] == out[2]
                        && out[3] == out[5]
                        && out[4] == out[6]
                        && out[7] == out[1];
        if (!turns && !turnsOther) {
            return -1;
        }
        // Points 0 and 2 are opposite corners in either traversal, so they alone give the bounds.
        double left = Math.min(out[0], out[4]);
        double right = Math.max(out[0], out[4]);
        double bottom = Math.min(out[1], out[5]);
        double top = Math.max(out[1], out[5]);
        // Rejects zero-area rectangles, NaN coordinates (every comparison fails) and spans too
        // large to be finite.
        if (!(right > left) || !(top > bottom) || !Double.isFinite(right - left) || !Double.isFinite(top - bottom)) {
            return -1;
        }
        out[12] = left;
        out[13] = bottom;
        out[14] = right;
        out[15] = top;
        // For "M 0,0 L 10,0 10,5 0,5 Z" this returns 5: one pair for M, three for L and one for Z.
        return figures;
    }

    /**
     * Builds the fill area of an abbreviated path. An explicit fill rule number in the data is
     * honoured, and one shape serves everything.
     */
    static XpsGeometry abbreviated(String data, Budget budget) throws IOException {
        Parser parser = new Parser(data);
        boolean evenOdd = true;
        parser.skipSpace();
        // A fill rule number of 0 keeps even-odd; any other value selects non-zero.
        if (parser.peek() == 'F') {
            parser.pos++;
            evenOdd = parser.number() == 0;
        }
        // Estimates about one segment per 12 characters, kept between 4 and 65536 slots. For
        // example, 1200 characters reserve 100 slots.
        XpsGeometry geometry =
                new XpsGeometry(
                        evenOdd, budget, false, Math.max(4, Math.min(65536, data.length() / 12)));
        geometry.parse(parser);
        geometry.flush();
        return geometry;
    }

    /**
     * Builds the shape of a {@code Path}: the abbreviated data first, then any {@code PathFigure}
     * elements are appended.
     */
    static XpsGeometry pathGeometry(
            XpsElement pathElement,
            String data,
            String fillRuleText,
            AffineTransform transform,
            Budget budget)
            throws IOException {
        // Only the exact text "NonZero" selects non-zero winding; null or any other text gives
        // even-odd.
        boolean evenOdd = !"NonZero".equals(fillRuleText);
        List<XpsElement> figures =
                pathElement == null ? List.of() : XpsXml.children(pathElement, "PathFigure");
        // Fill and stroke get their own shapes only when PathFigure children exist, because only
        // their IsFilled and IsStroked attributes can make the two differ.
        XpsGeometry geometry = new XpsGeometry(evenOdd, budget, !figures.isEmpty());
        if (data != null && !data.isBlank()) {
            Parser parser = new Parser(data);
            parser.skipSpace();
            if (!parser.atEnd() && parser.peek() == 'F') {
                // the fill rule in the data is skipped; the path's own fill rule applies
                parser.pos++;
                parser.number();
            }
            geometry.parse(parser);
        }
        for (XpsElement figure : figures) {
            geometry.figure(figure);
        }
        geometry.flush();
        // The transform is applied after construction, in place. stroke is transformed only when
        // it is a separate object, because otherwise it is fill and would be transformed twice.
        if (transform != null && !transform.isIdentity()) {
            geometry.fill.transform(transform);
            if (geometry.separate) {
                geometry.stroke.transform(transform);
            }
        }
        return geometry;
    }

    private boolean figureFilled = true; // does the current figure go into the fill shape?
    // The stroked segments of the current figure up to its first unstroked one, seven values
    // each: 1 = cubic, 0 = line, then two control points and the end point.
    private double[] head = new double[0];
    /**
     * Number of doubles in use in head, a multiple of 7. moveTo resets it to 0 for each new
     * figure.
     */
    private int headLength;

    private void remember(double ax, double ay, double bx, double by, double cx, double cy, boolean curve) {
        // Grows head by doubling, with a first size of 28 values, which holds four segments.
        if (headLength + 7 > head.length) {
            head = Arrays.copyOf(head, Math.max(28, head.length * 2));
        }
        head[headLength++] = curve ? 1 : 0;
        head[headLength++] = ax;
        head[headLength++] = ay;
        head[headLength++] = bx;
        head[headLength++] = by;
        head[headLength++] = cx;
        head[headLength++] = cy;
    }

    /** Hands the segments counted so far to the budget and starts counting again. */
    private void flush() throws IOException {
        budget.spend(segments);
        segments = 0;
    }

    private void count() throws IOException {
        // The limit is checked before anything is added, so the segment that would exceed it is
        // never built.
        if (++total > MAX_SEGMENTS) {
            throw new TooLong();
        }
        // Reports to the budget every 4096 segments, so a long path can be stopped before it is
        // complete. The remainder is reported by the final flush in the builders.
        if (++segments >= 4096) {
            flush();
        }
    }

    /**
     * cx and cy are the current point; sx and sy are the start of the current figure, where close
     * returns.
     */
    private double cx, cy, sx, sy;
    /**
     * The second control point of the last C or S segment, reflected by a following S. Other
     * segments set it to the current point.
     */
    private double lastCx, lastCy;
    private char lastCommand;
    /**
     * False after close, so the next drawing command first starts a new figure at the current
     * point.
     */
    private boolean open;
    private boolean broken; // an unstroked segment interrupted the stroke of the current figure

    /** Starts a figure; its start point is kept for {@link #close}, and its head is cleared. */
    private void moveTo(double x, double y) throws IOException {
        count();
        // An unfilled figure adds nothing to fill, not even its moveTo. Its segments are likewise
        // kept out of fill below, so the previous filled figure is not extended.
        if (figureFilled) fill.moveTo(x, y);
        if (separate) stroke.moveTo(x, y);
        sx = cx = x;
        sy = cy = y;
        open = true;
        broken = false;
        headLength = 0;
    }

    private void ensureOpen() throws IOException {
        // After "M0,0 L10,0 Z L5,5", close moves the current point back to (0,0), so the L starts
        // a new figure there with an implicit moveTo.
        if (!open) {
            moveTo(cx, cy);
        }
    }

    private void lineTo(double x, double y, boolean stroked) throws IOException {
        ensureOpen();
        count();
        // Without a separate stroke shape, fill is the only shape and takes every segment.
        if (figureFilled || !separate) {
            fill.lineTo(x, y);
        }
        if (!separate) {
            cx = x;
            cy = y;
            return;
        }
        if (stroked) {
            stroke.lineTo(x, y);
            // Only segments before the first gap are remembered, because close replays exactly
            // that stretch to join the end of the stroke to its start.
            if (!broken) remember(0, 0, 0, 0, x, y, false);
        } else {
            // An unstroked segment leaves a gap in the stroke: the pen moves without drawing, and
            // the figure is marked broken.
            stroke.moveTo(x, y);
            broken = true;
        }
        cx = x;
        cy = y;
    }

    private void curveTo(double c1x, double c1y, double c2x, double c2y, double x, double y, boolean stroked) throws IOException {
        ensureOpen();
        count();
        if (figureFilled || !separate) {
            fill.curveTo(c1x, c1y, c2x, c2y, x, y);
        }
        if (!separate) {
            cx = x;
            cy = y;
            return;
        }
        if (stroked) {
            stroke.curveTo(c1x, c1y, c2x, c2y, x, y);
            if (!broken) remember(c1x, c1y, c2x, c2y, x, y, true);
        } else {
            stroke.moveTo(x, y);
            broken = true;
        }
        cx = x;
        cy = y;
    }

    /** Quadratics map exactly to cubics. */
    private void quadTo(double qx, double qy, double x, double y, boolean stroked) throws IOException {
        // Degree elevation: each cubic control point lies two thirds of the way from an endpoint
        // toward the quadratic control point. From (0,0) with control (3,3) to (6,0), the controls
        // are (2,2) and (4,2).
        curveTo(
                cx + 2.0 / 3.0 * (qx - cx),
                cy + 2.0 / 3.0 * (qy - cy),
                x + 2.0 / 3.0 * (qx - x),
                y + 2.0 / 3.0 * (qy - y),
                x,
                y,
                stroked);
    }

    /**
     * {@code Z} and {@code z}: closes the fill figure, and makes sure a stroked figure turns its
     * corner back to its start.
     */
    private void close(boolean stroked) throws IOException {
        // A close with no open figure, such as a second Z, does nothing and is not counted.
        if (!open) return;
        count();
        if (figureFilled || !separate) {
            fill.closePath();
        }
        // When the stroke was interrupted, closePath() would only close the last stroked
        // sub-path, so the stroke is drawn back to the start and the figure's first stroked
        // segments are replayed from there.
        if (separate) {
            // For start A, stroked A to B, unstroked B to C, then stroked C to D, the stroke draws
            // D to A and replays A to B. C, D, A, B then forms one stroked sub-path.
            if (stroked && broken) {
                stroke.lineTo(sx, sy);
                for (int i = 0; i < headLength; i += 7) {
                    if (head[i] == 1) {
                        stroke.curveTo(head[i + 1], head[i + 2], head[i + 3], head[i + 4], head[i + 5], head[i + 6]);
                    } else {
                        stroke.lineTo(head[i + 5], head[i + 6]);
                    }
                }
            } else if (stroked) {
                stroke.closePath();
            } else {
                // An unstroked closing segment only moves the stroke back to the start.
                stroke.moveTo(sx, sy);
            }
        }
        // The next relative command or implicit figure starts from the figure's start point.
        cx = sx;
        cy = sy;
        open = false;
    }

    private void parse(Parser p) throws IOException {
        // Holds the active command so that bare numbers repeat it, as in "L 1 2 3 4", which draws
        // two lines.
        char command = 0;
        while (true) {
            p.skipSpace();
            if (p.atEnd()) {
                return;
            }
            char c = p.peek();
            if (Character.isLetter(c)) {
                command = c;
                p.pos++;
                // Z takes no numbers and always closes as stroked; abbreviated data has no
                // unstroked segments.
                if (command == 'Z' || command == 'z') {
                    close(true);
                    lastCommand = command;
                    continue;
                }
            } else {
                // Numbers need an active command to apply to, and Z never takes any.
                if (command == 0 || command == 'Z' || command == 'z') {
                    throw new IOException("The path data is not valid near \"" + p.near() + "\"");
                }
                // Repeated coordinate pairs of Move form implicit line-tos.
                if (command == 'M') {
                    command = 'L';
                } else if (command == 'm') {
                    command = 'l';
                }
            }
            segment(p, command);
            lastCommand = command;
        }
    }

    private void segment(Parser p, char command) throws IOException {
        boolean relative = Character.isLowerCase(command);
        // Relative coordinates are offset from the current point as it stood before the segment.
        double ox = relative ? cx : 0;
        double oy = relative ? cy : 0;
        switch (Character.toUpperCase(command)) {
            case 'M' -> moveTo(ox + p.number(), oy + p.number());
            case 'L' -> lineTo(ox + p.number(), oy + p.number(), true);
            // H keeps the current y and V keeps the current x. Only the coordinate that is given
            // is offset for relative forms.
            case 'H' -> lineTo(ox + p.number(), cy, true);
            case 'V' -> lineTo(cx, oy + p.number(), true);
            case 'C' -> {
                double c1x = ox + p.number();
                double c1y = oy + p.number();
                double c2x = ox + p.number();
                double c2y = oy + p.number();
                double x = ox + p.number();
                double y = oy + p.number();
                curveTo(c1x, c1y, c2x, c2y, x, y, true);
                // Returns early so that lastCx and lastCy keep the second control point instead of
                // being reset to the current point below.
                lastCx = c2x;
                lastCy = c2y;
                return;
            }
            case 'S' -> {
                char previous = Character.toUpperCase(lastCommand);
                // After a C or S, the first control point mirrors the previous second control
                // point through the current point. A previous control of (8,-2) with current point
                // (10,0) gives (12,2); otherwise the current point is used.
                double c1x = (previous == 'C' || previous == 'S') ? 2 * cx - lastCx : cx;
                double c1y = (previous == 'C' || previous == 'S') ? 2 * cy - lastCy : cy;
                double c2x = ox + p.number();
                double c2y = oy + p.number();
                double x = ox + p.number();
                double y = oy + p.number();
                curveTo(c1x, c1y, c2x, c2y, x, y, true);
                lastCx = c2x;
                lastCy = c2y;
                return;
            }
            case 'Q' -> {
                double qx = ox + p.number();
                double qy = oy + p.number();
                double x = ox + p.number();
                double y = oy + p.number();
                quadTo(qx, qy, x, y, true);
            }
            case 'A' -> {
                // The radii and rotation are sizes, not positions, so only the endpoint receives
                // the relative offset.
                double radiusX = p.number();
                double radiusY = p.number();
                double rotation = p.number();
                boolean large = p.flag();
                boolean sweep = p.flag();
                double x = ox + p.number();
                double y = oy + p.number();
                arc(radiusX, radiusY, rotation, large, sweep, x, y, true);
            }
            // Letters with no case here, including any other letter in the data, end parsing with
            // an error.
            default -> throw new IOException("The path data has an unknown command '" + command + "'");
        }
        // For every segment other than C and S, a following S has no control point to reflect.
        lastCx = cx;
        lastCy = cy;
    }

    /** Converts an SVG-style arc into cubic Béziers by the endpoint-to-center conversion. */
    private void arc(
            double rx,
            double ry,
            double rotationDegrees,
            boolean largeArc,
            boolean sweep,
            double x,
            double y,
            boolean stroked) throws IOException {
        ensureOpen();
        double x1 = cx;
        double y1 = cy;
        // An arc to its own starting point is dropped and not counted.
        if (x1 == x && y1 == y) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero or non-finite radius cannot form an ellipse, so the arc becomes a straight line.
        if (rx == 0 || ry == 0 || !Double.isFinite(rx) || !Double.isFinite(ry)) {
            lineTo(x, y, stroked);
            return;
        }
        // The angle is reduced modulo 360 before conversion; the remainder keeps the sign of
        // rotationDegrees.
        double phi = Math.toRadians(rotationDegrees % 360);
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);
        double dx = (x1 - x) / 2;
        double dy = (y1 - y) / 2;
        double x1p = cosPhi * dx + sinPhi * dy;
        double y1p = -sinPhi * dx + cosPhi * dy;
        // lambda above 1 means the ellipse is too small to reach the endpoint. Scaling both radii
        // by its square root makes the endpoints lie exactly on the ellipse.
        double lambda = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry);
        if (lambda > 1) {
            double scale = Math.sqrt(lambda);
            rx *= scale;
            ry *= scale;
        }
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // Negative num from rounding after scaling is clamped to 0, giving a centre at the chord's
        // midpoint. den is 0 only when both transformed offsets are 0.
        double factor = den == 0 ? 0 : Math.sqrt(Math.max(0, num / den));
        // Of the two possible centres, the flags choose the one whose arc has the requested size
        // and direction.
        if (largeArc == sweep) {
            factor = -factor;
        }
        double cxp = factor * rx * y1p / ry;
        double cyp = -factor * ry * x1p / rx;
        // Rotates the centre back from the ellipse's frame and moves it by the chord's midpoint.
        double centerX = cosPhi * cxp - sinPhi * cyp + (x1 + x) / 2;
        double centerY = sinPhi * cxp + cosPhi * cyp + (y1 + y) / 2;
        double theta1 = angle((x1p - cxp) / rx, (y1p - cyp) / ry);
        // Sweep angle from the start vector to the end vector on the unit circle, in the range -π
        // to π.
        double delta = angle((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry);
        // The sweep flag fixes the direction, so delta is moved by a full turn when its sign
        // disagrees.
        if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        } else if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        }
        // Each piece spans at most a quarter turn. A half turn gives ceil(2 - 1e-9) = 2 pieces;
        // the small epsilon keeps rounding just above a quarter-turn multiple from adding a piece.
        int segmentCount = Math.max(1, Math.min((int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1.0e-9), 4));
        double step = delta / segmentCount;
        // Control-point distance for a circular arc of angle step on the unit circle. For a
        // quarter turn it is about 0.5523.
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        double angleStart = theta1;
        for (int i = 0; i < segmentCount; i++) {
            double cos1 = Math.cos(angleStart);
            double sin1 = Math.sin(angleStart);
            double cos2 = Math.cos(angleStart + step);
            double sin2 = Math.sin(angleStart + step);
            double c1x = cos1 - k * sin1;
            double c1y = sin1 + k * cos1;
            double c2x = cos2 + k * sin2;
            double c2y = sin2 - k * cos2;
            Point2D.Double first = map(c1x, c1y, rx, ry, cosPhi, sinPhi, centerX, centerY);
            Point2D.Double second = map(c2x, c2y, rx, ry, cosPhi, sinPhi, centerX, centerY);
            // The last piece ends exactly on the requested point, so rounding in the trigonometry
            // cannot shift where the next segment starts.
            Point2D.Double end = i == segmentCount - 1 ? new Point2D.Double(x, y) : map(cos2, sin2, rx, ry, cosPhi, sinPhi, centerX, centerY);
            curveTo(first.x, first.y, second.x, second.y, end.x, end.y, stroked);
            angleStart += step;
        }
    }

    private static Point2D.Double map(
            double x, double y, double rx, double ry, double cosPhi, double sinPhi, double centerX, double centerY) {
        // Scales a unit-circle point by the radii, rotates it by the ellipse rotation and moves it
        // to the centre.
        double sx = x * rx;
        double sy = y * ry;
        return new Point2D.Double(cosPhi * sx - sinPhi * sy + centerX, sinPhi * sx + cosPhi * sy + centerY);
    }

    private static double angle(double x, double y) {
        return Math.atan2(y, x);
    }

    private static double angle(double ux, double uy, double vx, double vy) {
        // Signed angle from u to v, from their cross and dot products. From (1,0) to (0,1) it
        // gives π/2.
        return Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
    }

    private void figure(XpsElement element) throws IOException {
        // A missing or unreadable StartPoint starts the figure at (0,0).
        double[] start = XpsXml.point(element.getAttribute("StartPoint"));
        boolean closed = "true".equalsIgnoreCase(element.getAttribute("IsClosed").strip());
        // An absent IsFilled means a filled figure.
        String filled = element.getAttribute("IsFilled").strip();
        figureFilled = filled.isEmpty() || "true".equalsIgnoreCase(filled);
        open = false;
        moveTo(start == null ? 0 : start[0], start == null ? 0 : start[1]);
        boolean stroked = true;
        for (XpsElement segment : XpsXml.elements(element)) {
            String strokedText = segment.getAttribute("IsStroked").strip();
            // Each segment element sets stroked. The value from the last element, skipped ones
            // included, also decides whether the closing segment is stroked, and true is used when
            // the figure has no segments.
            stroked = strokedText.isEmpty() || "true".equalsIgnoreCase(strokedText);
            switch (segment.getLocalName()) {
                case "PolyLineSegment" -> {
                    double[] points = XpsXml.numbers(segment.getAttribute("Points"));
                    // Points are consumed in whole pairs, and a trailing odd value is ignored. The
                    // curve loops below likewise ignore a remainder shorter than six or four
                    // values.
                    for (int i = 0; i + 1 < points.length; i += 2) {
                        lineTo(points[i], points[i + 1], stroked);
                    }
                }
                case "PolyBezierSegment" -> {
                    double[] points = XpsXml.numbers(segment.getAttribute("Points"));
                    for (int i = 0; i + 5 < points.length; i += 6) {
                        curveTo(points[i], points[i + 1], points[i + 2], points[i + 3], points[i + 4], points[i + 5], stroked);
                    }
                }
                case "PolyQuadraticBezierSegment" -> {
                    double[] points = XpsXml.numbers(segment.getAttribute("Points"));
                    for (int i = 0; i + 3 < points.length; i += 4) {
                        quadTo(points[i], points[i + 1], points[i + 2], points[i + 3], stroked);
                    }
                }
                case "ArcSegment" -> {
                    double[] point = XpsXml.point(segment.getAttribute("Point"));
                    double[] size = XpsXml.point(segment.getAttribute("Size"));
                    // An arc without a readable Point or Size is skipped, though its IsStroked
                    // value still counts for close.
                    if (point == null || size == null) {
                        continue;
                    }
                    double rotation = XpsXml.number(segment.getAttribute("RotationAngle"), 0);
                    boolean large = "true".equalsIgnoreCase(segment.getAttribute("IsLargeArc").strip());
                    // Only the exact value "Clockwise" maps to the positive sweep direction; any
                    // other value sweeps the other way.
                    boolean sweepClockwise = "Clockwise".equals(segment.getAttribute("SweepDirection").strip());
                    arc(size[0], size[1], rotation, large, sweepClockwise, point[0], point[1], stroked);
                }
                default -> {
                    // Other elements are skipped.
                }
            }
        }
        if (closed) {
            close(stroked);
        }
        // Anything appended after this figure is filled again.
        figureFilled = true;
    }

    /** Parses the abbreviated geometry syntax. */
    static final class Parser {

        final String s;
        /**
         * Read position into s. The builders and rectangle advance it directly to step past a
         * leading F.
         */
        int pos;

        Parser(String s) {
            this.s = s;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // Spaces, commas, tabs and line breaks all separate tokens.
                if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r') {
                    pos++;
                } else {
                    return;
                }
            }
        }

        String near() {
            // Context for error messages: up to ten characters on each side of the position.
            return s.substring(Math.max(0, pos - 10), Math.min(s.length(), pos + 10));
        }

        /** Reads one arc flag; a flag starting with 0 or 1 is read as digits and dots only. */
        boolean flag() throws IOException {
            skipSpace();
            if (atEnd()) {
                throw new IOException("The path data ends too early");
            }
            char c = s.charAt(pos);
            // Reads only digits and dots, with no sign or exponent, so "1.0" is true and "0" is
            // false. Any other start, such as "-1", goes through number.
            if (c == '0' || c == '1') {
                int end = pos + 1;
                while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.')) {
                    end++;
                }
                double value = Double.parseDouble(s.substring(pos, end));
                pos = end;
                return value != 0;
            }
            return number() != 0;
        }

        /** Reads the next number, keeping at most 17 significant digits of its mantissa. */
        double number() throws IOException {
            skipSpace();
            // start is kept so that a failure can restore the position, and so that fallback
            // parsing can see the sign.
            int start = pos;
            int length = s.length();
            boolean negative = false;
            if (pos < length && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                negative = s.charAt(pos) == '-';
                pos++;
            }
            long mantissa = 0;
            int digits = 0;
            int exponent = 0;
            boolean any = false;
            while (pos < length) {
                char c = s.charAt(pos);
                if (c < '0' || c > '9') {
                    break;
                }
                if (digits < 17) {
                    mantissa = mantissa * 10 + (c - '0');
                    // Leading zeros leave the mantissa at 0 and use up no significant digits, so
                    // "0000.5" keeps one digit.
                    if (mantissa != 0) digits++;
                } else {
                    // Integer digits beyond 17 are dropped, and a negative exponent multiplies by
                    // ten once for each.
                    exponent--;
                }
                pos++;
                any = true;
            }
            if (pos < length && s.charAt(pos) == '.') {
                pos++;
                while (pos < length) {
                    char c = s.charAt(pos);
                    if (c < '0' || c > '9') {
                        break;
                    }
                    if (digits < 17) {
                        mantissa = mantissa * 10 + (c - '0');
                        if (mantissa != 0) digits++;
                        // exponent counts kept fractional digits. For "12.5", the mantissa is 125
                        // and the exponent is 1, giving 125 / 10 = 12.5. Fractional digits beyond
                        // 17 are dropped.
                        exponent++;
                    }
                    pos++;
                    any = true;
                }
            }
            if (!any) {
                // A lone sign or dot yields no digits; the position goes back to the start before
                // the error.
                pos = start;
                throw new IOException("The path data is not valid near \"" + near() + "\"");
            }
            // A number with an exponent is left to Double.parseDouble.
            if (pos < length && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int save = pos;
                pos++;
                if (pos < length && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                boolean exponentDigits = false;
                while (pos < length && Character.isDigit(s.charAt(pos))) {
                    pos++;
                    exponentDigits = true;
                }
                if (exponentDigits) {
                    double value = Double.parseDouble(s.substring(start, pos));
                    return Double.isFinite(value) ? value : 0;
                }
                // An e without digits is not an exponent: the position returns to the e, which is
                // left unread.
                pos = save;
            }
            // The table covers exponents from -22 to 22, so the value is a single multiply or
            // divide by a power of ten.
            if (exponent < POW10.length && -exponent < POW10.length) {
                // These powers of ten are exact as doubles.
                double value = exponent >= 0 ? mantissa / POW10[exponent] : mantissa * POW10[-exponent];
                return negative ? -value : value;
            }
            // Beyond the table, the text is parsed in full, and a result that overflows to
            // infinity becomes 0.
            double value = Double.parseDouble(s.substring(start, pos));
            return Double.isFinite(value) ? value : 0;
        }

        /**
         * Powers of ten from 1 to 1e22, the range the fast path in number uses.
         */
        private static final double[] POW10 = {
            1.0e0, 1.0e1, 1.0e2, 1.0e3, 1.0e4, 1.0e5, 1.0e6, 1.0e7, 1.0e8, 1.0e9, 1.0e10, 1.0e11, 1.0e12, 1.0e13,
            1.0e14, 1.0e15, 1.0e16, 1.0e17, 1.0e18, 1.0e19, 1.0e20, 1.0e21, 1.0e22
        };
    }
}
