/*
 * Turns a glyph outline into a comparable fingerprint. of takes the outline's bounds, cells fills
 * it white on a black 64x64 antialiased raster, averages each 4x4 block into a 16x16 grid of
 * coverage from 0 to 1, and smoothed blurs that grid. shape compares two prints cell by cell and
 * can stop early, and aspect compares proportions on a log scale. Both prints being compared must
 * have GRID*GRID cells.
 */
package stirling.software.officeconvert.extract;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * The appearance of one glyph: its ink rasterized to a grid in its own bounds, together with
 * those bounds and its advance.
 *
 * <p>The shape is scaled to fill the grid, with the stretch per axis limited relative to the
 * uniform scale, and the y axis flipped so the top of the shape sits in the top rows.
 */
record GlyphPrint(float[] cells, float left, float bottom, float right, float top, float advance) {

    /** Cells per side of the grid. */
    static final int GRID = 16;

    /** Pixels per cell side in the raster the grid is averaged from. */
    private static final int SUPER = 4;

    /** The most an axis is stretched beyond the uniform scale to fill the grid. */
    private static final double STRETCH = 3.0;

    /** The shape rasterized to a {@link #GRID} in its own bounds, or null when it has no extent. */
    static GlyphPrint of(Shape ink, float advance) {
        Rectangle2D b = ink.getBounds2D();
        // Rectangle2D.isEmpty is true when width or height is not positive, so a flat horizontal
        // stroke with zero height also yields null.
        if (b.isEmpty() || !Double.isFinite(b.getWidth()) || !Double.isFinite(b.getHeight())) {
            return null;
        }
        return new GlyphPrint(
                cells(ink, b),
                (float) b.getMinX(),
                (float) b.getMinY(),
                (float) b.getMaxX(),
                (float) b.getMaxY(),
                advance);
    }

    float width() {
        return right - left;
    }

    float height() {
        return top - bottom;
    }

    /** The shape's width against its height on a log scale: 0 for a square. */
    float aspect() {
        // For example, width 2 and height 1 give ln 2, about 0.69, and a tall shape gives a
        // negative value; the 1e-6 floor keeps the log finite for a zero side.
        return (float)
                Math.log(Math.max(width(), 1e-6f) / Math.max(height(), 1e-6f));
    }

    /** The mean squared darkness difference against another glyph; 0 is an exact match. */
    float shape(GlyphPrint other) {
        return shape(other, Float.MAX_VALUE);
    }

    /**
     * The mean squared darkness difference against another glyph, or {@link Float#MAX_VALUE} once
     * it exceeds {@code bound}; the comparison stops as soon as the running sum passes the bound.
     */
    float shape(GlyphPrint other, float bound) {
        // Scaling the bound by the cell count lets the running sum be compared with it directly;
        // for example, bound 0.01 over 256 cells gives a limit of 2.56. other.cells must be at
        // least as long as cells.
        float limit = bound * cells.length;
        float sum = 0;
        for (int i = 0; i < cells.length; i++) {
            float d = cells[i] - other.cells[i];
            sum += d * d;
            if (sum > limit) {
                return Float.MAX_VALUE;
            }
        }
        return sum / cells.length;
    }

    private static float[] cells(Shape ink, Rectangle2D b) {
        int size = GRID * SUPER;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            // scale fits the longer side to 64 pixels; each axis may then stretch up to three
            // times that to fill its side. For example, bounds 10 wide and 40 high give scale 1.6,
            // sx = min(6.4, 4.8) = 4.8, so the width spans 48 pixels, and sy = 1.6 fills all 64
            // rows.
            double scale = size / Math.max(b.getWidth(), b.getHeight());
            double sx = Math.min(size / b.getWidth(), scale * STRETCH);
            double sy = Math.min(size / b.getHeight(), scale * STRETCH);
            // Applied right to left: the bounds' centre moves to the origin, the shape is scaled
            // with y negated, then it moves to the raster centre; image rows grow downward, so the
            // flip puts larger y in the top rows.
            AffineTransform t =
                    AffineTransform.getTranslateInstance(size / 2.0, size / 2.0);
            t.scale(sx, -sy);
            t.translate(-b.getCenterX(), -b.getCenterY());
            g.fill(t.createTransformedShape(ink));
        } finally {
            g.dispose();
        }
        Raster r = img.getRaster();
        int[] px = r.getPixels(0, 0, size, size, (int[]) null);
        // Each SUPER x SUPER block of pixels is averaged into one cell.
        float[] cells = new float[GRID * GRID];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Integer division maps pixel (x, y) to the cell in column x/4 and row y/4.
                cells[(y / SUPER) * GRID + x / SUPER] += px[y * size + x];
            }
        }
        // A fully covered cell sums 16 pixels of 255, that is 4080, so dividing by this gives 1
        // for full ink and 0 for none.
        float full = 255f * SUPER * SUPER;
        for (int i = 0; i < cells.length; i++) {
            cells[i] /= full;
        }
        return smoothed(cells);
    }

    /** One light pass of the kernel <code>[1 2 1]/4</code> per axis, edges held inside the grid. */
    private static float[] smoothed(float[] cells) {
        float[] out = new float[cells.length];
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                float sum = 0;
                float weight = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int yy = y + dy;
                        int xx = x + dx;
                        if (yy < 0 || yy >= GRID || xx < 0 || xx >= GRID) {
                            continue;
                        }
                        // Weights are 4 at the centre, 2 for side neighbours and 1 for corners,
                        // which sum to 16 inside the grid. A corner cell has only 4+2+2+1 = 9, and
                        // dividing by the weight actually summed keeps the result normalized.
                        float w = (2 - Math.abs(dx)) * (2 - Math.abs(dy));
                        sum += w * cells[yy * GRID + xx];
                        weight += w;
                    }
                }
                out[y * GRID + x] = sum / weight;
            }
        }
        return out;
    }
}
