/*
 * Compresses a byte range with PalmDOC LZ77, emitting two-byte back-references, single bytes for
 * space-plus-character pairs, plain literals, and counted runs for the other bytes. Hash chains
 * over three-byte prefixes supply the match candidates; they live in head and previous, and
 * remember() updates them for every position consumed.
 */
package stirling.software.officeconvert.html;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** PalmDOC (LZ77) text compression. */
final class PalmDoc {

  private static final int WINDOW = 2047;
  /**
   * The three length bits store bestLength - 3, so 10 is the longest match they can hold.
   */
  private static final int LONGEST = 10;
  // How many candidate positions to try before settling for the best match found.
  private static final int CANDIDATES = 64;

  private PalmDoc() {}

  static byte[] compress(byte[] in, int from, int to) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
    int[] head = new int[4096];
    // previous is indexed by position relative to from, and head stores those same relative
    // positions, with -1 marking an empty chain.
    int[] previous = new int[to - from];
    Arrays.fill(head, -1);
    int i = from;
    while (i < to) {
      int bestLength = 0;
      int bestDistance = 0;
      if (i + 3 <= to) {
        int h = hash(in, i);
        int tries = 0;
        // Chains run from the newest position backwards, so once a candidate is beyond WINDOW,
        // every later one is too.
        for (int j = head[h]; j >= 0 && i - (j + from) <= WINDOW && tries < CANDIDATES; j = previous[j], tries++) {
          int at = j + from;
          int n = 0;
          // The test at + n < i keeps a match from reading into the bytes still being encoded.
          while (n < LONGEST && i + n < to && at + n < i && in[at + n] == in[i + n]) {
            n++;
          }
          if (n > bestLength) {
            bestLength = n;
            bestDistance = i - at;
            if (n == LONGEST) {
              break;
            }
          }
        }
      }
      if (bestLength >= 3) {
        // For example, distance 5 and length 4 give 0x8000 | 40 | 1 = 0x8029, written as 0x80
        // 0x29.
        int code = 0x8000 | (bestDistance << 3) | (bestLength - 3);
        out.write(code >>> 8);
        out.write(code & 0xFF);
        for (int k = 0; k < bestLength; k++) {
          remember(in, i + k, from, to, head, previous);
        }
        i += bestLength;
        continue;
      }
      int c = in[i] & 0xFF;
      int next = i + 1 < to ? in[i + 1] & 0xFF : -1;
      // A space before a byte in 0x40 to 0x7F folds into one byte in 0xC0 to 0xFF.
      if (c == 0x20 && next >= 0x40 && next <= 0x7F) {
        out.write(next ^ 0x80);
        remember(in, i, from, to, head, previous);
        remember(in, i + 1, from, to, head, previous);
        i += 2;
      } else if (c == 0 || (c >= 0x09 && c <= 0x7F)) {
        out.write(c);
        remember(in, i, from, to, head, previous);
        i++;
      } else {
        // Bytes 1 to 8 and bytes from 0x80 up can't stand alone, so they go into a run of up to
        // eight bytes prefixed by its length; the run stops at the first byte that can stand
        // alone.
        int n = 1;
        while (n < 8 && i + n < to && binary(in[i + n] & 0xFF)) {
          n++;
        }
        out.write(n);
        out.write(in, i, n);
        for (int k = 0; k < n; k++) {
          remember(in, i + k, from, to, head, previous);
        }
        i += n;
      }
    }
    return out.toByteArray();
  }

  /** A byte that has to go into a counted literal run rather than stand alone. */
  private static boolean binary(int c) {
    return c >= 1 && c <= 8 || c >= 0x80;
  }

  private static int hash(byte[] in, int i) {
    return ((in[i] & 0xFF) * 31 * 31 + (in[i + 1] & 0xFF) * 31 + (in[i + 2] & 0xFF)) & 0xFFF;
  }

  private static void remember(byte[] in, int i, int from, int to, int[] head, int[] previous) {
    // The last two positions have no three-byte prefix to hash, so they stay off the chains.
    if (i + 3 > to) {
      return;
    }
    int h = hash(in, i);
    previous[i - from] = head[h];
    head[h] = i - from;
  }
}
