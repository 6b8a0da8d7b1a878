/*
 * Builds the marks drawn over chart series: error bars, trend lines, straight or smoothed
 * polylines and point markers, each appended as a path operation to the caller's out list.
 * Error-bar and trend methods read visible points whose slot 0 holds the series index and slot 1
 * the value, with slot 2 holding a category position for error bars. They map these to page
 * coordinates through the plot's xPos, valuePos and center methods. All methods are static and
 * keep no state.
 */
package stirling.software.officeconvert.topdf.docx;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import stirling.software.officeconvert.topdf.pdf.Fill;
import stirling.software.officeconvert.topdf.pdf.Stroke;

final class ChartMarks {
    private ChartMarks() {}

    /**
     * X-direction bars are drawn only for scatter charts with a numeric x scale. Y bars use
     * position pt[2] and value pt[1]. X bars take their spread from the series' x values and
     * become a horizontal segment at the point's value height.
     */
    static void errorBars(List<Op> out, Chart.ErrorBars err, Chart.Series series, ChartPainter.Plot p, List<double[]> vis, boolean scatter) {
        if (err.x() && (!scatter || p.xScale() == null)) return;
        for (double[] pt : vis) {
            int index = (int) pt[0];
            if (!err.x()) {
                errorBar(out, err, p, (float) pt[2], pt[1], index, series.values());
                continue;
            }
            double x = series.xs() == null || index >= series.xs().length ? Double.NaN : series.xs()[index];
            if (Double.isNaN(x)) continue;
            double[] range = errorRange(err, x, index, series.xs());
            if (range == null) continue;
            float y = p.valuePos(pt[1]);
            errorLine(out, err, p.xPos(range[0]), y, p.xPos(range[1]), y, true);
        }
    }

    static void errorBar(List<Op> out, Chart.ErrorBars err, ChartPainter.Plot p, float pos, double value, int index, double[] values) {
        double[] range = errorRange(err, value, index, values);
        if (range == null) return;
        float minPx = p.valuePos(range[0]);
        float maxPx = p.valuePos(range[1]);
        if (p.horizontal()) {
            errorLine(out, err, minPx, pos, maxPx, pos, true);
        } else {
            errorLine(out, err, pos, minPx, pos, maxPx, false);
        }
    }

    /**
     * Returns the [low, high] data span of a bar, or null when nothing should be drawn. Mean and
     * sample standard deviation use finite values only. Only stdDev bars centre on the mean; the
     * others centre on the point's value. For values {2, 4, 6}: mean 4, sd = sqrt(8 / 2) = 2, so a
     * stdDev bar with value 1 spans [2, 6], and a stdErr bar spans value ± 2 / sqrt(3).
     */
    private static double[] errorRange(Chart.ErrorBars err, double value, int index, double[] values) {
        var s = 0.0;
        var sq = 0.0;
        var n = 0;
        for (double v : values) {
            if (Double.isFinite(v)) {
                s += v;
                n++;
            }
        }
        var mean = n == 0 ? 0 : s / n;
        for (double v : values) {
            if (Double.isFinite(v)) {
                sq += (v - mean) * (v - mean);
            }
        }
        var sd = n > 1 ? Math.sqrt(sq / (n - 1)) : 0;
        var center = err.kind().equals("stdDev") ? mean : value;
        double plus;
        double minus;
        switch (err.kind()) {
            case "percentage" -> plus = minus = Math.abs(value) * err.value() / 100;
            case "stdDev" -> plus = minus = err.value() * sd;
            case "stdErr" -> plus = minus = n > 0 ? sd / Math.sqrt(n) : 0;
            // Custom amounts are taken per point index; a short array or a non-finite entry gives
            // 0 on that side.
            case "cust" -> {
                plus = index < err.plus().length && Double.isFinite(err.plus()[index]) ? err.plus()[index] : 0;
                minus = index < err.minus().length && Double.isFinite(err.minus()[index]) ? err.minus()[index] : 0;
            }
            default -> plus = minus = err.value();
        }
        // One-sided bars zero the other extent; if both extents are zero or either is non-finite,
        // no bar is produced.
        if (err.type().equals("plus")) {
            minus = 0;
        } else if (err.type().equals("minus")) {
            plus = 0;
        }
        if (!Double.isFinite(plus) || !Double.isFinite(minus) || plus == 0 && minus == 0) return null;
        return new double[]{center - Math.abs(minus), center + Math.abs(plus)};
    }

    /**
     * Strokes the bar with optional caps 6 units long across each end. When trim is true the bar
     * is horizontal and gets vertical caps; when false the bar is vertical and gets horizontal
     * caps.
     */
    static void errorLine(List<Op> out, Chart.ErrorBars err, float x1, float y1, float x2, float y2, boolean trim) {
        var path = new Path2D.Float();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        if (err.endCap()) {
            var radius = 3f;
            for (var cap : new float[][]{{x1, y1}, {x2, y2}}) {
                if (trim) {
                    path.moveTo(cap[0], cap[1] - radius);
                    path.lineTo(cap[0], cap[1] + radius);
                } else {
                    path.moveTo(cap[0] - radius, cap[1]);
                    path.lineTo(cap[0] + radius, cap[1]);
                }
            }
        }
        out.add(new Op.Path(path, null, err.line()));
    }

    /**
     * Keys are x values for scatter charts and 1-based category numbers otherwise, and at least
     * two finite points are needed. A moving average plots the mean of each run of period
     * consecutive points at the run's last key. Fitted types sample from the smallest key minus
     * backward to the largest key plus forward, using 2 samples for linear and 97 for other types.
     */
    static void trend(List<Op> out, Chart.Trend tr, Chart.Series ser, ChartPainter.Plot p, List<double[]> vis, boolean scatter) {
        if (scatter && p.xScale() == null) return;
        var points = new ArrayList<double[]>();
        for (double[] pt : vis) {
            var index = (int) pt[0];
            var x = scatter ? ser.xs() == null || index >= ser.xs().length ? Double.NaN : ser.xs()[index] : index + 1;
            if (Double.isFinite(x) && Double.isFinite(pt[1])) points.add(new double[]{x, pt[1]});
        }
        if (points.size() < 2) return;
        var path = new Path2D.Float();
        if (tr.type().equals("movingAvg")) {
            var any = false;
            for (var end = tr.period() - 1; end < points.size(); end++) {
                var sum = 0.0;
                for (var i = end - tr.period() + 1; i <= end; i++) sum += points.get(i)[1];
                any = trendTo(path, p, points.get(end)[0], sum / tr.period(), scatter, any);
            }
        } else {
            var coefs = Trends.fit(tr.type(), tr.order(), points);
            if (coefs == null) return;
            var min = points.stream().mapToDouble(v -> v[0]).min().orElse(0) - tr.backward();
            var max = points.stream().mapToDouble(v -> v[0]).max().orElse(0) + tr.forward();
            var steps = tr.type().equals("linear") ? 1 : 96;
            var any = false;
            for (var i = 0; i <= steps; i++) {
                var x = min + (max - min) * i / steps;
                var y = Trends.at(tr.type(), coefs, x);
                // Resetting any makes the next visible sample start a new subpath, so out-of-scale
                // samples leave a gap instead of a line drawn across them.
                if (!Double.isFinite(y) || y < p.scale().min() || y > p.scale().max()) {
                    any = false;
                    continue;
                }
                any = trendTo(path, p, x, y, scatter, any);
            }
        }
        out.add(new Op.Path(path, null, tr.line()));
    }

    /**
     * Category key k maps to center(0) + spacing × (k - 1). Spacing is the gap between the first
     * two category centres, or the band width when there is a single category, so centres 50 and
     * 80 put key 3 at 110. Horizontal non-scatter plots swap the two coordinates.
     */
    private static boolean trendTo(Path2D.Float path, ChartPainter.Plot plot, double key, double value, boolean scatter, boolean any) {
        var primary = scatter ? plot.xPos(key) : (float) (plot.center(0) + (plot.count() > 1 ? plot.center(1) - plot.center(0) : plot.band()) * (key - 1));
        var cross = plot.valuePos(value);
        var x = plot.horizontal() && !scatter ? cross : primary;
        var y = plot.horizontal() && !scatter ? primary : cross;
        if (any) path.lineTo(x, y); else path.moveTo(x, y);
        return true;
    }

    /**
     * Needs at least one point. With smoothing and three or more points, each segment is a cubic
     * Bézier whose control points are offset by a sixth of the neighbouring points' differences,
     * reusing the end points at the ends.
     */
    static void trace(Path2D.Float path, List<float[]> pts, boolean smooth) {
        path.moveTo(pts.get(0)[0], pts.get(0)[1]);
        for (var i = 1; i < pts.size(); i++) {
            var cur = pts.get(i);
            if (!smooth || pts.size() < 3) {
                path.lineTo(cur[0], cur[1]);
                continue;
            }
            var before = pts.get(i - 1);
            var anchor = pts.get(Math.max(0, i - 2));
            var after = pts.get(Math.min(pts.size() - 1, i + 1));
            path.curveTo(before[0] + (cur[0] - anchor[0]) / 6, before[1] + (cur[1] - anchor[1]) / 6, cur[0] - (after[0] - before[0]) / 6, cur[1] - (after[1] - before[1]) / 6, cur[0], cur[1]);
        }
    }

    /**
     * Nothing is drawn when the marker has neither a fill nor a line colour, or when the symbol is
     * "none". Unknown symbols become circles with a diameter of size.
     */
    static void marker(List<Op> out, Chart.Marker mark, float x, float y) {
        var r = mark.size() / 2f;
        var fill = mark.fill() == null ? null : Fill.solid(mark.fill());
        var stroke = mark.line() == null ? null : Stroke.solid(0.75f, mark.line());
        if (fill == null && stroke == null) return;
        Shape shape;
        switch (mark.symbol()) {
            case "none" -> { return; }
            case "square" -> shape = new Rectangle2D.Float(x - r, y - r, 2 * r, 2 * r);
            case "diamond" -> shape = polygon(x, y - r, x + r, y, x, y + r, x - r, y);
            case "triangle" -> shape = polygon(x, y - r, x + r, y + r, x - r, y + r);
            case "arrowDown" -> shape = polygon(x - r, y - r, x + r, y - r, x, y + r);
            case "dash" -> shape = new Rectangle2D.Float(x - r, y - r / 4, 2 * r, r / 2);
            case "dot" -> shape = new Rectangle2D.Float(x - r / 2, y - r / 4, r, r / 2);
            // These open line shapes are stroked only, with star combining x and plus. The fill
            // colour is used as the stroke colour when no line colour is set.
            case "x", "plus", "star" -> {
                var p = new Path2D.Float();
                if (!mark.symbol().equals("plus")) {
                    p.moveTo(x - r, y - r);
                    p.lineTo(x + r, y + r);
                    p.moveTo(x - r, y + r);
                    p.lineTo(x + r, y - r);
                }
                if (!mark.symbol().equals("x")) {
                    p.moveTo(x, y - r);
                    p.lineTo(x, y + r);
                    p.moveTo(x - r, y);
                    p.lineTo(x + r, y);
                }
                var line = mark.line() != null ? mark.line() : mark.fill();
                out.add(new Op.Path(p, null, Stroke.solid(0.75f, line)));
                return;
            }
            default -> shape = new Ellipse2D.Float(x - r, y - r, 2 * r, 2 * r);
        }
        out.add(new Op.Path(shape, fill, stroke));
    }

    /**
     * Reads the coordinates as x, y pairs and closes the outline.
     */
    static Path2D.Float polygon(float... pts) {
        var p = new Path2D.Float();
        p.moveTo(pts[0], pts[1]);
        for (var i = 2; i < pts.length; i += 2) p.lineTo(pts[i], pts[i + 1]);
        p.closePath();
        return p;
    }
}
