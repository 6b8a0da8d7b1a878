/*
 * Counts deflate symbol frequencies for a run of LZ77 tokens and prices them in bits. of builds
 * the counts token by token, and minus subtracts one histogram from another symbol by symbol.
 * estimate gives a quick entropy figure, while bits builds real length-limited Huffman codes
 * through Huffman.lengths and adds the code-tree cost from Squeeze.treeBits.
 */
package stirling.software.officeconvert.optimize;

/** Literal/length and distance symbol frequencies with an estimated Huffman-coded bit length. */
final class Histogram {

    /** One frequency for each of the 288 literal/length symbols. */
    final int[] ll = new int[288];

    /** One frequency for each of the 30 distance symbols. */
    final int[] dd = new int[30];

    /** Bits spent on the extra value bits, which no code length affects. */
    long extra;

    /** Base-2 logarithms of small counts, precomputed. */
    private static final double[] LOG2 = new double[1 << 16];

    static {
        // Entry 0 stays 0. log2 is only called with positive counts.
        for (int i = 1; i < LOG2.length; i++) {
            LOG2[i] = Math.log(i) / Math.log(2);
        }
    }

    private static double log2(long n) {
        // Counts of 65536 and above are computed directly rather than looked up.
        return n < LOG2.length ? LOG2[(int) n] : Math.log((double) n) / Math.log(2);
    }

    /** The histogram of a range of a token list. */
    static Histogram of(Store store, int start, int end) {
        Histogram histogram = new Histogram();
        for (int i = start; i < end; i++) {
            histogram.add(store, i, 1);
        }
        return histogram;
    }

    void add(Store store, int i, int weight) {
        // A token with distance 0 is a literal, and its lens entry holds the literal byte value.
        if (store.dists[i] == 0) {
            ll[store.lens[i]] += weight;
        } else {
            int lenSymbol = DeflateTables.LENGTH_SYMBOL[store.lens[i]];
            // The length symbol's offset from LENGTH_SYMBOL is added to 257, so match lengths land
            // after the literal and end-of-block slots.
            ll[257 + lenSymbol] += weight;
            int distSymbol = DeflateTables.distSymbol(store.dists[i]);
            dd[distSymbol] += weight;
            // The weight scales both the symbol counts and the extra bits, so one call can stand
            // for several copies of a token.
            extra +=
                    (long) weight
                            * (DeflateTables.LENGTH_EXTRA[lenSymbol]
                                    + DeflateTables.DIST_EXTRA[distSymbol]);
        }
    }

    /** The per-symbol difference of two histograms. */
    Histogram minus(Histogram other) {
        Histogram r = new Histogram();
        for (int i = 0; i < ll.length; i++) {
            r.ll[i] = ll[i] - other.ll[i];
        }
        for (int i = 0; i < dd.length; i++) {
            r.dd[i] = dd[i] - other.dd[i];
        }
        r.extra = extra - other.extra;
        return r;
    }

    /** A fast base-2 entropy estimate of the coded size in bits. */
    double estimate() {
        // Literal/length counts get one missing symbol, the end-of-block code, matching the
        // lit[256] = 1 that bits() sets.
        return entropy(ll, 1) + entropy(dd, 0) + extra;
    }

    private static double entropy(int[] freq, int missing) {
        long total = missing;
        int nonzero = missing;
        for (int f : freq) {
            total += f;
            nonzero += f > 0 ? 1 : 0;
        }
        if (total == 0) {
            return 0;
        }
        double t = log2(total);
        double bits = missing * t;
        for (int f : freq) {
            if (f > 0) {
                bits += f * (t - log2(f));
            }
        }
        // Each used symbol is charged 4 bits and each alphabet 40 bits as a header allowance. For
        // example, counts {2, 2} give total 4, t = 2, 2 + 2 = 4 data bits, and 4 + 8 + 40 = 52.
        return bits + 4.0 * nonzero + 40;
    }

    /** The coded bit length of this histogram, with the distance lengths patched. */
    double bits() {
        int[] lit = ll.clone();
        // The end-of-block count is forced to exactly one, whatever the histogram held at index
        // 256.
        lit[256] = 1;
        int[] llLengths = Huffman.lengths(lit, 15);
        int[] ddLengths = Huffman.lengths(dd, 15);
        // Distance code lengths are adjusted by Squeeze.patchDistances before they are priced.
        Squeeze.patchDistances(ddLengths);
        long bits = extra;
        for (int i = 0; i < llLengths.length; i++) {
            bits += (long) lit[i] * llLengths[i];
        }
        for (int i = 0; i < ddLengths.length; i++) {
            bits += (long) dd[i] * ddLengths[i];
        }
        return bits + Squeeze.treeBits(llLengths, ddLengths, null);
    }
}
