package stirling.software.officeconvert.photosplit;

import java.util.Arrays;

/**
 * Minimal standard Hough transform: {@code rho = x*cos(theta) + y*sin(theta)} for 180 evenly spaced
 * angles in {@code [0, pi)} and unit-distance rho buckets covering {@code -(w + h)} to {@code w +
 * h}.
 */
final class HoughLines {

  private static final int ANGLES = 180;
  static final long MAX_CELLS = 8L * 1024 * 1024;

  private HoughLines() {}

  /**
   * Detects line angles in the binary edge image (non-zero = edge pixel) whose accumulator cells
   * are local maxima with more than {@code voteThreshold} votes.
   *
   * @return the detected angles in radians
   */
  static float[] thetas(byte[] edges, int w, int h, int voteThreshold) {
    double step = Math.PI / ANGLES;
    float[] sin = new float[ANGLES];
    float[] cos = new float[ANGLES];
    float angle = 0f;
    for (int n = 0; n < ANGLES; n++) {
      sin[n] = (float) Math.sin(angle);
      cos[n] = (float) Math.cos(angle);
      angle += (float) step;
    }
    long diagonal = 2L * w + 2L * h + 1;
    long cells = (long) (ANGLES + 2) * (diagonal + 2);
    if (cells > MAX_CELLS) {
      return new float[0];
    }
    int numrho = (int) diagonal;
    int stride = numrho + 2;
    int offset = (numrho - 1) / 2;
    int[] accum = new int[(ANGLES + 2) * stride];
    for (int i = 0; i < h; i++) {
      PhotoSplitter.checkpoint();
      for (int j = 0; j < w; j++) {
        if (edges[i * w + j] == 0) {
          continue;
        }
        for (int n = 0; n < ANGLES; n++) {
          int r = (int) Math.rint(j * cos[n] + i * sin[n]) + offset;
          accum[(n + 1) * stride + r + 1]++;
        }
      }
    }
    float[] found = new float[16];
    int count = 0;
    for (int n = 0; n < ANGLES; n++) {
      for (int r = 0; r < numrho; r++) {
        PhotoSplitter.checkpoint();
        int base = (n + 1) * stride + r + 1;
        int v = accum[base];
        if (v > voteThreshold
            && v > accum[base - 1]
            && v >= accum[base + 1]
            && v > accum[base - stride]
            && v >= accum[base + stride]) {
          if (count == found.length) {
            found = Arrays.copyOf(found, count * 2);
          }
          found[count++] = (float) (n * step);
        }
      }
    }
    return Arrays.copyOf(found, count);
  }
}
