/*
 * Image helpers over row-major buffers of w * h entries: a separable box blur of packed 0xRRGGBB
 * ints, and two stack-based flood fills over byte masks where non-zero means set. boxBlur runs a
 * horizontal pass into a temporary buffer, then a vertical pass from it into a new array, and
 * leaves the input untouched. grow and fillHoles change the mask in place and drive an IntStack
 * the same way, marking a pixel before pushing it so that each pixel is pushed at most once.
 */
package stirling.software.officeconvert.photosplit;

/** Image-space filters over packed RGB buffers and binary masks. */
final class Filters {

  /**
   * Strip sizes handed to Parallel.strips; each strip callback keeps its own running sums and
   * writes only its own rows or columns of the output.
   */
  private static final int ROWS_PER_STRIP = 64;
  private static final int COLUMNS_PER_STRIP = 64;

  private Filters() {}

  /** Box blur with the given radius via a two-pass moving average. */
  static int[] boxBlur(int[] rgb, int w, int h, int radius) {
    int[] tmp = new int[rgb.length];
    // Width of the window; sums are rounded to nearest by adding divisor / 2 before dividing, so
    // radius 1 gives divisor 3 and a sum of 40 yields (40 + 1) / 3 = 13.
    int divisor = 2 * radius + 1;
    Parallel.strips(
        h,
        ROWS_PER_STRIP,
        (y0, y1) -> {
          for (int y = y0; y < y1; y++) {
            PhotoSplitter.checkpoint();
            int row = y * w;
            int r = 0;
            int g = 0;
            int b = 0;
            // Prime the sum for x = 0 with clamped indices, so pixels past the edge repeat the
            // edge pixel; for red values 10, 20, 30, 40 and radius 1 this gives 10 + 10 + 20 = 40.
            for (int x = -radius; x <= radius; x++) {
              int c = rgb[row + Math.clamp(x, 0, w - 1)];
              r += (c >> 16) & 0xFF;
              g += (c >> 8) & 0xFF;
              b += c & 0xFF;
            }
            for (int x = 0; x < w; x++) {
              // The output carries only the three colour bytes; the top byte of the input is
              // dropped.
              tmp[row + x] =
                  ((r + divisor / 2) / divisor) << 16
                      | ((g + divisor / 2) / divisor) << 8
                      | ((b + divisor / 2) / divisor);
              // Slide the window one step right: add the pixel entering at x + radius + 1 and drop
              // the one leaving at x - radius, both clamped to the edge; in the example the sum
              // becomes 40 + 30 - 10 = 60, which gives 20 at x = 1.
              int add = rgb[row + Math.min(x + radius + 1, w - 1)];
              int sub = rgb[row + Math.max(x - radius, 0)];
              r += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
              g += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
              b += (add & 0xFF) - (sub & 0xFF);
            }
          }
        });
    int[] out = new int[rgb.length];
    Parallel.strips(
        w,
        COLUMNS_PER_STRIP,
        (x0, x1) -> {
          int strip = x1 - x0;
          int[] sumR = new int[strip];
          int[] sumG = new int[strip];
          int[] sumB = new int[strip];
          // Same primed window, now running down each column of tmp, with rows above and below the
          // image clamped to the first and last row.
          for (int y = -radius; y <= radius; y++) {
            int row = Math.clamp(y, 0, h - 1) * w + x0;
            for (int x = 0; x < strip; x++) {
              int c = tmp[row + x];
              sumR[x] += (c >> 16) & 0xFF;
              sumG[x] += (c >> 8) & 0xFF;
              sumB[x] += c & 0xFF;
            }
          }
          int half = divisor / 2;
          for (int y = 0; y < h; y++) {
            PhotoSplitter.checkpoint();
            int row = y * w + x0;
            int add = Math.min(y + radius + 1, h - 1) * w + x0;
            int sub = Math.max(y - radius, 0) * w + x0;
            for (int x = 0; x < strip; x++) {
              out[row + x] =
                  ((sumR[x] + half) / divisor) << 16
                      | ((sumG[x] + half) / divisor) << 8
                      | ((sumB[x] + half) / divisor);
              int a = tmp[add + x];
              int s = tmp[sub + x];
              sumR[x] += ((a >> 16) & 0xFF) - ((s >> 16) & 0xFF);
              sumG[x] += ((a >> 8) & 0xFF) - ((s >> 8) & 0xFF);
              sumB[x] += (a & 0xFF) - (s & 0xFF);
            }
          }
        });
    return out;
  }

  /** Extends {@code mask} 8-connected into every pixel of {@code reach} that is set. */
  static void grow(byte[] mask, byte[] reach, int w, int h) {
    // Every set pixel is a seed, so growth spreads from all of them at once; a seed need not
    // itself lie in reach.
    IntStack stack = new IntStack();
    for (int i = 0; i < mask.length; i++) {
      if (mask[i] != 0) {
        stack.push(i);
      }
    }
    while (!stack.isEmpty()) {
      PhotoSplitter.checkpoint();
      int p = stack.pop();
      int x = p % w;
      int y = p / w;
      for (int j = Math.max(0, y - 1); j <= Math.min(h - 1, y + 1); j++) {
        for (int i = Math.max(0, x - 1); i <= Math.min(w - 1, x + 1); i++) {
          int q = j * w + i;
          // Setting the mask before pushing means each pixel enters the stack once; reach pixels
          // with no 8-connected path from a seed stay unset.
          if (mask[q] == 0 && reach[q] != 0) {
            mask[q] = 1;
            stack.push(q);
          }
        }
      }
    }
  }

  /**
   * Sets every unset pixel that is not 4-connected to the image border through unset pixels,
   * filling enclosed holes.
   */
  static void fillHoles(byte[] mask, int w, int h) {
    // Temporary marker for unset pixels reachable from the border; the final pass turns it back to
    // 0 and turns every other value, original set pixels and enclosed holes alike, to 1.
    byte outside = 2;
    IntStack stack = new IntStack();
    // Seed all four borders; corners are visited twice, but seed skips any pixel that is no longer
    // 0.
    for (int x = 0; x < w; x++) {
      seed(mask, x, outside, stack);
      seed(mask, (h - 1) * w + x, outside, stack);
    }
    for (int y = 0; y < h; y++) {
      PhotoSplitter.checkpoint();
      seed(mask, y * w, outside, stack);
      seed(mask, y * w + w - 1, outside, stack);
    }
    while (!stack.isEmpty()) {
      PhotoSplitter.checkpoint();
      int p = stack.pop();
      int x = p % w;
      int y = p / w;
      // Only 4-neighbours are followed, so a region sealed off by set pixels that touch only
      // diagonally still counts as enclosed.
      if (x > 0) {
        seed(mask, p - 1, outside, stack);
      }
      if (x < w - 1) {
        seed(mask, p + 1, outside, stack);
      }
      if (y > 0) {
        seed(mask, p - w, outside, stack);
      }
      if (y < h - 1) {
        seed(mask, p + w, outside, stack);
      }
    }
    for (int i = 0; i < mask.length; i++) {
      mask[i] = mask[i] == outside ? 0 : (byte) 1;
    }
  }

  /**
   * Marks an unset pixel as outside and queues it; pixels already marked or set are ignored.
   */
  private static void seed(byte[] mask, int i, byte outside, IntStack stack) {
    if (mask[i] == 0) {
      mask[i] = outside;
      stack.push(i);
    }
  }
}
