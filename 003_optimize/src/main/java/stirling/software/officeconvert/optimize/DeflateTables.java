/*
 * The fixed tables of the deflate format (RFC 1951): length and distance symbols with their base
 * values and extra bits, and the order in which code-length code lengths are sent.
 */
package stirling.software.officeconvert.optimize;

/** Deflate length and distance symbol tables. */
final class DeflateTables {

    /** Base match length of each length symbol, counted from symbol 257. */
    static final int[] LENGTH_BASE = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115,
        131, 163, 195, 227, 258
    };

    /** Extra bits of each length symbol, counted from symbol 257. */
    static final int[] LENGTH_EXTRA = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
    };

    /** Base distance of each distance symbol. */
    static final int[] DIST_BASE = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537,
        2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };

    /** Extra bits of each distance symbol. */
    static final int[] DIST_EXTRA = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13,
        13
    };

    /** Order in which the code-length code lengths are written. */
    static final int[] CL_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /** Length symbol (minus 257) of each match length 3..258. */
    static final int[] LENGTH_SYMBOL = new int[259];

    /**
     * For each length, the longest length sharing the symbol of the length after it: the one
     * length per symbol worth pricing once lengths stop being tried one by one.
     */
    static final int[] NEXT = new int[259];

    static {
        for (int sym = 0; sym < LENGTH_BASE.length; sym++) {
            int last = sym + 1 < LENGTH_BASE.length ? LENGTH_BASE[sym + 1] - 1 : 258;
            if (sym == LENGTH_BASE.length - 2) {
                last = 257;
            }
            for (int len = LENGTH_BASE[sym]; len <= last; len++) {
                LENGTH_SYMBOL[len] = sym;
            }
        }
        for (int len = 0; len < 258; len++) {
            int target = Math.max(len + 1, 3);
            int sym = LENGTH_SYMBOL[target];
            int end = target;
            while (end < 258 && LENGTH_SYMBOL[end + 1] == sym) {
                end++;
            }
            NEXT[len] = end;
        }
        NEXT[258] = 258;
    }

    private DeflateTables() {}

    /** The distance symbol of a distance 1..32768. */
    static int distSymbol(int dist) {
        if (dist <= 4) {
            return dist - 1;
        }
        int high = 31 - Integer.numberOfLeadingZeros(dist - 1);
        return 2 * high + ((dist - 1) >> (high - 1) & 1);
    }
}
