/*
 * Stores, for each position 0..n-1, a list of (length, distance) pairs packed flat into a char
 * array. start[i] is the offset of position i's pairs, and start[n] closes the last range. The
 * arrays are borrowed from a Scratch and written back when they grow, so later instances reuse
 * them. Callers must call begin(i) for each position in increasing order, add that position's
 * pairs, then call finish().
 */
package stirling.software.officeconvert.optimize;

import java.util.Arrays;

/** Per-position back-reference matches in a borrowed, offset-indexed pair encoding. */
final class Matches {

    final int[] start;
    final int n;
    final Scratch scratch;
    char[] pairs;
    int used;

    Matches(int n, Scratch scratch) {
        this.n = n;
        this.scratch = scratch;
        if (scratch.start.length < n + 1) {
            scratch.start = new int[n + 1];
        }
        if (scratch.pairs.length < Math.max(1024L, 4L * n)) {
            scratch.pairs = new char[(int) Math.min(Integer.MAX_VALUE - 8L, Math.max(1024L, 4L * n))];
        }
        start = scratch.start;
        pairs = scratch.pairs;
    }

    void begin(int i) {
        start[i] = used;
    }

    void add(int length, int distance) {
        if (used + 2 > pairs.length) {
            pairs = Arrays.copyOf(pairs, pairs.length * 2);
            scratch.pairs = pairs;
        }
        // Both values are stored as chars, so they must fit in 0..65535.
        pairs[used++] = (char) length;
        pairs[used++] = (char) distance;
    }

    void finish() {
        start[n] = used;
    }

    int longest(int i) {
        int end = start[i + 1];
        // `longest` takes the last pair and `distance` takes the first pair that is long enough,
        // so both rely on the pairs being added in ascending length order.
        return end > start[i] ? pairs[end - 2] : 0;
    }

    int distance(int i, int length) {
        for (int at = start[i]; at < start[i + 1]; at += 2) {
            if (pairs[at] >= length) {
                return pairs[at + 1];
            }
        }
        return 0;
    }
}
