package stirling.software.officeconvert.photosplit;

import java.util.List;

/**
 * Sub-pixel edge refinement from the full-resolution scan: each side of the fitted rectangle is
 * moved onto the nearest sharp brightness edge found in the image.
 */
final class EdgeFit {
  private static final double STEP = 0.5; // normal samples, px (sub-pixel)
  private static final double INSIDE = 24.0; // px searched inside the side line
  private static final double OUTSIDE = 4.0; // px searched beyond the side line
  private static final int SEGMENTS = 4;
  private static final double MIN_SIDE = 24.0;
  private static final double MAX_TURN = 1.5; // deg rotation accepted from the side fits
  private static final double PEAK_SHARE = 0.04;
  private static final double MIN_GRADIENT = 6.0;
  private static final int SHARP_REACH = 4;
  private static final double SHARPNESS = 1.6;

  record Fit(RotatedRect rect, boolean supported) {}

  private EdgeFit() {}

  static RotatedRect refine(Picture scan, RotatedRect rect) {
    return checked(scan, rect).rect();
  }

  /** Like refine, but reports whether an image edge was actually found on every side. */
  static Fit checked(Picture scan, RotatedRect rect) {
    return fit(scan, rect, INSIDE, OUTSIDE, 2, SEGMENTS, List.of());
  }

  static RotatedRect refine(Picture scan, RotatedRect rect, double inside, double outside,
      int passes) {
    return refine(scan, rect, inside, outside, passes, SEGMENTS, List.of());
  }

  /**
   * Refinement used where other candidates share the same pixels: edge samples lying inside a
   * neighbour are skipped, and each side is split into twice as many segments.
   */
  static RotatedRect conflicted(Picture scan, RotatedRect rect, double inside,
      List<RotatedRect> neighbours) {
    return refine(scan, rect, inside, OUTSIDE, 2, SEGMENTS * 2, neighbours);
  }

  private static RotatedRect refine(Picture scan, RotatedRect rect, double inside,
      double outside, int passes, int segmentCount, List<RotatedRect> neighbours) {
    return fit(scan, rect, inside, outside, passes, segmentCount, neighbours).rect();
  }

  private static Fit fit(Picture scan, RotatedRect rect, double inside, double outside,
      int passes, int segmentCount, List<RotatedRect> neighbours) {
    RotatedRect r = rect;
    boolean supported = false;
    for (int pass = 0; pass < passes; pass++) {
      RotatedRect next = once(scan, r, inside, outside, segmentCount, neighbours);
      if (next == null) {
        break;
      }
      r = next;
      supported = true;
    }
    return new Fit(r, supported);
  }

  private static RotatedRect once(Picture scan, RotatedRect rect, double inside, double outside,
      int segmentCount, List<RotatedRect> neighbours) {
    if (rect.width() < MIN_SIDE || rect.height() < MIN_SIDE) {
      return null;
    }
    double theta = Math.toRadians(rect.angle());
    double ca = Math.cos(theta);
    double sa = Math.sin(theta);
    // Outward normals in local (u,v) space and the side half-extents they displace:
    // N, E, S, W.
    double[][] normals = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    double[] shift = new double[4];
    double turnSum = 0;
    double turnWeight = 0;
    for (int side = 0; side < 4; side++) {
      double nu = normals[side][0];
      double nv = normals[side][1];
      double half = nu != 0 ? rect.width() / 2 : rect.height() / 2;
      double length = nu != 0 ? rect.height() : rect.width();
      // Edge position per segment, then a gradient-weighted least-squares line fit.
      double[] t = new double[segmentCount];
      double[] d = new double[segmentCount]; // outward displacement per segment
      double[] wgt = new double[segmentCount];
      int found = 0;
      for (int k = 0; k < segmentCount; k++) {
        double from = -length * 0.4 + length * 0.8 * k / segmentCount;
        double to = -length * 0.4 + length * 0.8 * (k + 1) / segmentCount;
        double[] edge =
            edge(scan, rect, ca, sa, nu, nv, half, from, to, inside, outside, neighbours);
        if (edge != null) {
          t[found] = (from + to) / 2;
          d[found] = edge[0]; // position measured from the computed edge line
          wgt[found] = edge[1];
          found++;
        }
      }
      if (found < 2) {
        return null; // a side with too little usable edge: refuse, keep the original
      }
      double sw = 0, st = 0, sd = 0;
      for (int k = 0; k < found; k++) {
        sw += wgt[k];
        st += wgt[k] * t[k];
        sd += wgt[k] * d[k];
      }
      double mt = st / sw;
      double md = sd / sw;
      double stt = 0, std = 0;
      for (int k = 0; k < found; k++) {
        stt += wgt[k] * (t[k] - mt) * (t[k] - mt);
        std += wgt[k] * (t[k] - mt) * (d[k] - md);
      }
      double slope = stt > 0 ? std / stt : 0;
      shift[side] = md - slope * mt; // line displacement at the side centre
      turnSum -= Math.toDegrees(Math.atan(slope)) * sw;
      turnWeight += sw;
    }
    double turn = turnWeight > 0 ? turnSum / turnWeight : 0;
    if (Math.abs(turn) > MAX_TURN) {
      turn = 0; // implausible skew: keep the detected angle
    }
    double width = rect.width() + shift[1] + shift[3];
    double height = rect.height() + shift[0] + shift[2];
    if (width < 12.0 || height < 12.0) {
      return null;
    }
    // Move the center by the asymmetric part along the local axes.
    double du = (shift[1] - shift[3]) / 2;
    double dv = (shift[2] - shift[0]) / 2;
    return new RotatedRect(rect.cx() + du * ca - dv * sa, rect.cy() + du * sa + dv * ca, width,
        height, rect.angle() + turn);
  }

  /**
   * Outermost sharp brightness edge along one segment, or null. Returns {position from the
   * original side line (positive outward), gradient weight}.
   */
  private static double[] edge(Picture scan, RotatedRect rect, double ca, double sa, double nu,
      double nv, double half, double from, double to, double inside, double outside,
      List<RotatedRect> neighbours) {
    int offsets = (int) Math.round((inside + outside) / STEP) + 1;
    double[][] profile = new double[offsets][3];
    int samples = Math.max(3, (int) ((to - from) / (STEP * 3)));
    double tu = -nv;
    double tv = nu; // along-edge direction
    double[] rgb = new double[3];
    int used = 0;
    for (int i = 0; i < samples; i++) {
      PhotoSplitter.checkpoint();
      double along = from + (to - from) * (i + 0.5) / samples;
      double edgeU = nu * half + tu * along;
      double edgeV = nv * half + tv * along;
      double edgeX = rect.cx() + edgeU * ca - edgeV * sa;
      double edgeY = rect.cy() + edgeU * sa + edgeV * ca;
      boolean hidden = false;
      for (RotatedRect neighbour : neighbours) {
        if (neighbour.contains(edgeX, edgeY)) {
          hidden = true;
          break;
        }
      }
      if (hidden) {
        continue; // this point of the side lies inside a neighbour
      }
      used++;
      for (int o = 0; o < offsets; o++) {
        double off = -inside + o * STEP;
        double u = nu * (half + off) + tu * along;
        double v = nv * (half + off) + tv * along;
        double x = rect.cx() + u * ca - v * sa;
        double y = rect.cy() + u * sa + v * ca;
        bilinear(scan, x - 0.5, y - 0.5, rgb);
        for (int k = 0; k < 3; k++) {
          profile[o][k] += rgb[k];
        }
      }
    }
    if (used < 3) {
      return null; // too few samples outside neighbours: no reliable side edge
    }
    double peak = 0;
    double[] grad = new double[offsets];
    for (int o = 1; o < offsets - 1; o++) {
      double g = 0;
      for (int k = 0; k < 3; k++) {
        g += Math.abs(profile[o + 1][k] - profile[o - 1][k]);
      }
      grad[o] = g / used;
      peak = Math.max(peak, grad[o]);
    }
    // First prominent, sharp local maximum searching from the outside inward, so strong interior
    // detail does not win over the real side.
    int at = -1;
    double floor = Math.max(MIN_GRADIENT, PEAK_SHARE * peak);
    for (int o = offsets - 3; o >= 2; o--) {
      if (grad[o] >= floor && grad[o] >= grad[o - 1] && grad[o] >= grad[o + 1]
          && sharp(grad, o)) {
        at = o;
        break;
      }
    }
    double best = at < 0 ? 0 : grad[at];
    if (at < 0) {
      return null; // no image edge on this segment
    }
    // Parabolic sub-sample peak interpolation.
    double l = grad[at - 1];
    double r = grad[at + 1];
    double den = (l - 2 * best + r);
    double sub = den < 0 ? 0.5 * (l - r) / den : 0;
    return new double[] {-inside + (at + sub) * STEP, best};
  }

  private static boolean sharp(double[] grad, int o) {
    // Require the peak to stand clearly above the gradient a few samples to either side.
    double side = 0;
    if (o - SHARP_REACH >= 1) {
      side = Math.max(side, grad[o - SHARP_REACH]);
    }
    if (o + SHARP_REACH < grad.length - 1) {
      side = Math.max(side, grad[o + SHARP_REACH]);
    }
    return grad[o] >= SHARPNESS * side;
  }

  private static void bilinear(Picture scan, double x, double y, double[] out) {
    int w = scan.width();
    int h = scan.height();
    int x0 = (int) Math.floor(x);
    int y0 = (int) Math.floor(y);
    double fx = x - x0;
    double fy = y - y0;
    int xa = Math.clamp(x0, 0, w - 1);
    int xb = Math.clamp(x0 + 1, 0, w - 1);
    int ya = Math.clamp(y0, 0, h - 1);
    int yb = Math.clamp(y0 + 1, 0, h - 1);
    int p00 = scan.rgb(xa, ya);
    int p01 = scan.rgb(xb, ya);
    int p10 = scan.rgb(xa, yb);
    int p11 = scan.rgb(xb, yb);
    for (int k = 0; k < 3; k++) {
      int sh = 16 - 8 * k;
      double top = ((p00 >> sh) & 0xff) * (1 - fx) + ((p01 >> sh) & 0xff) * fx;
      double bottom = ((p10 >> sh) & 0xff) * (1 - fx) + ((p11 >> sh) & 0xff) * fx;
      out[k] = top * (1 - fy) + bottom * fy;
    }
  }
}
