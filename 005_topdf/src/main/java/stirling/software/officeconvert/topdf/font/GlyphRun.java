package stirling.software.officeconvert.topdf.font;

/**
 * Glyphs set for a text in one face: each glyph's id, its position from the run's origin in font
 * units, and its cluster (the offset in the text of the characters it shows), with the run's total
 * advance in font units. Glyphs are in visual order; clusters decrease along a right-to-left run.
 */
public final class GlyphRun {
    private final FontFace face;
    private final String text;
    private final boolean rightToLeft;
    private final boolean shapeable;
    private final int[] glyphs;
    private final float[] xs;
    private final float[] ys;
    private final int[] clusters;
    private final float advance;

    public GlyphRun(FontFace face, String text, boolean rightToLeft, boolean shapeable, int[] glyphs,
            float[] xs, float[] ys, int[] clusters, float advance) {
        if (xs.length != glyphs.length || ys.length != glyphs.length || clusters.length != glyphs.length) {
            throw new IllegalArgumentException("a glyph run needs a position and a cluster for each glyph");
        }
        this.face = face;
        this.text = text;
        this.rightToLeft = rightToLeft;
        this.shapeable = shapeable;
        this.glyphs = glyphs;
        this.xs = xs;
        this.ys = ys;
        this.clusters = clusters;
        this.advance = advance;
    }

    /** The same glyphs with the positions and the advance scaled horizontally by the factor. */
    public GlyphRun stretched(float factor) {
        float[] x = xs.clone();
        for (int i = 0; i < x.length; i++) {
            x[i] *= factor;
        }
        return new GlyphRun(face, text, rightToLeft, shapeable, glyphs, x, ys, clusters, advance * factor);
    }

    public FontFace face() {
        return face;
    }

    public String text() {
        return text;
    }

    public boolean rightToLeft() {
        return rightToLeft;
    }

    /** Whether the run was set by a shaper that may substitute and move glyphs. */
    public boolean shapeable() {
        return shapeable;
    }

    public int size() {
        return glyphs.length;
    }

    public int glyph(int i) {
        return glyphs[i];
    }

    public float x(int i) {
        return xs[i];
    }

    public float y(int i) {
        return ys[i];
    }

    public int cluster(int i) {
        return clusters[i];
    }

    /** The total advance at a font size, in the units of the size. */
    public float width(float size) {
        return advance * size / face.unitsPerEm();
    }

    /**
     * The text of glyph i's cluster: from its cluster offset to the next larger cluster offset of
     * the run, or to the end of the text.
     */
    public String clusterText(int i) {
        int start = clusters[i];
        int end = text.length();
        for (int c : clusters) {
            if (c > start && c < end) {
                end = c;
            }
        }
        return start >= 0 && start <= end ? text.substring(start, end) : null;
    }

    /**
     * For each glyph that starts a group of adjacent glyphs sharing one cluster, the exclusive end
     * of the group; 0 for the other glyphs and for single-glyph clusters.
     */
    public int[] groups() {
        int[] groups = new int[glyphs.length];
        for (int i = 0; i < glyphs.length; ) {
            int j = i + 1;
            while (j < glyphs.length && clusters[j] == clusters[i]) {
                j++;
            }
            if (j - i > 1) {
                groups[i] = j;
            }
            i = j;
        }
        return groups;
    }

    /**
     * The glyph of the span [start, end) that carries the span's text: the one with the largest
     * advance in the face, so a base glyph rather than its marks; the first of equals.
     */
    public int carrier(int start, int end) {
        int best = start;
        int widest = -1;
        for (int i = start; i < end; i++) {
            int width = glyphs[i] > 0 ? face.glyphAdvance(glyphs[i]) : -1;
            if (width > widest) {
                widest = width;
                best = i;
            }
        }
        return best;
    }
}
