/*
 * Works out the final heights and shared edges of a laid-out table's rows and cells. mergeVertical
 * first raises row top borders, then walks each "restart" cell down its column through
 * continuation cells to set its rowSpan. It then freezes row heights and grows the last row of
 * each run so the merged content fits, and finally stores each run's total height. shareBorders
 * reads the rowSpan values that mergeVertical sets, so merged cells find the row below their whole
 * run only after that call. finishHeight's finished flag keeps each row's borders from being added
 * more than once.
 */
package stirling.software.officeconvert.topdf.docx;

import java.util.ArrayList;
import java.util.List;

import stirling.software.officeconvert.topdf.docx.TableFlow.CellBox;
import stirling.software.officeconvert.topdf.docx.TableFlow.RowBox;

/**
 * Table border resolution across rows and columns: top-border inheritance,
 * vertical merges, height growth, and shared edges between adjacent cells.
 */
final class TableBorders {

    private TableBorders() {}

    /** Half a border's total width (for centering lines), or 0 when absent. */
    static float half(Border b) {
        // For example, a visible border with total 3 gives 1.5.
        return ParaProps.visible(b) ? b.total() / 2f : 0f;
    }

    /** Vertical sizing of a cell's content, excluding an empty hidden final mark. */
    static float sizing(CellBox box) {
        if (!hidesMark(box)) {
            return box.contentH;
        }
        // hidesMark has checked that content is non-empty, so this index is valid.
        Placed last = box.content.get(box.content.size() - 1);
        // Measures up to the last placed item's y less its gap, clamped at zero, so the empty
        // hidden mark adds no height.
        return Math.max(0f, last.y - last.gap);
    }

    /**
     * True only when hideMark is set, both lists are non-empty, and the last block is an empty
     * Para.
     */
    private static boolean hidesMark(CellBox box) {
        List<?> blocks = box.cell.blocks;
        return Boolean.TRUE.equals(box.cell.cp.hideMark)
                && !blocks.isEmpty()
                && !box.content.isEmpty()
                && blocks.get(blocks.size() - 1) instanceof Para p
                && p.empty();
    }

    /**
     * Raises each row's top border to the visible top border of its continuation
     * cells, and to the visible bottom border of the cell above in the same column
     * when that border is thicker than the cell's top margin.
     */
    private static void resolveRowBorders(List<RowBox> rows, int n) {
        // Starts at row 1 because row 0 has no row above to inherit from.
        for (int r = 1; r < n; r++) {
            RowBox row = rows.get(r);
            RowBox above = rows.get(r - 1);
            for (CellBox box : row.cells) {
                if (box.cell == null) {
                    continue;
                }
                if (box.continuation && ParaProps.visible(box.cell.cp.top)) {
                    row.borderTop = Math.max(row.borderTop, box.cell.cp.top.total());
                }
                CellBox a = at(above, box.cell.col);
                // The 0.01 tolerance ignores tiny differences. For example, a bottom border of 2
                // over a top margin of 1.5 raises borderTop to 2.
                if (a != null
                        && a.cell != null
                        && ParaProps.visible(a.cell.cp.bottom)
                        && a.cell.cp.bottom.total() > box.marT + 0.01f) {
                    row.borderTop = Math.max(row.borderTop, a.cell.cp.bottom.total());
                }
            }
        }
    }

    /**
     * Joins vertical-merge runs starting at "restart" cells with the continuation
     * cells below them, grows rows so merged content fits, and assigns each merged
     * run its total height.
     */
    static void mergeVertical(TableBlock tb, List<RowBox> rows, int n, float rowMin) {
        // Must run before finishHeight, which adds borderTop into the row height.
        resolveRowBorders(rows, n);
        for (int r = 0; r < n; r++) {
            RowBox row = rows.get(r);
            for (CellBox box : row.cells) {
                if (box.cell == null || !"restart".equals(box.cell.cp.vMerge)) {
                    continue;
                }
                int span = 1;
                while (r + span < n) {
                    CellBox c = at(rows.get(r + span), box.cell.col);
                    if (c == null || !c.continuation) {
                        break;
                    }
                    span++;
                    // Clears the top border of each continuation cell so no line is drawn inside
                    // the merged run.
                    c.top = null;
                }
                box.rowSpan = span;
                if (span > 1) {
                    // the last cell of a run owns the bottom frame of the whole run
                    CellBox lastBox = at(rows.get(r + span - 1), box.cell.col);
                    if (lastBox != null) {
                        // If the last cell has no bottom border, the restart cell keeps its own.
                        box.bottom = lastBox.bottom != null ? lastBox.bottom : box.bottom;
                    }
                }
            }
            // rows flagged allStart whose cells all start a merge get at least the minimum height
            boolean anyStart = row.allStart;
            for (CellBox cbc : row.cells) {
                anyStart &= cbc.rowSpan > 1;
            }
            if (anyStart) {
                row.height = Math.max(row.height, rowMin);
            }
        }
        // heights are final once everything merged into a row has been laid out
        for (int r = 0; r < n; r++) {
            RowBox row = rows.get(r);
            // Freezes the row's own height (borders included) before it is compared with the cell
            // heights.
            finishHeight(row);
            for (CellBox box : row.cells) {
                if (box.cell != null && "restart".equals(box.cell.cp.vMerge)) {
                    float cellH =
                            sizing(box)
                                    + box.marT
                                    + box.marB
                                    + row.borderTop
                                    + row.borderBottom;
                    // For example, sizing 10, margins 2 and 2, and borders 1 and 1 give cellH 16.
                    if (box.rowSpan == 1) {
                        row.height = Math.max(row.height, cellH);
                        continue;
                    }
                    float spanH = 0f;
                    for (int i = 0; i < box.rowSpan; i++) {
                        // Finishes later rows early; the finished flag stops their own pass from
                        // adding borders again.
                        finishHeight(rows.get(r + i));
                        spanH += rows.get(r + i).height;
                    }
                    // For example, cellH 50 over two rows of 20 grows the last row by 10 and
                    // records 10 in grown. An exact last row is left as is, even if the content
                    // overflows.
                    if (cellH > spanH) {
                        // growth goes into the last row of the run unless its height is exact
                        RowBox lastRow = rows.get(r + box.rowSpan - 1);
                        if (!lastRow.exact) {
                            lastRow.height += cellH - spanH;
                            lastRow.grown += cellH - spanH;
                        }
                    }
                }
            }
        }
        for (int r = 0; r < n; r++) {
            for (CellBox box : rows.get(r).cells) {
                if (box.rowSpan > 1) {
                    float spanH = 0f;
                    for (int i = 0; i < box.rowSpan && r + i < n; i++) {
                        spanH += rows.get(r + i).height;
                    }
                    box.spanHeight = spanH;
                }
            }
        }
    }

    /**
     * Hands a cell's visible bottom border to the cells directly below it when they
     * cover its full width with visible top borders, each either lying within the
     * cell or being at least as thick. A thicker bottom border replaces their top
     * border, and the cell's own bottom border is dropped.
     */
    static void shareBorders(List<RowBox> rows) {
        for (int r = 0; r < rows.size(); r++) {
            for (CellBox box : rows.get(r).cells) {
                // Takes the first row below the whole run; a rowSpan of 0 counts as 1.
                int below = r + Math.max(1, box.rowSpan);
                if (box.continuation
                        || box.cell == null
                        || below >= rows.size()
                        || !ParaProps.visible(box.bottom)) {
                    continue;
                }
                List<CellBox> covered = new ArrayList<>();
                float covW = 0;
                boolean allCovered = true;
                for (CellBox other : rows.get(below).cells) {
                    float lo = Math.max(other.x, box.x);
                    float hi = Math.min(other.x + other.w, box.x + box.w);
                    // Overlaps of 0.01 or less count as not touching.
                    if (hi - lo <= 0.01f) {
                        continue;
                    }
                    covW += hi - lo;
                    boolean contained =
                            other.x >= box.x - 0.01f && other.x + other.w <= box.x + box.w + 0.01f;
                    // A single failing cell below blocks the handover for the whole edge.
                    allCovered &=
                            !other.continuation
                                    && ParaProps.visible(other.top)
                                    && (contained || other.top.total() >= box.bottom.total());
                    covered.add(other);
                }
                // The covered width must reach the box width within 0.01. For example, a cell 100
                // wide with cells below overlapping 60 and 40 passes.
                if (allCovered && !covered.isEmpty() && !(covW < box.w - 0.01f)) {
                    for (CellBox other : covered) {
                        // Replaces only when strictly thicker; on a tie the lower cell keeps its
                        // own top border.
                        if (box.bottom.total() > other.top.total()) {
                            other.top = box.bottom;
                        }
                    }
                    // The edge is now drawn only by the cells below.
                    box.bottom = null;
                }
            }
        }
    }

    /**
     * Returns the first box whose cell has this column, or null if there is none; boxes without a
     * cell never match.
     */
    static CellBox at(RowBox row, int col) {
        for (CellBox b : row.cells) {
            if (b.cell != null && b.cell.col == col) {
                return b;
            }
        }
        return null;
    }

    /**
     * Freezes a row's height once (later calls do nothing). Exact-height rows take
     * their minimum height; other rows add their top and bottom borders.
     */
    static void finishHeight(RowBox row) {
        if (row.finished) {
            return;
        }
        row.finished = true;
        if (row.exact) {
            // Exact rows ignore both content height and borders.
            row.height = row.minHeight;
        } else {
            // For example, height 12, minHeight 15 and borders 1 and 2 give 18.
            row.height = Math.max(row.height, row.minHeight) + row.borderTop + row.borderBottom;
        }
    }
}
