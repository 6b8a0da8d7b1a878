package stirling.software.officeconvert.photosplit;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The straighten method: cut every photo out at the angle it was at when scanned. */
final class StraightenMethod {
    private static final int SMOOTH_RADIUS = 1;
    private static final int WIDE_RADIUS = 4;
    private static final int CLOSE_RADIUS = 1;
    private static final int OPEN_RADIUS = 3;
    private static final double LEVEL_ANGLE = 0.25;
    /** Share of its box a region must fill to count as solid. */
    private static final double SOLID = 0.9;
    /** Aspect ratio above which a piece touching the frame edge counts as a strip. */
    private static final double MAX_STRIP_ASPECT = 6;
    /** How many of a rectangle's centre and corners must lie inside another for it to count as nested. */
    private static final int NESTED_POINTS = 4;
    /** Pixel count the scan is shrunk to for analysis. */
    private static final double ANALYSIS_PIXELS = 4.5e6;

    private StraightenMethod() {}

    static List<PhotoSplitter.Photo> split(Source source, PhotoSplitter.Options options) {
        List<PhotoSplitter.Photo> photos = new ArrayList<>();
        for (RotatedRect rect : find(source, options)) {
            PhotoSplitter.checkpoint();
            photos.add(photo(source, rect));
        }
        return photos;
    }

    static PhotoSplitter.Photo photo(Source source, RotatedRect rect) {
        return new PhotoSplitter.Photo(Crop.of(source, rect, 0.25), rect.corners(), rect.angle());
    }

    static Picture view(Source source, RotatedRect rect) {
        return Crop.view(source, rect, 0.25);
    }

    static List<RotatedRect> find(Source source, PhotoSplitter.Options options) {
        int factor = (int)
                Math.max(1, Math.ceil(Math.sqrt(
                        (double) source.width() * source.height() / ANALYSIS_PIXELS)));
        ScanImage scan = source.shrink(factor);
        int area = factor * factor;
        PhotoSplitter.Options scaled = options.minArea(options.minArea() / area)
                .minContourArea(options.minContourArea() / area);
        double inside = 6.0 * factor + 4;
        double outside = 2.0 * factor + 2;
        List<RotatedRect> found = new ArrayList<>();
        for (RotatedRect rect : candidates(scan, scaled)) {
            RotatedRect full = rect.scaled(factor);
            if (factor > 1) full = EdgeFit.refine(source, full, inside, outside, 2);
            if (full.area() >= options.minArea()) found.add(full);
        }
        List<RotatedRect> out = new ArrayList<>();
        for (RotatedRect rect : readingOrder(outermost(found))) out.add(rect.inset(options.borderSize()));
        return out;
    }

    static List<RotatedRect> candidates(ScanImage scan, PhotoSplitter.Options options) {
        int w = scan.width, h = scan.height;
        PhotoSplitter.checkpoint();
        int[] smooth = Filters.boxBlur(scan.rgb, w, h, SMOOTH_RADIUS);
        PhotoSplitter.checkpoint();
        Bed bed = Bed.fit(scan, smooth, options.tolerance());
        int strong = bed.threshold(options.tolerance());
        byte[] photo = new byte[w * h];
        byte[] mask = bed.foreground(smooth, w, h, strong, photo);
        smooth = null;
        // A wider blur with a fainter threshold marks weaker foreground.
        int[] wide = Filters.boxBlur(scan.rgb, w, h, WIDE_RADIUS);
        byte[] faint = bed.foreground(wide, w, h, bed.faintThreshold(strong, SMOOTH_RADIUS, WIDE_RADIUS), null);
        wide = null;
        // Grow the strong mask into the faint foreground, seeded with pale frames first.
        PaleFrames.seed(mask, faint, photo, w, h, options);
        Filters.grow(mask, faint, w, h);
        // Recover pale frames the growth left out.
        PaleFrames.recover(mask, faint, photo, w, h, options);
        faint = null;
        Morphology.dilate(mask, w, h, CLOSE_RADIUS);
        Morphology.erode(mask, w, h, CLOSE_RADIUS);
        Filters.fillHoles(mask, w, h);
        Morphology.erode(mask, w, h, OPEN_RADIUS);
        Morphology.dilate(mask, w, h, OPEN_RADIUS);
        List<FalseFragments.Candidate> found = new ArrayList<>();
        for (Region region : Region.label(mask, w, h)) {
            PhotoSplitter.checkpoint();
            for (Region part : Seams.split(Pieces.separate(region, options), photo, scan, options)) {
                RotatedRect rect = part.rect();
                if (rect.area() < options.minArea() || part.count < options.minContourArea()
                        || strip(part, rect, w, h)) continue;
                EdgeFit.Fit fit = EdgeFit.checked(scan, rect);
                RotatedRect fitted = fit.rect();
                // Blocks of text are not photos.
                if (fitted.area() >= options.minArea() && !Documents.isText(scan, fitted)) {
                    found.add(FalseFragments.candidate(fitted, part, photo, w, options, fit.supported()));
                }
            }
        }
        return OverlapFit.refine(scan, FalseFragments.reject(found), options);
    }

    /**
     * Whether a piece is a strip along the frame rather than a photograph: it reaches the edge of
     * the frame and is far longer than it is wide.
     */
    private static boolean strip(Region part, RotatedRect rect, int w, int h) {
        boolean edge = part.minX == 0 || part.minY == 0 || part.maxX == w - 1 || part.maxY == h - 1;
        double longSide = Math.max(rect.width(), rect.height());
        double shortSide = Math.max(1, Math.min(rect.width(), rect.height()));
        return edge && longSide / shortSide > MAX_STRIP_ASPECT;
    }

    /**
     * The largest shapes, with anything that lies inside a larger one set aside.
     */
    static List<RotatedRect> outermost(List<RotatedRect> rects) {
        List<RotatedRect> bySize = new ArrayList<>(rects);
        bySize.sort(Comparator.comparingDouble(RotatedRect::area).reversed());
        List<RotatedRect> kept = new ArrayList<>();
        for (RotatedRect r : bySize) {
            if (kept.stream().noneMatch(big -> inside(r, big))) kept.add(r);
        }
        return kept;
    }

    /** A rectangle is contained once at least four of its centre and corners lie within a larger one. */
    private static boolean inside(RotatedRect small, RotatedRect big) {
        int in = big.contains(small.cx(), small.cy()) ? 1 : 0;
        for (Point2D.Double p : small.corners()) in += big.contains(p.x, p.y) ? 1 : 0;
        return in >= NESTED_POINTS;
    }

    /** Left to right within a row, rows top to bottom. */
    static List<RotatedRect> readingOrder(List<RotatedRect> rects) {
        List<RotatedRect> byTop = new ArrayList<>(rects);
        byTop.sort(Comparator.comparingDouble(RotatedRect::cy));
        List<RotatedRect> out = new ArrayList<>();
        List<RotatedRect> row = new ArrayList<>();
        double rowBottom = Double.NEGATIVE_INFINITY;
        for (RotatedRect r : byTop) {
            double half = halfHeight(r);
            if (!row.isEmpty() && r.cy() > rowBottom) {
                row.sort(Comparator.comparingDouble(RotatedRect::cx));
                out.addAll(row);
                row.clear();
                rowBottom = Double.NEGATIVE_INFINITY;
            }
            row.add(r);
            rowBottom = Math.max(rowBottom, r.cy() + half * 0.5);
        }
        row.sort(Comparator.comparingDouble(RotatedRect::cx));
        out.addAll(row);
        return out;
    }

    private static double halfHeight(RotatedRect r) {
        double a = Math.toRadians(r.angle());
        return (Math.abs(r.width() * Math.sin(a)) + Math.abs(r.height() * Math.cos(a))) / 2.0;
    }

    /** True when a region fills at least {@link #SOLID} of its box. */
    static boolean solid(Region region, RotatedRect rect) {
        return region.count >= SOLID * rect.area();
    }
}
