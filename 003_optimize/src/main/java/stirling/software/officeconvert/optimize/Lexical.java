/*
 * Classifies bytes into the PDF white-space, delimiter and regular classes, and rewrites decimal
 * number tokens in one canonical form. `number` and `plainNumber` work on `String`s, while
 * `isPlainNumber` followed by `writeNumber` does the same job on a byte range and writes straight
 * into a `Bytes` buffer. `number` tries the strict grammar of `plainNumber` first and falls back
 * to `BigDecimal`, whose plain output is fed back through `plainNumber`. `string` picks between an
 * escaped parenthesized literal and a lowercase hex string by comparing their sizes. Every method
 * is static and keeps no state.
 */
package stirling.software.officeconvert.optimize;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * PDF lexical helpers: whitespace/delimiter/regular character classes, decimal {@code number}
 * normalization, and literal-or-hex string output.
 */
final class Lexical {

    private Lexical() {}

    // PDF lexical character classes: white-space, delimiter and regular characters.

    static boolean whitespace(int c) {
        // The codes are NUL, tab, line feed, form feed, carriage return and space.
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    static boolean delimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']'
            || c == '{' || c == '}' || c == '/' || c == '%';
    }

    static boolean regular(int c) {
        // Any byte that is neither white-space nor a delimiter is regular, including bytes above
        // 127.
        return !whitespace(c) && !delimiter(c);
    }

    /** Canonical plain-decimal number text, or null if the text is not a number. {@code -0} → {@code 0}. */
    static String number(String raw) {
        // Fast path without BigDecimal: "+007.50" already canonicalizes here to "7.5".
        String plain = plainNumber(raw);
        if (plain != null) {
            return plain;
        }
        try {
            // The fallback accepts what the strict grammar rejects, such as surrounding
            // white-space or exponents: " 1.5E2" gives toPlainString "150", which canonicalizes to
            // "150".
            String canonical = plainNumber(new BigDecimal(raw.strip()).toPlainString());
            // BigDecimal.toPlainString() writes integral values without a decimal point
            // ("2.147483648E9" → "2147483648"); keep a trailing '.' on integers of ten or more
            // digits so they are not read back as integers.
            if (canonical != null && canonical.indexOf('.') < 0 && canonical.replace("-", "")
                .length() > 9) {
                // The sign is removed before counting, so "-1234567890" counts ten digits and
                // becomes "-1234567890.".
                return canonical + ".";
            }
            return canonical;
        } catch (NumberFormatException e) {
            // Text that neither grammar accepts, such as "abc", yields null, which callers must
            // handle.
            return null;
        }
    }

    /**
     * True when {@code buf[start,end)} is a plain decimal number: optional sign, digits, optional
     * point and fraction digits, with at least one digit.
     */
    static boolean isPlainNumber(byte[] buf, int start, int end) {
        // An empty range, a lone sign or a lone "." has no digits and is rejected, while "5." and
        // ".5" pass; an exponent or a second point leaves i short of end.
        int i = start;
        if (i < end && (buf[i] == '+' || buf[i] == '-')) {
            i++;
        }
        int digits = 0;
        while (i < end && buf[i] >= '0' && buf[i] <= '9') {
            i++;
            digits++;
        }
        if (i < end && buf[i] == '.') {
            i++;
            while (i < end && buf[i] >= '0' && buf[i] <= '9') {
                i++;
                digits++;
            }
        }
        return i == end && digits > 0;
    }

    /**
     * Canonical form of a {@link #isPlainNumber} buffer straight into {@code out} — the streaming
     * counterpart of {@link #number(String)} (no {@code String}): trims leading integer and
     * trailing fraction zeros, folds {@code -0} to {@code 0}. Assumes plain-number grammar
     * (only +, -, ., digits).
     */
    static void writeNumber(byte[] buf, int start, int end, Bytes out) {
        // buf[start] is read without a bounds check, so the range must be non-empty, as
        // `isPlainNumber` guarantees.
        int i = start;
        boolean neg = false;
        if (buf[i] == '+' || buf[i] == '-') {
            neg = buf[i] == '-';
            i++;
        }
        int intStart = i;
        while (i < end && buf[i] != '.') {
            i++;
        }
        int intEnd = i;
        // Without a point the fraction range is empty at end, so only integer digits are written.
        int fracStart = i < end ? i + 1 : end;
        int fracEnd = end;
        boolean dot = i < end;
        // Example: "-00.500" drops the integer zeros to an empty range and trims the fraction to
        // "5", writing "-.5", the same as `plainNumber` gives.
        while (intStart < intEnd && buf[intStart] == '0') {
            intStart++;
        }
        while (fracEnd > fracStart && buf[fracEnd - 1] == '0') {
            fracEnd--;
        }
        // "-0.000" ends with both ranges empty, so a bare "0" is written and the sign never is.
        if (intStart == intEnd && fracStart == fracEnd) {
            out.write('0');
            return;
        }
        if (neg) {
            out.write('-');
        }
        out.write(buf, intStart, intEnd - intStart);
        if (fracStart < fracEnd) {
            out.write('.');
            out.write(buf, fracStart, fracEnd - fracStart);
        } else if (dot && intEnd - intStart > 9) {
            // keep the point on long integral values so they are not read back as integers
            out.write('.');
        }
    }

    /** Canonical plain-decimal form, or null if the text is not a valid plain number. */
    static String plainNumber(String raw) {
        int i = 0;
        int end = raw.length();
        boolean negative = false;
        if (i < end && (raw.charAt(i) == '+' || raw.charAt(i) == '-')) {
            negative = raw.charAt(i) == '-';
            i++;
        }
        int integerStart = i;
        while (i < end && isDigit(raw.charAt(i))) {
            i++;
        }
        int integerEnd = i;
        int fractionStart = i;
        int fractionEnd = i;
        if (i < end && raw.charAt(i) == '.') {
            i++;
            fractionStart = i;
            while (i < end && isDigit(raw.charAt(i))) {
                i++;
            }
            fractionEnd = i;
        }
        // Because && binds tighter than ||, this rejects trailing text such as "1e5" (stops at
        // 'e'), as well as input with no digits at all, such as "-.".
        if (i != end || integerEnd == integerStart && fractionEnd == fractionStart) {
            return null;
        }
        while (integerStart < integerEnd && raw.charAt(integerStart) == '0') {
            integerStart++;
        }
        while (fractionEnd > fractionStart && raw.charAt(fractionEnd - 1) == '0') {
            fractionEnd--;
        }
        StringBuilder out = new StringBuilder(raw.length());
        if (fractionEnd == fractionStart) {
            if (integerEnd == integerStart) {
                return "0"; // -0 / 0.0 fold to a single 0
            }
            out.append(raw, integerStart, integerEnd);
            // ten or more integer digits written with a point: keep the point so the value
            // is not read back as an integer
            if (integerEnd - integerStart > 9 && raw.indexOf('.') >= 0) {
                // Example: "12345678901.00" trims its fraction to nothing and yields
                // "12345678901.", while "12345678901" without a point stays bare.
                out.append('.');
            }
        } else {
            out.append(raw, integerStart, integerEnd).append('.').append(raw, fractionStart,
                fractionEnd);
        }
        // The sign is added only after the zero checks, so "-0" and "-0.0" never carry it.
        return negative ? "-" + out : out.toString();
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** Emits {@code value} as the shorter of a literal and a hex PDF string. */
    static void string(byte[] value, Bytes out) {
        // The first pass tracks parenthesis nesting to decide whether the parentheses can stay
        // unescaped, and counts the backslashes and CRs that always need an escape.
        int depth = 0;
        boolean balanced = true;
        int escapes = 0;
        for (byte b : value) {
            int c = b & 0xFF;
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (depth == 0) {
                    // A ")" with no open "(" before it, as in ")(", makes the string unbalanced
                    // even though the counts are equal.
                    balanced = false;
                } else {
                    depth--;
                }
            } else if (c == '\\' || c == '\r') {
                escapes++;
            }
        }
        boolean literalSafe = balanced && depth == 0;
        // Unbalanced parentheses would end the literal early, so each one is then counted as
        // needing a backslash.
        if (!literalSafe) {
            for (byte b : value) {
                if (b == '(' || b == ')') {
                    escapes++;
                }
            }
        }
        // A literal costs length + escapes + 2 bytes and hex costs 2 * length + 2, so this picks
        // the literal when escapes ≤ length; ties go to the literal. Example: "a\\" (two bytes,
        // one escape) gives the five-byte "(a\\\\)" instead of the six-byte "<615c>".
        if (value.length + escapes <= 2 * value.length) {
            out.write('(');
            for (byte b : value) {
                int c = b & 0xFF;
                if (c == '\\') {
                    out.write('\\');
                    out.write('\\');
                } else if (c == '\r') {
                    out.write('\\');
                    out.write('r');
                } else if (!literalSafe && (c == '(' || c == ')')) {
                    out.write('\\');
                    out.write(c);
                } else {
                    out.write(c);
                }
            }
            out.write(')');
        } else {
            out.write('<');
            for (byte b : value) {
                // The mask drops sign extension, so a negative byte such as 0xE9 still indexes "e"
                // and "9".
                out.write(HEX[(b >> 4) & 15]);
                out.write(HEX[b & 15]);
            }
            out.write('>');
        }
    }

    private static final byte[] HEX = "0123456789abcdef".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
}
