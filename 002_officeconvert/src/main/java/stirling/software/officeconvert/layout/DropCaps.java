/*
 * Finds a large single capital that stands apart beside several smaller text lines, and replaces
 * it with a copy that is resized and set directly left of the first lowercase glyph of those
 * lines. `fold` picks candidates by comparing their size with the median glyph size. It rejects
 * any candidate that `neighbour` shows to have a similar-sized glyph on its own line, and asks
 * `firstBeside` for the target glyph. The input list is returned as is unless a cap moves; in that
 * case a copy is changed at the cap's index.
 */
package stirling.software.officeconvert.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import stirling.software.officeconvert.extract.Glyph;

/**
 * Moves a large initial capital (drop cap) to stand just before the first lowercase glyph of the
 * text beside it, scaled to that glyph's size.
 */
public final class DropCaps {

    /** Minimum ratio of a drop cap's size to the median glyph size. */
    private static final float CAP = 2.2f;

    /**
     * Fewest distinct text lines that must sit beside a capital for it to count as a drop cap.
     */
    private static final int MIN_LINES = 2;
    /**
     * Above this many glyphs the list is returned unchanged, since `neighbour` and `firstBeside`
     * each scan every glyph for each candidate.
     */
    private static final int MAX_GLYPHS = 20_000;

    private DropCaps() {}

    public static List<Glyph> fold(List<Glyph> glyphs) {
        if (glyphs.size() > MAX_GLYPHS) return glyphs;
        float body = medianSize(glyphs);
        List<Glyph> out = null;
        for (int i = 0; i < glyphs.size(); i++) {
            Glyph cap = glyphs.get(i);
            if (cap.text.length() != 1
                    || !Character.isUpperCase(cap.text.charAt(0))
                    || cap.size < CAP * body
                    || !Float.isNaN(cap.hang)
                    || cap.math != null
                    || neighbour(glyphs, cap)) continue;
            Glyph first = firstBeside(glyphs, cap);
            if (first == null) continue;
            // Scale factor from the cap to the target glyph. A cap of size 40 and width 30 next to
            // a glyph of size 10 at x 100 gives k = 0.25, a width of 7.5 and x = 92.5, so the
            // moved cap ends exactly where the target begins.
            float k = first.size / cap.size;
            float width = cap.width * k;
            // The copy keeps the cap's text, font, colour and style, but takes the target's
            // baseline, size, seq and spaceWidth.
            Glyph moved = new Glyph(
                    cap.text,
                    first.x - width,
                    width,
                    first.baseline,
                    first.size,
                    cap.ascent * k,
                    cap.descent * k,
                    cap.font,
                    cap.rgb,
                    first.seq,
                    first.spaceWidth,
                    cap.bold,
                    cap.italic);
            if (out == null) out = new ArrayList<>(glyphs);
            out.set(i, moved);
        }
        return out == null ? glyphs : out;
    }

    /**
     * True when another glyph at least 0.6 times the cap's size sits on nearly the same baseline
     * and starts just after the cap or ends shortly before it. That means the capital is part of
     * an ordinary line.
     */
    private static boolean neighbour(List<Glyph> glyphs, Glyph cap) {
        for (Glyph g : glyphs) {
            boolean level = Math.abs(g.baseline - cap.baseline) < 0.30f * cap.size;
            boolean after = Math.abs(g.x - cap.right()) < 0.5f * cap.size;
            boolean before = g.right() <= cap.x + 0.1f * cap.size && cap.x - g.right() < cap.size;
            if (g != cap && g.size >= 0.6f * cap.size && level && (after || before)) return true;
        }
        return false;
    }

    /**
     * Returns the topmost, then leftmost, glyph in the column just right of the cap that is
     * smaller than it and lies between its top and baseline. It returns null unless those glyphs
     * span at least MIN_LINES distinct baselines and the chosen glyph starts lowercase.
     */
    private static Glyph firstBeside(List<Glyph> glyphs, Glyph cap) {
        TreeSet<Float> lines = new TreeSet<>();
        Glyph first = null;
        for (Glyph g : glyphs) {
            boolean beside = g.x >= cap.right() - 1f && g.x <= cap.right() + 0.8f * cap.size;
            boolean small = g.size < 0.6f * cap.size;
            boolean level = g.baseline > cap.top() + 0.2f * g.size
                    && g.baseline <= cap.baseline + 0.3f * g.size;
            if (!beside || !small || level == false || g.text.isBlank()) continue;
            // Baselines are rounded to whole units so that each line's glyphs add one entry.
            lines.add((float) Math.round(g.baseline));
            // A smaller baseline is higher up, because the cap's top lies above its baseline here.
            // Baselines within 0.2 of a glyph size count as one line, and within a line the
            // leftmost glyph wins.
            if (first == null
                    || g.baseline < first.baseline - 0.2f * g.size
                    || (Math.abs(g.baseline - first.baseline) <= 0.2f * g.size && g.x < first.x)) {
                first = g;
            }
        }
        return lines.size() >= MIN_LINES
                        && first != null
                        && Character.isLowerCase(first.text.codePointAt(0))
                ? first
                : null;
    }

    private static float medianSize(List<Glyph> glyphs) {
        float[] sizes = new float[glyphs.size()];
        for (int i = 0; i < sizes.length; i++) sizes[i] = glyphs.get(i).size;
        Arrays.sort(sizes);
        // Upper median: for sizes 9, 10, 11, 30 it takes index 2, which is 11.
        return sizes.length == 0 ? 0 : sizes[sizes.length / 2];
    }
}
