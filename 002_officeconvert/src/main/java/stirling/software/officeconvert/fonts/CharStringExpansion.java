package stirling.software.officeconvert.fonts;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Counts the tokens each glyph's charstring expands to, following subroutine calls and the
 * components of accented characters, and raises {@link IOException} when a glyph or a whole font
 * expands beyond fixed limits. Every subroutine is counted at each of its calls.
 */
public final class CharStringExpansion {

    public static final int MAX_TOKENS = 131_072;
    public static final int MAX_DEPTH = 64;
    public static final long MAX_FONT_TOKENS = 134_217_728L;

    /**
     * The Type 2 and Type 1 commands that draw an accented character's parts, as composed two-byte
     * operators: {@code endchar} with accent arguments and {@code seac}.
     */
    private static final int ENDCHAR = Command.pair(14, 0), SEAC = Command.pair(12, 6);

    /**
     * The summary of one glyph: the tokens it expands to, counting each subroutine at every call,
     * and the base and accent codes of its accented-character commands.
     */
    public record Result(int tokens, int[] components) {}

    /** A one- or two-byte charstring operator. */
    private record Command(int op, int sub) {

        private static Command of(int b0, int b1) {
            return new Command(b0, b1);
        }

        private static int pair(int b0, int b1) {
            return b0 << 8 | b1;
        }

        private int key() {
            return pair(op, sub);
        }
    }

    /** The charstring is malformed; expansion stops where it was. */
    private static final class Malformed extends Exception {
        Malformed() {
            super(null, null, false, false);
        }
    }

    private final List<Object> sequence = new ArrayList<>();
    private int tokens, hstems, vstems;

    private CharStringExpansion() {}

    public static Result type2(byte[] cs, byte[][] global, byte[][] local) throws IOException {
        var expansion = new CharStringExpansion();
        try {
            expansion.type2(cs, global, local, 0);
        } catch (Malformed | RuntimeException truncated) {
            // a malformed charstring ends the expansion where it stopped
        }
        return expansion.result(ENDCHAR);
    }

    public static Result type1(byte[] cs, List<byte[]> subrs) throws IOException {
        var expansion = new CharStringExpansion();
        try {
            expansion.type1(cs, subrs, 0);
        } catch (Malformed | RuntimeException truncated) {
            // a malformed charstring ends the expansion where it stopped
        }
        return expansion.result(SEAC);
    }

    /**
     * The tokens counted so far, with the base and accent codes in front of every {@code seac}
     * command.
     */
    private Result result(int seac) {
        var components = new ArrayList<Integer>();
        for (int i = 2; i < sequence.size(); i++) {
            if (sequence.get(i) instanceof Command c
                    && c.key() == seac
                    && sequence.get(i - 2) instanceof Number base
                    && sequence.get(i - 1) instanceof Number accent) {
                components.add(base.intValue());
                components.add(accent.intValue());
            }
        }
        return new Result(tokens, components.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Sums {@code results} glyph by glyph, adding to each glyph the cost of its accented
     * components, memoized per glyph, and raising {@link IOException} once a glyph's components
     * exceed {@link #MAX_TOKENS} or the font exceeds {@link #MAX_FONT_TOKENS}. A cycle of
     * components, resolving a glyph to itself, is rejected too.
     */
    public static void check(Result[] results, IntUnaryOperator glyphOf) throws IOException {
        long[] cost = new long[results.length];
        byte[] state = new byte[results.length]; // 0: unvisited, 1: on the stack, 2: done
        long sum = 0;
        for (int glyph = 0; glyph < results.length; glyph++) {
            sum += cost(glyph, results, glyphOf, cost, state);
            if (sum > MAX_FONT_TOKENS) {
                throw new IOException(
                        "The font's charstrings expand beyond " + MAX_FONT_TOKENS + " tokens");
            }
        }
    }

    private static long cost(
            int glyph, Result[] results, IntUnaryOperator glyphOf, long[] cost, byte[] state)
            throws IOException {
        if (state[glyph] == 2) {
            return cost[glyph];
        }
        if (state[glyph] == 1) {
            throw new IOException("A glyph's accented components refer back to the glyph");
        }
        state[glyph] = 1;
        long sum = results[glyph].tokens();
        for (int code : results[glyph].components()) {
            int part = glyphOf.applyAsInt(code);
            if (part >= 0 && part < results.length) {
                sum += cost(part, results, glyphOf, cost, state);
            }
            if (sum > MAX_TOKENS) {
                throw new IOException(
                        "A glyph's accented components expand beyond " + MAX_TOKENS + " tokens");
            }
        }
        cost[glyph] = sum;
        state[glyph] = 2;
        return sum;
    }

    private void step(int depth) throws IOException {
        if (++tokens > MAX_TOKENS || depth > MAX_DEPTH) {
            throw new IOException(
                    "A glyph's charstring expands beyond "
                            + MAX_TOKENS
                            + " tokens or "
                            + MAX_DEPTH
                            + " nested subroutines");
        }
    }

    private void type2(byte[] cs, byte[][] global, byte[][] local, int depth)
            throws IOException, Malformed {
        if (cs == null) {
            throw new Malformed();
        }
        int i = 0;
        while (i < cs.length) {
            step(depth);
            int b = cs[i++] & 0xFF;
            if (b == 10) {
                if (local != null && local.length > 0) {
                    type2Subr(subr(local), global, local, depth);
                }
            } else if (b == 29) {
                if (global != null && global.length > 0) {
                    type2Subr(subr(global), global, local, depth);
                }
            } else if (b == 19 || b == 20) {
                vstems += trailingNumbers() / 2;
                int maskBytes = (hstems + vstems) / 8 + ((hstems + vstems) % 8 > 0 ? 1 : 0);
                i += maskBytes;
                if (i > cs.length) {
                    throw new Malformed();
                }
                sequence.add(Command.of(b, 0));
            } else if (b <= 18 || (b >= 21 && b <= 27) || (b >= 30 && b <= 31)) {
                if (b == 1 || b == 18) {
                    hstems += trailingNumbers() / 2;
                } else if (b == 3 || b == 23) {
                    vstems += trailingNumbers() / 2;
                }
                int b1 = 0;
                if (b == 12) {
                    i = need(cs, i, 1);
                    b1 = cs[i - 1] & 0xFF;
                }
                sequence.add(Command.of(b, b1));
            } else if (b == 28) {
                i = need(cs, i, 2);
                sequence.add((int) (short) ((cs[i - 2] & 0xFF) << 8 | (cs[i - 1] & 0xFF)));
            } else if (b == 255) { // 16.16 fixed-point number
                i = need(cs, i, 4);
                sequence.add(
                        (short) ((cs[i - 4] & 0xFF) << 8 | (cs[i - 3] & 0xFF))
                                + ((cs[i - 2] & 0xFF) << 8 | (cs[i - 1] & 0xFF)) / 65535.0);
            } else {
                i = number(cs, i, b);
            }
        }
    }

    private byte[] subr(byte[][] subrs) throws Malformed {
        if (sequence.isEmpty() || !(sequence.remove(sequence.size() - 1) instanceof Integer n)) {
            throw new Malformed();
        }
        int count = subrs.length;
        int index = n + CffCodec.subrBias(count);
        if (index < 0) {
            throw new Malformed();
        }
        return index < count ? subrs[index] : null;
    }

    private void type2Subr(byte[] subr, byte[][] global, byte[][] local, int depth)
            throws IOException, Malformed {
        type2(subr, global, local, depth + 1);
        dropReturn();
    }

    private void dropReturn() throws Malformed {
        if (sequence.isEmpty()) {
            throw new Malformed();
        }
        if (sequence.get(sequence.size() - 1) instanceof Command c
                && c.key() == Command.pair(11, 0)) {
            sequence.remove(sequence.size() - 1);
        }
    }

    private int trailingNumbers() {
        int n = 0;
        for (int i = sequence.size() - 1; i >= 0 && sequence.get(i) instanceof Number; i--) {
            n++;
        }
        return n;
    }

    private void type1(byte[] cs, List<byte[]> subrs, int depth) throws IOException, Malformed {
        if (cs == null) {
            throw new Malformed();
        }
        int i = 0;
        while (i < cs.length) {
            step(depth);
            int b = cs[i++] & 0xFF;
            if (b == 10) {
                type1Subr(subrs, depth);
            } else if (b == 12 && peek(cs, i) == 16) {
                i = otherSubr(cs, i + 1);
            } else if (b <= 31) {
                int b1 = 0;
                if (b == 12) {
                    i = need(cs, i, 1);
                    b1 = cs[i - 1] & 0xFF;
                }
                sequence.add(Command.of(b, b1));
            } else if (b == 255) {
                i = need(cs, i, 4);
                sequence.add(
                        (cs[i - 4] & 0xFF) << 24
                                | (cs[i - 3] & 0xFF) << 16
                                | (cs[i - 2] & 0xFF) << 8
                                | (cs[i - 1] & 0xFF));
            } else {
                i = number(cs, i, b);
            }
        }
    }

    private void type1Subr(List<byte[]> subrs, int depth) throws IOException, Malformed {
        if (sequence.isEmpty()) {
            throw new Malformed();
        }
        if (sequence.remove(sequence.size() - 1) instanceof Integer n) {
            if (n < 0 || n >= subrs.size()) {
                while (!sequence.isEmpty() && sequence.get(sequence.size() - 1) instanceof Integer) {
                    sequence.remove(sequence.size() - 1);
                }
                return;
            }
            type1(subrs.get(n), subrs, depth + 1);
            dropReturn();
        }
    }

    /**
     * Handles a Type 1 {@code callothersubr}: flex (0, 1) and hint replacement (3) leave the values
     * the following {@code pop}s return, and any other number discards its arguments. Returns the
     * position after those {@code pop}s.
     */
    private int otherSubr(byte[] cs, int i) throws Malformed {
        int othersubr = removeInteger(false);
        int n = removeInteger(false);
        var popped = new ArrayDeque<Integer>();
        switch (othersubr) {
            case 0 -> { // end flex
                popped.push(removeInteger(true)); // y of the flex end point
                popped.push(removeInteger(true)); // x of the flex end point
                if (sequence.isEmpty()) {
                    throw new Malformed();
                }
                sequence.remove(sequence.size() - 1); // the flex height
                sequence.add(0);
                sequence.add(Command.of(12, 16));
            }
            case 1 -> { // start flex
                sequence.add(1);
                sequence.add(Command.of(12, 16));
            }
            case 3 -> popped.push(removeInteger(true)); // hint replacement
            default -> {
                for (int j = 0; j < n; j++) {
                    popped.push(removeInteger(true)); // another subroutine's arguments
                }
            }
        }
        while (peek(cs, i) == 12 && peek(cs, i + 1) == 17) { // pop operators, decoded in order
            i += 2;
            if (popped.isEmpty()) {
                throw new Malformed();
            }
            sequence.add(popped.pop());
        }
        return i;
    }

    /**
     * Removes the last value, which must be an integer or, with {@code allowDiv}, a {@code div}
     * whose quotient is returned.
     */
    private int removeInteger(boolean allowDiv) throws Malformed {
        if (sequence.isEmpty()) {
            throw new Malformed();
        }
        var last = sequence.remove(sequence.size() - 1);
        if (last instanceof Integer n) {
            return n;
        }
        if (!allowDiv
                || !(last instanceof Command c)
                || c.key() != Command.pair(12, 12)) {
            throw new Malformed();
        }
        int divisor = removeInteger(false);
        int dividend = removeInteger(false);
        if (divisor == 0) {
            throw new Malformed();
        }
        return dividend / divisor;
    }

    private static int peek(byte[] cs, int at) throws Malformed {
        if (at >= cs.length) {
            throw new Malformed();
        }
        return cs[at] & 0xFF;
    }

    private static int need(byte[] cs, int at, int bytes) throws Malformed {
        if (at + bytes > cs.length) {
            throw new Malformed();
        }
        return at + bytes;
    }

    private int number(byte[] cs, int i, int b) throws Malformed {
        if (b >= 32 && b <= 246) {
            sequence.add(b - 139);
        } else {
            i = need(cs, i, 1);
            int w = cs[i - 1] & 0xFF;
            sequence.add(CffCodec.twoByteInt(b, w));
        }
        return i;
    }
}
