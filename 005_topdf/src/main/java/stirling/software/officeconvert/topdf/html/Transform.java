/*
 * Converts a CSS transform value into a Transform record. of splits the value into function tokens
 * and gets each one's 2×3 matrix from function. It multiplies these into one matrix, then
 * decomposes it into rotation, two positive scales and a translation. round, clamp and shift then
 * tidy those parts.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.List;
import java.util.Locale;

/** Resolved CSS transform: the function list composed into one matrix and reduced to
 *  rotation, scale and translation. Unsupported functions are ignored; malformed lists
 *  give {@link #NONE}. */
record Transform(float rotation, float scaleX, float scaleY, float dx, float dy) {
    static final Transform NONE = new Transform(0, 1, 1, 0, 0);
    private static final int MAX_FUNCTIONS = 32;

    boolean none() { return rotation == 0 && scaleX == 1 && scaleY == 1 && dx == 0 && dy == 0; }

    /**
     * True when only dx and dy may differ from NONE.
     */
    boolean shiftOnly() { return rotation == 0 && scaleX == 1 && scaleY == 1; }

    static Transform of(String value, float fontSize, float width, float height) {
        if (value == null) return NONE;
        String text = value.strip().toLowerCase(Locale.ROOT);
        if (text.isEmpty() || text.equals("none")) return NONE;

        // Accumulated matrix [a,b,c,d,tx,ty]; transforms apply in written order.
        double a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;
        int count = 0;
        for (String token : Css.tokens(text)) {
            // Functions beyond MAX_FUNCTIONS are ignored rather than rejected.
            if (++count > MAX_FUNCTIONS) break;
            int open = token.indexOf('(');
            // A token with no name before the parenthesis, or not ending in one, rejects the whole
            // value.
            if (open <= 0 || !token.endsWith(")")) return NONE;
            String name = token.substring(0, open);
            // Commas become spaces and whitespace runs collapse, so translate(1px, 2px) and
            // translate(1px 2px) give the same arguments.
            String body = token.substring(open + 1, token.length() - 1)
                    .replace(',', ' ').strip().replaceAll("\\s+", " ");
            double[] m = function(name, Css.splitTopLevel(body, ' '), fontSize, width, height);
            if (m == null) continue; // unsupported function: safely no-op
            // The accumulated matrix is multiplied on the right by m. For translate(10px)
            // rotate(90deg), m's zero translation leaves tx untouched, so the result is rotation
            // 90 with the resolved 10px as dx.
            double na = a * m[0] + c * m[1];
            double nb = b * m[0] + d * m[1];
            double nc = a * m[2] + c * m[3];
            double nd = b * m[2] + d * m[3];
            double ntx = a * m[4] + c * m[5] + tx;
            double nty = b * m[4] + d * m[5] + ty;
            a = na; b = nb; c = nc; d = nd; tx = ntx; ty = nty;
        }
        // Treats the matrix as rotation times scale: sx is the length of the first column and sy
        // is the determinant over sx, so scale(2, 3) gives sx 2 and sy 3. A collapsed or
        // non-finite first column gives NONE.
        double sx = Math.hypot(a, b);
        if (sx <= 1e-4 || !Double.isFinite(sx)) return NONE;
        double sy = (a * d - b * c) / sx;
        double rotation = Math.toDegrees(Math.atan2(b, a));
        if (sy < 0) sy = -sy; // reflections are dropped
        if (!Double.isFinite(sy)) return NONE;
        return new Transform(round(rotation), clamp((float) sx), clamp((float) sy),
                shift(tx), shift(ty));
    }

    /**
     * Returns null for unhandled names and for matrix() without exactly six arguments. Missing
     * arguments default to 0 for translation and 1 for scale, and a single scale argument serves
     * both axes.
     */
    private static double[] function(String name, List<String> args, float fontSize,
                                     float width, float height) {
        return switch (name) {
            case "translate" -> new double[] {1, 0, 0, 1,
                    len(args, 0, fontSize, width), len(args, 1, fontSize, height)};
            case "translatex" -> new double[] {1, 0, 0, 1, len(args, 0, fontSize, width), 0};
            case "translatey" -> new double[] {1, 0, 0, 1, 0, len(args, 0, fontSize, height)};
            case "rotate", "rotatez" -> {
                double r = Math.toRadians(angle(args.isEmpty() ? null : args.get(0)));
                yield new double[] {Math.cos(r), Math.sin(r), -Math.sin(r), Math.cos(r), 0, 0};
            }
            case "scale" -> {
                double sx = number(args, 0, 1);
                yield new double[] {sx, 0, 0, number(args, 1, sx), 0, 0};
            }
            case "scalex" -> new double[] {number(args, 0, 1), 0, 0, 1, 0, 0};
            case "scaley" -> new double[] {1, 0, 0, number(args, 0, 1), 0, 0};
            // The translation terms of matrix() are multiplied by 0.75, while translate arguments
            // are resolved by Css.length.
            case "matrix" -> args.size() == 6 ? new double[] {
                    number(args, 0, 1), number(args, 1, 0), number(args, 2, 0),
                    number(args, 3, 1),
                    number(args, 4, 0) * 0.75, number(args, 5, 0) * 0.75} : null;
            default -> null;
        };
    }

    /** One translate component; percentages resolve against the reference size. */
    private static double len(List<String> args, int index, float fontSize, float reference) {
        if (index >= args.size()) return 0;
        Float value = Css.length(args.get(index), fontSize, reference);
        return value == null ? 0 : value;
    }

    /**
     * Accepts a plain number or a percentage divided by 100, so 150% gives 1.5; unparsable or
     * non-finite text gives the fallback.
     */
    private static double number(List<String> args, int index, double fallback) {
        if (index >= args.size()) return fallback;
        String text = args.get(index).strip();
        try {
            double value = text.endsWith("%")
                    ? Double.parseDouble(text.substring(0, text.length() - 1)) / 100
                    : Double.parseDouble(text);
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException e) { return fallback; }
    }

    /** Angle argument to degrees; unknown units contribute no rotation. */
    static double angle(String value) {
        if (value == null) return 0;
        String s = value.strip();
        try {
            // grad must be tested before rad, since 5grad also ends in rad and would parse as 5g
            // and fail. A unitless number, even a non-zero one, yields 0.
            if (s.endsWith("deg")) return Double.parseDouble(s.substring(0, s.length() - 3));
            if (s.endsWith("grad")) return Double.parseDouble(s.substring(0, s.length() - 4)) * 0.9;
            if (s.endsWith("rad")) return Math.toDegrees(Double.parseDouble(s.substring(0, s.length() - 3)));
            if (s.endsWith("turn")) return Double.parseDouble(s.substring(0, s.length() - 4)) * 360;
        } catch (NumberFormatException ignored) {
            // unknown angle text produces no rotation
        }
        return 0;
    }

    /**
     * Rounds to two decimals and snaps magnitudes under 0.01 to 0, so 89.996 becomes 90 and 0.004
     * becomes 0.
     */
    private static float round(double value) {
        if (!Double.isFinite(value)) return 0f;
        double rounded = Math.round(value * 100) / 100.0;
        return Math.abs(rounded) < 0.01 ? 0f : (float) rounded;
    }

    /**
     * Values within 0.001 of 1 become exactly 1, which lets none() and shiftOnly() match. Others
     * are limited to 0.05..20, so 0.01 becomes 0.05.
     */
    private static float clamp(float value) {
        return Math.abs(value - 1) < 0.001f ? 1f : Math.max(0.05f, Math.min(20f, value));
    }

    /**
     * Non-finite offsets become 0; others are limited to ±14400.
     */
    private static float shift(double value) {
        return Double.isFinite(value) ? (float) Math.max(-14400, Math.min(14400, value)) : 0f;
    }
}
