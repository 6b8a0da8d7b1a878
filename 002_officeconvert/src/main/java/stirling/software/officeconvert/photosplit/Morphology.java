/*
 * Binary dilation and erosion over a square window of side 2 * radius + 1, done in place on a
 * row-major byte mask as a horizontal pass followed by a vertical pass. Each pass slides a count
 * of hit pixels along the line. Dilation counts set pixels and sets any output whose window holds
 * one; erosion counts unset pixels and clears any output whose window holds one. Pixels beyond the
 * border are never counted, so erosion does not eat in from the image edge.
 */
package stirling.software.officeconvert.photosplit;

/** Separable binary morphology over {@code byte[]} masks using sliding-window counts. */
final class Morphology {

  private static final int ROWS_PER_STRIP = 64;
  private static final int COLUMNS_PER_STRIP = 64;

  private Morphology() {}

  /** Grows the set pixels of {@code mask} by {@code radius} (Chebyshev neighborhood). */
  static void dilate(byte[] mask, int w, int h, int radius) {
    spread(mask, w, h, radius, true);
  }

  /** Shrinks the set pixels of {@code mask} by {@code radius} (Chebyshev neighborhood). */
  static void erode(byte[] mask, int w, int h, int radius) {
    spread(mask, w, h, radius, false);
  }

  private static void spread(byte[] mask, int w, int h, int radius, boolean dilate) {
    byte hit = dilate ? (byte) 1 : (byte) 0;
    byte miss = dilate ? (byte) 0 : (byte) 1;
    Parallel.strips(
        h,
        ROWS_PER_STRIP,
        (y0, y1) -> {
          // Row results go to a scratch line first, because later positions in the same row still
          // read the original values.
          byte[] line = new byte[w];
          for (int y = y0; y < y1; y++) {
            PhotoSplitter.checkpoint();
            int row = y * w;
            int hits = 0;
            // Prime with columns 0 .. radius - 1; the loop below adds column x + radius before
            // writing x, so the window covers x - radius to x + radius.
            for (int x = 0; x < Math.min(radius, w); x++) {
              if (mask[row + x] == hit) {
                hits++;
              }
            }
            for (int x = 0; x < w; x++) {
              if (x + radius < w && mask[row + x + radius] == hit) {
                hits++;
              }
              if (x - radius - 1 >= 0 && mask[row + x - radius - 1] == hit) {
                hits--;
              }
              line[x] = hits > 0 ? hit : miss;
            }
            System.arraycopy(line, 0, mask, row, w);
          }
        });
    Parallel.strips(
        w,
        COLUMNS_PER_STRIP,
        (x0, x1) -> {
          int strip = x1 - x0;
          int[] count = new int[strip];
          int window = 2 * radius + 1;
          // Ring buffer of the original rows, since output rows overwrite the mask in place.
          byte[] rows = new byte[window * strip];
          // Prime with rows 0 .. radius - 1, storing copies in the ring at the row index modulo
          // window.
          for (int y = 0; y < Math.min(radius, h); y++) {
            System.arraycopy(mask, y * w + x0, rows, (y % window) * strip, strip);
            for (int x = 0; x < strip; x++) {
              if (mask[y * w + x0 + x] == hit) {
                count[x]++;
              }
            }
          }
          for (int y = 0; y < h; y++) {
            PhotoSplitter.checkpoint();
            // Remove row y - radius - 1 before copying row y + radius in: the two rows differ by
            // exactly window and share a ring slot, so the other order would subtract the new row
            // instead of the old one.
            int out = y - radius - 1;
            if (out >= 0) {
              int base = (out % window) * strip;
              for (int x = 0; x < strip; x++) {
                if (rows[base + x] == hit) {
                  count[x]--;
                }
              }
            }
            int in = y + radius;
            if (in < h) {
              System.arraycopy(mask, in * w + x0, rows, (in % window) * strip, strip);
              for (int x = 0; x < strip; x++) {
                if (mask[in * w + x0 + x] == hit) {
                  count[x]++;
                }
              }
            }
            // Row y is written only after every row its window reads has been copied into the
            // ring, and the rows below y are still unchanged.
            int row = y * w + x0;
            for (int x = 0; x < strip; x++) {
              mask[row + x] = count[x] > 0 ? hit : miss;
            }
          }
        });
  }
}
