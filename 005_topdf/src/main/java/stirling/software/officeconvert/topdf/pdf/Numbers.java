/*
 * Writes numbers into a StringBuilder as decimal text rounded to a fixed scale with trailing zeros
 * dropped, or as fixed-width uppercase hex.
 */
package stirling.software.officeconvert.topdf.pdf;

final class Numbers {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Numbers() {}

    static StringBuilder append(StringBuilder sb, float v) {
        return append(sb, v, 10_000L);
    }

    static StringBuilder fine(StringBuilder sb, double v) {
        return append(sb, v, 100_000_000L);
    }

    private static StringBuilder append(StringBuilder sb, double v,
            long scale) {
        if (!Double.isFinite(v)) {
            return sb.append('0');
        }
        // Rounding first makes -0.00001 print as 0 with no minus; 1.25 at scale 10000 gives 12500,
        // printed as 1, then fraction digits 2 and 5.
        long s = Math.round(v * scale);
        if (s < 0) {
            sb.append('-');
            s = -s;
        }
        sb.append(s / scale);
        long f = s % scale;
        if (f != 0) {
            sb.append('.');
            long t = scale / 10;
            while (t > 0 && f != 0) {
                sb.append((char) ('0' + f / t));
                f %= t;
                t /= 10;
            }
        }
        return sb;
    }

    static double written(float v) {
        // Matches the value append(float) writes, rounded to four decimal places.
        return Float.isFinite(v) ? Math.round(v * 10_000d) / 10_000d : 0d;
    }

    static StringBuilder hex(StringBuilder sb, int v, int digits) {
        // Starts at the top requested nibble; 0x41 with four digits gives 0041, and higher bits
        // are dropped.
        for (int s = (digits - 1) * 4; s >= 0; s -= 4) {
            sb.append(HEX[(v >> s) & 0xf]);
        }
        return sb;
    }
}
