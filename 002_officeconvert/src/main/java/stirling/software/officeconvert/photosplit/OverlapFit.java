/*
 * Refits detected rectangles that overlap one another. Each rectangle is wrapped as a Shape, a
 * polygon plus axis bounds. The shapes are swept in order of left edge, and any pair whose overlap
 * exceeds CONFLICT is merged with a union-find over their indices. Each group of two or more is
 * refitted member by member through EdgeFit.conflicted against its other members. The group's
 * refits are accepted together only if every area stays in range and no refit then overlaps any
 * other shape beyond CONFLICT. Accepted refits replace entries in shapes, so groups handled later
 * are checked against them.
 */
package stirling.software.officeconvert.photosplit;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves overlaps between detected photos by refitting the conflicting rectangles. A group of
 * overlapping rectangles keeps its original rectangles if the refit fails.
 */
final class OverlapFit {

  /**
   * Overlap is the intersection area over the smaller rectangle's area; above 0.05 two rectangles
   * conflict.
   */
  private static final double CONFLICT = 0.05;
  private static final double MIN_RETAINED_AREA = 0.60;
  private static final double MAX_INSIDE = 128.0;

  private OverlapFit() {}

  static List<RotatedRect> refine(
      Picture scan, List<RotatedRect> rectangles, PhotoSplitter.Options options) {
    // Returns the input list itself, not a copy.
    if (rectangles.size() < 2) {
      return rectangles;
    }
    List<Shape> shapes = new ArrayList<>(rectangles.size());
    List<Integer> order = new ArrayList<>(rectangles.size());
    int[] parent = new int[rectangles.size()];
    for (int i = 0; i < rectangles.size(); i++) {
      PhotoSplitter.checkpoint();
      shapes.add(Shape.of(rectangles.get(i)));
      order.add(i);
      parent[i] = i;
    }
    // Fixed alias for the sort lambda, since shapes is reassigned when a group is accepted.
    List<Shape> initial = shapes;
    order.sort(Comparator.comparingDouble(i -> initial.get(i).left()));
    for (int i = 0; i < order.size(); i++) {
      Shape first = shapes.get(order.get(i));
      for (int j = i + 1; j < order.size(); j++) {
        PhotoSplitter.checkpoint();
        Shape second = shapes.get(order.get(j));
        // Later entries start at or right of this left edge, so their boxes cannot overlap first
        // either and the inner scan can stop.
        if (second.left() >= first.right()) {
          break;
        }
        if (overlap(first, second) > CONFLICT) {
          parent[root(parent, order.get(j))] = root(parent, order.get(i));
        }
      }
    }
    Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
    for (int i = 0; i < parent.length; i++) {
      // LinkedHashMap keeps the groups in order of their lowest index.
      groups.computeIfAbsent(root(parent, i), ignored -> new ArrayList<>()).add(i);
    }
    List<RotatedRect> result = new ArrayList<>(rectangles);
    for (List<Integer> group : groups.values()) {
      if (group.size() < 2) {
        continue;
      }
      List<Shape> proposed = new ArrayList<>(shapes);
      boolean valid = true;
      for (int index : group) {
        PhotoSplitter.checkpoint();
        RotatedRect original = result.get(index);
        // The inset is a quarter of the shorter side, capped at 128 and floored: 300 x 200 gives
        // 50, and 1000 x 800 gives 128.
        double inside =
            Math.floor(Math.min(MAX_INSIDE, 0.25 * Math.min(original.width(), original.height())));
        List<RotatedRect> neighbors = new ArrayList<>();
        for (int other : group) {
          if (other != index) neighbors.add(result.get(other));
        }
        RotatedRect fitted = EdgeFit.conflicted(scan, original, inside, neighbors);
        // Reject the group if a refit shrinks below max(minArea, 60% of the original) or grows by
        // more than 2%; for an original of 10000 and a small minArea, the fit must lie between
        // 6000 and 10200.
        if (fitted.area() < Math.max(options.minArea(), MIN_RETAINED_AREA * original.area())
            || fitted.area() > original.area() * 1.02) {
          valid = false;
          break;
        }
        proposed.set(index, Shape.of(fitted));
      }
      for (int index : group) {
        if (!valid) {
          break;
        }
        // Each refit is tested against every shape, inside or outside the group, so accepting a
        // group cannot create a new conflict.
        for (int other = 0; other < proposed.size(); other++) {
          PhotoSplitter.checkpoint();
          if (index != other && overlap(proposed.get(index), proposed.get(other)) > CONFLICT) {
            valid = false;
            break;
          }
        }
      }
      if (valid) {
        shapes = proposed;
        for (int index : group) {
          result.set(index, proposed.get(index).rect());
        }
      }
    }
    return result;
  }

  /**
   * Union-find root lookup with path halving: each step points the node at its grandparent.
   */
  private static int root(int[] parent, int index) {
    while (parent[index] != index) {
      parent[index] = parent[parent[index]];
      index = parent[index];
    }
    return index;
  }

  static double overlap(RotatedRect first, RotatedRect second) {
    return overlap(Shape.of(first), Shape.of(second));
  }

  private static double overlap(Shape first, Shape second) {
    // Boxes that only touch count as no overlap.
    if (first.left() >= second.right()
        || second.left() >= first.right()
        || first.top() >= second.bottom()
        || second.top() >= first.bottom()) {
      return 0;
    }
    Area intersection = new Area(first.polygon());
    intersection.intersect(second.polygon());
    double[] point = new double[6];
    double firstX = 0;
    double firstY = 0;
    double previousX = 0;
    double previousY = 0;
    double sum = 0;
    PathIterator iterator = intersection.getPathIterator(null);
    while (!iterator.isDone()) {
      int segment = iterator.currentSegment(point);
      if (segment == PathIterator.SEG_MOVETO) {
        firstX = previousX = point[0];
        firstY = previousY = point[1];
      } else if (segment == PathIterator.SEG_LINETO) {
        sum += previousX * point[1] - previousY * point[0];
        previousX = point[0];
        previousY = point[1];
      } else if (segment == PathIterator.SEG_CLOSE) {
        sum += previousX * firstY - previousY * firstX;
      }
      iterator.next();
    }
    // The shoelace sum over the intersection's path gives twice its area; two 10 x 10 squares
    // offset by 5 in x intersect in 50, so the result is 50 / 100 = 0.5.
    return Math.abs(sum) / (2.0 * Math.min(first.rect().area(), second.rect().area()));
  }

  private record Shape(
      RotatedRect rect,
      Area polygon,
      double left,
      double right,
      double top,
      double bottom) {
    static Shape of(RotatedRect rect) {
      Path2D.Double path = new Path2D.Double();
      List<Point2D.Double> corners = rect.corners();
      // Start at the first corner and draw a line to every corner, the first one included again,
      // so the repeated point adds a zero-length segment before the close.
      path.moveTo(corners.getFirst().x, corners.getFirst().y);
      double left = Double.POSITIVE_INFINITY;
      double top = Double.POSITIVE_INFINITY;
      double right = Double.NEGATIVE_INFINITY;
      double bottom = Double.NEGATIVE_INFINITY;
      for (Point2D.Double point : corners) {
        path.lineTo(point.x, point.y);
        left = Math.min(left, point.x);
        right = Math.max(right, point.x);
        top = Math.min(top, point.y);
        bottom = Math.max(bottom, point.y);
      }
      path.closePath();
      return new Shape(rect, new Area(path), left, right, top, bottom);
    }
  }
}
