/*
 * Builds a coarse per-cell colour model of the scan background and uses it to mark the pixels that
 * stand out from it. fit estimates the dominant border colour and the border grain first, derives
 * a band and a cell size from them, seeds every cell with the global colour, then runs three
 * refinement rounds; each round averages in-band pixels per cell, pulls outlier cells to their
 * neighbourhood median and fills cells without enough bed pixels from their neighbours. foreground
 * bilinearly interpolates the finished grid at each pixel and compares the smoothed colour against
 * it. The smoothed array is expected to be packed 0xRRGGBB with the scan's width and height, and
 * the grid is only read once fit returns.
 */
package stirling.software.officeconvert.photosplit;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * A model of the scan bed: a low-resolution grid of background colours, fitted cell by cell with
 * outlying pixels rejected, from which a photo is separated by its deviation.
 *
 * <p>Only the <em>difference</em> is solid; the background can be anything &mdash; a dark wood
 * grain, a gradient, scratched glass &mdash; and a dull white photo on it is still found by
 * contrast. Each cell's reference is the mean of its pixels within a band of the previous
 * reference.
 */
final class Bed {

    /**
     * The first round uses the caller's tolerance and the later rounds use the band derived from
     * the noise.
     */
    private static final int ROUNDS = 3;
    /**
     * The despeckle limit is the band divided by this, so with a band of 8 a cell is replaced once
     * it strays more than 4 from its neighbourhood median.
     */
    private static final int DESPECKLE = 2;
    /**
     * Column stride inside a cell; at 1 every pixel is sampled.
     */
    private static final int CELL_STEP = 1;
    /**
     * For shadow detection the model must average at least 100 per channel, every channel ratio
     * must stay below 0.98, and the ratios may spread by less than 0.06.
     */
    private static final float SHADE_MIN_BED = 100f;
    private static final float SHADE_MAX = 0.98f;
    private static final float SHADE_SPREAD = 0.06f;
    private static final int ROWS_PER_STRIP = 32;

    /** The colour, as {@code 0x00RRGGBB}, the background shows most often. */
    final int global;

    /** The grain of the bed: the robust spread of adjacent-pixel differences. */
    final double noise;

    /**
     * The side of a square cell in pixels; gw and gh count cells across and down, and grid holds
     * one row-major plane of gw * gh means per channel.
     */
    private final int cell;
    private final int gw;
    private final int gh;
    private final float[][] grid;

    private Bed(
            int global, double noise, int cell, int gw, int gh, float[][] grid) {
        this.global = global;
        this.noise = noise;
        this.cell = cell;
        this.gw = gw;
        this.gh = gh;
        this.grid = grid;
    }

    /** Fits the bed model, rejecting foreground cells by iteratively tightening the band. */
    static Bed fit(ScanImage scan, int[] smooth, int tolerance) {
        int w = scan.width;
        int h = scan.height;
        int global = globalColour(scan);
        double noise = noise(scan, smooth, global, tolerance);
        // For example, noise 1.5 gives 4 * 1.5 + 3 = 9, kept in [5, max(5, tolerance)], so a
        // tolerance of 20 leaves 9 and a tolerance of 4 caps it at 5. The max keeps the upper
        // bound from falling below the lower one.
        int band = (int) Math.round(Math.clamp(4.0 * noise + 3.0, 5.0, Math.max(5, tolerance)));
        // A 2400 by 3000 scan gives 2400 / 48 = 50-pixel cells, and a 300-pixel side would give 6,
        // raised to 12; gw and gh are ceiling divisions, so the last cell in a row or column may
        // be partial.
        int cell = Math.clamp(Math.min(w, h) / 48, 12, 96);
        int gw = (w + cell - 1) / cell;
        int gh = (h + cell - 1) / cell;

        float[][] ref = new float[3][gw * gh];
        for (int k = 0; k < 3; k++) {
            // Plane k takes the channel at shift 16 - 8k: red, then green, then blue.
            Arrays.fill(ref[k], global >> (16 - 8 * k) & 0xff);
        }
        for (int round = 0; round < ROUNDS; round++) {
            // Only the first round sees the bare global seed, so it accepts the wider tolerance
            // before later rounds tighten to the band.
            ref = cells(smooth, w, h, cell, gw, gh, ref, round == 0 ? tolerance : band);
        }
        return new Bed(global, noise, cell, gw, gh, ref);
    }

    /** The distance from the bed beyond which a pixel is foreground. */
    int threshold(int tolerance) {
        // Noise 0.5 gives 6, the floor; noise 3 gives 16, cut to the tolerance when that is lower
        // but never below 6.
        return (int) Math.round(Math.clamp(4.0 * noise + 4.0, 6.0, Math.max(6, tolerance)));
    }

    /**
     * The lower distance worth connecting a strong seed through, scaled to the noise that remains
     * after smoothing over {@code wideRadius} instead of {@code radius}, and never above
     * {@code strong}.
     */
    int faintThreshold(int strong, int radius, int wideRadius) {
        // Box smoothing lowers noise by the ratio of window widths, so radius 2 against wide
        // radius 6 scales it by 5 / 13.
        double wideNoise = noise * (2 * radius + 1) / (2 * wideRadius + 1);
        return (int) Math.round(Math.clamp(4.0 * wideNoise + 1.5, 3.0, Math.max(3, strong)));
    }

    /**
     * The foreground mask &mdash; {@code 1} for a pixel whose smoothed colour is farther than
     * {@code threshold} from the local model. Where {@code photo} is given, a foreground pixel the
     * bed could still plausibly have cast, the shadow on its edge, is kept out of it.
     */
    byte[] foreground(int[] smooth, int w, int h, int threshold, byte[] photo) {
        byte[] mask = new byte[w * h];
        int[] left = new int[w];
        int[] right = new int[w];
        float[] fx = new float[w];
        for (int x = 0; x < w; x++) {
            // Cell centres sit at (c + 0.5) * cell, so this is the pixel centre in fractional cell
            // units, clamped so border pixels take the edge cell. With 50-pixel cells x = 60 gives
            // 0.71: left 0, right 1, weight 0.71; x = 10 clamps to 0.
            double gx = Math.clamp((x + 0.5) / cell - 0.5, 0, gw - 1);
            left[x] = (int) gx;
            right[x] = Math.min(left[x] + 1, gw - 1);
            fx[x] = (float) (gx - left[x]);
        }
        Parallel.strips(
                h,
                ROWS_PER_STRIP,
                (from, to) -> {
                    // Scratch rows are per strip so strips can run at once; top and bottom hold
                    // the model, already interpolated across x, for grid rows y0 and y0 + 1.
                    float[] top = new float[3 * w];
                    float[] bottom = new float[3 * w];
                    int band = -1;
                    for (int y = from; y < to; y++) {
                        PhotoSplitter.checkpoint();
                        double gy = Math.clamp((y + 0.5) / cell - 0.5, 0, gh - 1);
                        int y0 = (int) gy;
                        float fy = (float) (gy - y0);
                        // Both rows are rebuilt only when y enters a new grid row; the -1 start
                        // forces the first build.
                        if (y0 != band) {
                            band = y0;
                            interpolate(y0 * gw, left, right, fx, top);
                            interpolate(Math.min(y0 + 1, gh - 1) * gw, left, right, fx, bottom);
                        }
                        for (int x = 0; x < w; x++) {
                            int i = y * w + x;
                            float mr = top[3 * x] + (bottom[3 * x] - top[3 * x]) * fy;
                            float mg = top[3 * x + 1] + (bottom[3 * x + 1] - top[3 * x + 1]) * fy;
                            float mb = top[3 * x + 2] + (bottom[3 * x + 2] - top[3 * x + 2]) * fy;
                            int p = smooth[i];
                            int r = (p >> 16) & 0xff;
                            int g = (p >> 8) & 0xff;
                            int b = p & 0xff;
                            // The distance is the largest single-channel difference from the
                            // model, not a summed or Euclidean one.
                            float d =
                                    Math.max(
                                            Math.abs(r - mr),
                                            Math.max(Math.abs(g - mg), Math.abs(b - mb)));
                            // mask takes every pixel past the threshold, while photo only gains
                            // pixels that are not shadow-like; photo entries are set to 1 and
                            // never cleared.
                            if (d > threshold) {
                                mask[i] = 1;
                                if (photo != null && !shade(r, g, b, mr, mg, mb)) {
                                    photo[i] = 1;
                                }
                            }
                        }
                    }
                });
        return mask;
    }

    /**
     * A model of 200, 200, 200 against a pixel of 160, 162, 158 gives ratios near 0.80, 0.81 and
     * 0.79: the top ratio is below 0.98 and the spread of 0.02 is below 0.06, so it counts as
     * shadow. A bed averaging under 100 per channel never casts one.
     */
    private static boolean shade(int r, int g, int b, float mr, float mg, float mb) {
        // A shadow is a uniformly darkened copy of a bright enough bed: every channel below the
        // model by nearly the same factor.
        if (mr + mg + mb < 3 * SHADE_MIN_BED) {
            return false;
        }
        // The floor of 1 keeps a zero model channel from dividing by zero.
        float kr = r / Math.max(1f, mr);
        float kg = g / Math.max(1f, mg);
        float kb = b / Math.max(1f, mb);
        float hi = Math.max(kr, Math.max(kg, kb));
        float lo = Math.min(kr, Math.min(kg, kb));
        return hi < SHADE_MAX && hi - lo < SHADE_SPREAD;
    }

    /**
     * base is the grid index of the first cell of a grid row, and the output is interleaved RGB
     * per pixel column.
     */
    private void interpolate(int base, int[] left, int[] right, float[] fx, float[] out) {
        for (int x = 0; x < left.length; x++) {
            for (int k = 0; k < 3; k++) {
                float[] g = grid[k];
                out[3 * x + k] =
                        g[base + left[x]] + (g[base + right[x]] - g[base + left[x]]) * fx[x];
            }
        }
    }

    /**
     * Grid rows are processed in parallel, and each cell writes only its own entries of out and
     * valid.
     */
    private static float[][] cells(
            int[] smooth, int w, int h, int cell, int gw, int gh, float[][] ref, int band) {
        float[][] out = new float[3][gw * gh];
        boolean[] valid = new boolean[gw * gh];
        Parallel.each(
                gh,
                cy -> {
                    PhotoSplitter.checkpoint();
                    for (int cx = 0; cx < gw; cx++) {
                        int c = cy * gw + cx;
                        long[] sum = new long[3];
                        int count = 0;
                        int total = 0;
                        for (int y = cy * cell; y < Math.min(h, (cy + 1) * cell); y++) {
                            for (int x = cx * cell; x < Math.min(w, (cx + 1) * cell); x += CELL_STEP) {
                                int p = smooth[y * w + x];
                                int r = (p >> 16) & 0xff;
                                int g = (p >> 8) & 0xff;
                                int b = p & 0xff;
                                total++;
                                if (Math.abs(r - ref[0][c]) <= band
                                        && Math.abs(g - ref[1][c]) <= band
                                        && Math.abs(b - ref[2][c]) <= band) {
                                    sum[0] += r;
                                    sum[1] += g;
                                    sum[2] += b;
                                    count++;
                                }
                            }
                        }
                        // A cell counts as bed only when at least a quarter of its pixels lie
                        // within the band.
                        if (count * 4 >= total) {
                            valid[c] = true;
                            for (int k = 0; k < 3; k++) {
                                out[k][c] = (float) sum[k] / count;
                            }
                        }
                    }
                });

        // When no cell qualifies, the previous reference is returned unchanged instead of a grid
        // of zeros.
        boolean any = false;
        for (boolean v : valid) {
            any |= v;
        }
        if (!any) {
            return ref;
        }
        // Despeckling runs before filling: despeckle touches only valid cells and fill only
        // invalid ones, so filled cells inherit corrected values.
        despeckle(out, valid, gw, gh, band / (float) DESPECKLE);
        fill(out, valid, gw, gh);
        return out;
    }

    private static void despeckle(float[][] grid, boolean[] valid, int gw, int gh, float limit) {
        // Medians are read from this snapshot so a cell replaced earlier in the scan does not sway
        // its neighbours.
        float[][] copy = {grid[0].clone(), grid[1].clone(), grid[2].clone()};
        float[] near = new float[25];
        for (int cy = 0; cy < gh; cy++) {
            PhotoSplitter.checkpoint();
            for (int cx = 0; cx < gw; cx++) {
                int c = cy * gw + cx;
                if (!valid[c]) {
                    continue;
                }
                for (int k = 0; k < 3; k++) {
                    int n = 0;
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = cx + dx;
                            int ny = cy + dy;
                            if (nx >= 0 && ny >= 0 && nx < gw && ny < gh && valid[ny * gw + nx]) {
                                near[n++] = copy[k][ny * gw + nx];
                            }
                        }
                    }
                    // A median needs at least three valid cells in the 5 by 5 window, the cell
                    // itself included; otherwise the cell is kept.
                    if (n >= 3) {
                        Arrays.sort(near, 0, n);
                        float median = n % 2 == 1 ? near[n / 2] : (near[n / 2 - 1] + near[n / 2]) / 2;
                        if (Math.abs(copy[k][c] - median) > limit) {
                            grid[k][c] = median;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each pass fills every invalid cell that touches a valid one with the mean of those
     * neighbours, growing the valid region by one ring. Neighbours are tested against the old
     * valid flags while next collects new ones, so cells filled in a pass feed only later passes.
     * Since cells calls this only with at least one valid cell, passes continue until the whole
     * grid is filled.
     */
    private static void fill(float[][] grid, boolean[] valid, int gw, int gh) {
        boolean[] next = valid.clone();
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int cy = 0; cy < gh; cy++) {
                PhotoSplitter.checkpoint();
                for (int cx = 0; cx < gw; cx++) {
                    int c = cy * gw + cx;
                    if (valid[c]) {
                        continue;
                    }
                    float[] sum = new float[3];
                    int n = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = cx + dx;
                            int ny = cy + dy;
                            if (nx >= 0 && ny >= 0 && nx < gw && ny < gh && valid[ny * gw + nx]) {
                                for (int k = 0; k < 3; k++) {
                                    sum[k] += grid[k][ny * gw + nx];
                                }
                                n++;
                            }
                        }
                    }
                    if (n > 0) {
                        for (int k = 0; k < 3; k++) {
                            grid[k][c] = sum[k] / n;
                        }
                        next[c] = true;
                        changed = true;
                    }
                }
            }
            // This writes back into the caller's valid array, which cells discards afterwards.
            System.arraycopy(next, 0, valid, 0, valid.length);
        }
    }

    /**
     * The most frequent colour of the neighbourhood of the border: the densest coarse colour bin,
     * refined to the per-channel median of the ring pixels close to it.
     */
    static int globalColour(ScanImage scan) {
        int w = scan.width;
        int h = scan.height;
        // The ring is 1% of the shorter side, and at least 2 pixels.
        int ring = Math.max(2, Math.min(w, h) / 100);
        // 16 levels per channel from the top four bits, giving 4096 bins.
        int[] bins = new int[16 * 16 * 16];
        forRing(w, h, ring, i -> bins[bin(scan.rgb[i])]++);

        int best = 0;
        int bestScore = -1;
        for (int b = 0; b < bins.length; b++) {
            if (bins[b] == 0) {
                continue;
            }
            int score = 0;
            int r = b >> 8;
            int g = (b >> 4) & 0xf;
            int bl = b & 0xf;
            // Each bin scores the pixels of its 3 by 3 by 3 neighbourhood, so a colour straddling
            // a bin edge is not split in two.
            for (int dr = -1; dr <= 1; dr++) {
                for (int dg = -1; dg <= 1; dg++) {
                    for (int db = -1; db <= 1; db++) {
                        int rr = r + dr;
                        int gg = g + dg;
                        int bb = bl + db;
                        if (rr < 0 || gg < 0 || bb < 0 || rr >= 16 || gg >= 16 || bb >= 16) {
                            continue;
                        }
                        score += bins[(rr << 8) | (gg << 4) | bb];
                    }
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = b;
            }
        }
        // The bin midpoint per channel: level 15 gives 15 * 16 + 8 = 248.
        int[] centre = {(best >> 8) * 16 + 8, ((best >> 4) & 0xf) * 16 + 8, (best & 0xf) * 16 + 8};

        int[][] hist = new int[3][256];
        int[] count = new int[1];
        forRing(
                w,
                h,
                ring,
                i -> {
                    int p = scan.rgb[i];
                    int r = (p >> 16) & 0xff;
                    int g = (p >> 8) & 0xff;
                    int b = p & 0xff;
                    // Only ring pixels within 24 of that midpoint in every channel feed the
                    // per-channel medians.
                    if (Math.abs(r - centre[0]) <= 24
                            && Math.abs(g - centre[1]) <= 24
                            && Math.abs(b - centre[2]) <= 24) {
                        hist[0][r]++;
                        hist[1][g]++;
                        hist[2][b]++;
                        count[0]++;
                    }
                });
        int out = 0;
        for (int k = 0; k < 3; k++) {
            int seen = 0;
            int v = 0;
            // v stops at the first value whose cumulative count reaches half the accepted pixels,
            // capped at 255.
            while (v < 255 && (seen += hist[k][v]) * 2 < count[0]) {
                v++;
            }
            out |= v << (16 - 8 * k);
        }
        return out;
    }

    /**
     * The grain of the bed, as the robust spread of adjacent-pixel differences taken in the border
     * ring where both pixels are near the bed colour.
     */
    private static double noise(ScanImage scan, int[] smooth, int global, int tolerance) {
        int w = scan.width;
        int h = scan.height;
        // This ring is wider than the one for the colour: 4% of the shorter side, at least 8
        // pixels.
        int ring = Math.max(8, Math.min(w, h) / 25);
        int step = 5;
        int[] diffs = new int[512];
        int n = 0;
        // Samples are thinned with a stride to bound the work.
        int stride = Math.max(1, (int) Math.sqrt((double) ring * (w + h) * 2 / 40_000));
        for (int y = 0; y < h; y += stride) {
            PhotoSplitter.checkpoint();
            for (int x = 0; x + step < w; x += stride) {
                // Interior positions are skipped, so only pairs inside the border ring are
                // measured.
                if (y >= ring && y < h - ring && x >= ring && x < w - ring - step) {
                    continue;
                }
                int first = smooth[y * w + x];
                int second = smooth[y * w + x + step];
                // Closeness to the bed is checked on the raw pixels, but the difference is taken
                // from the smoothed ones.
                if (!near(scan.rgb[y * w + x], global, tolerance)
                        || !near(scan.rgb[y * w + x + step], global, tolerance)) {
                    continue;
                }
                // Each channel of each accepted pair is a separate sample, so n counts three per
                // pair.
                for (int s = 16; s >= 0; s -= 8) {
                    int d = Math.abs(((first >> s) & 0xff) - ((second >> s) & 0xff));
                    diffs[Math.min(d, 511)]++;
                    n++;
                }
            }
        }
        // With no pair near the bed colour, the grain falls back to 1.0.
        if (n == 0) {
            return 1.0;
        }
        int seen = 0;
        int median = 0;
        while (median < 511 && (seen += diffs[median]) * 2 < n) {
            median++;
        }
        // A difference of two pixels carries the noise of both, hence the division by sqrt(2).
        return Math.max(0.5, median * 1.4826 / Math.sqrt(2.0));
    }

    /**
     * True when every channel differs by at most the tolerance, inclusive.
     */
    private static boolean near(int p, int q, int tolerance) {
        return Math.abs(((p >> 16) & 0xff) - ((q >> 16) & 0xff)) <= tolerance
                && Math.abs(((p >> 8) & 0xff) - ((q >> 8) & 0xff)) <= tolerance
                && Math.abs((p & 0xff) - (q & 0xff)) <= tolerance;
    }

    /**
     * Packs the top four bits of red, green and blue into bits 8 to 11, 4 to 7 and 0 to 3.
     */
    private static int bin(int p) {
        return (((p >> 20) & 0xf) << 8) | (((p >> 12) & 0xf) << 4) | ((p >> 4) & 0xf);
    }

    /**
     * Rows within ring of the top or bottom are visited whole, and the other rows only at their
     * left and right margins, so each ring pixel is visited once.
     */
    private static void forRing(int w, int h, int ring, IntConsumer action) {
        int left = Math.min(ring, w);
        // right never falls below left, so on narrow images the margins do not overlap: w = 3 with
        // ring 2 gives columns 0 and 1, then 2.
        int right = Math.max(left, w - ring);
        for (int y = 0; y < h; y++) {
            PhotoSplitter.checkpoint();
            int base = y * w;
            if (y >= ring && y < h - ring) {
                for (int x = 0; x < left; x++) {
                    action.accept(base + x);
                }
                for (int x = right; x < w; x++) {
                    action.accept(base + x);
                }
            } else {
                for (int x = 0; x < w; x++) {
                    action.accept(base + x);
                }
            }
        }
    }
}
