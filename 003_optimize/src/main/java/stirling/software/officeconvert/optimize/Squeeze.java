/*
 * Compresses a byte array into a zlib stream made of Deflate blocks, choosing each block's
 * encoding by estimated size. zlib cuts the input into 1 MiB parts. It compresses them in parallel
 * when already inside a fork-join pool, or one after another otherwise, then adds the header and
 * Adler-32 trailer. For each part, matches() records candidate (length, distance) pairs per
 * position and greedy() builds a first parse. split() picks block boundaries from entropy
 * estimates, and optimize() reruns a shortest-path parse priced from the previous one. emit()
 * writes the smallest of a stored, fixed or dynamic block.
 */
package stirling.software.officeconvert.optimize;

import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.RecursiveAction;
import java.util.zip.Adler32;

import stirling.software.officeconvert.extract.PdfFiles;

/**
 * Pure-Java zlib squeezer.
 *
 * <p>A fast match finder proposes candidate matches. A greedy parse is split into blocks, and each
 * block is refined by an iterated dynamic programming optimal parse, with entropy costs computed from
 * block histograms. The smallest of a dynamic, fixed, or stored block is written.
 */
final class Squeeze {
  /**
   * Deflate's largest back-reference distance; it also sizes the hash heads and the prev ring.
   */
  static final int WINDOW = 32_768;
  private static final int WMASK = WINDOW - 1;
  /**
   * Size of each independently compressed part; a part still matches into up to WINDOW bytes of
   * the part before it, because data is the whole array.
   */
  private static final int MASTER_BLOCK = 1 << 20;
  /**
   * Fifteen bits give 32768 buckets, the same length as head.
   */
  private static final int HASH_BITS = 15;
  /**
   * Smallest range of Store elements that splitRange will try to divide.
   */
  private static final int MIN_SPLIT = 512;
  /**
   * Limit on how many improving matches one position may record.
   */
  private static final int MAX_PAIRS = 8;
  /**
   * Match lengths below this are priced one by one in parse; longer ones step through
   * DeflateTables.NEXT.
   */
  private static final int DENSE = 32;

  /**
   * iterations bounds optimize passes, chain bounds hash-chain steps per position, nice ends the
   * search once a match reaches that length, and maxBlocks caps the blocks per part.
   */
  record Settings(int iterations, int chain, int nice, int maxBlocks) {}

  private final byte[] data;
  private final Settings settings;
  /**
   * head maps a hash to its newest position, and prev, indexed by pos & WMASK, links to the
   * previous position with the same hash; -1 ends a chain.
   */
  private final int[] head = new int[WINDOW];
  private final int[] prev = new int[WINDOW];
  /**
   * Next position to add to the hash chains; every position below it has already been inserted.
   */
  private int inserted;
  private final BitWriter out;
  /**
   * Length of the run of equal bytes starting at each position, offset by sameBase and capped at
   * 0xFFFF.
   */
  private char[] same;
  private int sameBase;
  private final Scratch scratch;

  /**
   * Reuse cache for Scratch buffers, used only on fork-join worker threads.
   */
  private static final ThreadLocal<Scratch> SCRATCH = new ThreadLocal<>();

  private Squeeze(byte[] data, Settings settings, int capacity, Scratch scratch) {
    this.data = data;
    this.settings = settings;
    this.out = new BitWriter(capacity);
    this.scratch = scratch;
    Arrays.fill(head, -1);
  }

  static byte[] zlib(byte[] data, Settings settings) throws InterruptedIOException {
    // Ceiling division with a minimum of one, so empty input still yields a part; 2,500,000 bytes
    // gives 3 parts.
    int blocks = Math.max(1, (data.length + MASTER_BLOCK - 1) / MASTER_BLOCK);
    byte[][] parts = new byte[blocks][];
    if (blocks > 1 && ForkJoinTask.inForkJoinPool()) {
      List<RecursiveAction> list = new ArrayList<>();
      for (int i = 0; i < blocks; i++) {
        final int finalPartIndex = i;
        list.add(
            new RecursiveAction() {
              @Override
              protected void compute() {
                try {
                  parts[finalPartIndex] = part(data, settings, finalPartIndex, blocks);
                } catch (InterruptedIOException ex) {
                  // compute cannot throw a checked exception, so the interruption is wrapped here
                  // and unwrapped after invokeAll.
                  throw new UncheckedIOException(ex);
                }
              }
            });
      }
      try {
        ForkJoinTask.invokeAll(list);
      } catch (UncheckedIOException e) {
        throw (InterruptedIOException) e.getCause();
      }
    } else {
      for (int i = 0; i < blocks; i++) {
        parts[i] = part(data, settings, i, blocks);
      }
    }
    Adler32 adler = new Adler32();
    adler.update(data);
    long value = adler.getValue();
    // Two header bytes plus the four-byte Adler-32 trailer.
    int total = 6;
    byte[][] partsCopy = parts;
    for (byte[] partBytes : partsCopy) {
      total += partBytes.length;
    }
    byte[] bytes = new byte[total];
    bytes[0] = 0x78;
    bytes[1] = (byte) 0xDA;
    int offset = 2;
    for (byte[] partBytes : parts) {
      System.arraycopy(partBytes, 0, bytes, offset, partBytes.length);
      offset += partBytes.length;
    }
    // Adler-32 is stored big-endian after the last Deflate block.
    bytes[offset] = (byte) (value >>> 24);
    bytes[offset + 1] = (byte) (value >>> 16);
    bytes[offset + 2] = (byte) (value >>> 8);
    bytes[offset + 3] = (byte) value;
    return bytes;
  }

  private static byte[] part(byte[] bytes, Settings settings, int index, int blockCount)
      throws InterruptedIOException {
    int blockStart = index * MASTER_BLOCK;
    int limit = Math.min(bytes.length, blockStart + MASTER_BLOCK);
    boolean inWorker = Thread.currentThread() instanceof ForkJoinWorkerThread;
    // The worker takes its cached Scratch and removes it, so another part run on the same thread
    // meanwhile creates its own; finally puts it back.
    Scratch scratch = inWorker ? SCRATCH.get() : null;
    if (scratch == null) {
      scratch = new Scratch();
    } else {
      SCRATCH.remove();
    }
    try {
      // Initial output capacity is a third of the part's length, at least 64 bytes.
      return part(
          new Squeeze(bytes, settings, Math.max(64, (limit - blockStart) / 3), scratch),
          blockStart,
          limit,
          index == blockCount - 1);
    } finally {
      if (inWorker) {
        SCRATCH.set(scratch);
      }
    }
  }

  private static byte[] part(Squeeze squeeze, int start, int end, boolean isLast)
      throws InterruptedIOException {
    // Empty input becomes a single final fixed block holding only the end-of-block code, which is
    // seven zero bits.
    if (squeeze.data.length == 0) {
      squeeze.out.bits(1, 1);
      squeeze.out.bits(1, 2);
      squeeze.out.bits(0, 7);
    } else {
      // Seed the hash chains with up to a window of bytes before this part, so its first matches
      // can reach into the previous part.
      squeeze.inserted = Math.max(0, start - WINDOW);
      squeeze.master(start, end, isLast);
      // A non-final part ends with an empty, non-final stored block, which leaves the output
      // byte-aligned so parts can simply be concatenated.
      if (!isLast) {
        squeeze.out.bits(0, 1);
        squeeze.out.bits(0, 2);
        squeeze.out.align();
        squeeze.out.writeByte(0);
        squeeze.out.writeByte(0);
        squeeze.out.writeByte(0xFF);
        squeeze.out.writeByte(0xFF);
      }
    }
    squeeze.out.align();
    return squeeze.out.toByteArray();
  }

  /**
   * Mixes three bytes into HASH_BITS bits; the caller must ensure pos + 2 is in range, which
   * insert checks.
   */
  private int hash(int pos) {
    return (((data[pos] & 0xFF) << 10)
            ^ ((data[pos + 1] & 0xFF) << 5)
            ^ (data[pos + 2] & 0xFF))
        & ((1 << HASH_BITS) - 1);
  }

  private void insert(int pos) {
    if (pos + 2 < data.length) {
      int hash = hash(pos);
      prev[pos & WMASK] = head[hash];
      head[hash] = pos;
    }
  }

  /**
   * For each position, records a list of matches whose lengths increase strictly, ending with the
   * best one found.
   */
  private Matches matches(int start, int end) throws InterruptedIOException {
    while (inserted < start) {
      insert(inserted++);
    }
    Matches matches = new Matches(end - start, scratch);
    int runEnd = start;
    for (int pos = start; pos < end; pos++) {
      // Checks for interruption once every 65536 positions.
      if (((pos - start) & 0xFFFF) == 0) {
        PdfFiles.stopIfInterrupted();
      }
      matches.begin(pos - start);
      int maxLen = Math.min(258, data.length - pos);
      // runEnd is kept across positions, so a long run is scanned only once. When the run covers
      // maxLen, a single distance-1 match of full length is recorded and the chain search is
      // skipped.
      if (pos > 0 && data[pos] == data[pos - 1]) {
        for (runEnd = Math.max(runEnd, pos);
            runEnd < data.length && runEnd - pos < 258 && data[runEnd] == data[pos];
            runEnd++) {}
        if (runEnd - pos >= maxLen && maxLen >= 3) {
          matches.add(maxLen, 1);
          insert(pos);
          inserted = pos + 1;
          continue;
        }
      }
      if (maxLen >= 3) {
        // Starting at 2 means only matches of length 3 or more are recorded, and each new one must
        // beat the last.
        int bestLen = 2;
        int candidate = head[hash(pos)];
        int chainCount = 0;
        int niceCount = 0;
        int nextCandidate;
        for (;
            candidate >= 0 && pos - candidate <= WINDOW && chainCount++ < settings.chain;
            candidate = nextCandidate) {
          // Checking the byte at bestLen first rejects candidates that cannot improve, before the
          // full comparison.
          if (candidate < pos && data[candidate + bestLen] == data[pos + bestLen]) {
            int mismatch =
                Arrays.mismatch(data, candidate, candidate + maxLen, data, pos, pos + maxLen);
            if (mismatch < 0) {
              mismatch = maxLen;
            }
            if (mismatch > bestLen) {
              bestLen = mismatch;
              matches.add(mismatch, pos - candidate);
              if (mismatch >= settings.nice
                  || mismatch == maxLen
                  || ++niceCount == MAX_PAIRS) {
                break;
              }
            }
          }
          nextCandidate = prev[candidate & WMASK];
          // Links must point to strictly older positions; a newer one means the ring slot was
          // reused, so the chain ends here.
          if (nextCandidate >= candidate) {
            break;
          }
        }
      }
      insert(pos);
      inserted = pos + 1;
    }
    matches.finish();
    return matches;
  }

  private void master(int start, int end, boolean isFinal) throws InterruptedIOException {
    Matches matches = matches(start, end);
    // The same table spans from 258 bytes before start to 2*258+2 bytes past end, which covers
    // every index parse reads in its run check.
    sameBase = Math.max(0, start - 258);
    int limit = Math.min(data.length, end + 258 * 2 + 2);
    if (scratch.same.length < limit - sameBase) {
      scratch.same = new char[limit - sameBase];
    }
    same = scratch.same;
    // Filled backward so each entry is the next one plus one when the bytes are equal; for "aaab"
    // it becomes 3,2,1,1.
    for (int k = limit - 1; k >= sameBase; k--) {
      int run = (k + 1 < limit && data[k] == data[k + 1]) ? same[k + 1 - sameBase] + 1 : 1;
      same[k - sameBase] = (char) Math.min(0xFFFF, run);
    }

    Store store = greedy(matches, start, end, start, end);
    int[] splits = split(store);

    int blockCount = splits.length + 1;
    for (int b = 0; b < blockCount; b++) {
      int fromIndex = (b == 0) ? 0 : splits[b - 1];
      int toIndex = (b == blockCount - 1) ? store.size : splits[b];
      // Converts element indices into byte positions; the last block always ends at end.
      int position = store.position(fromIndex, start);
      int blockEnd = (toIndex == store.size) ? end : store.position(toIndex, start);
      if (blockEnd > position) {
        emit(
            optimize(matches, start, position, blockEnd, store.slice(fromIndex, toIndex)),
            position,
            blockEnd,
            isFinal && blockEnd == end);
      }
    }
  }

  private Store greedy(Matches matches, int base, int end, int from, int to) {
    Store store = new Store(Math.max(16, (to - from) / 2));
    int pos = from;
    while (pos < to) {
      // Takes the longest recorded match, clipped to the range; if that is shorter than 3, a
      // literal is used instead.
      int len = Math.min(matches.longest(pos - base), to - pos);
      if (len >= 3) {
        store.add(len, matches.distance(pos - base, len));
        pos += len;
      } else {
        store.add(data[pos] & 0xFF, 0);
        pos++;
      }
    }
    return store;
  }

  /**
   * Each pass prices symbols from the previous parse and parses again. A result counts as better
   * only if it saves more than half a bit, and three non-improving passes in a row end the loop
   * early.
   */
  private Store optimize(Matches matches, int base, int start, int end, Store store)
      throws InterruptedIOException {
    Store best = store;
    double dynamicCost = dynamicCost(store, 0, store.size);
    Store current = store;
    int stale = 0;
    for (int iter = 0; iter < settings.iterations; iter++) {
      PdfFiles.stopIfInterrupted();
      Store candidate = parse(matches, base, start, end, Costs.of(current));
      double candidateCost = dynamicCost(candidate, 0, candidate.size);
      if (candidateCost < dynamicCost - 0.5) {
        best = candidate;
        dynamicCost = candidateCost;
        stale = 0;
      } else if (++stale >= 3) {
        return best;
      }
      current = candidate;
    }
    return best;
  }

  /**
   * Shortest path over byte offsets 0..n: cost[p] is the cheapest bit count for the first p bytes,
   * and length/dist store the last step. Offset n is always reachable through literals, so the
   * backtrack below ends at 0.
   */
  private Store parse(Matches matches, int base, int start, int end, Costs costs) {
    int n = end - start;
    scratch.fit(n + 1);
    double[] cost = scratch.cost;
    char[] length = scratch.length;
    char[] dist = scratch.dist;

    Arrays.fill(cost, 0, n + 1, Double.MAX_VALUE);
    cost[0] = 0.0;

    double[] lengthCost = new double[259];
    for (int len = 3; len <= 258; len++) {
      int lenSym = DeflateTables.LENGTH_SYMBOL[len];
      lengthCost[len] = costs.litlen[257 + lenSym] + DeflateTables.LENGTH_EXTRA[lenSym];
    }
    // Cost of a length-258 match at distance 1, which is distance symbol 0.
    double runCost = lengthCost[258] + costs.dist[0];

    for (int pos = 0; pos < n; pos++) {
      double here = cost[pos];
      if (here == Double.MAX_VALUE) {
        continue;
      }
      int dataPos = start + pos;

      // Inside a long run of one byte value: advance with maximal distance-1 matches.
      if (pos > 258
          && pos + 2 * 258 + 1 < n
          && same[dataPos - sameBase] > 2 * 258
          && same[dataPos - 258 - sameBase] > 258) {
        // Deep inside a run, each of the next 258 offsets gets only the run match, and literal and
        // pair pricing are skipped; pos-- undoes the loop's extra increment.
        for (int k = 0; k < 258 && cost[pos] != Double.MAX_VALUE; k++, pos++) {
          cost[pos + 258] = cost[pos] + runCost;
          length[pos + 258] = 258;
          dist[pos + 258] = 1;
        }
        pos--;
        continue;
      }

      double literalCost = here + costs.litlen[data[dataPos] & 0xFF];
      if (literalCost < cost[pos + 1]) {
        cost[pos + 1] = literalCost;
        length[pos + 1] = 1;
        dist[pos + 1] = 0;
      }

      // Each pair covers the lengths after the previous pair's length up to its own. With
      // (5,d1),(12,d2), lengths 3–5 use d1 and 6–12 use d2, clipped to remaining.
      int pairStart = matches.start[dataPos - base];
      int pairEnd = matches.start[dataPos - base + 1];
      int remaining = n - pos;

      int k = pairStart;
      int next;
      for (int maxLen = 2;
          k < pairEnd && maxLen < remaining;
          maxLen = next, k += 2) {
        next = Math.min(matches.pairs[k], remaining);
        char distance = matches.pairs[k + 1];
        int distSymbol = DeflateTables.distSymbol(distance);
        double matchBase = here + costs.dist[distSymbol] + DeflateTables.DIST_EXTRA[distSymbol];
        for (int len = maxLen + 1;
            len <= next;
            len = (len >= DENSE && len != next) ? Math.min(next, DeflateTables.NEXT[len]) : len + 1) {
          double total = matchBase + lengthCost[len];
          if (total < cost[pos + len]) {
            cost[pos + len] = total;
            length[pos + len] = (char) len;
            dist[pos + len] = (char) distance;
          }
        }
      }
    }

    int count = 0;
    // The first walk back from n counts the steps; the second fills the Store back to front.
    for (int p = n; p > 0; p -= length[p]) {
      count++;
    }
    Store store = new Store(count);
    store.size = count;
    int slot = count;
    for (int p = n; p > 0; p -= length[p]) {
      slot--;
      if (dist[p] == 0) {
        store.lens[slot] = data[start + p - 1] & 0xFF;
        store.dists[slot] = 0;
      } else {
        store.lens[slot] = length[p];
        store.dists[slot] = dist[p];
      }
    }
    return store;
  }

  private int[] split(Store store) {
    // Returns sorted element indices at which blocks begin, or none if fewer than 2*MIN_SPLIT
    // elements or maxBlocks is at most 1.
    if (settings.maxBlocks <= 1 || store.size < 2 * MIN_SPLIT) {
      return new int[0];
    }
    TreeSet<Integer> set = new TreeSet<>();
    splitRange(store, 0, store.size, set);
    return set.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * Coarse-to-fine search: tries candidates a tenth of the window apart, then narrows to one step
   * either side of the best and repeats until the window is 8 wide. A split is kept only if it
   * saves over 80 estimated bits, and both halves are then split in turn.
   */
  private void splitRange(Store store, int from, int to, TreeSet<Integer> set) {
    if (to - from < MIN_SPLIT || set.size() + 1 >= settings.maxBlocks) {
      return;
    }
    Histogram histogram = Histogram.of(store, from, to);
    double estimate = histogram.estimate();
    int hi = to - 1;
    int bestSplit = -1;
    double bestCost = Double.MAX_VALUE;
    for (int left = from + 1; hi - left > 8; ) {
      int step = Math.max(1, (hi - left) / 10);
      Histogram leftHist = Histogram.of(store, from, left);
      int added = left;
      int splitPoint = -1;
      double bestLocal = Double.MAX_VALUE;
      for (int candidate = left; candidate <= hi; candidate += step) {
        while (added < candidate) {
          leftHist.add(store, added++, 1);
        }
        // The right side's histogram is the whole range minus the left one, so only the left is
        // built up.
        double cost = leftHist.estimate() + histogram.minus(leftHist).estimate();
        if (cost < bestLocal) {
          bestLocal = cost;
          splitPoint = candidate;
        }
      }
      if (bestLocal < bestCost) {
        bestCost = bestLocal;
        bestSplit = splitPoint;
      }
      left = Math.max(from + 1, splitPoint - step);
      hi = Math.min(to - 1, splitPoint + step);
    }
    if (bestSplit < 0 || bestCost > estimate - 80) {
      return;
    }
    set.add(bestSplit);
    splitRange(store, from, bestSplit, set);
    splitRange(store, bestSplit, to, set);
  }

  private static double dynamicCost(Store store, int from, int to) {
    return Histogram.of(store, from, to).bits();
  }

  /**
   * Builds Huffman code lengths limited to 15 bits from the symbol counts, then compares the three
   * encodings. On a tie, stored wins over fixed, and fixed over dynamic.
   */
  private void emit(Store store, int start, int end, boolean isFinal) {
    int[] counts = new int[288];
    int[] distCounts = new int[30];
    for (int k = 0; k < store.size; k++) {
      if (store.dists[k] == 0) {
        counts[store.lens[k]]++;
      } else {
        counts[257 + DeflateTables.LENGTH_SYMBOL[store.lens[k]]]++;
        distCounts[DeflateTables.distSymbol(store.dists[k])]++;
      }
    }
    // The end-of-block symbol appears exactly once per block.
    counts[256] = 1;
    int[] litLengths = Huffman.lengths(counts, 15);
    int[] distLengths = Huffman.lengths(distCounts, 15);
    patchDistances(distLengths);
    patchLiterals(litLengths);

    // Three bits of block header, plus the code-length header and the coded data.
    long dynamicBits = 3 + treeBits(litLengths, distLengths, null) + dataBits(store, litLengths, distLengths);
    int[] fixedLit = fixedLiteralLengths();
    int[] fixedDist = new int[30];
    Arrays.fill(fixedDist, 5);
    long fixedBits = 3 + dataBits(store, fixedLit, fixedDist);
    long storedBits = storedBits(end - start);

    if (storedBits <= dynamicBits && storedBits <= fixedBits) {
      emitStored(start, end, isFinal);
    } else if (fixedBits <= dynamicBits) {
      out.bits(isFinal ? 1 : 0, 1);
      out.bits(1, 2);
      emitData(store, fixedLit, fixedDist);
    } else {
      out.bits(isFinal ? 1 : 0, 1);
      out.bits(2, 2);
      treeBits(litLengths, distLengths, out);
      emitData(store, litLengths, distLengths);
    }
  }

  /**
   * A 47-bit overhead per chunk of up to 65535 bytes, plus 8 bits per byte; 70000 bytes costs 2*47
   * + 560000.
   */
  private long storedBits(int length) {
    return Math.max(1, (length + 65534) / 65535) * 47L + (long) length * 8;
  }

  private void emitStored(int from, int end, boolean isFinal) {
    int pos = from;
    // do-while, so a zero-length range still writes one block; LEN and its one's complement follow
    // in little-endian order.
    do {
      int chunk = Math.min(65535, end - pos);
      int last = isFinal && pos + chunk == end ? 1 : 0;
      out.bits(last != 0 ? 1 : 0, 1);
      out.bits(0, 2);
      out.align();
      out.writeByte(chunk & 255);
      out.writeByte(chunk >>> 8);
      out.writeByte(~chunk & 255);
      out.writeByte((~chunk >>> 8) & 255);
      out.writeBytes(data, pos, chunk);
      pos += chunk;
    } while (pos < end);
  }

  private long dataBits(Store store, int[] litLengths, int[] distLengths) {
    // Starts with the end-of-block code, which every block ends with.
    long bits = litLengths[256];
    for (int k = 0; k < store.size; k++) {
      if (store.dists[k] == 0) {
        bits += litLengths[store.lens[k]];
      } else {
        int lenSym = DeflateTables.LENGTH_SYMBOL[store.lens[k]];
        int distSymbol = DeflateTables.distSymbol(store.dists[k]);
        bits += litLengths[257 + lenSym] + DeflateTables.LENGTH_EXTRA[lenSym]
            + distLengths[distSymbol] + DeflateTables.DIST_EXTRA[distSymbol];
      }
    }
    return bits;
  }

  private void emitData(Store store, int[] litLengths, int[] distLengths) {
    int[] litCodes = Huffman.codes(litLengths);
    int[] distCodes = Huffman.codes(distLengths);
    for (int k = 0; k < store.size; k++) {
      if (store.dists[k] == 0) {
        out.huffman(litCodes[store.lens[k]], litLengths[store.lens[k]]);
      } else {
        int len = store.lens[k];
        int lenSym = DeflateTables.LENGTH_SYMBOL[len];
        out.huffman(litCodes[257 + lenSym], litLengths[257 + lenSym]);
        out.bits(len - DeflateTables.LENGTH_BASE[lenSym], DeflateTables.LENGTH_EXTRA[lenSym]);
        int dist = store.dists[k];
        int distSymbol = DeflateTables.distSymbol(dist);
        out.huffman(distCodes[distSymbol], distLengths[distSymbol]);
        out.bits(dist - DeflateTables.DIST_BASE[distSymbol], DeflateTables.DIST_EXTRA[distSymbol]);
      }
    }
    out.huffman(litCodes[256], litLengths[256]);
  }

  /**
   * Returns the size of the dynamic block header and writes it only when writer is not null. Code
   * lengths are run-length coded: 20 zeros become symbol 18 with extra 9, 10 zeros become 17 with
   * extra 7, and eight 5s become 5, then 16 with extra 3, then 5.
   */
  static long treeBits(int[] litLengths, int[] distLengths, BitWriter writer) {
    int litCount = 286;
    // Trailing zero lengths are dropped, keeping at least 257 literal/length codes and 1 distance
    // code.
    while (litCount > 257 && litLengths[litCount - 1] == 0) {
      litCount--;
    }
    int distCount = 30;
    while (distCount > 1 && distLengths[distCount - 1] == 0) {
      distCount--;
    }
    int[] combined = new int[litCount + distCount];
    System.arraycopy(litLengths, 0, combined, 0, litCount);
    System.arraycopy(distLengths, 0, combined, litCount, distCount);

    int[] clSymbols = new int[combined.length];
    int[] clExtra = new int[combined.length];
    int n = 0;
    int[] clFreq = new int[19];
    int pos = 0;
    int run;
    while (pos < combined.length) {
      int value = combined[pos];
      run = 1;
      while (pos + run < combined.length && combined[pos + run] == value) {
        run++;
      }
      if (value == 0 && run >= 3) {
        int remaining = run;
        for (; remaining >= 3; ) {
          if (remaining >= 11) {
            int repeat = Math.min(138, remaining);
            clSymbols[n] = 18;
            clExtra[n++] = repeat - 11;
            clFreq[18]++;
            remaining -= repeat;
          } else {
            clSymbols[n] = 17;
            clExtra[n++] = remaining - 3;
            clFreq[17]++;
            remaining = 0;
          }
        }
        for (int k = 0; k < remaining; k++) {
          clSymbols[n++] = 0;
          clFreq[0]++;
        }
      } else if (value != 0 && run >= 4) {
        clSymbols[n++] = value;
        clFreq[value]++;
        int remaining = run - 1;
        for (; remaining >= 3; ) {
          int repeat = Math.min(6, remaining);
          clSymbols[n] = 16;
          clExtra[n++] = repeat - 3;
          clFreq[16]++;
          remaining -= repeat;
        }
        for (int k = 0; k < remaining; k++) {
          clSymbols[n++] = value;
          clFreq[value]++;
        }
      } else {
        for (int k = 0; k < run; k++) {
          clSymbols[n++] = value;
          clFreq[value]++;
        }
      }
      pos += run;
    }

    int[] clLengths = Huffman.lengths(clFreq, 7);
    int nonZero = 0;
    int[] clLengthsCopy = clLengths;
    for (int len : clLengthsCopy) {
      nonZero += (len > 0) ? 1 : 0;
    }
    // A lone used symbol gets a partner, so both get code length 1.
    if (nonZero == 1) {
      for (int k = 0; k < 19; k++) {
        if (clLengths[k] == 0) {
          clLengths[k] = 1;
          break;
        }
      }
      for (int k = 0; k < 19; k++) {
        if (clLengths[k] > 0) {
          clLengths[k] = 1;
        }
      }
    }

    int numCl = 19;
    // Trailing zero lengths are trimmed in CL_ORDER order, keeping at least 4.
    while (numCl > 4 && clLengths[DeflateTables.CL_ORDER[numCl - 1]] == 0) {
      numCl--;
    }
    // 18 bits cover the three count fields, plus 3 bits for each code-length length sent.
    long bits = 18 + 3L * numCl;
    for (int k = 0; k < n; k++) {
      int sym = clSymbols[k];
      bits += clLengths[sym] + (sym == 16 ? 2 : sym == 17 ? 3 : sym == 18 ? 7 : 0);
    }
    if (writer != null) {
      writer.bits(litCount - 257, 5);
      writer.bits(distCount - 1, 5);
      writer.bits(numCl - 4, 4);
      for (int k = 0; k < numCl; k++) {
        writer.bits(clLengths[DeflateTables.CL_ORDER[k]], 3);
      }
      int[] clCodes = Huffman.codes(clLengths);
      for (int k = 0; k < n; k++) {
        int sym = clSymbols[k];
        writer.huffman(clCodes[sym], clLengths[sym]);
        if (sym == 16) {
          writer.bits(clExtra[k], 2);
        } else if (sym == 17) {
          writer.bits(clExtra[k], 3);
        } else if (sym == 18) {
          writer.bits(clExtra[k], 7);
        }
      }
    }
    return bits;
  }

  /**
   * Ensures at least two of the first 30 entries are non-zero, filling in entry 0 or 1 as needed.
   */
  static void patchDistances(int[] counts) {
    int used = 0;
    for (int k = 0; k < 30; k++) {
      used += (counts[k] > 0) ? 1 : 0;
    }
    if (used == 0) {
      counts[0] = 1;
      counts[1] = 1;
    } else if (used == 1) {
      counts[counts[0] > 0 ? 1 : 0] = 1;
    }
  }

  private static void patchLiterals(int[] counts) {
    int used = 0;
    for (int k = 0; k < 286; k++) {
      used += (counts[k] > 0) ? 1 : 0;
    }
    if (used == 1) {
      counts[counts[0] > 0 ? 1 : 0] = 1;
    }
  }

  private static int[] fixedLiteralLengths() {
    int[] lengths = new int[288];
    for (int k = 0; k < 288; k++) {
      // Fixed Deflate code lengths: 8 for 0–143, 9 for 144–255, 7 for 256–279 and 8 for 280–287.
      lengths[k] = k < 144 ? 8 : k < 256 ? 9 : k < 280 ? 7 : 8;
    }
    return lengths;
  }
}
