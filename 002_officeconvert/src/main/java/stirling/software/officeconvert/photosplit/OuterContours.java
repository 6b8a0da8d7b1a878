package stirling.software.officeconvert.photosplit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds outer contours of foreground regions in a binary mask, flood-filling each region with an
 * explicit stack instead of recursion. Regions lying inside holes of other regions are skipped.
 */
final class OuterContours {

  private static final byte BACKGROUND = 0;
  private static final byte FOREGROUND = 1;
  private static final byte OUTSIDE = 2;
  private static final byte SEEN = 3;

  private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
  private static final int[] DY = {0, -1, -1, -1, 0, 1, 1, 1};

  /** Axis-aligned bounding box of a contour plus a start point on its outer border. */
  record Contour(int x, int y, int width, int height, int startX, int startY) {}

  private OuterContours() {}

  /** Finds the outer contours of the 8-connected foreground regions in {@code mask} (w, h). */
  static List<Contour> find(byte[] mask, int w, int h) {
    markOutside(mask, w, h);
    List<Contour> found = new ArrayList<>();
    IntStack stack = new IntStack();
    for (int y = 0; y < h; y++) {
      PhotoSplitter.checkpoint();
      for (int x = 0; x < w; x++) {
        int i = y * w + x;
        if (mask[i] != FOREGROUND) {
          continue;
        }
        boolean outer = x == 0 || mask[i - 1] == OUTSIDE;
        int minX = x;
        int maxX = x;
        int maxY = y;
        mask[i] = SEEN;
        stack.push(i);
        while (!stack.isEmpty()) {
          int p = stack.pop();
          int px = p % w;
          int py = p / w;
          int row = py * w;
          int left = px;
          while (left > 0 && mask[row + left - 1] == FOREGROUND) {
            left--;
            mask[row + left] = SEEN;
          }
          int right = px;
          while (right < w - 1 && mask[row + right + 1] == FOREGROUND) {
            right++;
            mask[row + right] = SEEN;
          }
          minX = Math.min(minX, left);
          maxX = Math.max(maxX, right);
          maxY = Math.max(maxY, py);
          for (int ny = py - 1; ny <= py + 1; ny += 2) {
            if (ny < 0 || ny >= h) {
              continue;
            }
            seedRuns(
                mask,
                ny * w,
                Math.max(0, left - 1),
                Math.min(w - 1, right + 1),
                FOREGROUND,
                SEEN,
                stack);
          }
        }
        if (outer) {
          found.add(new Contour(minX, y, maxX - minX + 1, maxY - y + 1, x, y));
        }
      }
    }
    Collections.reverse(found);
    return found;
  }

  /** Area enclosed by the contour, computed with the shoelace formula over its boundary trace. */
  static double area(byte[] mask, int w, int h, Contour c) {
    int x0 = c.startX();
    int y0 = c.startY();
    int dir = 4;
    int x1;
    int y1;
    do {
      dir = (dir - 1) & 7;
      x1 = x0 + DX[dir];
      y1 = y0 + DY[dir];
    } while (!set(mask, w, h, x1, y1) && dir != 4);
    if (dir == 4) {
      return 0;
    }
    long twice = 0;
    int xp = x0;
    int yp = y0;
    while (true) {
      int nx = xp;
      int ny = yp;
      for (int n = 0; n < 8; n++) {
        dir = (dir + 1) & 7;
        nx = xp + DX[dir];
        ny = yp + DY[dir];
        if (set(mask, w, h, nx, ny)) {
          break;
        }
      }
      twice += (long) xp * ny - (long) nx * yp;
      if (nx == x0 && ny == y0 && xp == x1 && yp == y1) {
        return Math.abs(twice) / 2.0;
      }
      xp = nx;
      yp = ny;
      dir = (dir + 4) & 7;
    }
  }

  private static boolean set(byte[] mask, int w, int h, int x, int y) {
    if (x < 0 || y < 0 || x >= w || y >= h) {
      return false;
    }
    byte v = mask[y * w + x];
    return v == FOREGROUND || v == SEEN;
  }

  /** Marks every background pixel 4-connected to the image border as OUTSIDE. */
  private static void markOutside(byte[] mask, int w, int h) {
    PhotoSplitter.checkpoint();
    IntStack stack = new IntStack();
    for (int x = 0; x < w; x++) {
      fillOutside(mask, w, h, x, stack);
      fillOutside(mask, w, h, (h - 1) * w + x, stack);
    }
    for (int y = 0; y < h; y++) {
      fillOutside(mask, w, h, y * w, stack);
      fillOutside(mask, w, h, y * w + w - 1, stack);
    }
  }

  /** Marks one BACKGROUND pixel plus its whole 4-connected component as OUTSIDE. */
  private static void fillOutside(byte[] mask, int w, int h, int i, IntStack stack) {
    if (mask[i] != BACKGROUND) {
      return;
    }
    mask[i] = OUTSIDE;
    stack.push(i);
    while (!stack.isEmpty()) {
      int p = stack.pop();
      int px = p % w;
      int py = p / w;
      int row = py * w;
      int left = px;
      while (left > 0 && mask[row + left - 1] == BACKGROUND) {
        left--;
        mask[row + left] = OUTSIDE;
      }
      int right = px;
      while (right < w - 1 && mask[row + right + 1] == BACKGROUND) {
        right++;
        mask[row + right] = OUTSIDE;
      }
      if (py > 0) {
        seedRuns(mask, row - w, left, right, BACKGROUND, OUTSIDE, stack);
      }
      if (py < h - 1) {
        seedRuns(mask, row + w, left, right, BACKGROUND, OUTSIDE, stack);
      }
    }
  }

  /** Marks and seeds one pixel per horizontal run of {@code match} in {@code mask[row + from .. row + to]}. */
  private static void seedRuns(
      byte[] mask, int row, int from, int to, byte match, byte mark, IntStack stack) {
    boolean run = false;
    for (int x = from; x <= to; x++) {
      if (mask[row + x] != match) {
        run = false;
      } else if (!run) {
        mask[row + x] = mark;
        stack.push(row + x);
        run = true;
      }
    }
  }
}
