package stirling.software.officeconvert.topdf.ofd;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Parses OFD abbreviated path data: S or M x y (start or move), L x y (line), Q x1 y1 x y
 * (quadratic), B x1 y1 x2 y2 x y (cubic), A rx ry angle large sweep x y (elliptical arc) and C
 * (close). A command missing numbers or an unknown token ends the parse; what came before stays.
 */
final class OfdPath {

    private OfdPath() {}

    static Path2D.Double parse(String data) {
        Path2D.Double path = new Path2D.Double();
        if (data == null || data.isBlank()) {
            return path;
        }
        String[] tokens = data.strip().split("[\\s,]+");
        int i = 0;
        while (i < tokens.length) {
            String command = tokens[i++];
            int need = switch (command) {
                case "S", "M", "L" -> 2;
                case "Q" -> 4;
                case "B" -> 6;
                case "A" -> 7;
                case "C" -> 0;
                default -> -1;
            };
            if (need < 0 || i + need > tokens.length) {
                break;
            }
            double[] v = new double[need];
            try {
                for (int k = 0; k < need; k++) {
                    v[k] = Double.parseDouble(tokens[i + k]);
                }
            } catch (NumberFormatException bad) {
                break;
            }
            i += need;
            boolean open = path.getCurrentPoint() != null;
            switch (command) {
                case "S", "M" -> {
                    path.moveTo(v[0], v[1]);
                }
                case "L" -> {
                    if (!open) path.moveTo(0, 0);
                    path.lineTo(v[0], v[1]);
                }
                case "Q" -> {
                    if (!open) path.moveTo(0, 0);
                    path.quadTo(v[0], v[1], v[2], v[3]);
                }
                case "B" -> {
                    if (!open) path.moveTo(0, 0);
                    path.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
                }
                case "A" -> {
                    if (!open) path.moveTo(0, 0);
                    arc(path, v[0], v[1], v[2], v[3] != 0, v[4] != 0, v[5], v[6]);
                }
                case "C" -> {
                    if (open) {
                        path.closePath();
                    }
                }
                default -> {}
            }
        }
        return path;
    }

    /** An endpoint arc (as in SVG) from the current point to (x, y), angle in degrees. */
    private static void arc(Path2D.Double path, double rx, double ry, double angle,
                            boolean large, boolean sweep, double x, double y) {
        Point2D from = path.getCurrentPoint();
        double x0 = from.getX();
        double y0 = from.getY();
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0 || x0 == x && y0 == y) {
            path.lineTo(x, y);
            return;
        }
        double phi = Math.toRadians(angle % 360);
        double cos = Math.cos(phi);
        double sin = Math.sin(phi);
        double dx = (x0 - x) / 2;
        double dy = (y0 - y) / 2;
        double x1 = cos * dx + sin * dy;
        double y1 = -sin * dx + cos * dy;
        double lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
        if (lambda > 1) {
            double s = Math.sqrt(lambda);
            rx *= s;
            ry *= s;
        }
        double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
        double den = rx * rx * y1 * y1 + ry * ry * x1 * x1;
        double coef = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
        double cx1 = coef * rx * y1 / ry;
        double cy1 = -coef * ry * x1 / rx;
        double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2;
        double cy = sin * cx1 + cos * cy1 + (y0 + y) / 2;
        double start = Math.atan2((y1 - cy1) / ry, (x1 - cx1) / rx);
        double end = Math.atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx);
        double extent = end - start;
        if (sweep && extent < 0) {
            extent += 2 * Math.PI;
        } else if (!sweep && extent > 0) {
            extent -= 2 * Math.PI;
        }
        // Arc2D angles run counter-clockwise in a y-up sense, so they are negated here.
        Arc2D.Double unit = new Arc2D.Double(-rx, -ry, 2 * rx, 2 * ry,
                -Math.toDegrees(start), -Math.toDegrees(extent), Arc2D.OPEN);
        AffineTransform place = new AffineTransform(cos, sin, -sin, cos, cx, cy);
        path.append(place.createTransformedShape(unit), true);
        path.lineTo(x, y);
    }
}
