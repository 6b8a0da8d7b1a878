/*
 * Sets each glyph's link field from the link rectangle under it in a single sweep down the page.
 * Link x edges are compressed into slots, and each link is stored over its slot range in a segment
 * tree when the sweep reaches its top. A link is marked inactive once the sweep passes its bottom.
 * Glyphs are visited in order of their probe y, and each one takes the lowest-index active link
 * whose range covers its centre. The glyph list is changed in place.
 */
package stirling.software.officeconvert.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import stirling.software.officeconvert.extract.Glyph;
import stirling.software.officeconvert.extract.PageData;

/** Copies PDF link-annotation rectangles onto the glyphs they cover, so link text keeps its target. */
public final class LinkMarker {

    private LinkMarker() {}

    public static void mark(List<Glyph> glyphs, List<PageData.Link> links) {
        if (links.isEmpty() || glyphs.isEmpty()) return;
        int n = links.size();
        float[] left = new float[n];
        float[] right = new float[n];
        float[] top = new float[n];
        float[] bottom = new float[n];
        List<Integer> usable = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            PageData.Link l = links.get(i);
            // Pads each rectangle by half a unit sideways and one unit vertically, so that glyphs
            // on its border are still caught.
            left[i] = l.x() - 0.5f;
            right[i] = l.right() + 0.5f;
            top[i] = l.top() - 1f;
            bottom[i] = l.bottom() + 1f;
            // Rectangles that are inverted or carry NaN fail these comparisons and are skipped.
            if (left[i] <= right[i] && top[i] <= bottom[i]) usable.add(i);
        }
        if (usable.isEmpty()) return;
        float[] edges = edges(usable, left, right);
        // Sorted unique edges map to slots, with edge k at slot 2k and the gap after it at 2k+1,
        // so n edges need 2n-1 slots.
        Tree tree = new Tree(2 * edges.length - 1);
        Integer[] byTop = usable.toArray(Integer[]::new);
        Arrays.sort(byTop, Comparator.comparingDouble(i -> top[i]));
        Integer[] byBottom = usable.toArray(Integer[]::new);
        Arrays.sort(byBottom, Comparator.comparingDouble(i -> bottom[i]));
        boolean[] active = new boolean[n];
        int g = glyphs.size();
        float[] cx = new float[g];
        float[] cy = new float[g];
        List<Integer> queries = new ArrayList<>(g);
        for (int i = 0; i < g; i++) {
            Glyph glyph = glyphs.get(i);
            cx[i] = glyph.centreX();
            // The probe point sits 0.3 of the glyph size above the baseline, inside the letter
            // body rather than on its baseline.
            cy[i] = glyph.baseline - glyph.size * 0.3f;
            if (!Float.isNaN(cx[i]) && !Float.isNaN(cy[i])) queries.add(i);
        }
        Integer[] order = queries.toArray(Integer[]::new);
        Arrays.sort(order, Comparator.comparingDouble(i -> cy[i]));
        int opened = 0;
        int closed = 0;
        // Probes are taken in increasing y, so opening a link once its top is reached and closing
        // it once its bottom is passed keeps exactly the links whose vertical span holds y active.
        for (int q : order) {
            float y = cy[q];
            while (opened < byTop.length && top[byTop[opened]] <= y) {
                int l = byTop[opened++];
                active[l] = true;
                tree.add(slot(edges, left[l]), slot(edges, right[l]), l);
            }
            while (closed < byBottom.length && bottom[byBottom[closed]] < y) {
                active[byBottom[closed++]] = false;
            }
            int at = slot(edges, cx[q]);
            if (at < 0) continue;
            // When links overlap, the one earliest in the list wins.
            int hit = tree.first(at, active);
            if (hit >= 0) {
                PageData.Link l = links.get(hit);
                // A link without a URI points to its target page instead.
                glyphs.get(q).link = l.uri() != null ? l.uri() : "#page" + l.targetPage();
            }
        }
    }

    private static float[] edges(List<Integer> usable, float[] left, float[] right) {
        float[] all = new float[usable.size() * 2];
        int k = 0;
        for (int i : usable) {
            all[k++] = left[i];
            all[k++] = right[i];
        }
        Arrays.sort(all);
        int unique = 0;
        for (int i = 0; i < all.length; i++) {
            // Removes duplicates in place, keeping the first of each run of equal values.
            if (i == 0 || all[i] != all[unique - 1]) all[unique++] = all[i];
        }
        return Arrays.copyOf(all, unique);
    }

    private static int slot(float[] edges, float x) {
        // With edges [10, 20, 30]: x 20 gives slot 2, x 15 gives slot 1, and x 5 or x 35 gives -1,
        // meaning outside every link.
        int found = Arrays.binarySearch(edges, x);
        if (found >= 0) return 2 * found;
        int after = -found - 1;
        return after == 0 || after == edges.length ? -1 : 2 * after - 1;
    }

    /** Segment tree whose nodes hold link ids in ascending order. */
    private static final class Tree {
        private final int size;
        private final List<PriorityQueue<Integer>> nodes;

        /**
         * Rounds the leaf count up to a power of two. Leaf s is stored at node s + size, and node
         * i's parent is i / 2.
         */
        Tree(int slots) {
            int s = 1;
            while (s < slots) s <<= 1;
            size = s;
            nodes = new ArrayList<>(2 * s);
            for (int i = 0; i < 2 * s; i++) nodes.add(null);
        }

        void add(int from, int to, int link) {
            // Bottom-up decomposition of the inclusive range [from, to]: the link id goes on the
            // few nodes whose subtrees exactly cover it.
            for (int lo = from + size, hi = to + size + 1; lo < hi; lo >>= 1, hi >>= 1) {
                if ((lo & 1) == 1) push(lo++, link);
                if ((hi & 1) == 1) push(--hi, link);
            }
        }

        /** The lowest-id active link on the path from a leaf to the root. */
        int first(int slot, boolean[] active) {
            int best = -1;
            for (int node = slot + size; node >= 1; node >>= 1) {
                PriorityQueue<Integer> q = nodes.get(node);
                if (q == null) continue;
                while (!q.isEmpty() && !active[q.peek()]) q.poll();
                if (!q.isEmpty() && (best < 0 || q.peek() < best)) best = q.peek();
            }
            return best;
        }

        private void push(int node, int link) {
            PriorityQueue<Integer> q = nodes.get(node);
            if (q == null) {
                q = new PriorityQueue<>();
                nodes.set(node, q);
            }
            q.add(link);
        }
    }
}
