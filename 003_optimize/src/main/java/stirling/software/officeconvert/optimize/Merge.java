/*
 * Finds, for a graph of objects, a representative for each object so that structurally identical
 * objects share one. Object i's children are edge[edgeStart[i]..edgeStart[i+1]) in order, and
 * integers holds two longs per object. `representatives` seeds classes from those integer pairs,
 * then refines them in rounds. Each round hashes an object's own class together with its ordered
 * child classes into an open-addressed table of object indices, confirms the match with `sameKey`,
 * and hands out dense new class ids. `tableSize`, `mix` and `hash` serve that table, and classOf
 * and next swap roles every round.
 */
package stirling.software.officeconvert.optimize;

import java.io.InterruptedIOException;
import java.util.Arrays;

import stirling.software.officeconvert.extract.PdfFiles;

/** Color refinement grouping duplicate objects (see {@link #representatives}). */
final class Merge {

    static final int MAX_ROUNDS = 128;

    private Merge() {}

    /**
     * Representative of each object under color refinement.
     *
     * <p>Objects flagged in {@code inStream} start grouped by their pair of integers; every other
     * object starts in a class of its own. Each round recolors every object by its class plus
     * the classes of its children in order, until the number of classes stops changing; the
     * representative is then the smallest index of each class. If every object is already
     * distinct, or no fixpoint is reached within {@link #MAX_ROUNDS} rounds, each object is its
     * own representative.
     */
    static int[] representatives(long[] integers, int[] edgeStart, int[] edge, boolean[] inStream)
        throws InterruptedIOException {
        // Two longs per object make n half the array length; edgeStart must hold n + 1 entries.
        int n = integers.length / 2;
        int[] classOf = new int[n];
        int[] next = new int[n];
        int[] rep = new int[n];
        int classes = 0;
        for (int i = 0; i < n; i++) {
            if (!inStream[i]) {
                // Each object outside inStream gets a unique id, and since refinement only splits
                // classes, such an object always ends up representing itself.
                classOf[i] = classes++;
            }
        }
        // open-addressed intern with value-equality buckets: no boxed keys, no chains
        int[] bucket = new int[tableSize(n)];
        int mask = bucket.length - 1;
        Arrays.fill(bucket, -1);
        for (int i = 0; i < n; i++) {
            if (inStream[i]) {
                int j =
                    mix(integers[2 * i] ^ integers[2 * i + 1] * 31L) & mask;
                while (bucket[j] >= 0
                    && (integers[2 * bucket[j]] != integers[2 * i]
                        || integers[2 * bucket[j] + 1] != integers[2 * i + 1])) {
                    j = (j + 1) & mask;
                }
                // The first object with a given integer pair claims the slot and a fresh id; a
                // later object with the same pair, e.g. a second (5, 7), copies that id.
                if (bucket[j] < 0) {
                    bucket[j] = i;
                    classOf[i] = classes++;
                } else {
                    classOf[i] = classOf[bucket[j]];
                }
            }
        }
        for (int round = 0; round != MAX_ROUNDS; round++) {
            if (classes == n) {
                break; // fully discriminating — neither a merge nor a split can follow
            }
            PdfFiles.stopIfInterrupted();
            Arrays.fill(bucket, -1);
            int refined = 0;
            for (int i = 0; i < n; i++) {
                int j = hash(classOf, edgeStart, edge, i) & mask;
                while (bucket[j] >= 0
                    && !sameKey(classOf, edgeStart, edge, bucket[j], i)) {
                    j = (j + 1) & mask;
                }
                if (bucket[j] < 0) {
                    bucket[j] = i;
                    next[i] = refined++;
                } else {
                    next[i] = next[bucket[j]];
                }
            }
            // The new key includes the old class, so refined can only be ≥ classes; an equal count
            // means no class split, so the partition is stable.
            boolean same = refined == classes;
            int[] sw = classOf;
            classOf = next;
            next = sw;
            classes = refined;
            if (same) {
                // representative = smallest index per class
                int[] first = new int[classes];
                Arrays.fill(first, -1);
                for (int i = 0; i < n; i++) {
                    // Scanning in index order makes the first member seen the smallest index of
                    // its class.
                    if (first[classOf[i]] < 0) {
                        first[classOf[i]] = i;
                    }
                    rep[i] = first[classOf[i]];
                }
                return rep;
            }
        }
        // every object distinct, or no fixpoint within the cap: each object represents itself
        for (int i = 0; i < n; i++) {
            rep[i] = i;
        }
        return rep;
    }

    /** Open-addressing capacity: smallest power of two ≥ 2n, at least 16, at most 2^30. */
    private static int tableSize(int n) {
        // A table of at least 2n slots stays at most half full, so linear probing always reaches
        // an empty slot.
        int size = 16;
        while (size < 2L * n && size < (1 << 30)) {
            size <<= 1;
        }
        return size;
    }

    /** Avalanching 64-bit mix so power-of-two masks see entropy from every int of the key. */
    private static int mix(long h) {
        h *= 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }

    private static int hash(int[] classOf, int[] edgeStart, int[] edge, int object) {
        int h = 31 + classOf[object];
        for (int e = edgeStart[object]; e < edgeStart[object + 1]; e++) {
            h = 31 * h + classOf[edge[e]];
        }
        // Folds the high bits down, because only the masked low bits pick a slot.
        return h ^ (h >>> 16);
    }

    private static boolean sameKey(
        int[] classOf, int[] edgeStart, int[] edge, int a, int b) {
        int degree = edgeStart[a + 1] - edgeStart[a];
        // The class and child count are compared before walking the child lists; children are
        // compared position by position, so their order matters.
        if (classOf[a] != classOf[b] || edgeStart[b + 1] - edgeStart[b] != degree) {
            return false;
        }
        for (int k = 0; k < degree; k++) {
            if (classOf[edge[edgeStart[a] + k]] != classOf[edge[edgeStart[b] + k]]) {
                return false;
            }
        }
        return true;
    }
}
