/*
 * Keeps the intersection of a growing list of clip paths so that points and bounds can be tested
 * against it quickly. of folds in only the entries added since the last call on the same list.
 * Axis-aligned rectangles are merged into a single intersected box, and other paths are kept as
 * exact shapes. Once the shapes' total segment count would pass MAX_SHAPE_SEGMENTS, further paths
 * are reduced to their bounding boxes. bounds and contains both read that state.
 */
package stirling.software.officeconvert.extract;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

final class ClipArea {

    /**
     * Limits the work contains does on every point: beyond this many segments a path is tested
     * only by its bounding box, which accepts more points than the path itself.
     */
    private static final int MAX_SHAPE_SEGMENTS = 5_000;

    private List<Path2D> source;
    private int size;
    private int shapeSegments;
    private Rectangle2D box;
    private Rectangle2D bounds;
    private int boundsOf = -1;
    private final List<Path2D> shapes = new ArrayList<>();

    ClipArea of(List<Path2D> clips) {
        // The list is treated as append-only. A different list instance, or a shorter one, drops
        // everything and starts again; otherwise only indexes from size onward are processed.
        if (clips != source || clips.size() < size) {
            source = clips;
            size = 0;
            shapeSegments = 0;
            box = null;
            bounds = null;
            shapes.clear();
        }
        while (size < clips.size()) {
            Path2D clip = clips.get(size);
            Rectangle2D r = rectangle(clip);
            int segments = r == null ? segments(clip) : 0;
            if (r == null && shapeSegments + segments <= MAX_SHAPE_SEGMENTS) {
                shapes.add(clip);
                shapeSegments += segments;
            } else {
                // Covers both rectangles and shapes over the budget; a shape's bounding box is a
                // looser clip than the shape itself.
                Rectangle2D bounds = r == null ? clip.getBounds2D() : r;
                box = box == null ? bounds : box.createIntersection(bounds);
            }
            size++;
        }
        return this;
    }

    Rectangle2D bounds() {
        // The cache is valid only while no clip has been added since it was computed; when of
        // resets, bounds is cleared.
        if (bounds != null && boundsOf == size) {
            return bounds;
        }
        Rectangle2D b = box;
        for (Path2D shape : shapes) {
            // With no clips at all the result is null.
            b = b == null ? shape.getBounds2D() : b.createIntersection(shape.getBounds2D());
        }
        bounds = b;
        boundsOf = size;
        return b;
    }

    boolean contains(double x, double y) {
        // With no clips every point counts as inside.
        if (box != null && !box.contains(x, y)) {
            return false;
        }
        for (Path2D shape : shapes) {
            if (!shape.contains(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the path's bounds only if the path traces exactly an axis-aligned rectangle.
     * Otherwise it returns null and the caller keeps the path as a shape.
     */
    private static Rectangle2D rectangle(Path2D path) {
        Rectangle2D bounds = path.getBounds2D();
        // Written as !(x > 0) so that a NaN width or height is rejected as well.
        if (!(bounds.getWidth() > 0) || !(bounds.getHeight() > 0)) {
            return null;
        }
        double[] c = new double[6];
        List<double[]> corners = new ArrayList<>(5);
        PathIterator it = path.getPathIterator(null);
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_CLOSE) {
                it.next();
                continue;
            }
            boolean start = type == PathIterator.SEG_MOVETO;
            // The first segment must be the only MOVETO and every later one a LINETO. There may be
            // at most five points, and each must sit on a corner of the bounding box.
            if (start != corners.isEmpty()
                    || (!start && type != PathIterator.SEG_LINETO)
                    || corners.size() == 5
                    || !corner(bounds, c)) {
                return null;
            }
            corners.add(new double[] {c[0], c[1]});
            it.next();
        }
        // A fifth point that repeats the first is an explicit closing line and is dropped.
        if (corners.size() == 5 && same(corners.get(4), corners.get(0))) {
            corners.remove(4);
        }
        if (corners.size() != 4) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            double[] a = corners.get(i);
            double[] b = corners.get((i + 1) % 4);
            // Along each edge exactly one coordinate may change; a diagonal step, or a repeated
            // point, is rejected.
            if ((a[0] == b[0]) == (a[1] == b[1])) {
                return null;
            }
        }
        // Rejects paths that retrace an edge. For example, (0,0) (10,0) (0,0) (10,0) passes the
        // edge test, but corners 0 and 2 are the same point.
        return same(corners.get(0), corners.get(2)) || same(corners.get(1), corners.get(3)) ? null : bounds;
    }

    private static int segments(Path2D path) {
        int n = 0;
        double[] c = new double[6];
        PathIterator it = path.getPathIterator(null);
        while (!it.isDone()) {
            it.currentSegment(c);
            n++;
            it.next();
        }
        return n;
    }

    private static boolean corner(Rectangle2D bounds, double[] c) {
        return (c[0] == bounds.getMinX() || c[0] == bounds.getMaxX())
                && (c[1] == bounds.getMinY() || c[1] == bounds.getMaxY());
    }

    private static boolean same(double[] a, double[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }
}
