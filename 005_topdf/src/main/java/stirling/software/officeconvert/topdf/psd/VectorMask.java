/*
 * Turns a vector mask record into a Java2D Area and rasterises it as alpha coverage for a canvas
 * of a given size. The of method parses 26-byte records into cubic subpaths and merges them into
 * one Area using each subpath's boolean operation. It keeps open subpaths aside for stroke, which
 * derives a new non-inverted mask from the outline. The row method renders the shape in 64-line
 * bands clipped to the canvas, caching the current band in mutable fields, so consecutive rows are
 * cheap but calls on one instance must not overlap. The paint method renders any region directly
 * and ignores inversion.
 */
package stirling.software.officeconvert.topdf.psd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

/** A vector mask or shape as a filled shape with optional open stroke paths. */
final class VectorMask {

    static final int MAX_BYTES = 8 << 20;
    static final int STRIP = 64;

    private final Area area;

    // Open subpaths, kept separately so stroke() can draw them.
    private final Path2D.Double open;
    private final boolean invert;
    private final Rectangle bounds; // strip clip, the shape within the canvas
    private final int width, height;
    private BufferedImage strip;
    /**
     * No real band top equals this start value, so the first row call renders a band.
     */
    private int stripTop = Integer.MIN_VALUE;

    private VectorMask(Area area, Path2D.Double open, boolean invert, int width, int height) {
        this.area = area;
        this.open = open;
        this.invert = invert;
        this.width = width;
        this.height = height;
        this.bounds = area.getBounds().intersection(new Rectangle(0, 0, width, height));
    }

    /**
     * Returns null for input shorter than the 8-byte header, for a mask with flag bit 4 set, or
     * for more than 20,000 knots; flag bit 1 marks the mask inverted.
     */
    static VectorMask of(byte[] raw, int width, int height) {
        if (raw == null || raw.length < 8) return null;
        int flags = i32(raw, 4);
        if ((flags & 4) != 0) return null; // disabled mask shows everything
        Area area = null;
        Path2D.Double sub = null;
        Path2D.Double open = null;
        boolean closed = false;
        short op = 1;
        double[] firstKnot = null;
        double[] lastKnot = null;
        int segments = 0;
        boolean saff = false; // record 8: the path covers the canvas
        // Records are 26 bytes each after the 8-byte header, and a trailing partial record is
        // ignored.
        for (int r = 8; r + 26 <= raw.length; r += 26) {
            int selector = ((raw[r] & 0xFF) << 8) | (raw[r + 1] & 0xFF);
            if (selector == 8) {
                if (((raw[r + 2] & 0xFF) << 8 | (raw[r + 3] & 0xFF)) == 1 && sub == null && area == null) saff = true;
            }
            else if (selector == 0 || selector == 3) {
                // A new subpath record first flushes the previous subpath with that subpath's own
                // operation, before op is overwritten.
                if (sub != null) {
                    area = combine(area, finish(sub, closed, firstKnot, lastKnot), op);
                    open = keepOpen(open, sub, closed, firstKnot);
                }
                sub = new Path2D.Double(Path2D.WIND_NON_ZERO);
                closed = selector == 0;
                firstKnot = lastKnot = null;
                // This 16-bit operation applies to the subpath the record opens: 0 is xor, 2
                // subtract, 3 intersect, and anything else add.
                op = (short) (((raw[r + 4] & 0xFF) << 8) | (raw[r + 5] & 0xFF));
            }
            else if (selector >= 1 && selector <= 5 && selector != 3 && sub != null) {
                if (++segments > 20_000) return null;
                double[] knot = new double[6]; // control-in, anchor, control-out: y then x
                for (int i = 0; i < 6; i++) {
                    // Each value is a signed 8.24 fraction of the canvas, so 0x00800000 is 0.5 and
                    // becomes half the height or width; values below 0 or above 1 land off the
                    // canvas.
                    double v = i32(raw, r + 2 + 4 * i) / 16777216.0; // 8.24 fixed
                    knot[i] = (i % 2 == 0) ? v * height : v * width;
                }
                if (firstKnot == null) {
                    sub.moveTo(knot[3], knot[2]);
                    firstKnot = knot;
                }
                else {
                    // Each segment runs from the previous anchor using that anchor's outgoing
                    // control and this knot's incoming control.
                    sub.curveTo(lastKnot[5], lastKnot[4], knot[1], knot[0], knot[3], knot[2]);
                }
                lastKnot = knot;
            }
        }
        if (sub != null) {
            area = combine(area, finish(sub, closed, firstKnot, lastKnot), op);
            open = keepOpen(open, sub, closed, firstKnot);
        }
        if (area == null) area = saff ? full() : new Area(); // no subpaths: all or nothing, by record 8
        return new VectorMask(area, open, (flags & 1) != 0, width, height);
    }

    private static Path2D.Double keepOpen(Path2D.Double open, Path2D.Double sub, boolean closed, double[] first) {
        // Closed subpaths and subpaths without knots are not kept for stroking.
        if (closed || first == null) return open;
        if (open == null) open = new Path2D.Double(Path2D.WIND_NON_ZERO);
        open.append(sub, false);
        return open;
    }

    private static Area full() {
        // Covers -2^20 to 2^20 on both axes, and is used as the whole plane.
        return new Area(new Rectangle(-(1 << 20), -(1 << 20), 2 << 20, 2 << 20));
    }

    private static Area finish(Path2D.Double sub, boolean closed, double[] first, double[] last) {
        if (first == null) return new Area();
        if (closed) {
            // The closing segment back to the first anchor follows the same control rules, so a
            // closed path ends on a curve.
            sub.curveTo(last[5], last[4], first[1], first[0], first[3], first[2]);
            sub.closePath();
        }
        return new Area(sub);
    }

    private static Area combine(Area current, Area next, int op) {
        // Any operation other than subtract on a first subpath takes the subpath unchanged.
        if (current == null) {
            if (op == 2) { // first subpath: Subtract cuts it out of the whole plane
                Area bound = full();
                bound.subtract(next);
                return bound;
            }
            return next;
        }
        switch (op) {
            case 0 -> current.exclusiveOr(next);
            case 2 -> current.subtract(next);
            case 3 -> current.intersect(next);
            default -> current.add(next);
        }
        return current;
    }

    /** The layer outline as a live stroke path, without modifying this mask. */
    VectorMask stroke(double pt, String align) {
        // Non-centred strokes are drawn twice as wide and then halved by clipping; for example, pt
        // = 3 Inside strokes 6 wide and keeps the 3 within the shape, while any other non-centred
        // alignment keeps the outer half.
        boolean centered = align == null || align.endsWith("Center");
        BasicStroke s = new BasicStroke((float) (centered ? pt : 2 * pt), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);
        Area ring = new Area(s.createStrokedShape(area));
        if (!centered && align.endsWith("Inside")) ring.intersect(area);
        else if (!centered) ring.subtract(area);
        // Open subpaths have no inside, so they always get a plain centred stroke of width pt.
        if (open != null) {
            BasicStroke plain = new BasicStroke((float) pt, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);
            ring.add(new Area(plain.createStrokedShape(open)));
        }
        return new VectorMask(ring, null, false, width, height);
    }

    /** The shape's full bounds, not clipped to the canvas. */
    Rectangle2D whole() {
        return area.getBounds2D();
    }

    /** True when a non-inverted shape reaches past the given canvas, but not absurdly far. */
    boolean outside(int width, int height) {
        Rectangle2D b = area.getBounds2D();
        // Example: a width of 1000 accepts a minX above -5096 and a maxX below 6096.
        return !invert && !b.isEmpty() && (b.getMinX() < 0 || b.getMinY() < 0 || b.getMaxX() > width || b.getMaxY() > height)
                && b.getMinX() > -width - 4096 && b.getMinY() > -height - 4096
                && b.getMaxX() < 2L * width + 4096 && b.getMaxY() < 2L * height + 4096;
    }

    /** An antialiased coverage raster of the given region. */
    byte[] paint(int x0, int y0, int w, int h) {
        // A zero or negative size still yields a 1 by 1 image. The returned bytes are the image's
        // own row-major buffer, with w bytes per row of 0 to 255 coverage.
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setColor(Color.WHITE);
            g.translate(-x0, -y0);
            g.fill(area);
        }
        finally {
            g.dispose();
        }
        return ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
    }

    /** The shape's bounds clipped to the canvas. */
    Rectangle2D shape() {
        return area.getBounds2D().createIntersection(new Rectangle(0, 0, width, height));
    }

    /**
     * One canvas row of {@code width} alpha values. Rows are rendered antialiased with Java2D in
     * {@link #STRIP}-line bands clipped to the shape's bounds.
     */
    void row(int y, float[] out) {
        float fill = invert ? 1f : 0f;
        // Rows outside the clipped bounds, or every row when the shape misses the canvas, are all
        // fill: 1 for an inverted mask and 0 otherwise.
        if (y < bounds.y || y >= bounds.y + bounds.height || bounds.width <= 0) {
            Arrays.fill(out, 0, width, fill);
            return;
        }
        // Band tops align to bounds.y; for example, bounds.y = 10 and y = 80 give floorMod(70, 64)
        // = 6 and a top of 74.
        int top = y - Math.floorMod(y - bounds.y, STRIP);
        if (top != stripTop) {
            // The band image is created once at the bounds width and then reused, and it is zeroed
            // first because fill only adds coverage.
            if (strip == null) strip = new BufferedImage(bounds.width, STRIP, BufferedImage.TYPE_BYTE_GRAY);
            Arrays.fill(((DataBufferByte) strip.getRaster().getDataBuffer()).getData(), (byte) 0);
            Graphics2D g = strip.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g.setColor(Color.WHITE);
                g.translate(-bounds.x, -top);
                g.fill(area);
            }
            finally {
                g.dispose();
            }
            stripTop = top;
        }
        byte[] pixels = ((DataBufferByte) strip.getRaster().getDataBuffer()).getData();
        int base = (y - top) * bounds.width;
        // Columns outside the bounds keep the fill value. The bounds lie within the canvas, so out
        // needs at least width entries.
        Arrays.fill(out, 0, width, fill);
        for (int x = 0; x < bounds.width; x++) {
            float a = (pixels[base + x] & 0xFF) / 255f;
            out[bounds.x + x] = invert ? 1f - a : a;
        }
    }

    /**
     * This read is signed, unlike u32 in Spaces, so fixed-point coordinates can be negative.
     */
    private static int i32(byte[] b, int p) {
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }
}
