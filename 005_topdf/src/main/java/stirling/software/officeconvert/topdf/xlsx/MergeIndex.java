/*
 * Answers two queries over a sheet's merged ranges: which range covers a given cell, and which
 * ranges overlap a rectangle of rows and columns. The constructor builds the whole tree once from
 * the list. Every range is stored in exactly one node: the highest node whose center row it
 * contains. A query descends by row comparison against each center and searches a node's array by
 * column.
 */
package stirling.software.officeconvert.topdf.xlsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressBase;

/** Interval tree over merged ranges. Each node splits at the median of the ranges' row
 *  endpoints; ranges lying wholly above or below go to the left or right subtree, and
 *  the ranges crossing the center row are stored as a plain array sorted by first
 *  column (then first row), searched by binary search on the column. */
final class MergeIndex {

    /**
     * Sorting by first column lets floor binary-search a node's ranges by column.
     */
    private static final Comparator<CellRangeAddress> BY_COLUMN =
            Comparator.<CellRangeAddress>comparingInt(CellRangeAddressBase::getFirstColumn)
                    .thenComparingInt(CellRangeAddressBase::getFirstRow);

    private record Node(int center, CellRangeAddress[] byColumn, Node left, Node right) {
    }

    private final Node root;

    MergeIndex(List<CellRangeAddress> all) {
        this.root = build(all);
    }

    private static Node build(List<CellRangeAddress> ranges) {
        if (ranges.isEmpty()) {
            return null;
        }
        int[] eps = new int[ranges.size() * 2];
        for (int i = 0; i < ranges.size(); i++) {
            eps[2 * i] = ranges.get(i).getFirstRow();
            eps[2 * i + 1] = ranges.get(i).getLastRow();
        }
        Arrays.sort(eps);
        // This is the upper median of all 2n endpoints. For rows 0-2, 5-6 and 9-9 the sorted
        // endpoints are 0,2,5,6,9,9 and the center is 6, so the lists are left {0-2}, here {5-6}
        // and right {9-9}. The center is always some range's endpoint, so here is never empty and
        // the recursion always shrinks.
        int center = eps[eps.length / 2];
        List<CellRangeAddress> left = new ArrayList<>();
        List<CellRangeAddress> right = new ArrayList<>();
        List<CellRangeAddress> here = new ArrayList<>();
        for (CellRangeAddress r : ranges) {
            if (r.getLastRow() < center) {
                left.add(r);
            } else if (r.getFirstRow() > center) {
                right.add(r);
            } else {
                here.add(r); // contains the center row
            }
        }
        CellRangeAddress[] sorted = here.toArray(new CellRangeAddress[0]);
        Arrays.sort(sorted, BY_COLUMN);
        return new Node(center, sorted, build(left), build(right));
    }

    /**
     * Returns a stored range containing the cell, or null. Ranges in the left subtree all end
     * above the center and those in the right start below it, so only one child can hold the cell.
     */
    CellRangeAddress covering(int row, int col) {
        Node node = root;
        while (node != null) {
            CellRangeAddress[] a = node.byColumn;
            int f = floor(a, col); // last range starting at/left of col
            // only the last few ranges starting at or left of col are checked
            for (int i = f; i >= 0 && i > f - 4; i--) {
                if (a[i].isInRange(row, col)) {
                    return a[i];
                }
            }
            // Every range containing the center row was kept in this node, so no subtree can
            // match.
            if (row == node.center) {
                return null;
            }
            node = row < node.center ? node.left : node.right;
        }
        return null;
    }

    void intersecting(int r0, int r1, int c0, int c1, Consumer<CellRangeAddress> out) {
        visit(root, r0, r1, c0, c1, out);
    }

    /**
     * Reports each matching range at most once, because each node is visited at most once. When
     * the query rows straddle the center, both children can match: the left child is handled by
     * recursion and the right by continuing the loop.
     */
    private static void visit(Node node, int r0, int r1, int c0, int c1,
                              Consumer<CellRangeAddress> out) {
        while (node != null) {
            CellRangeAddress[] a = node.byColumn;
            // scan from a few slots before the floor of c0 up to the first range starting right of c1
            for (int i = Math.max(0, floor(a, c0) - 3); i < a.length; i++) {
                CellRangeAddress m = a[i];
                // The array is sorted by first column, so no later range can reach the query's
                // columns.
                if (m.getFirstColumn() > c1) {
                    break;
                }
                if (m.getLastColumn() >= c0 && m.getFirstRow() <= r1 && m.getLastRow() >= r0) {
                    out.accept(m);
                }
            }
            if (r1 < node.center) {
                node = node.left;
            } else if (r0 > node.center) {
                node = node.right;
            } else {
                visit(node.left, r0, r1, c0, c1, out);
                node = node.right;
            }
        }
    }

    /**
     * Binary search for the largest index whose first column is at or before col, or -1 if there
     * is none. For first columns 1,3,3,7 and col 3 it returns 2; for col 0 it returns -1.
     */
    private static int floor(CellRangeAddress[] a, int col) {
        int lo = 0;
        int hi = a.length - 1;
        int f = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid].getFirstColumn() <= col) {
                f = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return f;
    }
}
