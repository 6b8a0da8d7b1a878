/*
 * Estimates a per-symbol bit cost from a Store of tokens. A token with distance 0 counts its lens
 * entry as a literal; any other token counts a length symbol (offset by 257) and a distance symbol
 * from DeflateTables.
 */
package stirling.software.officeconvert.optimize;

/**
 * Per-symbol bit costs estimated from a token store: -log2(count/total) for each literal/length and
 * distance symbol. Symbols that never occur cost log2 of the total (or of the alphabet size when empty).
 */
final class Costs {

  final double[] litlen = new double[288];
  final double[] dist = new double[30];

  static Costs of(Store store) {
    int[] ll = new int[288];
    int[] dd = new int[30];
    for (int i = 0; i < store.size; i++) {
      if (store.dists[i] == 0) {
        ll[store.lens[i]]++;
      } else {
        ll[257 + DeflateTables.LENGTH_SYMBOL[store.lens[i]]]++;
        dd[DeflateTables.distSymbol(store.dists[i])]++;
      }
    }
    // The end-of-block symbol is counted once, so it never falls back to the cost of an unseen
    // symbol.
    ll[256] = 1; // end-of-block, exactly one
    Costs c = new Costs();
    entropy(ll, c.litlen);
    entropy(dd, c.dist);
    return c;
  }

  private static void entropy(int[] counts, double[] out) {
    long total = 0;
    for (int k : counts) total += k;
    double logN = total == 0 ? Math.log(counts.length) / Math.log(2) : Math.log(total) / Math.log(2);
    for (int i = 0; i < counts.length; i++) {
      // For example, total 8 and count 2 give 3 - 1 = 2 bits, and an unseen symbol costs 3 bits.
      out[i] = counts[i] == 0 ? logN : logN - Math.log(counts[i]) / Math.log(2);
      if (out[i] < 0) out[i] = 0;
    }
  }
}
