/*
 * Turns UOF length strings into twips, the integer unit UofSlides multiplies into EMU, using a
 * per-document default unit that an explicit suffix on a value can override. Unparsable or
 * too-large lengths become the Long.MIN_VALUE sentinel, so callers test a single value.
 */
package stirling.software.officeconvert.topdf.uof;

import java.util.Locale;

/** Converts the absolute lengths used by UOF packages to one-twentieth of a typographic point. */
final class UofUnits {
    private final double twipsPerUnit;

    private UofUnits(double twipsPerUnit) {
        this.twipsPerUnit = twipsPerUnit;
    }

    /** Reads the document measurement unit. A missing or unknown unit falls back to points. */
    static UofUnits of(String name) {
        double twips =
                switch (name == null ? "" : name.strip().toLowerCase(Locale.ROOT)) {
                    // Factors are twips per unit; for cm it is 1440 per inch divided by 2.54, so 2
                    // cm is 1,133.86 twips.
                    case "cm" -> 566.9291338582677;
                    case "mm" -> 56.69291338582678;
                    case "inch", "in" -> 1440.0;
                    case "pica", "pc" -> 240.0;
                    case "emu" -> 0.0015748031496062992;
                    default -> 20.0; // point
                };
        return new UofUnits(twips);
    }

    /** Marks a length that is missing, unparsable or out of range. */
    static final long UNKNOWN = Long.MIN_VALUE;

    /** A length is known unless it is the unknown sentinel. */
    static boolean known(long twips) {
        return twips != UNKNOWN;
    }

    /**
     * Converts a possibly unit-suffixed length to twentieths of a point. A length with an explicit
     * unit overrides the document default. A result beyond ten million twips is reported as
     * unknown.
     */
    long twips(String value) {
        double number = Uof.number(value);
        if (Double.isNaN(number)) {
            return UNKNOWN;
        }
        // Only cm, mm, in or inch and pt suffixes override the default; any other suffix, pc and
        // emu among them, uses the document unit. "3mm" gives 170.08, rounded to 170 twips.
        String unit = value.strip().toLowerCase(Locale.ROOT);
        double scale = twipsPerUnit;
        if (unit.endsWith("cm")) {
            scale = 566.9291338582677;
        } else if (unit.endsWith("mm")) {
            scale = 56.69291338582678;
        } else if (unit.endsWith("in") || unit.endsWith("inch")) {
            scale = 1440.0;
        } else if (unit.endsWith("pt")) {
            scale = 20.0;
        }
        double product = number * scale;
        return Math.abs(product) > 1.0E7 ? UNKNOWN : Math.round(product);
    }
}
