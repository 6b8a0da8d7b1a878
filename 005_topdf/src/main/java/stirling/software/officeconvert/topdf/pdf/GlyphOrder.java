/*
 * Lists a glyph run's indices in reading order, span by span, with flags marking where each
 * multi-glyph span's text attaches; right-to-left runs mapped left to right are re-sorted by their
 * lowest character position. Helpers count leading blank glyphs, join runs of marks to the
 * following base glyph as visual groups, and test text for Arabic script.
 */
package stirling.software.officeconvert.topdf.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import stirling.software.officeconvert.topdf.font.GlyphRun;

final class GlyphOrder {

    static final int SILENT = 1, SPOKEN = 2;

    private GlyphOrder() {}

    static int[][] readingOrder(final GlyphRun run, final int[] ends,
            final boolean mapLtr) {
        final int n = run.size();
        final List<int[]> spans = new ArrayList<>();
        for (int s = 0; s < n;) {
            // A positive ends[s] is the exclusive end of the span starting at s; zero means a
            // single glyph.
            int e = ends[s] > 0 ? ends[s] : s + 1;
            spans.add(new int[] {s, e});
            s = e;
        }
        if (run.rightToLeft() && mapLtr) {
            // Reversing before the stable sort keeps spans with equal first characters in reversed
            // visual order.
            Collections.reverse(spans);
            spans.sort(Comparator.comparingInt(b -> firstCharacter(run, b)));
        }
        final int[] idx = new int[n], flag = new int[n];
        int p = 0;
        for (final int[] b : spans) {
            if (b[1] - b[0] == 1) {
                idx[p++] = b[0];
                continue;
            }
            // The carrier goes first, then the rest in run order; span {3,6} with carrier 4 gives
            // 4,3,5 flagged SILENT,0,SPOKEN.
            int lead = run.carrier(b[0], b[1]);
            flag[p] = SILENT;
            idx[p++] = lead;
            for (int g = b[0]; g < b[1]; g++) {
                if (g != lead) {
                    idx[p++] = g;
                }
            }
            flag[p - 1] = SPOKEN;
        }
        return new int[][] {idx, flag};
    }

    static int leadingBlanks(final GlyphRun run, final int[] text,
            final int[] flag) {
        int j = 0;
        while (j < text.length && flag[j] == 0 && run.glyph(text[j]) > 0) {
            String t = run.clusterText(text[j]);
            // Empty text is rejected explicitly because isBlank treats it as blank.
            if (t == null || t.isEmpty() || !t.isBlank()) {
                break;
            }
            j++;
        }
        // A run made wholly of blanks counts as none.
        return j < text.length ? j : 0;
    }

    static int[] visualGroups(final GlyphRun run) {
        final int[] g = run.groups();
        final int[] v = g.clone();
        final int n = run.size();
        for (int i = 0; i < n;) {
            if (g[i] > 0) {
                i = g[i];
                continue;
            }
            int j = i;
            while (j < n && g[j] == 0 && marks(run.clusterText(j))) {
                j++;
            }
            // Marks at 0 and 1 before an ungrouped base at 2 give v[0]=3, one group ending after
            // the base.
            if (j > i && j < n && g[j] == 0 && !marks(run.clusterText(j))) {
                v[i] = j + 1;
                i = j + 1;
            } else {
                i = Math.max(j, i + 1);
            }
        }
        return v;
    }

    private static boolean marks(final String s) {
        return s != null && TextOrder.marks(s);
    }

    static boolean arabic(final String s) {
        return s.codePoints().anyMatch(c -> {
            Character.UnicodeScript sc = Character.UnicodeScript.of(c);
            return sc == Character.UnicodeScript.ARABIC;
        });
    }

    private static int firstCharacter(final GlyphRun run, final int[] glyphs) {
        int c = Integer.MAX_VALUE;
        for (int i = glyphs[0]; i < glyphs[1]; i++) {
            c = Math.min(c, run.cluster(i));
        }
        return c;
    }
}
