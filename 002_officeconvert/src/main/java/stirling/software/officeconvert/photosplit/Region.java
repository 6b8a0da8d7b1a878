/*
 * Holds one connected group of foreground pixels as a bounding box and a 0/1 mask cropped to that
 * box. label finds every such group in a whole-page byte image with an 8-connected flood fill,
 * painting pixels as it goes so each is taken only once. rect turns a region into its minimum-area
 * rotated rectangle by giving RotatedRect.enclosing the outer corners of each mask row's leftmost
 * and rightmost pixels.
 */
package stirling.software.officeconvert.photosplit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A connected group of foreground pixels. */
final class Region {
    final int minX;
    final int minY;
    final int maxX;
    final int maxY;
    /**
     * Number of set mask bytes; the sum in the constructor counts pixels only while the mask holds
     * 0 and 1.
     */
    final int count;

    /** Pixels in the bounding box; 1 marks region membership. */
    final byte[] mask;

    Region(int minX, int minY, int maxX, int maxY, byte[] mask) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.mask = mask;
        int n = 0;
        for (byte b : mask) {
            n += b;
        }
        this.count = n;
    }

    int width() {
        return maxX - minX + 1;
    }

    int height() {
        return maxY - minY + 1;
    }

    /**
     * 8-connected components. Consumes {@code image}: every labelled pixel is painted to 2, so each
     * pixel is visited once across the whole scan.
     */
    static List<Region> label(byte[] image, int w, int h) {
        // With an unlimited budget this overload never returns null.
        return label(image, w, h, Long.MAX_VALUE);
    }

    /**
     * {@link #label} bounded by total bounding-box area: returns null once the regions' boxes
     * together exceed {@code budget}.
     */
    static List<Region> label(byte[] image, int w, int h, long budget) {
        List<Region> out = new ArrayList<>();
        IntStack stack = new IntStack();
        // Reused from one region to the next and doubled whenever a region outgrows it.
        int[] pixels = new int[1024];
        for (int start = 0; start < image.length; start++) {
            if ((start & 0xffff) == 0) {
                PhotoSplitter.checkpoint();
            }
            // Pixels still at 0 are background, and pixels at 2 already belong to a region found
            // earlier.
            if (image[start] != 1) {
                continue;
            }
            int n = 0;
            // The scan runs in row order, so the first pixel found is on the region's top row.
            int minX = start % w, maxX = minX, minY = start / w, maxY = minY;
            // Painting a pixel before it is pushed means each pixel enters the stack at most once.
            image[start] = 2;
            stack.push(start);
            while (!stack.isEmpty()) {
                if ((n & 0xffff) == 0) {
                    PhotoSplitter.checkpoint();
                }
                int p = stack.pop();
                if (n == pixels.length) {
                    pixels = Arrays.copyOf(pixels, n * 2);
                }
                pixels[n++] = p;
                int x = p % w;
                int y = p / w;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                        int q = ny * w + nx;
                        if (image[q] == 1) {
                            image[q] = 2;
                            stack.push(q);
                        }
                    }
                }
            }
            int bw = maxX - minX + 1;
            long area = (long) bw * (maxY - minY + 1);
            // Returns null and drops the regions found so far; with a budget of 1000, boxes of 600
            // and then 500 fail on the second, since only 400 is left.
            if (area > budget) {
                return null;
            }
            budget -= area;
            // multiplyExact throws ArithmeticException rather than making a wrong-sized array when
            // the box area overflows an int.
            byte[] sub = new byte[Math.multiplyExact(bw, maxY - minY + 1)];
            for (int i = 0; i < n; i++) {
                sub[(pixels[i] / w - minY) * bw + (pixels[i] % w - minX)] = 1;
            }
            out.add(new Region(minX, minY, maxX, maxY, sub));
        }
        return out;
    }

    /** Minimum-area rectangle enclosing this region. */
    RotatedRect rect() {
        int bw = width();
        int bh = height();
        // Each row adds at most four points, so 4 × height is always enough.
        long[] points = new long[4 * bh];
        int n = 0;
        for (int y = 0; y < bh; y++) {
            int first = -1;
            int last = -1;
            for (int x = 0; x < bw; x++) {
                if (mask[y * bw + x] != 0) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
            if (first < 0) {
                continue;
            }
            // Each pixel is treated as a unit square, so using the outer corners of the row's end
            // pixels makes the rectangle cover whole pixels; a single pixel at (5, 7) gives a 1 ×
            // 1 rectangle.
            points[n++] = RotatedRect.point(minX + first, minY + y);
            points[n++] = RotatedRect.point(minX + first, minY + y + 1);
            points[n++] = RotatedRect.point(minX + last + 1, minY + y);
            points[n++] = RotatedRect.point(minX + last + 1, minY + y + 1);
        }
        return RotatedRect.enclosing(points, n);
    }
}
