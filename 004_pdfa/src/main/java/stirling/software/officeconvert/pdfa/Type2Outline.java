/*
 * Turns one Type 2 charstring into a java.awt GeneralPath by interpreting its operand stack and
 * drawing operators, descending into local and global subroutines through recursive calls to run.
 * The static path method is the entry point: it builds a fresh instance, runs the charstring at
 * depth zero, closes any open subpath and then appends a composite accent if seac supplied one.
 * All state (the stack, current point, stem count, operation counter and ended flag) lives in the
 * instance and is shared across nesting levels, so one instance serves exactly one glyph. Failures
 * while reading reach the caller as an IOException.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import stirling.software.officeconvert.fonts.CffCodec;

/**
 * Walks a Type 2 charstring (CFF) and builds its outline, following calls into the global and local
 * subroutines.
 */
final class Type2Outline {

    /**
     * Limits on subroutine nesting, operand stack size and total operators executed; exceeding any
     * of them throws IllegalStateException, which path turns into an IOException.
     */
    private static final int MAX_DEPTH = 10;
    private static final int MAX_STACK = 513;
    private static final long MAX_OPERATIONS = 200_000;

    private final byte[][] globalSubrs;
    private final byte[][] local;
    private final double[] stack = new double[MAX_STACK];
    /**
     * Index of the next free stack slot; operators read operands from stack[0] upward or from the
     * top down, and most reset sp to zero when done.
     */
    private int sp;
    /**
     * Running count of hint stems, needed only to know how many mask bytes follow hintmask and
     * cntrmask.
     */
    private int stems;
    private final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    private double x;
    private double y;
    /**
     * True while a moveto has started a subpath that is not yet closed, so closePath is issued at
     * most once per subpath.
     */
    private boolean open;
    private int vsindex;
    /**
     * Number of variation regions for each vsindex, used by blend to know how many delta operands
     * follow each default value.
     */
    private final int[] regionCounts;
    /**
     * Counted across every nesting level, so a subroutine loop is stopped after 200,000 steps
     * overall, not per call.
     */
    private long operations;
    /**
     * Set by endchar so that every enclosing run call returns once a subroutine ends the glyph.
     */
    private boolean ended;
    private final Accents accents;
    /**
     * Translated accent outline from seac, held back and appended by path after the base outline
     * is closed.
     */
    private GeneralPath accent;

    /** Resolves glyphs by code for the {@code seac} composite accent operator. */
    interface Accents {
        GeneralPath glyph(int code) throws IOException;
    }

    private Type2Outline(
            byte[][] globalSubrs,
            byte[][] local,
            int[] regionCounts,
            int vsindex,
            Accents accents) {
        // Null subroutine tables become empty so the bounds check in callsubr reports a missing
        // subroutine rather than failing on a null array.
        this.globalSubrs = globalSubrs == null ? new byte[0][] : globalSubrs;
        this.local = local == null ? new byte[0][] : local;
        this.regionCounts = regionCounts == null ? new int[0] : regionCounts;
        this.vsindex = vsindex;
        this.accents = accents;
    }

    static GeneralPath path(
            byte[] charString,
            byte[][] globalSubrs,
            byte[][] local,
            int[] regionCounts,
            int vsindex,
            Accents accents)
            throws IOException {
        Type2Outline outline =
                new Type2Outline(globalSubrs, local, regionCounts, vsindex, accents);
        try {
            // Reads past the end of a truncated charstring, or an operator with too few operands,
            // throw ArrayIndexOutOfBoundsException, which is caught here with the other runtime
            // failures.
            outline.run(charString, 0);
        } catch (RuntimeException e) {
            throw new IOException("The charstring cannot be read: " + e.getMessage(), e);
        }
        outline.close();
        if (outline.accent != null) {
            outline.path.append(outline.accent, false);
        }
        return outline.path;
    }

    void close() {
        if (open) {
            path.closePath();
            open = false;
        }
    }

    private void push(double value) {
        if (sp >= MAX_STACK) {
            throw new IllegalStateException("stack overflow");
        }
        stack[sp++] = value;
    }

    /**
     * The previous subpath is closed first, since each moveto in a charstring begins a separate
     * contour.
     */
    private void moveTo(double dx, double dy) {
        close();
        x += dx;
        y += dy;
        path.moveTo(x, y);
        open = true;
    }

    private void lineTo(double dx, double dy) {
        x += dx;
        y += dy;
        path.lineTo(x, y);
    }

    /**
     * Each delta is relative to the previous point of the same curve; from (0,0) with deltas
     * 10,0,10,10,0,10 the points are (10,0), (20,10) and (20,20).
     */
    private void curveTo(
            double dx1, double dy1, double dx2, double dy2, double dx3, double dy3) {
        double c1x = x + dx1;
        double c1y = y + dy1;
        double c2x = c1x + dx2;
        double c2y = c1y + dy2;
        x = c2x + dx3;
        y = c2y + dy3;
        path.curveTo(c1x, c1y, c2x, c2y, x, y);
    }

    /**
     * Interprets one charstring or subroutine body; depth counts subroutine nesting so the limit
     * stops runaway recursion.
     */
    void run(byte[] charString, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalStateException("subroutines nest too deep");
        }
        int i = 0;
        while (i < charString.length) {
            if (++operations > MAX_OPERATIONS) {
                throw new IllegalStateException("too many operations");
            }
            int b0 = charString[i] & 0xFF;
            // Single-byte integer: 139 pushes 0 and 32 pushes -107.
            if (b0 >= 32 && b0 <= 246) {
                push(b0 - 139);
                i++;
            } else if (b0 >= 247 && b0 <= 254) {
                push(CffCodec.twoByteInt(b0, charString[i + 1] & 0xFF));
                i += 2;
            } else if (b0 == 28) {
                // The cast to short makes the 16-bit value signed, so bytes FF FF push -1.
                push((short) (((charString[i + 1] & 0xFF) << 8) | (charString[i + 2] & 0xFF)));
                i += 3;
            } else if (b0 == 255) {
                int v =
                        ((charString[i + 1] & 0xFF) << 24)
                                | ((charString[i + 2] & 0xFF) << 16)
                                | ((charString[i + 3] & 0xFF) << 8)
                                | (charString[i + 4] & 0xFF);
                // A 16.16 fixed-point number: 0x00018000 pushes 1.5.
                push(v / 65536.0);
                i += 5;
            } else {
                // Everything else is an operator; i moves past it before any case reads further
                // bytes such as hint mask bytes or an escape byte.
                i++;
                switch (b0) {
                    case 1, 3, 18, 23 -> {
                        // Stem operators take pairs, so integer division drops a leading odd width
                        // operand: five operands count as two stems.
                        stems += sp / 2;
                        sp = 0;
                    }
                    case 14 -> {
                        // With four or more operands endchar acts as seac, taking the last four as
                        // accent offset, base code and accent code; anything below them, such as a
                        // width, is ignored.
                        if (sp >= 4 && accents != null) {
                            seac(
                                    stack[sp - 4],
                                    stack[sp - 3],
                                    (int) stack[sp - 2],
                                    (int) stack[sp - 1]);
                        }
                        sp = 0;
                        ended = true;
                        return;
                    }
                    case 19, 20 -> {
                        stems += sp / 2;
                        sp = 0;
                        // Operands still on the stack first count as implicit stem pairs; then one
                        // mask bit per stem is skipped, rounded up to whole bytes, so nine stems
                        // skip two bytes.
                        i += (stems + 7) / 8;
                    }
                    case 21 -> {
                        // Operands are read from the top of the stack, so a width below them is
                        // skipped.
                        moveTo(stack[sp - 2], stack[sp - 1]);
                        sp = 0;
                    }
                    case 22 -> {
                        moveTo(stack[sp - 1], 0);
                        sp = 0;
                    }
                    case 4 -> {
                        moveTo(0, stack[sp - 1]);
                        sp = 0;
                    }
                    case 5 -> {
                        // Each pair of deltas draws one line; a trailing odd operand is ignored.
                        for (int k = 0; k + 1 < sp; k += 2) {
                            lineTo(stack[k], stack[k + 1]);
                        }
                        sp = 0;
                    }
                    case 6, 7 -> {
                        // Lines alternate between horizontal and vertical, starting horizontal for
                        // operator 6 and vertical for operator 7.
                        boolean horizontal = b0 == 6;
                        for (int k = 0; k < sp; k++) {
                            if (horizontal) {
                                lineTo(stack[k], 0);
                            } else {
                                lineTo(0, stack[k]);
                            }
                            horizontal = !horizontal;
                        }
                        sp = 0;
                    }
                    case 8 -> {
                        for (int k = 0; k + 5 < sp; k += 6) {
                            curveTo(
                                    stack[k],
                                    stack[k + 1],
                                    stack[k + 2],
                                    stack[k + 3],
                                    stack[k + 4],
                                    stack[k + 5]);
                        }
                        sp = 0;
                    }
                    case 24 -> {
                        int k = 0;
                        // Curves take six operands while at least eight remain, leaving the final
                        // pair for a line: eight operands give one curve and then one line.
                        for (; k + 7 < sp; k += 6) {
                            curveTo(
                                    stack[k],
                                    stack[k + 1],
                                    stack[k + 2],
                                    stack[k + 3],
                                    stack[k + 4],
                                    stack[k + 5]);
                        }
                        if (k + 1 < sp) {
                            lineTo(stack[k], stack[k + 1]);
                        }
                        sp = 0;
                    }
                    case 25 -> {
                        int k = 0;
                        // Lines take pairs while at least eight remain, leaving six for the
                        // closing curve: eight operands give a line from 0 and 1, then a curve
                        // from 2 to 7.
                        for (; k + 7 < sp; k += 2) {
                            lineTo(stack[k], stack[k + 1]);
                        }
                        if (k + 5 < sp) {
                            curveTo(
                                    stack[k],
                                    stack[k + 1],
                                    stack[k + 2],
                                    stack[k + 3],
                                    stack[k + 4],
                                    stack[k + 5]);
                        }
                        sp = 0;
                    }
                    case 26 -> {
                        int k = 0;
                        double dx1 = 0;
                        // A count one above a multiple of four means the first curve carries an
                        // extra dx1; every curve otherwise starts and ends vertically.
                        if (sp % 4 == 1) {
                            dx1 = stack[k++];
                        }
                        for (; k + 3 < sp; k += 4) {
                            curveTo(dx1, stack[k], stack[k + 1], stack[k + 2], 0, stack[k + 3]);
                            dx1 = 0;
                        }
                        sp = 0;
                    }
                    case 27 -> {
                        int k = 0;
                        double dy1 = 0;
                        // The mirror of operator 26: an extra leading dy1, and otherwise each
                        // curve starts and ends horizontally.
                        if (sp % 4 == 1) {
                            dy1 = stack[k++];
                        }
                        for (; k + 3 < sp; k += 4) {
                            curveTo(stack[k], dy1, stack[k + 1], stack[k + 2], stack[k + 3], 0);
                            dy1 = 0;
                        }
                        sp = 0;
                    }
                    case 30, 31 -> {
                        // Operator 31 starts with a horizontal tangent and 30 with a vertical one,
                        // alternating on each curve.
                        boolean horizontal = b0 == 31;
                        int k = 0;
                        while (k + 3 < sp) {
                            // Only when exactly one operand remains after this group of four does
                            // it supply the final cross-axis delta: with five operands, stack[4]
                            // is used for the single curve.
                            double lastDelta =
                                    (k + 4 == sp - 1) ? stack[k + 4] : 0;
                            if (horizontal) {
                                curveTo(
                                        stack[k],
                                        0,
                                        stack[k + 1],
                                        stack[k + 2],
                                        lastDelta,
                                        stack[k + 3]);
                            } else {
                                curveTo(
                                        0,
                                        stack[k],
                                        stack[k + 1],
                                        stack[k + 2],
                                        stack[k + 3],
                                        lastDelta);
                            }
                            k += 4;
                            horizontal = !horizontal;
                        }
                        sp = 0;
                    }
                    case 10, 29 -> {
                        byte[][] subrs = b0 == 10 ? local : globalSubrs;
                        // The popped index is biased by a value CffCodec derives from the table
                        // size; the rest of the stack is left for the subroutine to use.
                        int index = (int) stack[--sp] + CffCodec.subrBias(subrs.length);
                        if (index < 0 || index >= subrs.length) {
                            throw new IllegalStateException("subroutine " + index + " missing");
                        }
                        run(subrs[index], depth + 1);
                        // A subroutine that ended the glyph must stop the caller too, or drawing
                        // would continue after endchar.
                        if (ended) {
                            return;
                        }
                    }
                    case 11 -> {
                        // The stack is left untouched, so operands pushed in the subroutine carry
                        // over to the caller.
                        return;
                    }
                    case 12 -> {
                        // Escape operators use a second byte; only the flex family draws anything,
                        // and the stack is cleared either way.
                        int b1 = charString[i++] & 0xFF;
                        flex(b1);
                        sp = 0;
                    }
                    case 15 -> {
                        vsindex = (int) stack[--sp];
                    }
                    case 16 -> {
                        // Blend keeps only the n default values and drops their deltas, so the
                        // default instance is drawn: with n = 2 and three regions, eight operands
                        // are consumed and two remain.
                        int n = (int) stack[--sp];
                        int k = vsindex >= 0 && vsindex < regionCounts.length ? regionCounts[vsindex] : 0;
                        int consumed = n * (k + 1);
                        int base = sp - consumed;
                        if (n < 0 || base < 0) {
                            throw new IllegalStateException("blend operands missing");
                        }
                        sp = base + n;
                    }
                    default -> sp = 0;
                }
            }
        }
    }

    private void seac(double adx, double ady, int baseCode, int accentCode) {
        try {
            // Either lookup may give null, in which case that part is simply left out.
            GeneralPath baseGlyph = accents.glyph(baseCode);
            GeneralPath accentGlyph = accents.glyph(accentCode);
            close();
            if (baseGlyph != null) {
                path.append(baseGlyph, false);
            }
            if (accentGlyph != null) {
                accentGlyph.transform(
                        AffineTransform.getTranslateInstance(adx, ady));
                this.accent = accentGlyph;
            }
        } catch (IOException e) {
            // Rewrapped as unchecked so it can leave run, and path turns it back into an
            // IOException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Each flex operator draws two curves from operands starting at stack[0]; a trailing flex
     * depth operand is ignored, and other escape operators draw nothing.
     */
    private void flex(int op) {
        switch (op) {
            case 35 -> {
                curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
                curveTo(stack[6], stack[7], stack[8], stack[9], stack[10], stack[11]);
            }
            case 34 -> {
                // The second curve's dy2 is y0 - y, which returns the end point to the starting
                // height.
                double y0 = y;
                curveTo(stack[0], 0, stack[1], stack[2], stack[3], 0);
                curveTo(stack[4], 0, stack[5], y0 - y, stack[6], 0);
            }
            case 36 -> {
                // The last dy is computed so the second curve ends at the height the first started
                // from.
                double y0 = y;
                curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], 0);
                curveTo(stack[5], 0, stack[6], stack[7], stack[8], y0 - y - stack[7]);
            }
            case 37 -> {
                double x0 = x;
                double y0 = y;
                // The summed deltas decide whether the final operand is a dx or a dy; the other
                // coordinate of the end point is computed so it returns to the start on that axis.
                double dx = stack[0] + stack[2] + stack[4] + stack[6] + stack[8];
                double dy = stack[1] + stack[3] + stack[5] + stack[7] + stack[9];
                curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
                if (Math.abs(dx) > Math.abs(dy)) {
                    curveTo(
                            stack[6],
                            stack[7],
                            stack[8],
                            stack[9],
                            stack[10],
                            y0 - y - stack[7] - stack[9]);
                } else {
                    curveTo(
                            stack[6],
                            stack[7],
                            stack[8],
                            stack[9],
                            x0 - x - stack[6] - stack[8],
                            stack[10]);
                }
            }
            default -> {
            }
        }
    }
}
