/*
 * Draws one conditional-format icon into a square of side sz at (x, y) on a PdfCanvas. draw reads
 * the icon count from the set name's leading digit and clamps the bucket index. It then picks a
 * shape by testing substrings of the set name in a fixed order. traffic maps a bucket to a colour
 * and direction maps it to an arrow angle; the shape helpers use these, and arrow and rating treat
 * y as growing downward.
 */
package stirling.software.officeconvert.topdf.xlsx;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.io.IOException;

import stirling.software.officeconvert.topdf.pdf.Fill;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.Stroke;

/** Draws Excel's conditional-format icon sets — traffic lights, arrows, symbols, rating
 *  bars, quarters, flags, red-to-black ramps — with this PDF layer's vector primitives. */
final class Icons {

    private static final Color GREEN = new Color(0x63BE7B);
    private static final Color YELLOW = new Color(0xFFD966);
    private static final Color RED = new Color(0xF8696B);
    private static final Color GREY = new Color(0x808080);
    private static final Color BLACK = new Color(0x404040);

    static void draw(PdfCanvas c, String set, int num, double x, double y, double sz)
            throws IOException {
        // The set name must be non-empty, since charAt(0) throws on an empty string; "5Arrows"
        // gives 5, and a name without a leading digit gives 3.
        int count = Character.isDigit(set.charAt(0)) ? set.charAt(0) - '0' : 3;
        // Out-of-range buckets are clamped rather than rejected, so num 7 in a 3-set becomes 2 and
        // -1 becomes 0.
        int i = Math.max(0, Math.min(count - 1, num)); // 0 = worst
        float fx = (float) x, fy = (float) y, s = (float) sz;
        if (set.contains("Arrows")) {
            Color col = set.contains("Gray") ? GREY : traffic(i, count);
            arrow(c, fx, fy, s, direction(i, count), col);
        } else if (set.contains("Symbols")) {
            // "Symbols2" also contains "Symbols", so both land here, and only the plain set draws
            // the ringed variant.
            symbol(c, fx, fy, s, i, count, !set.contains("Symbols2"));
        } else if (set.contains("Rating")) {
            rating(c, fx, fy, s, i, count);
        } else if (set.contains("Quarters")) {
            quarters(c, fx, fy, s, i, count);
        } else if (set.contains("RedToBlack")) {
            // Between the black worst and red best buckets, the green component drops by 0x0A per
            // step, so i = 2 gives 0x4C.
            c.ellipse(fx, fy, s, s, Fill.solid(i == count - 1 ? RED
                    : i == 0 ? BLACK : new Color(0xB0, 0x60 - i * 0x0A, 0x60)), null);
        } else if (set.contains("Flags")) {
            Color col = traffic(i, count);
            // The pole sits at 20% of the width and spans the full height; the flag rectangle
            // hangs from fy over half the height.
            c.line(fx + s * 0.2f, fy, fx + s * 0.2f, fy + s, Stroke.solid(1f, BLACK));
            c.rect(fx + s * 0.2f, fy, s * 0.7f, s * 0.5f, Fill.solid(col), null);
        } else { // 3Traffic family and anything unknown: circles
            c.ellipse(fx, fy, s, s, Fill.solid(traffic(i, count)), Stroke.solid(0.5f, GREY));
        }
    }

    /**
     * Best wins over worst, so a 1-icon set (i = 0 = count - 1) is green.
     */
    private static Color traffic(int i, int count) {
        if (i == count - 1) return GREEN;
        if (i == 0) return RED;
        return count == 4 && i == 1 ? new Color(0xF4B183) : YELLOW; // extra shade for 4-sets
    }

    /**
     * For count 3 this gives -90, 0 and 90; for count 5 it gives steps of 45°. count 1 is guarded
     * against division by zero.
     */
    private static double direction(int i, int count) {
        // -90° for the worst bucket, +90° for the best, evenly spaced between
        return -90 + i * (180.0 / Math.max(1, count - 1));
    }

    /** A filled arrow pointing along the given angle (0 = right). */
    private static void arrow(PdfCanvas c, float x, float y, float s, double degrees, Color col)
            throws IOException {
        double a = Math.toRadians(degrees);
        float cx = x + s / 2, cy = y + s / 2;
        // With y down, -90° yields the unit vector (0, 1), so the worst bucket points down and the
        // best points up.
        float ux = (float) Math.cos(a), uy = (float) -Math.sin(a); // screen coords (y down)
        float px = -uy, py = ux; // perpendicular
        // For s = 10: the half-length is 4.5, the shaft half-width 1.35 and the head half-width
        // 3.6; the head spans from the centre to the tip.
        float L = s * 0.45f, W = L * 0.3f, H = L * 0.8f;
        Path2D.Float p = new Path2D.Float();
        p.moveTo(cx + ux * L, cy + uy * L); // tip
        p.lineTo(cx + px * H, cy + py * H); // right head corner
        p.lineTo(cx + px * W, cy + py * W); // right shoulder
        p.lineTo(cx - ux * L + px * W, cy - uy * L + py * W); // right tail
        p.lineTo(cx - ux * L - px * W, cy - uy * L - py * W); // left tail
        p.lineTo(cx - px * W, cy - py * W); // left shoulder
        p.lineTo(cx - px * H, cy - py * H); // left head corner
        p.closePath();
        c.draw(p, Fill.solid(col), null);
    }

    private static void symbol(PdfCanvas c, float x, float y, float s, int i, int count,
                               boolean ringed) throws IOException {
        // Ringed icons draw the symbol in white on a filled disc with a wider margin; unringed
        // ones draw it in the bucket colour.
        Color col = traffic(i, count), sym = col;
        if (ringed) {
            c.ellipse(x, y, s, s, Fill.solid(col), null);
            sym = Color.WHITE;
        }
        float m = ringed ? s * 0.28f : s * 0.12f, x0 = x + m, x1 = x + s - m;
        // Stroke width never drops below 0.8, so tiny icons stay visible.
        float y0 = y + m, y1 = y + s - m, w = Math.max(0.8f, s * (ringed ? 0.14f : 0.2f));
        Stroke st = Stroke.solid(w, sym);
        if (i == count - 1) { // ✓
            Path2D.Float p = new Path2D.Float();
            p.moveTo(x0, y + s * 0.55f);
            p.lineTo(x + s * 0.42f, y1);
            p.lineTo(x1, y0);
            c.draw(p, null, st);
        } else if (i == 0) { // ✗
            c.line(x0, y0, x1, y1, st);
            c.line(x0, y1, x1, y0, st);
        } else { // !
            float cx = x + s / 2;
            c.line(cx, y0, cx, y + s * 0.62f, st);
            // This short segment just above y1 forms the dot of the exclamation mark.
            c.line(cx, y1 - s * 0.06f, cx, y1, st);
        }
    }

    private static void rating(PdfCanvas c, float x, float y, float s, int i, int count)
            throws IOException {
        // One bar fewer than icons, so bucket 0 lights no bar and the best bucket lights all of
        // them; a 1-icon set draws nothing.
        int bars = count - 1;
        // Each bar is followed by half a bar of gap, so the bars span exactly s.
        float bw = s / (bars * 1.5f);
        for (int b = 0; b < bars; b++) {
            float h = s * (b + 1) / (float) bars;
            // Bars are bottom-aligned: each grows from y + s upward to height (b + 1) / bars of s.
            c.rect(x + b * bw * 1.5f, y + s - h, bw, h,
                    Fill.solid(b < i ? new Color(0x4472C4) : new Color(0xD9D9D9)), null);
        }
    }

    private static void quarters(PdfCanvas c, float x, float y, float s, int i, int count)
            throws IOException {
        c.ellipse(x, y, s, s, Fill.solid(Color.WHITE), Stroke.solid(0.5f, GREY));
        // For count 5 and i = 2 the sweep is 180°; bucket 0 gets an empty circle.
        double sweep = 360.0 * i / Math.max(1, count - 1);
        if (sweep > 0.0) { // pie slice from 12 o'clock, clockwise
            c.draw(new Arc2D.Float(x, y, s, s, 90f, (float) -sweep,
                    Arc2D.PIE), Fill.solid(GREY), null);
        }
    }

    private Icons() {
    }
}
