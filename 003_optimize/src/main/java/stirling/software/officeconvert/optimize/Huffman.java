/*
 * Turns symbol frequencies into code lengths of at most maxBits and lengths into canonical codes.
 * lengths first builds a plain Huffman tree with the two-queue method in unlimited. Only when that
 * tree is deeper than allowed does it run package-merge, using per-thread scratch arrays so
 * repeated calls avoid new allocations. codes then assigns each length its canonical bit pattern
 * in symbol order.
 */
package stirling.software.officeconvert.optimize;

import java.util.Arrays;

/** Optimal length-limited Huffman code lengths (package-merge) and canonical codes. */
final class Huffman {

    /** Reused node storage, kept per thread instead of allocated per call. */
    private static final ThreadLocal<Workspace> WORKSPACE =
            ThreadLocal.withInitial(Workspace::new);

    /**
     * The parallel arrays describe one node each: weight, left and right child, and leaf symbol.
     */
    private static final class Workspace {

        /** Node weights. */
        long[] weight = new long[0];

        /** Node children, -1 for leaves. */
        int[] left = new int[0];

        int[] right = new int[0];

        /** Leaf symbols, -1 for internal nodes. */
        int[] symbol = new int[0];

        /** Depth-walk scratch stack. */
        int[] stack = new int[0];

        /**
         * All arrays are replaced together and only when too small, so their old contents are
         * discarded and they never shrink.
         */
        void fit(int nodes) {
            if (weight.length < nodes) {
                weight = new long[nodes];
                left = new int[nodes];
                right = new int[nodes];
                symbol = new int[nodes];
                stack = new int[nodes + 16];
            }
        }
    }

    private Huffman() {}

    /**
     * Code lengths for the frequencies, each between 1 and {@code maxBits} when at least two
     * symbols are used; a single used symbol gets one bit, and unused symbols zero.
     */
    static int[] lengths(int[] freq, int maxBits) {
        int numSymbols = freq.length;
        int[] result = new int[numSymbols];

        int n = 0;
        for (int f : freq) {
            n += f > 0 ? 1 : 0;
        }
        if (n == 0) {
            return result;
        }
        long[] unique = new long[n];
        int j = 0;
        for (int i = 0; i < numSymbols; i++) {
            if (freq[i] > 0) {
                // The frequency goes in the high bits and the symbol in the low 16, so sorting
                // orders by frequency and then by symbol. Symbols must be below 65536.
                unique[j++] = ((long) freq[i] << 16) | i;
            }
        }
        Arrays.sort(unique);

        if (n == 1) {
            result[(int) (unique[0] & 0xFFFF)] = 1;
            return result;
        }
        // unlimited writes its lengths into result. When its deepest leaf fits within maxBits,
        // those lengths are returned as they are.
        if (unlimited(unique, n, result) <= maxBits) {
            return result;
        }

        // Clearing is required because the package-merge walk below adds to result rather than
        // setting it.
        Arrays.fill(result, 0);

        // The bound covers n leaves plus at most n packages in each of the maxBits - 1 rounds.
        int maxNodes = n * 2 * maxBits + n;
        Workspace w = WORKSPACE.get();
        w.fit(maxNodes);
        long[] freqs = w.weight;
        int[] childLeft = w.left;
        int[] childRight = w.right;
        int[] lowByte = w.symbol;

        int ptr = 0;

        int[] initialList = new int[n];
        for (int i = 0; i < n; i++) {
            freqs[ptr] = unique[i] >>> 16;
            childLeft[ptr] = -1;
            childRight[ptr] = -1;
            lowByte[ptr] = (int) (unique[i] & 0xFFFF);
            initialList[i] = ptr++;
        }

        int[] inList = initialList.clone();
        int inListLen = n;

        for (int l = 1; l < maxBits; l++) {
            // When the list has odd length, its last and heaviest item is left unpaired and
            // dropped.
            int combined = inListLen / 2;
            int[] nextNodes = new int[combined];
            for (int i = 0; i < combined; i++) {
                int a = inList[2 * i];
                int b = inList[2 * i + 1];
                freqs[ptr] = freqs[a] + freqs[b];
                childLeft[ptr] = a;
                childRight[ptr] = b;
                lowByte[ptr] = -1;
                nextNodes[i] = ptr++;
            }

            // Merge the sorted leaves with the ascending pair nodes.
            int[] mergedList = new int[n + combined];
            int p1 = 0;
            int p2 = 0;
            int p3 = 0;
            while (p1 < n || p2 < combined) {
                // On equal weight the leaf is placed first.
                if (p2 >= combined || (p1 < n && freqs[initialList[p1]] <= freqs[nextNodes[p2]])) {
                    mergedList[p3++] = initialList[p1++];
                } else {
                    mergedList[p3++] = nextNodes[p2++];
                }
            }
            inList = mergedList;
            inListLen = p3;
        }

        int[] stack = w.stack;
        // The first 2n - 2 items of the final list are walked, and each occurrence of a leaf
        // lengthens its symbol's code by one bit.
        for (int i = 0; i < 2 * n - 2; i++) {
            int sp = 0;
            stack[sp++] = inList[i];
            while (sp > 0) {
                int nodeIndex = stack[--sp];
                if (childLeft[nodeIndex] < 0) {
                    result[lowByte[nodeIndex]]++;
                } else {
                    stack[sp++] = childLeft[nodeIndex];
                    stack[sp++] = childRight[nodeIndex];
                }
            }
        }
        return result;
    }

    private static int unlimited(long[] unique, int n, int[] l) {
        long[] nodeFreq = new long[2 * n];
        int[] parentIndex = new int[2 * n];

        for (int i = 0; i < n; i++) {
            nodeFreq[i] = unique[i] >>> 16;
        }
        int nextLeaf = 0;
        int nextIntern = n;
        int nextAvail = n;
        for (int i = 0; i < n - 1; i++) {
            // Leaves sit in ascending order and internal nodes are created in nondecreasing order,
            // so the smaller of the two queue heads is always the global minimum. On ties the leaf
            // is taken.
            int a =
                    (nextLeaf >= n || (nextIntern < nextAvail && nodeFreq[nextIntern] < nodeFreq[nextLeaf]))
                            ? nextIntern++
                            : nextLeaf++;
            int b =
                    (nextLeaf >= n || (nextIntern < nextAvail && nodeFreq[nextIntern] < nodeFreq[nextLeaf]))
                            ? nextIntern++
                            : nextLeaf++;
            nodeFreq[nextAvail] = nodeFreq[a] + nodeFreq[b];
            parentIndex[a] = nextAvail;
            parentIndex[b] = nextAvail;
            nextAvail++;
        }
        int root = nextAvail - 1;

        int[] depth = new int[2 * n];
        depth[root] = 0;
        int maxUsed = 0;
        // Every parent has a higher index than its children, so a single descending pass sees each
        // parent's depth first. For example, frequencies 1, 1, 2 give lengths 2, 2, 1.
        for (int node = root - 1; node >= 0; node--) {
            depth[node] = depth[parentIndex[node]] + 1;
            if (node < n) {
                l[(int) (unique[node] & 0xFFFF)] = depth[node];
                maxUsed = Math.max(maxUsed, depth[node]);
            }
        }
        return maxUsed;
    }

    /** Canonical codes for the code lengths; unused symbols take zero. */
    static int[] codes(int[] lengths) {
        int maxLen = 0;
        for (int l : lengths) {
            maxLen = Math.max(maxLen, l);
        }
        // Only positive lengths are counted, so count[0] stays zero.
        int[] count = new int[maxLen + 2];
        for (int l : lengths) {
            if (l > 0) {
                count[l]++;
            }
        }
        int[] next = new int[maxLen + 2];
        int code = 0;
        for (int bits = 1; bits <= maxLen; bits++) {
            // For example, lengths {2, 1, 3, 3} give next[1] = 0, next[2] = 2 and next[3] = 6, so
            // the codes are 2, 0, 6 and 7.
            code = ((code + count[bits - 1]) << 1);
            next[bits] = code;
        }
        int[] result = new int[lengths.length];
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] > 0) {
                result[i] = next[lengths[i]]++;
            }
        }
        return result;
    }
}
