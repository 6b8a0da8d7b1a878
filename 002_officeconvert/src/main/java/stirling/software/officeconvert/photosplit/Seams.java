package stirling.software.officeconvert.photosplit;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits regions in two along a seam, a narrow band of the region that is nearly free of photo
 * pixels, searched along angles close to the region's axes. Where no seam is found, {@link
 * Steps#cut} is asked instead. The halves are split again, up to {@code MAX_DEPTH} times.
 */
final class Seams {

    /** How many times in a row a region may be split. */
    private static final int MAX_DEPTH = 4;

    /** Degrees either side of each axis of the region a seam is searched along. */
    private static final int SEARCH = 6;

    /** Only every second pixel in each direction goes into the profiles. */
    private static final int SUBSAMPLE = 2;

    /** A seam is nearly empty of photo pixels; this is as much photo as counts as nearly. */
    private static final double SEAM_SHARE = 0.04;

    /** Each side of a seam must be at least this share photo. */
    private static final double SIDE_DENSITY = 0.3;

    /** A seam bin crosses at least this share of the most occupied bin. */
    private static final double CHORD_SHARE = 0.5;

    /** The widest seam, as a share of the region's shorter side. */
    private static final double RUN_SHARE = 0.06;

    /** The widest seam is never narrower than this. */
    private static final int MIN_RUN = 16;

    /** How far the region must reach past a seam on each side, at least. */
    private static final int MIN_REACH = 48;

    /** How far the region must reach past a seam on each side, per bin of seam width. */
    private static final int REACH_PER_RUN = 3;

    /** A photo edge beside a seam must hold at least this share of photo. */
    private static final double EDGE_DENSITY = 0.5;

    /** Bins left out between a seam and the edge tested beside it. */
    private static final int EDGE_SKIP = 2;

    /** How many bins the edge test sums. */
    private static final int EDGE_BINS = 4;

    /** The radius the halves of a split are cleaned with. */
    private static final int OPEN_RADIUS = 8;

    private Seams() {}

    private record Cut(double nx, double ny, double from, double to, double balance) {}

    /** Every region, split as far as it goes. */
    static List<Region> split(
            List<Region> regions, byte[] photo, ScanImage scan, PhotoSplitter.Options options) {
        List<Region> out = new ArrayList<>();
        for (Region r : regions) {
            out.addAll(split(r, photo, scan, options, 0));
        }
        return out;
    }

    private static List<Region> split(
            Region region,
            byte[] photo,
            ScanImage scan,
            PhotoSplitter.Options options,
            int depth) {
        if (depth >= MAX_DEPTH || region.count < 2L * Math.max(1, options.minArea())) {
            return List.of(region);
        }
        Cut cut = find(region, photo, scan.width, options);
        List<Region> halves = cut != null ? apply(region, cut) : Steps.cut(region, scan, options);
        if (halves == null) {
            return List.of(region);
        }
        List<Region> out = new ArrayList<>();
        for (Region half : halves) {
            out.addAll(split(half, photo, scan, options, depth + 1));
        }
        return out;
    }

    /**
     * The best seam over all searched angles: the one leaving the most region on its smaller side,
     * or null when no angle has one. Each angle projects the region onto a profile of how many
     * region and photo pixels fall in each bin.
     */
    private static Cut find(Region region, byte[] photo, int w, PhotoSplitter.Options options) {
        RotatedRect rect = region.rect();
        int bw = region.width();
        int bh = region.height();
        int maxRun = (int) Math.max(MIN_RUN, RUN_SHARE * Math.min(rect.width(), rect.height()));
        long minSide = Math.max(1, options.minArea()) / 4;
        // Outside a solid region a side may instead ramp towards its edge, within the seam's spare
        // width.
        boolean ramps = !StraightenMethod.solid(region, rect);
        int angles = 2 * SEARCH + 1;
        Cut[] cuts = new Cut[2 * angles];
        Parallel.each(
                cuts.length,
                index -> {
                    int axis = index / angles;
                    int delta = index % angles - SEARCH;
                    double phi = Math.toRadians(rect.angle() + 90 * axis + delta);
                    double nx = -Math.sin(phi);
                    double ny = Math.cos(phi);
                    // The off-axis corners can fall on the negative side of the line, so the
                    // profile is indexed from the lowest projection.
                    double lo = Math.min(Math.min(0, bw * nx), Math.min(bh * ny, bw * nx + bh * ny));
                    double hi = Math.max(Math.max(0, bw * nx), Math.max(bh * ny, bw * nx + bh * ny));
                    // The profiles are sized to the extent of the projection.
                    int n = (int) Math.ceil(hi - lo) + 2;
                    int[] reg = new int[n];
                    int[] pho = new int[n];
                    for (int y = 0; y < bh; y += SUBSAMPLE) {
                        PhotoSplitter.checkpoint();
                        int row = (region.minY + y) * w + region.minX;
                        for (int x = 0; x < bw; x += SUBSAMPLE) {
                            if (region.mask[y * bw + x] == 0) {
                                continue;
                            }
                            int i = (int) (x * nx + y * ny - lo);
                            reg[i]++;
                            pho[i] += photo[row + x];
                        }
                    }
                    Cut found = bestRun(reg, pho, maxRun, minSide, ramps);
                    if (found != null) {
                        cuts[index] = new Cut(nx, ny, found.from() + lo, found.to() + lo, found.balance());
                    }
                });
        Cut best = null;
        for (Cut cut : cuts) {
            if (cut != null && (best == null || cut.balance() > best.balance())) {
                best = cut;
            }
        }
        return best;
    }

    private static Cut bestRun(int[] reg, int[] pho, int maxRun, long minSide, boolean ramps) {
        int n = reg.length;
        int peak = 0;
        long total = 0;
        long totalPhoto = 0;
        for (int i = 0; i < n; i++) {
            peak = Math.max(peak, reg[i]);
            total += reg[i];
            totalPhoto += pho[i];
        }
        // the first and last bins the region occupies
        int first = 0;
        while (first < n && reg[first] == 0) {
            first++;
        }
        int last = n - 1;
        while (last > 0 && reg[last] == 0) {
            last--;
        }
        Cut best = null;
        long before = 0;
        long beforePhoto = 0;
        for (int i = 0; i < n; ) {
            if (!seam(reg[i], pho[i], peak)) {
                before += reg[i];
                beforePhoto += pho[i];
                i++;
                continue;
            }
            int start = i;
            long run = 0;
            long runPhoto = 0;
            while (i < n && seam(reg[i], pho[i], peak)) {
                run += reg[i];
                runPhoto += pho[i];
                i++;
            }
            long after = total - before - run;
            long afterPhoto = totalPhoto - beforePhoto - runPhoto;
            int width = i - start;
            // A seam stays away from the region's ends, the more so the wider it is.
            int reachBefore = start - first;
            int reachAfter = last - (i - 1);
            int minReach = Math.max(MIN_REACH, width * REACH_PER_RUN);
            if (width <= maxRun
                    && before >= minSide
                    && after >= minSide
                    && beforePhoto >= SIDE_DENSITY * before
                    && afterPhoto >= SIDE_DENSITY * after
                    && reachBefore >= minReach
                    && reachAfter >= minReach
                    && sides(reg, pho, start, i, ramps ? maxRun - width : 0)) {
                // The most balanced seam wins.
                double balance = Math.min(before, after);
                if (best == null || balance > best.balance()) {
                    best = new Cut(0, 0, start, i - 1, balance);
                }
            }
            before += run;
            beforePhoto += runPhoto;
        }
        return best;
    }

    /**
     * Whether a photo edge lies beside the seam on both sides, or on one side with a ramp leading
     * to one on the other.
     */
    private static boolean sides(int[] reg, int[] pho, int start, int end, int limit) {
        boolean before = edge(reg, pho, start - 1 - EDGE_SKIP, -1);
        boolean after = edge(reg, pho, end + EDGE_SKIP, 1);
        return (before && after)
                || (before && ramp(reg, pho, end, 1, limit))
                || (after && ramp(reg, pho, start - 1, -1, limit));
    }

    /**
     * Walks up to {@code limit} occupied, mostly photo-free bins away from the seam, and asks
     * whether a photo edge follows.
     */
    private static boolean ramp(int[] reg, int[] pho, int from, int step, int limit) {
        int i = from;
        for (int k = 0; k < limit && i >= 0 && i < reg.length && reg[i] > 0; k++, i += step) {
            if (pho[i] >= 0.5 * reg[i]) {
                break;
            }
        }
        return edge(reg, pho, i + 2 * step, step);
    }

    /** Whether the bins from {@code from} on are occupied and mostly photo. */
    private static boolean edge(int[] reg, int[] pho, int from, int step) {
        long r = 0;
        long p = 0;
        for (int k = 0, i = from; k < EDGE_BINS && i >= 0 && i < reg.length; k++, i += step) {
            r += reg[i];
            p += pho[i];
        }
        return r > 0 && p >= EDGE_DENSITY * r;
    }

    /** A seam bin crosses a large share of the region and is nearly photo-free. */
    private static boolean seam(int reg, int pho, int peak) {
        return reg > 0 && reg >= CHORD_SHARE * peak && pho <= SEAM_SHARE * reg;
    }

    /** The region's parts on either side of the seam, each cleaned. */
    private static List<Region> apply(Region region, Cut cut) {
        int bw = region.width();
        int bh = region.height();
        List<Region> out = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            int minX = bw;
            int minY = bh;
            int maxX = -1;
            int maxY = -1;
            for (int y = 0; y < bh; y++) {
                PhotoSplitter.checkpoint();
                for (int x = 0; x < bw; x++) {
                    if (region.mask[y * bw + x] != 0 && on(cut, x, y, side)) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            if (maxX < 0) {
                continue;
            }
            int pw = maxX - minX + 1;
            byte[] sub = new byte[pw * (maxY - minY + 1)];
            for (int y = minY; y <= maxY; y++) {
                PhotoSplitter.checkpoint();
                for (int x = minX; x <= maxX; x++) {
                    if (region.mask[y * bw + x] != 0 && on(cut, x, y, side)) {
                        sub[(y - minY) * pw + (x - minX)] = 1;
                    }
                }
            }
            Region part =
                    Steps.clean(
                            new Region(
                                    region.minX + minX,
                                    region.minY + minY,
                                    region.minX + maxX,
                                    region.minY + maxY,
                                    sub),
                            OPEN_RADIUS);
            if (part != null) {
                out.add(part);
            }
        }
        return out;
    }

    /** Whether a pixel lies before the seam (side 0) or after it (side 1); the seam itself is left out. */
    private static boolean on(Cut cut, int x, int y, int side) {
        double off = x * cut.nx() + y * cut.ny();
        return side == 0 ? off < cut.from() : off >= cut.to() + 1;
    }
}
