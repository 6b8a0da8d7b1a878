package stirling.software.officeconvert.extract;

import java.text.Normalizer;
import java.util.List;
import java.util.Map;

/**
 * Word-level judgments: choosing between a glyph's reading and an alternative from the
 * surrounding letters, and pairing spacing marks and bars with the letters they belong to.
 */
final class WordContext {

    /**
     * Chooses between the glyph's own text and the alternative from the case and digit content of
     * the touching letters and digits on either side.
     */
    static String choose(List<Glyph> glyphs, int index, String alternative, Map<Glyph, String> alternatives) {
        Glyph g = glyphs.get(index);

        int ups = 0, lows = 0, digits = 0, lowsLeft = 0, left = 0, right = 0;
        for (int step = -1; step <= 1; step += 2) {
            Glyph near = g;
            for (int i = index + step; i >= 0 && i < glyphs.size(); i += step) {
                Glyph nb = glyphs.get(i);
                if ((step < 0 ? !touching(nb, near) : !touching(near, nb))) break;
                String s = effective(nb, alternatives);
                if (s.length() != 1 || !Character.isLetterOrDigit(s.charAt(0))) break;
                near = nb;
                if (step < 0 && Character.isLetter(s.charAt(0))) lowsLeft++;
                if (step < 0) left++; else right++;
                if (s.equals(nb.text) && alternatives.containsKey(nb)) continue; // a neighbour with its own pending alternative is not counted
                char c = s.charAt(0);
                if (Character.isUpperCase(c)) ups++;
                if (Character.isLowerCase(c)) lows++;
                if (Character.isDigit(c)) digits++;
            }
        }

        int letters = ups + lows;
        // An object-replacement glyph takes its alternative only when letters or digits follow it.
        if (g.text.equals(OBJECT)) {
            if (right <= 0) return g.text;
            return alternative;
        }

        char mine = g.text.charAt(0);
        char other = alternative.charAt(0);
        if (Character.isDigit(mine) != Character.isDigit(other)) {
            boolean wantDigit = digits > letters;
            if (digits == letters) return g.text; // nothing to settle it
            return Character.isDigit(mine) == wantDigit ? g.text : alternative;
        }

        if (letters == 0) {
            // With no letters around, only an l whose alternative is I is swapped.
            return mine == 'l' && other == 'I' ? alternative : g.text;
        }
        // Lower-case neighbours with no letter to the left: keep the glyph as read.
        if (lows > 0 && lowsLeft == 0) return g.text;
        boolean wantUpper = lows == 0;
        return Character.isUpperCase(mine) == wantUpper ? g.text
                : Character.isUpperCase(other) == wantUpper ? alternative : g.text;
    }

    private static final float LINE_SLACK = 0.3f;

    private static final float LETTER_GAP = 0.15f;

    private static final float MARK_OVERLAP = 0.3f;
    private static final float RAISED_ACCENT = 0.5f;
    private static final float RAISED_BAR = 0.2f;
    private static final float BAR_ALIGN = 0.1f;
    /** Spacing mark characters, and at the same index the combining character each composes as. */
    private static final String MARKS = "\u00B4`\u02C6\u02DC\u00A8\u02DA\u00B8\u02C7\u02D8\u00AF\u02D9\u02DD\u02DB^~";
    private static final String COMBINING = "\u0301\u0300\u0302\u0303\u0308\u030A\u0327\u030C\u0306\u0304\u0307\u030B\u0328\u0302\u0303";
    /** Marks that must overlap their letter by TYPED_OVERLAP to be composed. */
    private static final String TYPED_MARKS = "^~";
    private static final float TYPED_OVERLAP = 0.6f;

    /** Object replacement character: a glyph whose text names no character. */
    private static final String OBJECT = "\uFFFC";

    private WordContext() {
    }

    /** Whether the text is a single spacing mark character. */
    static boolean mark(String text) {
        return text != null && text.length() == 1 && MARKS.indexOf(text.charAt(0)) >= 0;
    }

    /**
     * The letter composed with the mark when the mark sits over or near the letter, or null when
     * the two do not pair.
     */
    static String composed(Glyph base, Glyph mark) {
        if (base.text.length() != 1 || !Character.isLetter(base.text.charAt(0))) return null;
        float centre = mark.centreX();
        float slack = BAR_ALIGN * Math.max(base.size, 1e-3f);
        float overlap = Math.min(base.right(), mark.right()) - Math.max(base.x, mark.x);
        if (centre < base.x - slack || centre > base.right() + slack
                || overlap < MARK_OVERLAP * Math.min(base.width, mark.width)
                || !accentHeight(base.baseline - mark.baseline, base.size)) return null;
        if (TYPED_MARKS.indexOf(mark.text.charAt(0)) >= 0
                && overlap < TYPED_OVERLAP * Math.max(base.width, mark.width)) return null;
        char accent = COMBINING.charAt(MARKS.indexOf(mark.text.charAt(0)));
        // Dotless "ı" takes any accent but the cedilla as "i".
        String letter = accent != '\u0327' && base.text.equals("\u0131") ? "i" : base.text;
        return Normalizer.normalize(letter + accent, Normalizer.Form.NFC);
    }

    /** Whether the mark's rise over the base baseline, relative to the size, fits an accent. */
    private static boolean accentHeight(float rise, float size) {
        return rise >= -LINE_SLACK * size && rise <= RAISED_ACCENT * size;
    }

    /**
     * Whether the bar has the letter's size, position and width and sits raised against its
     * baseline by between RAISED_BAR and one size.
     */
    static boolean exactlyUnder(Glyph base, Glyph bar) {
        float size = Math.max(base.size, 1e-3f);
        float rise = base.baseline - bar.baseline;
        return base.text.codePointCount(0, base.text.length()) == 1
                && Character.isLetter(base.text.codePointAt(0))
                && Math.abs(base.size - bar.size) <= MARK_OVERLAP * size
                && Math.abs(base.x - bar.x) <= BAR_ALIGN * size
                && Math.abs(base.width - bar.width) <= BAR_ALIGN * size
                && rise >= RAISED_BAR * size && rise <= size;
    }

    /** Whether the bar overlaps this base horizontally within a line's height of its baseline. */
    static boolean under(Glyph base, Glyph bar) {
        if (base.text.isBlank() || combiningOnly(base.text) || mark(base.text)) return false;
        float size = Math.max(base.size, 1e-3f);
        float overlap = Math.min(base.right(), bar.right()) - Math.max(base.x, bar.x);
        float rise = base.baseline - bar.baseline;
        return overlap >= MARK_OVERLAP * base.width
                && rise >= -LINE_SLACK * size && rise <= size;
    }

    private static boolean combiningOnly(String text) {
        return text.codePoints().allMatch(cp -> Character.getType(cp) == Character.NON_SPACING_MARK);
    }

    private static String effective(Glyph g, Map<Glyph, String> alternatives) {
        if (g.text.equals(OBJECT)) {
            String guess = alternatives.get(g);
            return guess == null ? g.text : guess;
        }
        return g.text;
    }

    private static boolean touching(Glyph left, Glyph right) {
        // Same line and a small gap (or slight overlap), relative to the larger size.
        float size = Math.max(Math.max(left.size, right.size), 1e-3f);
        float gap = right.x - left.right();
        return Math.abs(left.baseline - right.baseline) <= LINE_SLACK * size
                && gap <= LETTER_GAP * size && gap >= -LINE_SLACK * size;
    }
}
