/*
 * Removes text that is drawn twice at almost the same spot. Glyphs are first cut into runs in
 * drawing order. Each run is then looked up in a hash index of earlier runs, bucketed by position
 * cell, text hash and rounded size. When a matching twin is found in another colour, the earlier
 * copy is dropped and the new run takes its place in the index. When the twin has the same colour,
 * the new copy is dropped, and the kept glyphs are marked bold if the two copies are offset. The
 * surviving glyphs keep their input order.
 */
package stirling.software.officeconvert.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes text drawn twice at almost the same place: a copy in another colour replaces the earlier
 * one, and a same-colour copy is dropped, marking the kept run bold when the two are offset.
 */
final class ShadowText {

    /**
     * This is the largest first-glyph offset that still counts as a copy, as a fraction of font
     * size: at size 10 that is 2 units each way.
     */
    private static final float REACH = 0.2f;
    /**
     * At size 10, each glyph pair may stray 0.3 + 0.05 = 0.35 units from the run's common offset.
     */
    private static final float DRIFT = 0.03f;
    private static final int MAX_CANDIDATES = 16;

    private ShadowText() {}

    /**
     * text is a hash over every glyph's text, spaces included. first is the first non-space glyph,
     * and it supplies the position, size and colour for the whole run.
     */
    private record Run(List<Glyph> glyphs, int text, Glyph first) {}

    /**
     * Fewer than four glyphs cannot hold two runs of two printing glyphs each, so the list is
     * returned as is. The same list is also returned when nothing is dropped.
     */
    static List<Glyph> drop(List<Glyph> glyphs) {
        if (glyphs.size() < 4) {
            return glyphs;
        }
        Map<Long, List<Run>> index = new HashMap<>();
        Set<Glyph> dropped = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Run run : runs(glyphs)) {
            Run twin = twin(index, run);
            if (twin == null) {
                index.computeIfAbsent(home(run), k -> new ArrayList<>(1)).add(run);
            } else if (twin.first.rgb != run.first.rgb) {
                dropped.addAll(twin.glyphs);
                // The replaced run leaves the index, so a third copy is compared against the
                // newest one.
                index.get(home(twin)).remove(twin);
                index.computeIfAbsent(home(run), k -> new ArrayList<>(1)).add(run);
            } else {
                // Offsets above 0.05 in x or baseline read as a fake-bold overprint. An exact
                // overdraw leaves the style unchanged.
                if (Math.abs(twin.first.x - run.first.x) > 0.05f
                        || Math.abs(twin.first.baseline - run.first.baseline) > 0.05f) {
                    for (Glyph g : twin.glyphs) {
                        g.bold = true;
                    }
                }
                // The duplicate is never indexed, so any further copies still match the kept twin.
                dropped.addAll(run.glyphs);
            }
        }
        if (dropped.isEmpty()) {
            return glyphs;
        }
        List<Glyph> out = new ArrayList<>(glyphs.size() - dropped.size());
        for (Glyph g : glyphs) {
            if (!dropped.contains(g)) {
                out.add(g);
            }
        }
        return out;
    }

    /**
     * The input is copied and sorted by seq only when it is out of order, so the caller's list is
     * never reordered.
     */
    private static List<Run> runs(List<Glyph> glyphs) {
        List<Glyph> bySeq = glyphs;
        for (int i = 1; i < glyphs.size(); i++) { // Runs follow the order glyphs were drawn in
            if (glyphs.get(i).seq < glyphs.get(i - 1).seq) {
                bySeq = new ArrayList<>(glyphs);
                bySeq.sort(Comparator.comparingInt(glyph -> glyph.seq));
                break;
            }
        }
        List<Run> out = new ArrayList<>();
        List<Glyph> current = new ArrayList<>();
        for (Glyph g : bySeq) {
            if (!current.isEmpty() && !continues(current.getLast(), g)) {
                addRun(out, current);
                current = new ArrayList<>();
            }
            current.add(g);
        }
        addRun(out, current);
        return out;
    }

    /**
     * For example, at size 10 with the previous glyph's right edge at 50, a glyph at x 59 joins
     * the run, while one at 61 starts a new run.
     */
    private static boolean continues(Glyph prev, Glyph g) {
        return g.rgb == prev.rgb
                && Math.abs(g.size - prev.size) < 0.01f * prev.size
                && Math.abs(g.baseline - prev.baseline) < 0.10f * prev.size
                && g.x > prev.x - 0.10f * prev.size // Tolerate an offset ghost
                && g.x - prev.right() < prev.size; // but not a new word
    }

    /**
     * A run needs at least two non-space glyphs and a finite position with a positive size. Other
     * runs are neither indexed nor ever dropped.
     */
    private static void addRun(List<Run> out, List<Glyph> glyphs) {
        int text = 1;
        Glyph first = null;
        int printing = 0;
        for (Glyph g : glyphs) {
            if (!g.isSpace()) {
                printing++;
                first = first == null ? g : first; // First printing glyph of the run
            }
            text = 31 * text + g.text.hashCode();
        }
        if (printing >= 2
                && Float.isFinite(first.x)
                && Float.isFinite(first.baseline)
                && first.size > 0) {
            out.add(new Run(glyphs, text, first));
        }
    }

    /**
     * The search scans the cells that cover the first glyph ± reach on both axes. For example, at
     * size 10 the cell is 10 and reach is 2, so x 19 spans cells 1 to 2. The first candidate that
     * shadows the run is returned.
     */
    private static Run twin(Map<Long, List<Run>> index, Run run) {
        float reach = REACH * run.first.size;
        double x0 = cell(run, run.first.x - reach);
        double y0 = cell(run, run.first.baseline - reach);
        int nx = cells(x0, cell(run, run.first.x + reach));
        int ny = cells(y0, cell(run, run.first.baseline + reach));
        for (int ix = 0; ix <= nx; ix++) {
            for (int iy = 0; iy <= ny; iy++) {
                List<Run> near = index.get(key(run, (long) (x0 + ix), (long) (y0 + iy)));
                if (near != null) {
                    for (int i = 0; i < near.size() && i < MAX_CANDIDATES; i++) {
                        if (shadows(near.get(i), run)) {
                            return near.get(i);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Here a is the earlier run and b the new one. A single first-glyph offset (dx, dy) must fit
     * every glyph pair within the drift.
     */
    private static boolean shadows(Run a, Run b) {
        float size = b.first.size;
        if (a.text != b.text
                || a.glyphs.size() != b.glyphs.size()
                || Math.abs(a.first.size - size) >= 0.5f) {
            return false;
        }
        float dx = b.first.x - a.first.x;
        float dy = b.first.baseline - a.first.baseline;
        if (Math.abs(dx) > REACH * size || Math.abs(dy) > REACH * size) {
            return false;
        }
        float drift = DRIFT * size + 0.05f;
        for (int i = 0; i < a.glyphs.size(); i++) {
            Glyph p = a.glyphs.get(i);
            Glyph q = b.glyphs.get(i);
            if (!p.text.equals(q.text)
                    || Math.abs(q.x - p.x - dx) > drift
                    || Math.abs(q.baseline - p.baseline - dy) > drift) {
                return false;
            }
        }
        return true;
    }

    private static long home(Run run) {
        return key(run, (long) cell(run, run.first.x), (long) cell(run, run.first.baseline));
    }

    /**
     * The cell width is the rounded font size, with a floor of 1 so that tiny sizes do not divide
     * by zero.
     */
    private static double cell(Run run, float v) {
        return Math.floor(v / (double) Math.max(1, Math.round(run.first.size)));
    }

    /**
     * This counts the extra cells to scan past the first one, capped at 2.
     */
    private static int cells(double from, double to) {
        return to - from >= 1 ? to - from >= 2 ? 2 : 1 : 0;
    }

    /**
     * The key mixes both cells, the text hash and the rounded size by multiply-and-add with
     * wrapping overflow. Colliding keys only cost an extra shadows() check.
     */
    private static long key(Run run, long cx, long cy) {
        return ((cx * 0x9E3779B97F4A7C15L + cy) * 0x9E3779B97F4A7C15L + run.text)
                        * 0x9E3779B97F4A7C15L
                + Math.round(run.first.size);
    }
}
