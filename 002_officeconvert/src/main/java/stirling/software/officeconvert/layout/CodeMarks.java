/*
 * Detects dense areas of dark vector marks on a page from its rules and fills. `regions` turns
 * small dark fills and short dark rules into boxes and joins touching boxes into groups with a
 * grid-bucketed union-find. It keeps the groups whose piece count, squareness and ink coverage fit
 * a matrix code, then grows each kept box with nearby leftover groups. `strips` gathers tall thin
 * dark bars into rows of equal top and bottom and keeps long runs of closely spaced bars. Both
 * methods share the darkness test and tolerances, and nothing is kept between calls.
 */
package stirling.software.officeconvert.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stirling.software.officeconvert.extract.PageGraphics;

/** Finds areas drawn from many small dark marks (matrix codes) and rows of thin dark bars (barcodes). */
public final class CodeMarks {

    /**
     * Fewest pieces on the whole page and also within one group for a code area to be reported.
     */
    private static final int MIN_PIECES = 30;
    /**
     * A dark fill becomes a piece when its shorter side is at most this many units.
     */
    private static final float MAX_PIECE = 12f;
    /**
     * Largest side allowed for an accepted area, both before and after it absorbs leftovers.
     */
    private static final float MAX_SIDE = 260f;
    /**
     * Gap under which two boxes still count as touching; also widens the band in which a crossing
     * rule may lie.
     */
    private static final float TOUCH = 1.2f;
    /**
     * Above this many candidate pieces or bars, both methods return an empty list, which bounds
     * the grouping and row work.
     */
    private static final int MAX_INPUT = 20_000;
    private static final float SPLIT_GAP = 6f;
    /**
     * A bar may be at most this wide, and a rule at most this thick, and still count.
     */
    private static final float MAX_BAR = 4f;
    private static final float MIN_BAR_HEIGHT = 15f;
    private static final float BAR_GAP = 6f;
    private static final int MIN_BARS = 20;
    /**
     * Share of a width or height that a piece or rule must cover to count as spanning it.
     */
    private static final float SPAN = 0.9f;
    private static final int MIN_SPANNING = 3;
    private static final float THIN_RULE = 1.5f;

    private CodeMarks() {}

    public static List<Box> regions(List<PageGraphics.Rule> rules, List<PageGraphics.Fill> fills) {
        List<Box> pieces = new ArrayList<>();
        for (PageGraphics.Fill f : fills) {
            if (dark(f.rgb())
                    && Math.min(f.right() - f.x(), f.bottom() - f.top()) <= MAX_PIECE) {
                pieces.add(new Box(f.x(), f.top(), f.right(), f.bottom()));
            }
        }
        // A short dark rule becomes a box of its stroke thickness centred on pos: a horizontal
        // rule from 10 to 20 at pos 100 with thickness 0.6 gives (10, 99.7, 20, 100.3).
        for (PageGraphics.Rule r : rules) {
            if (dark(r.rgb()) && r.length() <= 80) {
                float half = r.thickness() / 2;
                pieces.add(r.horizontal()
                        ? new Box(r.start(), r.pos() - half, r.end(), r.pos() + half)
                        : new Box(r.pos() - half, r.start(), r.pos() + half, r.end()));
            }
        }
        if (pieces.size() < MIN_PIECES || pieces.size() > MAX_INPUT) return List.of();
        // Union-find parents, with each piece starting as its own root.
        int[] parent = new int[pieces.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        Map<Long, List<Integer>> grid = new HashMap<>();
        // Each piece is entered into every 8-unit cell its TOUCH-widened box covers and is tested
        // only against pieces already in those cells, so far-apart pairs are never compared.
        float cell = 8f;
        for (int i = 0; i < pieces.size(); i++) {
            Box b = pieces.get(i);
            for (int x = (int) Math.floor((b.x() - TOUCH) / cell);
                    x <= (int) Math.floor((b.right() + TOUCH) / cell);
                    x++) {
                for (int y = (int) Math.floor((b.top() - TOUCH) / cell);
                        y <= (int) Math.floor((b.bottom() + TOUCH) / cell);
                        y++) {
                    List<Integer> here =
                            grid.computeIfAbsent(((long) x << 32) ^ (y & 0xffffffffL), k -> new ArrayList<>());
                    for (int j : here) {
                        // Hangs i's root under j's root; if both already share a root, the write
                        // changes nothing.
                        if (touches(pieces.get(j), b)) parent[root(parent, i)] = root(parent, j);
                    }
                    here.add(i);
                }
            }
        }
        Map<Integer, List<Box>> groups = new HashMap<>();
        for (int i = 0; i < pieces.size(); i++) {
            groups.computeIfAbsent(root(parent, i), k -> new ArrayList<>()).add(pieces.get(i));
        }
        List<Box> out = new ArrayList<>();
        List<Box> rest = new ArrayList<>();
        for (List<Box> g : groups.values()) {
            Box bounds = g.get(0);
            float ink = 0;
            for (Box b : g) {
                bounds = bounds.union(b);
                ink += b.width() * b.height();
            }
            // Ink is the summed area of the pieces, and the bounds area is floored at 1. A 20 by
            // 20 group with 200 units of ink covers 50% and passes the 25% to 80% test below.
            float area = Math.max(1, bounds.width() * bounds.height());
            // The longer side may be at most 1.5 times the shorter: 40 by 60 passes, 40 by 61
            // fails.
            boolean square = Math.max(bounds.width(), bounds.height())
                    <= 1.5f * Math.min(bounds.width(), bounds.height());
            if (g.size() >= MIN_PIECES
                    && square
                    && bounds.width() <= MAX_SIDE
                    && bounds.height() <= MAX_SIDE
                    && ink >= 0.25f * area
                    && ink <= 0.8f * area) {
                // A full ruling (at least three spanning pieces each way) is a table grid, not a code mark.
                if (!ruledGrid(g, bounds)) out.add(bounds);
            } else rest.add(bounds);
        }
        // Each accepted area absorbs, in turn, every leftover group within SPLIT_GAP whose width
        // is at most 1.1 times the area's current width, provided the union stays within MAX_SIDE.
        // The area grows as it goes, so later leftovers are tested against the larger box. Groups
        // rejected as ruled grids are in neither list.
        for (int i = 0; i < out.size(); i++) {
            for (Box b : rest) {
                if (out.get(i).near(b, SPLIT_GAP) && out.get(i).union(b).width() <= MAX_SIDE
                        && out.get(i).union(b).height() <= MAX_SIDE
                        && b.width() <= out.get(i).width() * 1.1f) {
                    out.set(i, out.get(i).union(b));
                }
            }
        }
        return out;
    }

    public static List<Box> strips(List<PageGraphics.Rule> rules, List<PageGraphics.Fill> fills) {
        List<Box> bars = new ArrayList<>();
        for (PageGraphics.Fill f : fills) {
            if (dark(f.rgb())
                    && f.right() - f.x() <= MAX_BAR
                    && f.bottom() - f.top() >= MIN_BAR_HEIGHT) {
                bars.add(new Box(f.x(), f.top(), f.right(), f.bottom()));
            }
        }
        for (PageGraphics.Rule r : rules) {
            // Only vertical rules count as bars, as boxes of their thickness centred on pos.
            if (dark(r.rgb()) && !r.horizontal() && r.thickness() <= MAX_BAR && r.length() >= MIN_BAR_HEIGHT) {
                float half = r.thickness() / 2;
                bars.add(new Box(r.pos() - half, r.start(), r.pos() + half, r.end()));
            }
        }
        if (bars.size() > MAX_INPUT) return List.of();
        // Sorting by top, then x, lets each row be gathered by scanning forward from its first
        // unused bar.
        bars.sort(Comparator.comparingDouble(Box::top).thenComparingDouble(Box::x));
        List<Box> out = new ArrayList<>();
        boolean[] used = new boolean[bars.size()];
        for (int i = 0; i < bars.size(); i++) {
            if (used[i]) continue;
            Box first = bars.get(i);
            List<Box> row = new ArrayList<>();
            // A row takes every unused bar from i onward whose top and bottom are both within 0.5
            // of bar i's. Bar i always matches itself, so the row is never empty.
            for (int j = i; j < bars.size(); j++) {
                Box b = bars.get(j);
                if (!used[j]
                        && Math.abs(b.top() - first.top()) <= 0.5f
                        && Math.abs(b.bottom() - first.bottom()) <= 0.5f) {
                    row.add(b);
                    used[j] = true;
                }
            }
            row.sort(Comparator.comparingDouble(Box::x));
            Box run = row.get(0);
            int n = 1;
            // k runs one past the end so the last run is also tested. Bars at x 0 to 2 and 5 to 7
            // join, since the gap of 3 is within BAR_GAP.
            for (int k = 1; k <= row.size(); k++) {
                if (k < row.size() && row.get(k).x() - run.right() <= BAR_GAP) {
                    run = run.union(row.get(k));
                    n++;
                } else {
                    // A run crossed by two or more thin horizontal rules is a table ruling, not a barcode.
                    if (n >= MIN_BARS && !crossedByRules(run, rules)) out.add(run);
                    if (k < row.size()) {
                        run = row.get(k);
                        n = 1;
                    }
                }
            }
        }
        return out;
    }

    /** True when the group holds enough pieces spanning its full width and its full height to be a table grid. */
    private static boolean ruledGrid(List<Box> group, Box bounds) {
        int across = 0;
        int down = 0;
        for (Box b : group) {
            // Each piece counts at most once: as across when it is wider than tall, as down when
            // it is taller than wide. Square pieces count for neither.
            if (b.width() > b.height() && b.width() >= SPAN * bounds.width()) across++;
            else if (b.height() > b.width() && b.height() >= SPAN * bounds.height()) down++;
        }
        return across >= MIN_SPANNING && down >= MIN_SPANNING;
    }

    /** True when at least two thin horizontal rules lie across the run and span most of its width. */
    private static boolean crossedByRules(Box run, List<PageGraphics.Rule> rules) {
        int crossing = 0;
        for (PageGraphics.Rule r : rules) {
            if (!r.horizontal() || r.thickness() > THIN_RULE) continue;
            // The rule must lie within the run's height widened by TOUCH, and its horizontal
            // overlap must reach 90% of the run's width. For a run from 0 to 100, a rule from 5 to
            // 100 overlaps by 95 and counts.
            if (r.pos() >= run.top() - TOUCH
                    && r.pos() <= run.bottom() + TOUCH
                    && Math.min(r.end(), run.right()) - Math.max(r.start(), run.x()) >= SPAN * run.width()) {
                crossing++;
            }
        }
        return crossing >= 2;
    }

    private static boolean touches(Box a, Box b) {
        // Overlap test after widening a by TOUCH on each side, so boxes up to 1.2 units apart
        // still touch.
        return a.x() - TOUCH <= b.right()
                && b.x() <= a.right() + TOUCH
                && a.top() - TOUCH <= b.bottom()
                && b.top() <= a.bottom() + TOUCH;
    }

    private static boolean dark(int rgb) {
        // Weighted luma below 90 on a 0 to 255 scale: grey (80,80,80) gives 80 and is dark, pure
        // red gives about 76 and is dark, pure green gives about 150 and is not.
        return 0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff) + 0.114f * (rgb & 0xff) < 90f;
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }
}
