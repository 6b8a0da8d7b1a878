/*
 * Describes a rectangle by its centre, size and rotation in degrees, and computes the smallest
 * such rectangle around a set of integer points. Points travel packed into longs made by point,
 * with x in the high and y in the low 32 bits. enclosing builds the convex hull with the monotone
 * chain and, for each hull edge, measures the hull's extent along that edge and across it. The
 * smallest product wins, and upright folds its angle into (−45, 45]. corners, contains, scaled and
 * inset work from the stored fields alone.
 */
package stirling.software.officeconvert.photosplit;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;

/**
 * A rectangle with arbitrary rotation — the result of {@link #enclosing}, the classic minimum-area
 * bounding-box construction (rotate each hull edge parallel to an axis, take the axis-aligned box,
 * keep the smallest).
 */
record RotatedRect(double cx, double cy, double width, double height, double angle) {

    double area() {
        return width * height;
    }

    /** Corners in drawing order: (-w/2,-h/2), (w/2,-h/2), (w/2,h/2), (-w/2,h/2) before rotating. */
    List<Point2D.Double> corners() {
        // Standard rotation by angle: each local corner (u, v) maps to (cx + u·cos − v·sin, cy +
        // u·sin + v·cos).
        double c = Math.cos(Math.toRadians(angle));
        double s = Math.sin(Math.toRadians(angle));
        double hw = width / 2.0;
        double hh = height / 2.0;
        double[][] local = {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
        Point2D.Double[] out = new Point2D.Double[4];
        for (int i = 0; i < 4; i++) {
            out[i] =
                    new Point2D.Double(
                            cx + local[i][0] * c - local[i][1] * s,
                            cy + local[i][0] * s + local[i][1] * c);
        }
        return List.of(out);
    }

    /** Whether a point lies inside this (possibly rotated) rectangle. */
    boolean contains(double px, double py) {
        double a = Math.toRadians(angle);
        double dx = px - cx;
        double dy = py - cy;
        // Applies the inverse rotation, so u and v are the point's offsets along the width and
        // height axes; points on an edge count as inside.
        double u = dx * Math.cos(a) + dy * Math.sin(a);
        double v = -dx * Math.sin(a) + dy * Math.cos(a);
        return Math.abs(u) <= width / 2.0 && Math.abs(v) <= height / 2.0;
    }

    /** Scale centre and size by {@code k}; the angle is kept. */
    RotatedRect scaled(double k) {
        // The centre is scaled about the origin together with the size, so a rectangle found on a
        // reduced image can be mapped back to full resolution.
        return new RotatedRect(cx * k, cy * k, width * k, height * k, angle);
    }

    /** Shrink each side by {@code by} px on each end, to no less than 1. */
    RotatedRect inset(double by) {
        return new RotatedRect(cx, cy, Math.max(1, width - 2 * by), Math.max(1, height - 2 * by), angle);
    }

    static RotatedRect enclosing(long[] points, int count) {
        long[] hull = hull(points, count);
        int n = hull.length;
        if (n == 0) {
            return new RotatedRect(0, 0, 0, 0, 0);
        }
        double bestArea = Double.MAX_VALUE;
        RotatedRect best = null;
        // The hull is non-empty here, so the loop runs once per hull point; for a single point the
        // edge has zero length and the fallback x axis gives a 0 × 0 rectangle at that point.
        for (int i = 0; i < Math.max(1, n); i++) {
            long a = hull[i];
            long b = hull[(i + 1) % n];
            double ex = x(b) - x(a);
            double ey = y(b) - y(a);
            double len = Math.hypot(ex, ey);
            if (len == 0) {
                ex = 1;
                ey = 0;
                len = 1;
            }
            ex /= len;
            ey /= len;
            double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE;
            double minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
            for (long p : hull) {
                // u is the projection onto the edge direction and v the projection onto its
                // perpendicular, so the rectangle's extents come from four min/max values.
                double u = x(p) * ex + y(p) * ey;
                double v = -x(p) * ey + y(p) * ex;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
            double area = (maxU - minU) * (maxV - minV);
            // The 1e-9 margin keeps the earlier edge when areas tie within rounding error.
            if (area < bestArea - 1e-9) {
                bestArea = area;
                double mu = (minU + maxU) / 2;
                double mv = (minV + maxV) / 2;
                best =
                        upright(
                                mu * ex - mv * ey,
                                mu * ey + mv * ex,
                                maxU - minU,
                                maxV - minV,
                                Math.toDegrees(Math.atan2(ey, ex)));
            }
        }
        return best;
    }

    /** Fold the angle into (-45, 45], swapping width and height on each quarter turn. */
    private static RotatedRect upright(double cx, double cy, double w, double h, double degrees) {
        double a = degrees;
        // Each quarter turn swaps the sides, so the same rectangle is described; for example 90°
        // with width 4 and height 2 becomes 0° with width 2 and height 4, and 180° takes two swaps
        // back to the original sides.
        while (a > 45) {
            a -= 90;
            double t = w;
            w = h;
            h = t;
        }
        while (a <= -45) {
            a += 90;
            double t = w;
            w = h;
            h = t;
        }
        return new RotatedRect(cx, cy, w, h, a);
    }

    static long point(int x, int y) {
        // Masking y to 32 bits keeps a negative y from overwriting the x half.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    private static int x(long p) {
        return (int) (p >> 32);
    }

    private static int y(long p) {
        return (int) p;
    }

    /** Andrew's monotone chain over packed points: counter-clockwise, no repeated endpoint. */
    private static long[] hull(long[] points, int count) {
        long[] p = Arrays.copyOf(points, count);
        // Sorting the packed values orders points by x and, for equal x, by y read as unsigned,
        // which the monotone chain needs.
        Arrays.sort(p);
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (i == 0 || p[i] != p[i - 1]) {
                p[n++] = p[i];
            }
        }
        if (n < 3) {
            return Arrays.copyOf(p, n);
        }
        long[] h = new long[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            // A cross product of 0 or less pops the point, so collinear points on an edge are left
            // out of the hull.
            while (k >= 2 && cross(h[k - 2], h[k - 1], p[i]) <= 0) {
                k--;
            }
            h[k++] = p[i];
        }
        int t = k + 1;
        for (int i = n - 2; i >= 0; i--) {
            while (k >= t && cross(h[k - 2], h[k - 1], p[i]) <= 0) {
                k--;
            }
            h[k++] = p[i];
        }
        // The upper chain ends back at the first point, so the last slot is dropped.
        return Arrays.copyOf(h, k - 1);
    }

    private static long cross(long o, long a, long b) {
        // z-component of (a − o) × (b − o), positive for a counter-clockwise turn; the long casts
        // keep the products from overflowing.
        return (long) (x(a) - x(o)) * (y(b) - y(o)) - (long) (y(a) - y(o)) * (x(b) - x(o));
    }
}
