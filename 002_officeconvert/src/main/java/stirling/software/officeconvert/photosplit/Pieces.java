package stirling.software.officeconvert.photosplit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splitting a mask's single large component into the photos that touch (and therefore merge into
 * it). Distance transform, seeds from the deepest cores, then region growing from those seeds; each
 * part's rectangle is tested for fill and only well-filled parts count as separate photos.
 */
final class Pieces {

    private static final double SEED_SHARE = 0.002;

    /** Minimum share of its rectangle a part must fill to count as a photo. */
    private static final double PART_SOLID = 0.85;

    private static final int MAX_DEPTH = 4;

    private Pieces() {}

    /** One region split into the rectangles it should be — itself if it is one photo. */
    static List<Region> separate(Region region, PhotoSplitter.Options options) {
        return separate(region, options, 0);
    }

    private static List<Region> separate(
            Region region, PhotoSplitter.Options options, int depth) {
        if (depth >= MAX_DEPTH
                || region.count < 2L * Math.max(1, options.minContourArea())
                || StraightenMethod.solid(region, region.rect())) {
            return List.of(region);
        }
        int w = region.width();
        int h = region.height();
        int[] distance = Pieces.chamfer(region.mask, w, h);
        int deepest = 0;
        for (int d : distance) {
            deepest = Math.max(deepest, d);
        }
        int minSeed = (int) Math.max(25, region.count * SEED_SHARE);
        // Raise the depth threshold step by step until the remaining cores fall apart into at
        // least two seeds.
        for (int depth2 = 6; depth2 < deepest * 0.9; depth2 = (int) (depth2 * 1.2) + 3) {
            List<int[]> seeds = seeds(distance, w, h, depth2, minSeed);
            if (seeds.size() < 2) {
                continue;
            }
            List<Region> parts = grow(region, seeds);
            // Only parts that are large enough and fill their rectangle well count as photos.
            List<Region> valid = new ArrayList<>();
            for (Region part : parts) {
                RotatedRect rect = part.rect();
                if (rect.area() < options.minArea()
                        || part.count < options.minContourArea()
                        || part.count < PART_SOLID * rect.area()) {
                    continue;
                }
                valid.add(part);
            }
            // Split only when at least two parts survive; otherwise try a higher threshold.
            if (valid.size() >= 2) {
                List<Region> out = new ArrayList<>();
                for (Region part : valid) {
                    out.addAll(separate(part, options, depth + 1));
                }
                return out;
            }
        }
        return List.of(region);
    }

    /** Chamfer (3-4) distance from the region edge — seeds go where it is deepest. */
    private static int[] chamfer(byte[] mask, int w, int h) {
        final int big = Integer.MAX_VALUE / 4;
        int[] d = new int[w * h];
        for (int y = 0; y < h; y++) {
            PhotoSplitter.checkpoint();
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (mask[i] == 0) {
                    continue;
                }
                int v = big;
                v = Math.min(v, x > 0 ? d[i - 1] + 3 : 3);
                v = Math.min(v, y > 0 ? d[i - w] + 3 : 3);
                v = Math.min(v, (x > 0 && y > 0) ? d[i - w - 1] + 4 : 4);
                v = Math.min(v, (x < w - 1 && y > 0) ? d[i - w + 1] + 4 : 4);
                d[i] = v;
            }
        }
        for (int y = h - 1; y >= 0; y--) {
            PhotoSplitter.checkpoint();
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                if (mask[i] == 0) {
                    continue;
                }
                int v = d[i];
                v = Math.min(v, x < w - 1 ? d[i + 1] + 3 : 3);
                v = Math.min(v, y < h - 1 ? d[i + w] + 3 : 3);
                v = Math.min(v, (x < w - 1 && y < h - 1) ? d[i + w + 1] + 4 : 4);
                v = Math.min(v, (x > 0 && y < h - 1) ? d[i + w - 1] + 4 : 4);
                d[i] = v;
            }
        }
        return d;
    }

    /** The core pieces: connected patches still deeper than the threshold, each large one a seed. */
    private static List<int[]> seeds(int[] distance, int w, int h, int depth, int minSeed) {
        byte[] core = new byte[w * h];
        for (int i = 0; i < core.length; i++) {
            if ((i & 0xffff) == 0) {
                PhotoSplitter.checkpoint();
            }
            core[i] = (byte) (distance[i] > depth ? 1 : 0);
        }
        List<int[]> out = new ArrayList<>();
        IntStack stack = new IntStack();
        for (int start = 0; start < core.length; start++) {
            if ((start & 0xffff) == 0) {
                PhotoSplitter.checkpoint();
            }
            if (core[start] != 1) {
                continue;
            }
            int[] members = new int[64];
            int n = 0;
            core[start] = 2;
            stack.push(start);
            while (!stack.isEmpty()) {
                int p = stack.pop();
                if (n == members.length) {
                    members = Arrays.copyOf(members, n * 2);
                }
                members[n++] = p;
                int x = p % w;
                int y = p / w;
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                        int q = ny * w + nx;
                        if (core[q] == 1) {
                            core[q] = 2;
                            stack.push(q);
                        }
                    }
                }
            }
            if (n >= minSeed) {
                out.add(Arrays.copyOf(members, n));
            }
        }
        return out;
    }

    /**
     * BFS region growing from the seeds, strictly inside the mask: each pixel goes to the seed
     * that reaches it first.
     */
    private static List<Region> grow(Region region, List<int[]> seeds) {
        int w = region.width();
        int h = region.height();
        int[] owner = new int[w * h];
        int[] queue = new int[w * h];
        int head = 0;
        int tail = 0;
        for (int s = 0; s < seeds.size(); s++) {
            for (int p : seeds.get(s)) {
                owner[p] = s + 1;
                queue[tail++] = p;
            }
        }
        while (head < tail) {
            if ((head & 0xffff) == 0) {
                PhotoSplitter.checkpoint();
            }
            int p = queue[head++];
            int x = p % w;
            int y = p / w;
            for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                    int q = ny * w + nx;
                    if (region.mask[q] == 0 || owner[q] != 0) {
                        continue;
                    }
                    owner[q] = owner[p];
                    queue[tail++] = q;
                }
            }
        }
        List<Region> parts = new ArrayList<>();
        for (int s = 1; s <= seeds.size(); s++) {
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int i = 0; i < owner.length; i++) {
                if ((i & 0xffff) == 0) {
                    PhotoSplitter.checkpoint();
                }
                if (owner[i] == s) {
                    minX = Math.min(minX, i % w);
                    maxX = Math.max(maxX, i % w);
                    minY = Math.min(minY, i / w);
                    maxY = Math.max(maxY, i / w);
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
                    if (owner[y * w + x] == s) {
                        sub[(y - minY) * pw + (x - minX)] = 1;
                    }
                }
            }
            parts.add(
                    new Region(
                            region.minX + minX,
                            region.minY + minY,
                            region.minX + maxX,
                            region.minY + maxY,
                            sub));
        }
        return parts;
    }
}
