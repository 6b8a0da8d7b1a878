/*
 * Evaluates CSS math expressions built from +, −, *, /, parentheses, calc(), min(), max() and
 * clamp() to a single float, with lengths resolved by Css.length using the em size and percent
 * base. sum, product and term form a recursive-descent parser over s, and all of them advance the
 * shared cursor i. eval builds one instance per expression and requires the cursor to reach the
 * end. Every failure, including a runtime exception, yields null.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayList;
import java.util.List;

final class Calc {

    /**
     * Longer expressions are rejected before any parsing.
     */
    private static final int MAX_CHARS = 400;

    /**
     * Nesting limit for parentheses and function arguments; depth rises only on entering one of
     * them.
     */
    private static final int MAX_DEPTH = 16;

    /**
     * Names include the opening parenthesis and match case-sensitively, so "calc (" with a space
     * is not a function call.
     */
    private static final String[] FUNCTIONS = {"calc(", "min(", "max(", "clamp("};

    private final String s;
    private final float em;
    private final float percent;
    /**
     * Read position in s, shared and advanced by every parsing method.
     */
    private int i;

    private Calc(String s, float em, float percent) {
        this.s = s;
        this.em = em;
        this.percent = percent;
    }

    /** Null unless the whole expression is a valid, finite arithmetic value. */
    static Float eval(String expression, float em, float percent) {
        if (expression.length() > MAX_CHARS) {
            return null;
        }
        try {
            Calc calc = new Calc(expression, em, percent);
            Float value = calc.sum(0);
            // Trailing whitespace is consumed so that only leftover non-space text fails the
            // full-length check.
            calc.space();
            return value == null || calc.i != expression.length() || !Float.isFinite(value)
                    ? null
                    : value;
        } catch (RuntimeException ignored) {
            // Runtime exceptions from parsing or from Css.length also become null.
            return null;
        }
    }

    private Float sum(int depth) {
        Float acc = product(depth);
        while (acc != null) {
            space();
            // Left-associative, so "10 - 2 - 3" gives 5.
            if (peek('+') || peek('-')) {
                char operator = s.charAt(i++);
                Float operand = product(depth);
                if (operand == null) {
                    return null;
                }
                acc = operator == '+' ? acc + operand : acc - operand;
            } else {
                return acc;
            }
        }
        return null;
    }

    private Float product(int depth) {
        Float acc = term(depth);
        while (acc != null) {
            space();
            if (peek('*') || peek('/')) {
                char operator = s.charAt(i++);
                Float operand = term(depth);
                // Division by zero fails the whole expression instead of producing an infinity.
                if (operand == null || operator == '/' && operand == 0) {
                    return null;
                }
                // Units are not tracked; each term is already a plain float, so a product of two
                // lengths is accepted.
                acc = operator == '*' ? acc * operand : acc / operand;
            } else {
                return acc;
            }
        }
        return null;
    }

    private Float term(int depth) {
        if (depth > MAX_DEPTH) {
            return null;
        }
        space();
        // Function names are checked first, so "min(" is never read as a token of letters.
        for (String name : FUNCTIONS) {
            if (s.startsWith(name, i)) {
                i += name.length();
                return function(name, depth);
            }
        }
        if (peek('(')) {
            i++;
            Float inner = sum(depth + 1);
            space();
            if (inner == null || !peek(')')) {
                return null;
            }
            i++;
            return inner;
        }
        int start = i;
        // A leading sign stays part of the token, which makes unary minus work: "2 - -1" gives 3.
        if (peek('-') || peek('+')) {
            i++;
        }
        // The token runs over letters, digits, dots and percent signs and stops at operators,
        // spaces and parentheses, so "10px-5px" splits into 10px, minus and 5px.
        while (i < s.length()
                && (Character.isLetterOrDigit(s.charAt(i))
                        || s.charAt(i) == '.'
                        || s.charAt(i) == '%')) {
            i++;
        }
        String token = s.substring(start, i);
        if (token.isEmpty()) {
            return null;
        }
        // Plain numbers such as "-3", ".5" or "2.0" are parsed directly; anything else, for
        // example "1.5em", goes to Css.length.
        if (token.matches("[+-]?[0-9]*\\.?[0-9]+")) {
            return Float.parseFloat(token);
        }
        return Css.length(token, em, percent);
    }

    private Float function(String name, int depth) {
        List<Float> args = new ArrayList<>();
        while (true) {
            Float arg = sum(depth + 1);
            if (arg == null) {
                return null;
            }
            args.add(arg);
            space();
            if (peek(',')) {
                i++;
            } else if (peek(')')) {
                i++;
                break;
            } else {
                return null;
            }
        }
        // calc takes exactly one argument, min and max take one or more, and clamp takes exactly
        // three, computed as max(first, min(second, third)). Example: clamp(10, 50, 30) gives 30,
        // and clamp(40, 20, 30) gives 40, the minimum winning.
        return switch (name) {
            case "calc(" -> args.size() == 1 ? args.getFirst() : null;
            case "min(" -> args.stream().min(Float::compare).orElse(null);
            case "max(" -> args.stream().max(Float::compare).orElse(null);
            default ->
                    args.size() == 3
                            ? Math.max(
                                    args.get(0), Math.min(args.get(1), args.get(2)))
                            : null;
        };
    }

    private boolean peek(char c) {
        return i < s.length() && s.charAt(i) == c;
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }
}
