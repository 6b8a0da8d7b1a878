/*
 * Keeps the fills that touch another fill. Fills are bucketed into a 3 pt grid by their top-left
 * corner, and each one is tested against the fills in the surrounding 3×3 cells. Two fills touch
 * when both their horizontal and vertical gaps are at most 0.25 pt. The kept fills stay in input
 * order.
 */
package stirling.software.officeconvert.extract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps only the dots that touch at least one other dot. */
public final class TouchingDots {

    /** Grid cell size used to find neighbouring dots, pt. */
    private static final float CELL = 3f;

    private static final float TOUCH = .25f; // Largest gap at which two dots still touch, pt

    private TouchingDots() {}

    public static List<PageGraphics.Fill> keep(List<PageGraphics.Fill> dots) {
        // A lone dot cannot touch anything, so the result is empty.
        if (dots.size() < 2) {
            return List.of();
        }
        Map<Long, List<PageGraphics.Fill>> grid = new HashMap<>();
        for (PageGraphics.Fill d : dots) {
            grid.computeIfAbsent(key(cell(d.x()), cell(d.top())), k -> new ArrayList<>()).add(d);
        }
        List<PageGraphics.Fill> kept = new ArrayList<>();
        for (PageGraphics.Fill d : dots) {
            if (touched(d, grid)) {
                kept.add(d);
            }
        }
        return kept;
    }

    /**
     * Only fills whose top-left corners fall within one cell of each other are compared.
     */
    private static boolean touched(PageGraphics.Fill d, Map<Long, List<PageGraphics.Fill>> grid) {
        int cx = cell(d.x());
        int cy = cell(d.top());
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = cy - 1; y <= cy + 1; y++) {
                for (PageGraphics.Fill o : grid.getOrDefault(key(x, y), List.of())) {
                    // A gap is negative when the fills overlap. For example, d.right 10 and o.x
                    // 10.2 give a gap of 0.2, which counts as touching.
                    if (o != d
                            && Math.max(o.x() - d.right(), d.x() - o.right()) <= TOUCH
                            && Math.max(o.top() - d.bottom(), d.top() - o.bottom()) <= TOUCH) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int cell(float v) {
        return (int) Math.floor(v / CELL);
    }

    /**
     * Masking y stops a negative y from sign-extending over the x bits in the high word.
     */
    private static long key(int x, int y) {
        return (long) x << 32 ^ (y & 0xffffffffL);
    }
}
