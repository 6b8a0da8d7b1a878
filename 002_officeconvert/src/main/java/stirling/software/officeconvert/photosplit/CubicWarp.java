/*
 * Rotates a picture about its centre by a given number of degrees, either as a view or as a copied
 * ScanImage. rotated builds the forward affine matrix and inverts it, so each output pixel maps
 * back to a source position. It wraps the source and matrix in a view whose rgb call resamples the
 * source bicubically, and rotate copies that view. The output keeps the source size, so
 * rotated-out corners are cut and uncovered areas repeat border colours.
 */
package stirling.software.officeconvert.photosplit;

/**
 * Full-frame rotation with bicubic resampling: each output pixel samples a 4x4 source
 * neighbourhood, clamped at the image border.
 */
final class CubicWarp {
  private static final double CUBIC_A = -0.75;

  private CubicWarp() {}

  static ScanImage rotate(ScanImage src, double angle) {
    return ScanImage.copy(rotated(src, angle));
  }

  /** View-based variant: the rotation is resampled on demand, never materialized. */
  static Picture rotated(Picture src, double angle) {
    int w = src.width();
    int h = src.height();
    double theta = angle * Math.PI / 180;
    double ca = Math.cos(theta);
    double sa = Math.sin(theta);
    float cx = w / 2;
    float cy = h / 2;
    // Forward rotation about the centre in y-down coordinates; inverted to map output to source.
    double[] m =
        new double[] {
          ca, sa, (1 - ca) * cx - sa * cy,
          -sa, ca, sa * cx + (1 - ca) * cy
        };
    // The inverse maps output to source. At 90° with cx=50 and cy=30, output (60,30) maps to
    // source (50,40).
    invert(m);
    return new Rotated(src, m);
  }

  private static final class Rotated implements Picture {
    private final Picture src;
    private final double[] m;
    /**
     * This scratch space is refilled by every rgb call, so concurrent calls on one instance would
     * overwrite each other's weights.
     */
    private final double[] wx = new double[4];
    private final double[] wy = new double[4];

    Rotated(Picture src, double[] m) {
      this.src = src;
      this.m = m;
    }

    @Override
    public int width() {
      return src.width();
    }

    @Override
    public int height() {
      return src.height();
    }

    @Override
    public boolean gray() {
      return false;
    }

    @Override
    public int rgb(int x, int y) {
      double sx = m[0] * x + m[1] * y + m[2];
      double sy = m[3] * x + m[4] * y + m[5];
      return sample(src, sx, sy, wx, wy);
    }
  }

  /** Bicubic sampling at fractional source coordinates, edge-clamped. */
  private static int sample(Picture src, double sx, double sy, double[] wx, double[] wy) {
    int bx = (int) Math.floor(sx);
    int by = (int) Math.floor(sy);
    weights(sx - bx, wx);
    weights(sy - by, wy);
    int w = src.width();
    int h = src.height();
    double r = 0;
    double g = 0;
    double b = 0;
    // The filter is separable: each of four clamped rows is blended horizontally with wx, then the
    // rows are blended with wy. Clamping repeats edge pixels, and the alpha bits are dropped.
    for (int i = 0; i < 4; i++) {
      int row = Math.clamp(by - 1 + i, 0, h - 1);
      double rr = 0;
      double gg = 0;
      double bb = 0;
      for (int j = 0; j < 4; j++) {
        int p = src.rgb(Math.clamp(bx - 1 + j, 0, w - 1), row);
        rr += ((p >> 16) & 0xff) * wx[j];
        gg += ((p >> 8) & 0xff) * wx[j];
        bb += (p & 0xff) * wx[j];
      }
      r += rr * wy[i];
      g += gg * wy[i];
      b += bb * wy[i];
    }
    return (channel(r) << 16) | (channel(g) << 8) | channel(b);
  }

  private static int channel(double v) {
    // The outer cubic weights are negative, so sums can overshoot near sharp edges.
    return (int) Math.clamp(Math.rint(v), 0, 255);
  }

  private static void weights(double t, double[] c) {
    // The taps sit at distances t+1, t, 1-t and 2-t. At t=0 the weights are 0, 1, 0, 0, so integer
    // positions return the source pixel unchanged.
    c[0] = ((CUBIC_A * (t + 1) - 5 * CUBIC_A) * (t + 1) + 8 * CUBIC_A) * (t + 1) - 4 * CUBIC_A;
    c[1] = ((CUBIC_A + 2) * t - (CUBIC_A + 3)) * t * t + 1;
    c[2] = ((CUBIC_A + 2) * (1 - t) - (CUBIC_A + 3)) * (1 - t) * (1 - t) + 1;
    // Taking the remainder makes the four weights sum to exactly 1.
    c[3] = 1 - c[0] - c[1] - c[2];
  }

  private static void invert(double[] m) {
    double d = m[0] * m[4] - m[1] * m[3];
    d = d != 0 ? 1 / d : 0;
    double a11 = m[4] * d;
    double a22 = m[0] * d;
    m[0] = a11;
    m[1] = -m[1] * d;
    m[3] = -m[3] * d;
    m[4] = a22;
    // The translation becomes -A⁻¹·b using the already inverted entries, so it must follow the
    // updates above.
    double b1 = -m[0] * m[2] - m[1] * m[5];
    double b2 = -m[3] * m[2] - m[4] * m[5];
    m[2] = b1;
    m[5] = b2;
  }
}
