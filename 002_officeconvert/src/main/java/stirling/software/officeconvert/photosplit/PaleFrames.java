/*
 * Adds whole rectangles to a binary photo mask when a thin outline in the image encloses exactly
 * one photo area, writing into mask in place. seed starts from the mask's own connected regions
 * and keeps those whose pixels nearly all lie within FRAME_BAND of their rotated bounding
 * rectangle's sides. recover starts from faint pixels left outside the mask and closes them into
 * solid shapes. Both then require the candidate to stay clear of the image edge, to hold some
 * photo pixels while being under three quarters masked, and to contain exactly one photo part of
 * sufficient size before it is written.
 */
package stirling.software.officeconvert.photosplit;

import java.awt.geom.Point2D;
import java.util.List;

final class PaleFrames {
    /**
     * Distance in pixels from a rectangle side within which a pixel counts as lying on that side;
     * seed uses it for the border share, and edge uses it for binning.
     */
    private static final int FRAME_BAND = 8;
    /**
     * Each side is split into this many equal bins along its length, and coherent needs
     * MIN_FRAME_BINS of them (12 of 16) filled on every side.
     */
    private static final int FRAME_BINS = 16;
    private static final int MIN_FRAME_BINS = 12;
    private static final int MAX_REGION_AREA_MULTIPLE = 8;

    private PaleFrames() {}

    // Fills rectangles outlined by a thin frame when their interior holds exactly one photo region.
    static void seed(
            byte[] mask, byte[] faint, byte[] photo, int w, int h, PhotoSplitter.Options options) {
        // A clone is labelled, so mask, which this method later writes to, is not handed to label
        // directly; a null result ends the whole pass.
        List<Region> regions = Region.label(mask.clone(), w, h, 8L * w * h);
        if (regions == null) {
            return;
        }
        for (Region region : regions) {
            PhotoSplitter.checkpoint();
            if (region.count < Math.max(64, options.minContourArea())) {
                continue;
            }
            RotatedRect rect = region.rect();
            // A frame is a thin outline, so its pixels may fill at most a quarter of its
            // rectangle; for example, a 400×300 rectangle (area 120000) allows at most 30000
            // region pixels.
            if (rect.area() < options.minArea() || region.count > 0.25 * rect.area()) {
                continue;
            }
            // The angle is in degrees, and (u, v) below is each pixel centre rotated into the
            // rectangle's own axes, so |u| = width/2 or |v| = height/2 lies on a side.
            double angle = Math.toRadians(rect.angle());
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            int border = 0;
            for (int y = 0; y < region.height(); y++) {
                PhotoSplitter.checkpoint();
                for (int x = 0; x < region.width(); x++) {
                    if (region.mask[y * region.width() + x] == 0) {
                        continue;
                    }
                    double dx = region.minX + x + 0.5 - rect.cx();
                    double dy = region.minY + y + 0.5 - rect.cy();
                    double u = dx * c + dy * s;
                    double v = -dx * s + dy * c;
                    // A pixel is border when it lies within FRAME_BAND of either pair of sides,
                    // and at least 90% of the region's pixels must be border.
                    if (Math.min(
                                    Math.abs(Math.abs(u) - rect.width() / 2.0),
                                    Math.abs(Math.abs(v) - rect.height() / 2.0))
                            <= FRAME_BAND) {
                        border++;
                    }
                }
            }
            if (border < 0.9 * region.count) {
                continue;
            }
            // The bounds start inverted (x0 = w, x1 = 0), so the first corner sets them, giving
            // the axis-aligned pixel box around the rotated corners.
            int x0 = w;
            int y0 = h;
            int x1 = 0;
            int y1 = 0;
            for (Point2D.Double point : rect.corners()) {
                x0 = Math.min(x0, (int) Math.floor(point.x));
                y0 = Math.min(y0, (int) Math.floor(point.y));
                x1 = Math.max(x1, (int) Math.ceil(point.x));
                y1 = Math.max(y1, (int) Math.ceil(point.y));
            }
            // Dropping boxes within two pixels of the image edge also keeps every x, y scanned
            // below inside the image.
            if (x0 <= 1 || y0 <= 1 || x1 >= w - 2 || y1 >= h - 2) {
                continue;
            }
            int bw = x1 - x0 + 1;
            int bh = y1 - y0 + 1;
            int[][] edges = new int[4][FRAME_BINS];
            int supported = 0;
            int covered = 0;
            int area = 0;
            // Inside the rectangle only, this pass counts area, photo pixels and already-masked
            // pixels (adding 0/1 bytes). Faint pixels anywhere in the box feed four side
            // histograms: 0 at v = -height/2, 1 at u = +width/2, 2 at v = +height/2 and 3 at u =
            // -width/2.
            for (int y = y0; y <= y1; y++) {
                PhotoSplitter.checkpoint();
                for (int x = x0; x <= x1; x++) {
                    double dx = x + 0.5 - rect.cx();
                    double dy = y + 0.5 - rect.cy();
                    double u = dx * c + dy * s;
                    double v = -dx * s + dy * c;
                    int index = y * w + x;
                    if (Math.abs(u) <= rect.width() / 2.0 && Math.abs(v) <= rect.height() / 2.0) {
                        area++;
                        supported += photo[index];
                        covered += mask[index];
                    }
                    if (faint[index] == 0) {
                        continue;
                    }
                    edge(edges[0], v + rect.height() / 2.0, u, rect.width());
                    edge(edges[1], u - rect.width() / 2.0, v, rect.height());
                    edge(edges[2], v - rect.height() / 2.0, u, rect.width());
                    edge(edges[3], u + rect.width() / 2.0, v, rect.height());
                }
            }
            // The photo floor is max(minContourArea, 2% of area), for example 200 pixels for area
            // 10000 when minContourArea is smaller. Frames already at least 75% masked, or whose
            // faint marks leave any side too sparse, are rejected.
            if (supported < Math.max(options.minContourArea(), 0.02 * area)
                    || covered >= 0.75 * area
                    || !coherent(edges, rect)) {
                continue;
            }
            // multiplyExact throws rather than wrapping if the box size overflows int.
            byte[] interior = new byte[Math.multiplyExact(bw, bh)];
            for (int y = y0; y <= y1; y++) {
                PhotoSplitter.checkpoint();
                for (int x = x0; x <= x1; x++) {
                    double dx = x + 0.5 - rect.cx();
                    double dy = y + 0.5 - rect.cy();
                    if (Math.abs(dx * c + dy * s) <= rect.width() / 2.0
                            && Math.abs(-dx * s + dy * c) <= rect.height() / 2.0) {
                        interior[(y - y0) * bw + x - x0] = photo[y * w + x];
                    }
                }
            }
            // Photo pixels inside the rectangle are labelled on their own, and exactly one part
            // must reach the same floor, so a frame around two photos or none is left alone.
            List<Region> supportedParts = Region.label(interior, bw, bh, 2L * bw * bh);
            if (supportedParts == null) {
                continue;
            }
            int parts = 0;
            for (Region part : supportedParts) {
                if (part.count >= Math.max(options.minContourArea(), 0.02 * area)) {
                    parts++;
                }
            }
            if (parts != 1) {
                continue;
            }
            // The rectangle is filled only at this point; later regions were labelled from the
            // earlier clone, but they do see these pixels in their covered count.
            for (int y = y0; y <= y1; y++) {
                PhotoSplitter.checkpoint();
                for (int x = x0; x <= x1; x++) {
                    double dx = x + 0.5 - rect.cx();
                    double dy = y + 0.5 - rect.cy();
                    if (Math.abs(dx * c + dy * s) <= rect.width() / 2.0
                            && Math.abs(-dx * s + dy * c) <= rect.height() / 2.0) {
                        mask[y * w + x] = 1;
                    }
                }
            }
        }
    }

    /**
     * Tests whether the region's own pixels, rather than faint pixels, fill enough bins along all
     * four sides of rect, using the same binning and threshold as seed.
     */
    static boolean boundary(Region part, RotatedRect rect) {
        int[][] edges = new int[4][FRAME_BINS];
        double angle = Math.toRadians(rect.angle());
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        for (int y = 0; y < part.height(); y++) {
            PhotoSplitter.checkpoint();
            for (int x = 0; x < part.width(); x++) {
                if (part.mask[y * part.width() + x] == 0) {
                    continue;
                }
                double dx = part.minX + x + 0.5 - rect.cx();
                double dy = part.minY + y + 0.5 - rect.cy();
                double u = dx * c + dy * s;
                double v = -dx * s + dy * c;
                edge(edges[0], v + rect.height() / 2.0, u, rect.width());
                edge(edges[1], u - rect.width() / 2.0, v, rect.height());
                edge(edges[2], v - rect.height() / 2.0, u, rect.width());
                edge(edges[3], u + rect.width() / 2.0, v, rect.height());
            }
        }
        return coherent(edges, rect);
    }

    /**
     * along runs from -length/2 to length/2 and maps to bin floor((along/length + 0.5) · bins).
     * For length 160 and along 0 the bin is 8 of 16, and positions past a corner fall outside
     * 0..15 and are dropped.
     */
    private static void edge(int[] bins, double distance, double along, double length) {
        if (Math.abs(distance) <= FRAME_BAND) {
            int bin = (int) Math.floor((along / length + 0.5) * bins.length);
            if (bin >= 0 && bin < bins.length) {
                bins[bin]++;
            }
        }
    }

    /**
     * A bin counts as filled when it holds at least max(2, 10% of its length in pixels); for
     * example, a 400-pixel width gives 25-pixel bins and a minimum of 2.5, so 3 marks are needed.
     * A side with fewer than MIN_FRAME_BINS filled bins fails the whole test.
     */
    private static boolean coherent(int[][] edges, RotatedRect rect) {
        for (int side = 0; side < edges.length; side++) {
            double length = side % 2 == 0 ? rect.width() : rect.height();
            double minimum = Math.max(2.0, (length / edges[side].length) * 0.10);
            int filled = 0;
            for (int n : edges[side]) {
                if (n >= minimum) {
                    filled++;
                }
            }
            if (filled < MIN_FRAME_BINS) {
                return false;
            }
        }
        return true;
    }

    // Closes faint outlines into solid regions and adds those holding exactly one photo region.
    static void recover(
            byte[] mask, byte[] faint, byte[] photo, int w, int h, PhotoSplitter.Options options) {
        // Counts faint pixels not yet in mask, stopping as soon as the floor is reached, and
        // checkpoints every 262144 indices; too few such pixels means there is no outline worth
        // closing.
        int disconnected = 0;
        int required = Math.max(64, options.minContourArea());
        for (int i = 0; i < mask.length && disconnected < required; i++) {
            if ((i & 0x3ffff) == 0) {
                PhotoSplitter.checkpoint();
            }
            if (faint[i] != 0 && mask[i] == 0) {
                disconnected++;
            }
        }
        if (disconnected < required) {
            return;
        }
        PhotoSplitter.checkpoint();
        // Dilating then eroding by 2 bridges small gaps in faint lines, and fillHoles then turns
        // closed outlines into solid shapes; these calls change the caller's faint array.
        Morphology.dilate(faint, w, h, 2);
        Morphology.erode(faint, w, h, 2);
        Filters.fillHoles(faint, w, h);
        for (Region region : Region.label(faint, w, h)) {
            PhotoSplitter.checkpoint();
            if (region.minX <= 1
                    || region.minY <= 1
                    || region.maxX >= w - 2
                    || region.maxY >= h - 2
                    || region.count < options.minArea()) {
                continue;
            }
            RotatedRect rect = region.rect();
            // A filled frame must cover at least 95% of its rotated rectangle, so irregular blobs
            // are skipped.
            if (region.count < 0.95 * rect.area()) {
                continue;
            }
            int supported = 0;
            int covered = 0;
            for (int y = 0; y < region.height(); y++) {
                int base = (y + region.minY) * w + region.minX;
                for (int x = 0; x < region.width(); x++) {
                    if (region.mask[y * region.width() + x] == 0) {
                        continue;
                    }
                    supported += photo[base + x];
                    covered += mask[base + x];
                }
            }
            if (supported < Math.max(options.minContourArea(), 0.02 * region.count)
                    || covered >= 0.75 * region.count) {
                continue;
            }
            // interior keeps photo pixels only where the region mask is set, in region-local
            // coordinates, and is then counted by parts as in seed.
            byte[] interior = new byte[region.mask.length];
            for (int y = 0; y < region.height(); y++) {
                PhotoSplitter.checkpoint();
                int base = (y + region.minY) * w + region.minX;
                for (int x = 0; x < region.width(); x++) {
                    int index = y * region.width() + x;
                    interior[index] = (byte) (photo[base + x] & region.mask[index]);
                }
            }
            int parts = 0;
            for (Region part : Region.label(interior, region.width(), region.height())) {
                if (part.count >= Math.max(options.minContourArea(), 0.02 * region.count)) {
                    parts++;
                }
            }
            if (parts != 1) {
                continue;
            }
            for (int y = 0; y < region.height(); y++) {
                PhotoSplitter.checkpoint();
                int base = (y + region.minY) * w + region.minX;
                for (int x = 0; x < region.width(); x++) {
                    // The OR merges the shape into mask without clearing pixels that are already
                    // set.
                    mask[base + x] |= region.mask[y * region.width() + x];
                }
            }
        }
    }
}
