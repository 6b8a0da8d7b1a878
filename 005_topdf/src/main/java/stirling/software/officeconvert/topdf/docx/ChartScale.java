/*
 * Computes numeric axis scales: range and xRange gather value and x extents, units lists candidate
 * tick steps, fit rounds a range outward to whole steps, and scale picks the smallest step whose
 * ticks are far enough apart. The chart's tightScale flag removes padding and caps the tick count
 * at MAX_TIGHT_STEPS.
 */
package stirling.software.officeconvert.topdf.docx;

import java.util.ArrayList;
import java.util.List;

final class ChartScale {
    static final int MAX_TIGHT_STEPS = 10;

    /**
     * steps() is clamped to 1..1000, and its 1e-6 tolerance stops a span of exactly 10 units from
     * flooring to 9. fraction(i) gives tick i's position along the axis, from 0 to 1.
     */
    record Scale(double min, double max, double unit) {
        int steps() {
            return (int) Math.max(1, Math.min(1000, Math.floor((max - min) / unit + 1e-6)));
        }

        float fraction(int i) {
            return max <= min ? 0 : (float) Math.min(1, i * unit / (max - min));
        }
    }

    private final Chart chart;

    ChartScale(Chart c) {
        this.chart = c;
    }

    /**
     * Only groups on the requested axis count. Min and max start at 0, so unstacked ranges include
     * zero unless zeroRule lifts the bottom, while percent-stacked groups only raise the top to 1.
     * Stacked groups total positive and negative values per category separately, and any stacked
     * group skips zeroRule. No values, or a zero span, give [min, min + 1].
     */
    double[] range(boolean secondary) {
        var min = 0.0;
        var max = 0.0;
        var observedMin = Double.POSITIVE_INFINITY;
        var observedMax = Double.NEGATIVE_INFINITY;
        var any = false;
        var stacked = false;
        for (var group : chart.groups()) {
            if (group.secondary() != secondary) continue;
            var percent = group.grouping().equals("percentStacked");
            var wholeStack = group.grouping().equals("stacked");
            var width = 0;
            for (var series : group.series()) width = Math.max(width, series.values().length);
            if (percent) {
                max = Math.max(max, 1);
                any = true;
                stacked = true;
                continue;
            }
            var positive = new double[width];
            var negative = new double[width];
            for (var series : group.series()) {
                for (var i = 0; i < series.values().length; i++) {
                    var value = series.values()[i];
                    if (Double.isNaN(value)) continue;
                    any = true;
                    if (wholeStack) {
                        stacked = true;
                        if (value >= 0) positive[i] += value; else negative[i] += value;
                    } else {
                        observedMin = Math.min(observedMin, value);
                        observedMax = Math.max(observedMax, value);
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                    }
                }
            }
            for (var i = 0; i < width; i++) {
                max = Math.max(max, positive[i]);
                min = Math.min(min, negative[i]);
            }
        }
        if (!any || max - min <= 0) return new double[]{min, min + 1};
        return stacked ? new double[]{min, max} : zeroRule(observedMin, observedMax, min, max);
    }

    /**
     * When all values are positive and their spread is under a sixth of the largest, the axis
     * starts half a spread below the smallest value, so 100..110 gives [95, 110]. Negative data
     * mirrors this at the top.
     */
    private static double[] zeroRule(double lo, double hi, double min, double max) {
        if (lo > 0 && hi > lo && hi - lo < hi / 6) return new double[]{lo - (hi - lo) / 2, hi};
        if (hi < 0 && hi > lo && hi - lo < -lo / 6) return new double[]{lo, hi + (hi - lo) / 2};
        return new double[]{min, max};
    }

    double[] xRange() {
        var min = Double.POSITIVE_INFINITY;
        var max = Double.NEGATIVE_INFINITY;
        for (var group : chart.groups()) {
            for (var series : group.series()) {
                if (series.xs() == null) continue;
                for (var x : series.xs()) {
                    if (Double.isNaN(x)) continue;
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        if (min > max) return null;
        if (max - min <= 0) return new double[]{Math.min(0, min), Math.max(max, min + 1)};
        if (chart.tightScale()) return new double[]{min, max};
        return zeroRule(min, max, Math.min(0, min), Math.max(0, max));
    }

    /**
     * Pads the side away from zero by 5% of the span, or not at all when tight, and rounds outward
     * to multiples of unit unless the axis fixes that end. For example, [0, 87] at unit 20 becomes
     * [0, 100]. With tighten set on a tight chart, a data edge that lands on a gridline gets one
     * more step.
     */
    Scale fit(Chart.Axis axis, double unit, double[] range, boolean tighten) {
        var span = range[1] - range[0];
        var pad = chart.tightScale() ? 0 : span * 0.05;
        var dataMax = range[1] > 0 ? range[1] + pad : range[1];
        var dataMin = range[0] < 0 ? range[0] - pad : range[0];
        var step = unit;
        var max = axis != null && axis.max() != null ? axis.max() : Math.ceil(dataMax / step - 1e-9) * step;
        var min = axis != null && axis.min() != null ? axis.min() : Math.floor(dataMin / step + 1e-9) * step;
        if (chart.tightScale() && tighten) {
            if (axis == null || axis.max() == null) {
                if (range[1] > 0 && max - range[1] < step * 0.000001) max += step;
            }
            if (axis == null || axis.min() == null) {
                if (range[0] < 0 && range[0] - min < step * 0.000001) min -= step;
            }
        }
        if (max <= min) max = min + step;
        return new Scale(min, max, step);
    }

    /**
     * Candidates are 1, 2 and 5 times powers of ten over six decades, starting two decades below
     * the span's order and listed in ascending order; a span of 87 gives 0.1 up to 5000.
     */
    List<Double> units(Chart.Axis axis, double[] range) {
        var units = new ArrayList<Double>();
        if (axis != null && axis.majorUnit() != null) {
            units.add(axis.majorUnit());
            return units;
        }
        var low = axis != null && axis.min() != null ? axis.min() : range[0];
        var high = axis != null && axis.max() != null ? axis.max() : range[1];
        var unit = Math.pow(10, Math.floor(Math.log10(Math.max(Math.abs(high - low), 1e-9))) - 2);
        for (var decade = 0; decade < 6; decade++) {
            for (var m : new double[]{1, 2, 5}) units.add(m * unit);
            unit *= 10;
        }
        return units;
    }

    Scale scale(Chart.Axis axis, float length, float pixels) {
        return scale(axis, length, pixels, range(false));
    }

    /**
     * Takes the first candidate that stays within the step cap and leaves at least pixels of
     * length per step, otherwise the largest candidate's grid. For length 200, pixels 30 and range
     * [0, 87], unit 10 gives 20 px steps, while unit 20 gives 40 px steps and is chosen.
     */
    Scale scale(Chart.Axis axis, float length, float pixels, double[] range) {
        Scale fallback = null;
        for (var unit : units(axis, range)) {
            var grid = fit(axis, unit, range, false);
            fallback = grid;
            if ((grid.max() - grid.min()) / unit > (chart.tightScale() ? MAX_TIGHT_STEPS : 1000)) continue;
            if (length / ((grid.max() - grid.min()) / unit) >= pixels) return grid;
        }
        return fallback == null ? new Scale(0, 1, 1) : fallback;
    }
}
