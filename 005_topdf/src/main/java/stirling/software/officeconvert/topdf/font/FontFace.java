package stirling.software.officeconvert.topdf.font;

import java.awt.Shape;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.KerningSubtable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * One usable font face: its program, its family and style, and the character map and advance
 * widths read once when the face is loaded.
 */
public final class FontFace {
    private final FontProgram program;
    private final String family;
    private final boolean bold;
    private final boolean italic;
    private final int unitsPerEm;
    private final CmapLookup cmap;
    private final int[] advances;
    private final FontMetrics metrics;
    private final String postScriptName;
    private final String subfamily;
    private KerningSubtable kerning;
    private float subscript;
    private float superscript;
    private final Map<Integer, Shape> outlines = new HashMap<>();

    private FontFace(FontProgram program, String family, boolean bold, boolean italic, int unitsPerEm,
            CmapLookup cmap, int[] advances, FontMetrics metrics, String postScriptName, String subfamily) {
        this.program = program;
        this.family = family;
        this.bold = bold;
        this.italic = italic;
        this.unitsPerEm = unitsPerEm;
        this.cmap = cmap;
        this.advances = advances;
        this.metrics = metrics;
        this.postScriptName = postScriptName;
        this.subfamily = subfamily;
    }

    /** Loads a face: opens its program once to read the character map and the advance widths. */
    static FontFace load(FontEntry entry, String family, boolean bold, boolean italic) throws IOException {
        try (FontProgram.Opened opened = FontProgram.open(entry)) {
            TrueTypeFont font = opened.font();
            int units = font.getUnitsPerEm();
            CmapLookup cmap = font.getUnicodeCmapLookup(false);
            HorizontalMetricsTable hmtx = font.getHorizontalMetrics();
            int[] advances = new int[Math.max(0, font.getNumberOfGlyphs())];
            for (int g = 0; g < advances.length && hmtx != null; g++) {
                advances[g] = hmtx.getAdvanceWidth(g);
            }
            if (family == null) {
                family = font.getNaming() == null ? null : font.getNaming().getFontFamily();
            }
            FontFace face = new FontFace(new FontProgram(entry), family == null ? "" : family, bold, italic,
                    units > 0 ? units : 1000, cmap, advances,
                    FontMetrics.read(font, units > 0 ? units : 1000),
                    font.getNaming() == null ? null : font.getNaming().getPostScriptName(),
                    font.getNaming() == null || font.getNaming().getFontSubFamily() == null
                            ? "" : font.getNaming().getFontSubFamily());
            face.kerning = font.getKerning() == null ? null : font.getKerning().getHorizontalKerningSubtable();
            OS2WindowsMetricsTable os2 = font.getOS2Windows();
            // Without an OS/2 table, a fifth of the em down and a third up.
            face.subscript = os2 == null ? 0.2f : os2.getSubscriptYOffset() / (float) face.unitsPerEm;
            face.superscript = os2 == null ? 0.33f : os2.getSuperscriptYOffset() / (float) face.unitsPerEm;
            return face;
        } catch (RuntimeException damaged) {
            throw new IOException(entry.describe() + " cannot be read: " + damaged, damaged);
        }
    }

    public FontProgram program() {
        return program;
    }

    public String family() {
        return family;
    }

    public boolean bold() {
        return bold;
    }

    public boolean italic() {
        return italic;
    }

    public int unitsPerEm() {
        return unitsPerEm;
    }

    /** The PostScript name from the naming table, null when the face has none. */
    public String postScriptName() {
        return postScriptName;
    }

    /** The subfamily (style) name from the naming table, empty when the face has none. */
    public String subfamily() {
        return subfamily;
    }

    /** The vertical metrics read when the face was loaded. */
    public FontMetrics metrics() {
        return metrics;
    }

    /** True when the face declares a Japanese, Chinese or Korean code page. */
    public boolean eastAsian() {
        return metrics.eastAsian();
    }

    /** The advance of a text set glyph by glyph from the character map, at a font size. */
    public float width(String text, float size) {
        float width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            width += advance(cp, size);
        }
        return width;
    }

    /** The glyph of a code point, 0 when the face has none. */
    public int glyph(int codePoint) {
        if (cmap == null) {
            return 0;
        }
        int glyph = cmap.getGlyphId(codePoint);
        return glyph < advances.length ? glyph : 0;
    }

    /** True when the face has a glyph for the code point. */
    public boolean covers(int codePoint) {
        return glyph(codePoint) > 0;
    }

    /** The advance width of a glyph in font units, 0 for a glyph the face does not have. */
    public int glyphAdvance(int glyph) {
        return glyph >= 0 && glyph < advances.length ? advances[glyph] : 0;
    }

    /** The advance of a code point in font units, 0 when the face has no glyph for it. */
    public int advance(int codePoint) {
        return glyphAdvance(glyph(codePoint));
    }

    /** The advance of a code point at a font size, in the units of the size. */
    public float advance(int codePoint, float size) {
        return glyphAdvance(glyph(codePoint)) * size / unitsPerEm;
    }

    /** The kerning between two code points in font units, 0 when the face has no pair for them. */
    public int pairKerning(int left, int right) {
        return kerning == null ? 0 : kerning.getKerning(glyph(left), glyph(right));
    }

    /** The subscript baseline drop as a fraction of the em. */
    public float subscriptOffset() {
        return subscript;
    }

    /** The superscript baseline rise as a fraction of the em. */
    public float superscriptOffset() {
        return superscript;
    }

    /** True when shape can set text in this face: it has a character map. */
    public boolean shapeable() {
        return cmap != null;
    }

    /**
     * The text set from the character map with pair kerning, in visual order: a right-to-left run
     * is reversed. Glyphs are not substituted, so each glyph's cluster is its own character.
     */
    public GlyphRun shape(String text, boolean rightToLeft) {
        int n = text.codePointCount(0, text.length());
        int[] codePoints = new int[n];
        int[] clusters = new int[n];
        for (int i = 0, at = 0; i < n; i++) {
            codePoints[i] = text.codePointAt(at);
            clusters[i] = at;
            at += Character.charCount(codePoints[i]);
        }
        int[] glyphs = new int[n];
        float[] xs = new float[n];
        float x = 0;
        for (int i = 0; i < n; i++) {
            int at = rightToLeft ? n - 1 - i : i;
            glyphs[i] = glyph(codePoints[at]);
            if (i > 0) {
                int before = rightToLeft ? at + 1 : at - 1;
                x += pairKerning(codePoints[before], codePoints[at]);
            }
            xs[i] = x;
            x += glyphAdvance(glyphs[i]);
        }
        if (rightToLeft) {
            for (int i = 0; i < n / 2; i++) {
                int swap = clusters[i];
                clusters[i] = clusters[n - 1 - i];
                clusters[n - 1 - i] = swap;
            }
        }
        return new GlyphRun(this, text, rightToLeft, false, glyphs, xs, new float[n], clusters, x);
    }

    /** The outline of a glyph in font units, null when the face has none for it. */
    public synchronized Shape glyphOutline(int glyph) {
        if (!outlines.containsKey(glyph)) {
            try (EmbeddableFont font = EmbeddableFont.open(this)) {
                outlines.put(glyph, font.outline(glyph));
            } catch (IOException | RuntimeException unreadable) {
                outlines.put(glyph, null);
            }
        }
        return outlines.get(glyph);
    }

    /**
     * True when the text cannot be set glyph by glyph from the character map: it has combining
     * marks, joiners, or characters of scripts whose glyphs join, reorder or run right to left.
     */
    public static boolean needsShaping(CharSequence text) {
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            if (cp < 0x0300) {
                continue;
            }
            int type = Character.getType(cp);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK || cp == 0x200C || cp == 0x200D) {
                return true;
            }
            byte direction = Character.getDirectionality(cp);
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
            switch (Character.UnicodeScript.of(cp)) {
                case DEVANAGARI, BENGALI, GURMUKHI, GUJARATI, ORIYA, TAMIL, TELUGU, KANNADA,
                        MALAYALAM, SINHALA, THAI, LAO, TIBETAN, MYANMAR, KHMER, MONGOLIAN,
                        HANGUL, JAVANESE, BALINESE, SYRIAC -> {
                    if (Character.UnicodeScript.of(cp) != Character.UnicodeScript.HANGUL
                            || (cp >= 0x1100 && cp <= 0x11FF)) {
                        return true;
                    }
                }
                default -> {
                }
            }
        }
        return false;
    }
}
