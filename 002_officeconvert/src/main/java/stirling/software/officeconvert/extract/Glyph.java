package stirling.software.officeconvert.extract;

/**
 * One drawn character in page space (y grows downwards): its box, font and colour, plus the marks
 * later layout passes put on it.
 */
public final class Glyph {

    public final String text;
    public final float x;
    public final float width;
    public final float baseline;
    public final float size;
    public final float ascent;
    public final float descent;
    public final FontInfo font;
    public final int rgb;
    /** Drawing order on the page. */
    public final int seq;
    public final float spaceWidth;
    public boolean bold;
    public final boolean italic;

    /** Offset of a hanging mark from the baseline, NaN when the glyph does not hang. */
    public float hang = Float.NaN;
    /** The formula markup the glyph belongs to, null outside formulas. */
    public String math;
    /** The link target covering the glyph, null if none. */
    public String link;
    /** -1 subscript, 0 on the line, 1 superscript. */
    public int vertAlign;
    /** The glyph's drawing when it is shown as a shape rather than text, null otherwise. */
    public IconShape icon;
    /** Drawn without ink (render mode 3 or clipped away). */
    public boolean invisible;

    public Glyph(String text, float x, float width, float baseline, float size, float ascent, float descent,
            FontInfo font, int rgb, int seq, float spaceWidth, boolean bold, boolean italic) {
        this.text = text;
        this.x = x;
        this.width = width;
        this.baseline = baseline;
        this.size = size;
        this.ascent = ascent;
        this.descent = descent;
        this.font = font;
        this.rgb = rgb;
        this.seq = seq;
        this.spaceWidth = spaceWidth;
        this.bold = bold;
        this.italic = italic;
    }

    public float right() {
        return x + width;
    }

    public float top() {
        return baseline - ascent;
    }

    public float centreX() {
        return x + width / 2;
    }

    public boolean isSpace() {
        return text.isBlank();
    }

    /** A copy showing {@code text}, with the same box, font and marks. */
    public Glyph withText(String text) {
        Glyph g = new Glyph(text, x, width, baseline, size, ascent, descent, font, rgb, seq, spaceWidth, bold, italic);
        g.hang = hang;
        g.math = math;
        g.link = link;
        g.vertAlign = vertAlign;
        g.icon = icon;
        g.invisible = invisible;
        return g;
    }
}
