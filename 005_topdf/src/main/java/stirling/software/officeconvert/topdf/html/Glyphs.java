/*
 * Estimates text widths, widest-word widths and line heights for layout, refining them with a
 * per-thread font library when one is installed. fonts() installs the library for the current
 * thread and empties the per-thread cache of width factors, and clearFonts() removes both values.
 * Without a library, the width methods use synthetic per-glyph advances, and lineHeight, drawn and
 * measured return 0. factor compares a face's real advances over a fixed sample line with the
 * synthetic ones and caches the ratio per font name and weight. The font-aware overloads scale the
 * synthetic figure by that factor and take the larger of it and the measured width.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.HashMap;
import java.util.Map;

import stirling.software.officeconvert.topdf.font.FontFace;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.font.FontMetrics;

/** Text width and line height estimates, refined by the document's fonts when they are set. */
final class Glyphs {

    /**
     * Mixes lowercase, capitals, spaces and digits, so the factor reflects running text rather
     * than one kind of glyph.
     */
    private static final String SAMPLE = "The quick brown fox jumps over the lazy dog 0123456789";
    /**
     * Per thread, so each conversion running on its own thread sees only the fonts it installed.
     */
    private static final ThreadLocal<FontLibrary> FONTS = new ThreadLocal<>();
    /**
     * Keys are the font name plus "|b" or "|r"; fonts() clears the map so ratios computed against
     * a previous library's faces are not reused.
     */
    private static final ThreadLocal<Map<String, Float>> FACTORS =
            ThreadLocal.withInitial(HashMap::new);

    private Glyphs() {}

    /**
     * The cache must be cleared here because the same font name may resolve to a different face in
     * the new library.
     */
    static void fonts(FontLibrary library) {
        FONTS.set(library);
        FACTORS.get().clear();
    }

    static void clearFonts() {
        // remove() rather than clear(), so a pooled thread keeps no reference to this document's
        // library or cache map.
        FONTS.remove();
        FACTORS.remove();
    }

    /**
     * Ratio of a face's true advances over a sample line to the synthetic advances {@link
     * #estimate} assigns (bold runs at bold advances), clamped to 0.8..1.35; 1 when no face is
     * available.
     */
    static float factor(String fontName, boolean bold) {
        FontLibrary library = FONTS.get();
        // Returns the neutral ratio without touching the cache.
        if (library == null || fontName == null) {
            return 1.0f;
        }
        return FACTORS.get()
                .computeIfAbsent(
                        fontName + (bold ? "|b" : "|r"),
                        key -> {
                            FontFace face = library.find(fontName, bold, false);
                            // A missing face or a non-positive unitsPerEm is cached as 1, so the
                            // lookup is not repeated.
                            if (face == null || face.unitsPerEm() <= 0) {
                                return 1.0f;
                            }
                            float real = 0;
                            float estimated = 0;
                            for (int i = 0; i < SAMPLE.length(); i++) {
                                char ch = SAMPLE.charAt(i);
                                // Real advance expressed in ems, to compare with the em-based
                                // synthetic advances.
                                real += face.advance(ch) / (float) face.unitsPerEm();
                                // Spaces count a quarter em; bold glyphs count 8% wider, matching
                                // word(). A face whose sample runs 10% wider gives 1.1, and one
                                // with a ratio of 0.7 is clamped to 0.8.
                                estimated +=
                                        ch == ' ' ? 0.25f : advance(ch) * (bold ? 1.08f : 1.0f);
                            }
                            float value = estimated <= 0 ? 1.0f : real / estimated;
                            return Float.isFinite(value)
                                    ? Math.max(0.8f, Math.min(1.35f, value))
                                    : 1.0f;
                        });
    }

    /** {@link #estimate} scaled by the face's factor, never below its measured width. */
    static float estimate(String text, float size, String fontName, boolean bold) {
        // The factor is floored at 1, so a narrow face never shrinks the estimate, and measured is
        // 0 without a face. For "ab" at 10pt: estimate 10, factor 1.2 gives 12, measured 11,
        // result 12.
        return Math.max(
                estimate(text, size) * Math.max(1.0f, factor(fontName, bold)),
                measured(text, size, fontName, bold, false));
    }

    /** {@link #word} measured against the face {@code fontName} names, glyph by glyph. */
    static float word(String text, float size, boolean bold, String fontName) {
        float approximate = word(text, size, bold) * Math.max(1.0f, factor(fontName, bold));
        FontLibrary library = FONTS.get();
        // The face is looked up non-italic, as in factor.
        FontFace face = library == null ? null : library.find(fontName, bold, false);
        if (face == null) {
            return approximate;
        }
        // measuredWide holds the widest finished segment, and measuredCurrent holds the running
        // width of the non-wide run.
        float measuredWide = 0;
        float measuredCurrent = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            float measuredAdvance = face.advance(codePoint, size);
            // A wide glyph ends the current run and competes as a word on its own, by its own
            // advance.
            if (wide(codePoint)) {
                measuredWide = Math.max(measuredWide, Math.max(measuredCurrent, measuredAdvance));
                measuredCurrent = 0;
            } else {
                measuredCurrent += measuredAdvance;
            }
        }
        // Adds the same 1pt padding as word(), and never returns less than the synthetic
        // approximation.
        return Math.max(approximate, Math.max(measuredWide, measuredCurrent) + 1f);
    }

    /**
     * The normal line height the document's own font supplies for a run at {@code size}: from its
     * typographic, Windows or {@code hhea} metrics, stretched for East-Asian fonts. 0 means no font
     * is available and the caller must use its own heuristic.
     */
    static float lineHeight(float size, String fontName, boolean bold, boolean italic) {
        FontLibrary library = FONTS.get();
        FontFace face =
                library == null || fontName == null ? null : library.find(fontName, bold, italic);
        if (face == null) {
            return 0;
        }
        FontMetrics metrics = face.metrics();
        // Typographic metrics only when the font asks for them and they span something; otherwise
        // the Windows metrics, and the hhea ones when those are empty too.
        float unitPx =
                metrics.useTypoMetrics() && metrics.typoAscender() - metrics.typoDescender() > 0
                        ? metrics.typoLineHeight(size)
                        : metrics.winAscent() + metrics.winDescent() > 0
                                ? metrics.gdiLineHeight(size)
                                : metrics.hheaLineHeight(size);
        // East-Asian faces are stretched 15%, so a 12pt line height becomes 13.8.
        return face.eastAsian() ? unitPx * 1.15f : unitPx;
    }

    /**
     * The advance the document's own font, or its fallback, draws {@code codePoint} at; 0 when no
     * face is available, so the caller falls back to its {@link #wide} assumption.
     */
    static float drawn(int codePoint, float size, String fontName, boolean bold, boolean italic) {
        FontLibrary library = FONTS.get();
        FontFace face =
                library == null || fontName == null ? null : library.find(fontName, bold, italic);
        // An uncovered code point is measured in the library's fallback face for it, given the
        // requested face; a null fallback yields 0.
        if (face != null && !face.covers(codePoint)) {
            face = library.fallback(codePoint, face);
        }
        return face == null ? 0 : face.width(Character.toString(codePoint), size);
    }

    /** The advance the document's own font gives {@code text}, or 0 when it supplies none. */
    static float measured(
            String text, float size, String fontName, boolean bold, boolean italic) {
        FontLibrary library = FONTS.get();
        FontFace face =
                library == null || fontName == null ? null : library.find(fontName, bold, italic);
        // Unlike drawn, this applies no fallback face for glyphs the face lacks.
        return face == null ? 0 : face.width(text, size);
    }

    /** A conservative Western-proportions width estimate, in points. */
    static float estimate(String text, float size) {
        // Wide glyphs count one em and all others half an em, per code point, so a surrogate pair
        // counts once. "ab" at 12pt is 12 and two Han glyphs at 12pt are 24.
        float width = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            width += wide(codePoint) ? 1.0f : 0.5f;
        }
        return width * size;
    }

    /**
     * Width of the widest single word, in points, from per-glyph advances; each wide glyph counts
     * as a word of its own.
     */
    static float word(String text, float size, boolean bold) {
        // Each wide glyph counts as a word at least one em wide.
        final float bonus = 1.0f;
        float widest = 0;
        float current = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (wide(codePoint)) {
                // Closes the current run and counts the wide glyph as a one-em word.
                widest = Math.max(Math.max(widest, current), bonus);
                current = 0;
            } else {
                current += advance(codePoint);
            }
        }
        // The trailing run after the last wide glyph is included here.
        widest = Math.max(widest, current);
        // Only empty text reaches 0, since every advance is positive and any wide glyph sets at
        // least 1. Empty text skips the 1pt padding.
        if (widest == 0) {
            return 0;
        }
        // "Mom" bold at 10pt: 0.9 + 0.5 + 0.9 = 2.3 ems, times 1.08 is 2.484, times 10 is 24.84,
        // plus 1 is 25.84.
        return widest * (bold ? 1.08f : 1.0f) * size + 1.0f;
    }

    /**
     * Synthetic advance in ems. The tests run in order, so digits win first and 'I' takes the
     * narrow 0.33 before the uppercase 0.7. Other non-letters such as '-' get 0.56.
     */
    private static float advance(int codePoint) {
        if (codePoint >= '0' && codePoint <= '9') {
            return 0.56f;
        }
        if (codePoint == 'm' || codePoint == 'w' || codePoint == 'M' || codePoint == 'W') {
            return 0.9f;
        }
        if ("iljtfrI.,:;'!|".indexOf(codePoint) >= 0) {
            return 0.33f;
        }
        if (Character.isUpperCase(codePoint)) {
            return 0.7f;
        }
        return Character.isLetter(codePoint) ? 0.5f : 0.56f;
    }

    /**
     * Covers the Han, Hiragana, Katakana and Hangul scripts plus the CJK punctuation block and the
     * fullwidth forms range.
     */
    static boolean wide(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL
                || codePoint >= 0x3000 && codePoint <= 0x303F // CJK punctuation
                || codePoint >= 0xFF00 && codePoint <= 0xFF60; // fullwidth forms
    }
}
