/*
 * Fits trendlines by least squares and evaluates them: fit returns coefficients and at computes y
 * at an x for the same type. Linear and polynomial types use poly directly, while log, exp and
 * power first take the natural log of x, y or both. exp turns the log-space intercept back into a
 * multiplier, so the pair gives y = a*exp(b*x) or y = a*x^b.
 */
package stirling.software.officeconvert.topdf.docx;

import java.util.List;

/**
 * OOXML trendline equations: ordinary least squares for the five trend types. Log and power require
 * strictly positive abscissas; exp and power require strictly positive ordinates. Null means no fit.
 */
final class Trends {
    private Trends() {}

    static double[] fit(String type, int periodOrOrder, List<double[]> points) {
	return switch (type) {
	    case "linear" -> poly(points, 1, false, false);
	    // Polynomial order is clamped to 2 through 6.
	    case "poly" -> poly(points, Math.max(2, Math.min(6, periodOrOrder)), false, false);
	    case "log" -> positive(points, true, false) ? poly(points, 1, true, false) : null;
	    case "exp" -> positive(points, false, true)
		    ? exp(poly(points, 1, false, true)) : null;
	    case "power" -> positive(points, true, true)
		    ? exp(poly(points, 1, true, true)) : null;
	    default -> null;
	};
    }

    static double at(String type, double[] fit, double x) {
	return switch (type) {
	    case "log" -> x > 0 ? fit[0] + fit[1] * Math.log(x) : Double.NaN;
	    case "exp" -> fit[0] * Math.exp(fit[1] * x);
	    case "power" -> x > 0 ? fit[0] * Math.pow(x, fit[1]) : Double.NaN;
	    default -> {
		double y = 0;
		// Horner's rule with fit[0] as the constant term; for fit {1, 2} at x 3 it yields 2, then
		// 2*3+1 = 7.
		for (int i = fit.length - 1; i >= 0; i--) y = y * x + fit[i];
		yield y;
	    }
	};
    }

    private static boolean positive(List<double[]> points, boolean x, boolean y) {
	// Since && binds tighter than ||, this fails when any checked coordinate is zero or negative.
	for (double[] p : points) if (x && p[0] <= 0 || y && p[1] <= 0) return false;
	return true;
    }

    /** Fitted in log space; a,b such that y = a*exp(b*x). */
    private static double[] exp(double[] ab) {
	return ab == null ? null : new double[] {Math.exp(ab[0]), ab[1]};
    }

    /**
     * Builds the normal equations: m[r][c] sums x^(r+c) and column n sums x^r*y. For points (1,2)
     * and (2,4) at order 1 that is 2b0+3b1=6 and 3b0+5b1=10, giving {0, 2}.
     */
    private static double[] poly(List<double[]> points, int order, boolean logX, boolean logY) {
	int n = order + 1;
	// Fewer points than coefficients cannot determine a fit.
	if (points.size() < n) return null;
	double[][] m = new double[n][n + 1];
	for (double[] p : points) {
	    double x = logX ? Math.log(p[0]) : p[0], y = logY ? Math.log(p[1]) : p[1];
	    double[] xp = new double[2 * n];
	    xp[0] = 1;
	    for (int i = 1; i < xp.length; i++) xp[i] = xp[i - 1] * x;
	    for (int r = 0; r < n; r++) {
		for (int c = 0; c < n; c++) m[r][c] += xp[r + c];
		m[r][n] += xp[r] * y;
	    }
	}
	for (int col = 0; col < n; col++) { // Gauss-Jordan with partial pivoting
	    int pivot = col;
	    for (int r = col + 1; r < n; r++)
		if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
	    if (Math.abs(m[pivot][col]) < 1e-300) return null; // degenerate x values
	    double[] swap = m[col];
	    m[col] = m[pivot];
	    m[pivot] = swap;
	    // Eliminates this column from every other row, so each row ends with one coefficient and
	    // is solved by a single division.
	    for (int r = 0; r < n; r++) if (r != col) {
		double f = m[r][col] / m[col][col];
		for (int c = col; c <= n; c++) m[r][c] -= f * m[col][c];
	    }
	}
	double[] beta = new double[n];
	for (int i = 0; i < n; i++) {
	    beta[i] = m[i][n] / m[i][i];
	    // Overflowing or NaN coefficients mean no fit.
	    if (!Double.isFinite(beta[i])) return null;
	}
	return beta;
    }
}
